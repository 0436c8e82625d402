/*
 * Generates flat-shaded box geometry for a blocky character and a checkered base, and hands it to
 * a Mesh as interleaved vertices and triangle indices. pushBox places an axis-aligned box, and
 * pushLimb places a box hung from a pivot and tilted about X. Both end in emitFace, which writes
 * nine floats per corner (position, normal, shaded RGB) and two triangles per face. A shared
 * one-element counter keeps each face's indices pointing at the vertices just added. Every call
 * builds fresh lists and replaces the mesh contents.
 */
package com.rennoria.bimc.render;

import com.rennoria.bimc.character.CharacterAppearance;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds low-poly voxel avatar geometry (legs, arms, head + features) as a
 * {@link Mesh}.
 */
public final class VoxelAvatar {

    private VoxelAvatar() {}

    /**
     * Walk and dig values only change limb tilts. A first-person call returns after the arms and
     * skips legs, torso, head and hat.
     */
    public static void rebuild(Mesh mesh, CharacterAppearance look, float walkPhase, float walkAmt,
                               float digPulse, boolean firstPersonArms) {
        List<Float> verts = new ArrayList<>(4096);
        List<Integer> indices = new ArrayList<>(4096);
        // Held in an array so the helpers can advance one shared running vertex count, four per
        // face.
        int[] vertexCount = { 0 };

        // Swing is a tilt in radians about X. For example, walkPhase = π/2 and walkAmt = 1 give
        // 0.9, so the left leg tilts -0.9 and the right +0.9, while the arms take the opposite
        // signs.
        float swing = (float) Math.sin(walkPhase) * walkAmt * 0.9f;
        float dig = digPulse * 1.35f;
        float[] skin = look.skinRgb();
        float[] top = look.outfitRgb();
        float[] pants = look.pantsRgb();
        float[] boots = look.bootsRgb();
        float[] dark = {0.08f, 0.10f, 0.14f};
        float[] hair = {0.18f, 0.14f, 0.12f};
        float[] hatCol = (look.hat() == 2) ? new float[]{0.94f, 0.82f, 0.29f} : dark;

        // Arms start at a 0.85 tilt with only 0.35 of the swing, and only the left arm adds the
        // dig pulse. Each arm is a skin segment from 0 to -0.55 plus a wider sleeve segment from
        // -0.52 to -0.64 at the same tilt.
        if (firstPersonArms) {
            // First-person hand/arms only — floats in front of the camera.
            float leftTilt = 0.85f + swing * 0.35f + dig;
            float rightTilt = 0.85f - swing * 0.35f;
            pushLimb(verts, indices, vertexCount, -0.34f, -0.08f, -0.28f, 0.14f, 0f, -0.55f, 0.14f, leftTilt, skin);
            pushLimb(verts, indices, vertexCount, 0.34f, -0.08f, -0.28f, 0.14f, 0f, -0.55f, 0.14f, rightTilt, skin);
            pushLimb(verts, indices, vertexCount, -0.34f, -0.08f, -0.28f, 0.16f, -0.52f, -0.64f, 0.16f, leftTilt, top);
            pushLimb(verts, indices, vertexCount, 0.34f, -0.08f, -0.28f, 0.16f, -0.52f, -0.64f, 0.16f, rightTilt, top);
            upload(mesh, verts, indices);
            return;
        }

        // Legs
        float legW = 0.22f;
        float legD = 0.22f;
        float hipY = 0.75f;
        float legLen = 0.75f;
        pushLimb(verts, indices, vertexCount, -0.13f, hipY, 0f, legW, 0f, -legLen, legD, -swing, pants);
        pushLimb(verts, indices, vertexCount, 0.13f, hipY, 0f, legW, 0f, -legLen, legD, swing, pants);
        // Boots are wider and deeper than the legs and span -0.73 to -0.91 below the hip, so
        // unrotated they reach y = -0.16. They reuse each leg's tilt so they stay attached.
        pushLimb(verts, indices, vertexCount, -0.13f, hipY, 0f, 0.24f, -legLen + 0.02f, -legLen - 0.16f, 0.26f, -swing, boots);
        pushLimb(verts, indices, vertexCount, 0.13f, hipY, 0f, 0.24f, -legLen + 0.02f, -legLen - 0.16f, 0.26f, swing, boots);

        // Torso
        pushBox(verts, indices, vertexCount, -0.26f, 0.75f, -0.14f, 0.26f, 1.15f, 0.14f, top);
        pushBox(verts, indices, vertexCount, -0.26f, 1.15f, -0.14f, 0.26f, 1.45f, 0.14f, top);

        // Arms
        float shY = 1.42f;
        float armLen = 0.62f;
        pushLimb(verts, indices, vertexCount, -0.36f, shY, 0f, 0.18f, 0f, -armLen, 0.18f, swing + dig, skin);
        pushLimb(verts, indices, vertexCount, 0.36f, shY, 0f, 0.18f, 0f, -armLen, 0.18f, -swing, skin);
        pushLimb(verts, indices, vertexCount, -0.36f, shY, 0f, 0.19f, 0f, -0.28f, 0.19f, swing + dig, top);
        pushLimb(verts, indices, vertexCount, 0.36f, shY, 0f, 0.19f, 0f, -0.28f, 0.19f, -swing, top);

        // Head
        float headY0 = 1.45f;
        float headY1 = 1.90f;
        pushBox(verts, indices, vertexCount, -0.22f, headY0, -0.22f, 0.22f, headY1, 0.22f, skin);
        // The hair box stops at z = 0.08, covering the top and back of the head while the front of
        // the face, up to z = 0.22, stays bare.
        pushBox(verts, indices, vertexCount, -0.23f, headY1 - 0.12f, -0.23f, 0.23f, headY1 + 0.04f, 0.08f, hair);

        // Face (on +Z / front)
        float[] cyan = {0.24f, 0.86f, 1.0f};
        float[] pupil = {0.05f, 0.06f, 0.08f};
        // Face boxes poke just past the head front at z = 0.22. Pupils reach 0.24, the cyan
        // highlights inside them reach 0.245 so they stay visible, and the mouth bar reaches 0.23.
        pushBox(verts, indices, vertexCount, -0.14f, headY0 + 0.20f, 0.20f, -0.04f, headY0 + 0.30f, 0.24f, pupil);
        pushBox(verts, indices, vertexCount, 0.04f, headY0 + 0.20f, 0.20f, 0.14f, headY0 + 0.30f, 0.24f, pupil);
        pushBox(verts, indices, vertexCount, -0.12f, headY0 + 0.22f, 0.23f, -0.07f, headY0 + 0.27f, 0.245f, cyan);
        pushBox(verts, indices, vertexCount, 0.07f, headY0 + 0.22f, 0.23f, 0.12f, headY0 + 0.27f, 0.245f, cyan);
        pushBox(verts, indices, vertexCount, -0.06f, headY0 + 0.08f, 0.21f, 0.06f, headY0 + 0.12f, 0.23f, pupil);

        // Hats / accessories
        if (look.hat() > 0) {
            if (look.hat() == 1 || look.hat() == 3) {
                pushBox(verts, indices, vertexCount, -0.26f, headY1 - 0.04f, -0.26f, 0.26f, headY1 + 0.14f, 0.26f, hatCol);
            } else if (look.hat() == 2) {
                pushBox(verts, indices, vertexCount, -0.28f, headY1 - 0.02f, -0.28f, 0.28f, headY1 + 0.18f, 0.28f, hatCol);
                pushBox(verts, indices, vertexCount, -0.34f, headY1 - 0.02f, -0.34f, 0.34f, headY1 + 0.04f, 0.34f, hatCol);
            } else if (look.hat() == 4) {
                pushBox(verts, indices, vertexCount, -0.28f, headY0 + 0.18f, -0.12f, -0.22f, headY1 - 0.02f, 0.12f, dark);
                pushBox(verts, indices, vertexCount, 0.22f, headY0 + 0.18f, -0.12f, 0.28f, headY1 - 0.02f, 0.12f, dark);
                pushBox(verts, indices, vertexCount, -0.22f, headY1 - 0.10f, -0.08f, 0.22f, headY1 - 0.02f, 0.08f, dark);
            }
        }

        upload(mesh, verts, indices);
    }

    /** Checkered pedestal with a cyan rim. */
    public static void rebuildPedestal(Mesh mesh) {
        List<Float> verts = new ArrayList<>(512);
        List<Integer> indices = new ArrayList<>(512);
        int[] vertexCount = { 0 };
        float[] evenRgb = {0.12f, 0.28f, 0.48f};
        float[] oddRgb = {0.06f, 0.16f, 0.30f};
        float[] rim = {0.24f, 0.86f, 1.0f};
        // A 6 by 6 grid of 0.35 cells, indices -3 to 2, covering -1.05 to 1.05 on x and z. (x + z)
        // & 1 alternates the two blues and also works for negative indices.
        for (int x = -3; x <= 2; x++) {
            for (int z = -3; z <= 2; z++) {
                float[] cellRgb = (((x + z) & 1) == 0) ? evenRgb : oddRgb;
                pushBox(verts, indices, vertexCount, x * 0.35f, -0.08f, z * 0.35f,
                        x * 0.35f + 0.35f, 0.02f, z * 0.35f + 0.35f, cellRgb);
            }
        }
        // This slab spans -1.15 to 1.15 and tops out at 0, under the cells' top at 0.02, so it
        // shows as a 0.1 band around the checkerboard instead of covering it.
        pushBox(verts, indices, vertexCount, -1.15f, -0.12f, -1.15f, 1.15f, 0f, 1.15f, rim);
        upload(mesh, verts, indices);
    }

    private static void upload(Mesh mesh, List<Float> verts, List<Integer> indices) {
        float[] vArr = new float[verts.size()];
        for (int i = 0; i < verts.size(); i++) vArr[i] = verts.get(i);
        int[] iArr = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) iArr[i] = indices.get(i);
        mesh.upload(vArr, iArr);
    }

    private static void pushBox(List<Float> verts, List<Integer> indices, int[] vertexCount,
                                float x0, float y0, float z0, float x1, float y1, float z1, float[] rgb) {
        float xa = Math.min(x0, x1), xb = Math.max(x0, x1);
        float ya = Math.min(y0, y1), yb = Math.max(y0, y1);
        float za = Math.min(z0, z1), zb = Math.max(z0, z1);

        emitFace(verts, indices, vertexCount, new float[][]{
                {xa, yb, za}, {xa, yb, zb}, {xb, yb, zb}, {xb, yb, za}}, 0, 1, 0, rgb);
        emitFace(verts, indices, vertexCount, new float[][]{
                {xa, ya, za}, {xb, ya, za}, {xb, ya, zb}, {xa, ya, zb}}, 0, -1, 0, rgb);
        emitFace(verts, indices, vertexCount, new float[][]{
                {xb, ya, za}, {xb, yb, za}, {xb, yb, zb}, {xb, ya, zb}}, 1, 0, 0, rgb);
        emitFace(verts, indices, vertexCount, new float[][]{
                {xa, ya, zb}, {xa, yb, zb}, {xa, yb, za}, {xa, ya, za}}, -1, 0, 0, rgb);
        emitFace(verts, indices, vertexCount, new float[][]{
                {xa, ya, zb}, {xb, ya, zb}, {xb, yb, zb}, {xa, yb, zb}}, 0, 0, 1, rgb);
        emitFace(verts, indices, vertexCount, new float[][]{
                {xb, ya, za}, {xa, ya, za}, {xa, yb, za}, {xb, yb, za}}, 0, 0, -1, rgb);
    }

    /**
     * Builds a box sx wide and sz deep spanning y0 to y1 relative to the pivot (px, py, pz),
     * rotated about X by rotX before the pivot is added, so it tilts around the pivot. The face
     * normals assume y0 is above y1, which holds for every call here.
     */
    private static void pushLimb(List<Float> verts, List<Integer> indices, int[] vertexCount,
                                 float px, float py, float pz,
                                 float sx, float y0, float y1, float sz,
                                 float rotX, float[] rgb) {
        float hx = sx / 2f;
        float hz = sz / 2f;
        float c = (float) Math.cos(rotX);
        float s = (float) Math.sin(rotX);

        float[][] pts = new float[8][3];
        // Corners are indexed 4·xi + 2·yi + zi, where 0 selects -hx, y0, -hz and 1 selects hx, y1,
        // hz. For example, corner 5 is (hx, y0, hz).
        int i = 0;
        for (float x : new float[]{-hx, hx}) {
            for (float y : new float[]{y0, y1}) {
                for (float z : new float[]{-hz, hz}) {
                    float yr = y * c - z * s;
                    float zr = y * s + z * c;
                    pts[i][0] = px + x;
                    pts[i][1] = py + yr;
                    pts[i][2] = pz + zr;
                    i++;
                }
            }
        }

        // Each row lists one face's corners by that index and pairs with the unrotated normal at
        // the same position: the y0 end gets +Y and the y1 end gets -Y.
        int[][] faces = {{0, 1, 5, 4}, {2, 6, 7, 3}, {4, 5, 7, 6}, {1, 0, 2, 3}, {1, 3, 7, 5}, {4, 6, 2, 0}};
        float[][] normals = {{0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int f = 0; f < faces.length; f++) {
            float nx = normals[f][0];
            float ny = normals[f][1] * c - normals[f][2] * s;
            float nz = normals[f][1] * s + normals[f][2] * c;
            float[][] corners = {
                    pts[faces[f][0]], pts[faces[f][1]], pts[faces[f][2]], pts[faces[f][3]]};
            emitFace(verts, indices, vertexCount, corners, nx, ny, nz, rgb);
        }
    }

    private static void emitFace(List<Float> verts, List<Integer> indices, int[] vertexCount,
                                 float[][] corners, float nx, float ny, float nz, float[] rgb) {
        int base = vertexCount[0];
        // Shade is fixed per face: 0.55 plus 0.45 times the normal's clamped dot with (0.35, 0.85,
        // 0.25). An upward face gets 0.9325, a downward face 0.55 and a +Z face 0.6625. Channels
        // are capped at 1.
        float shade = 0.55f + 0.45f * Math.max(0f, nx * 0.35f + ny * 0.85f + nz * 0.25f);
        float r = Math.min(1f, rgb[0] * shade);
        float g = Math.min(1f, rgb[1] * shade);
        float b = Math.min(1f, rgb[2] * shade);
        for (float[] p : corners) {
            verts.add(p[0]);
            verts.add(p[1]);
            verts.add(p[2]);
            verts.add(nx);
            verts.add(ny);
            verts.add(nz);
            verts.add(r);
            verts.add(g);
            verts.add(b);
        }
        indices.add(base);
        indices.add(base + 1);
        indices.add(base + 2);
        indices.add(base);
        indices.add(base + 2);
        indices.add(base + 3);
        vertexCount[0] += 4;
    }
}
