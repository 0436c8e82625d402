package com.rennoria.bimc.render;

import com.rennoria.bimc.world.TileType;
import com.rennoria.bimc.world.VoxelWorld;

import java.util.Arrays;

/**
 * Builds the visible block faces of a world in the 12-float layout that the warehouse shader
 * reads: position, face normal, tile colour, atlas UV and face value.
 */
public final class VoxelMesher {
    private static final int FLOATS = 12;
    /** Face normals; the corner table below follows the same order. */
    private static final int[][] NORMALS = {{0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};
    /** Unit-cube corners of each face, counter-clockwise seen from outside (the front face). */
    private static final int[][][] CORNERS = {
            {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}},
            {{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}},
            {{1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {1, 0, 1}},
            {{0, 0, 1}, {0, 1, 1}, {0, 1, 0}, {0, 0, 0}},
            {{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}},
            {{1, 0, 0}, {0, 0, 0}, {0, 1, 0}, {1, 1, 0}},
    };

    private VoxelMesher() {}

    /**
     * A face is drawn when its neighbour is outside the world or not solid, so the portal and
     * spikes show and a preview seen from outside shows the world's edges. Clears the world's
     * dirty flag, which PlayScreen checks every frame.
     */
    public static void rebuild(VoxelWorld world, Mesh mesh) {
        float[] verts = new float[4096];
        int[] indices = new int[1024];
        int nv = 0;
        int ni = 0;
        int vertexCount = 0;
        for (int y = 0; y < world.height(); y++) {
            for (int z = 0; z < world.depth(); z++) {
                for (int x = 0; x < world.width(); x++) {
                    TileType tile = world.get(x, y, z);
                    if (tile.isEmpty()) continue;
                    float[] rgb = tile.color();
                    for (int f = 0; f < NORMALS.length; f++) {
                        int[] n = NORMALS[f];
                        int ax = x + n[0], ay = y + n[1], az = z + n[2];
                        if (world.inBounds(ax, ay, az) && world.solid(ax, ay, az)) continue;
                        if (nv + 4 * FLOATS > verts.length) verts = Arrays.copyOf(verts, verts.length * 2);
                        if (ni + 6 > indices.length) indices = Arrays.copyOf(indices, indices.length * 2);
                        for (int[] c : CORNERS[f]) {
                            // Sides run V from the top edge (0) down; tops and bottoms map x and z.
                            float u = n[0] != 0 ? c[2] : c[0];
                            float v = n[1] != 0 ? c[2] : 1 - c[1];
                            float[] vertex = {x + c[0], y + c[1], z + c[2], n[0], n[1], n[2], rgb[0], rgb[1], rgb[2],
                                    (tile.atlasIndex() + u) / TextureAtlas.TYPES, v, tile.atlasIndex()};
                            System.arraycopy(vertex, 0, verts, nv, FLOATS);
                            nv += FLOATS;
                        }
                        int[] quad = {vertexCount, vertexCount + 1, vertexCount + 2,
                                vertexCount, vertexCount + 2, vertexCount + 3};
                        System.arraycopy(quad, 0, indices, ni, 6);
                        ni += 6;
                        vertexCount += 4;
                    }
                }
            }
        }
        mesh.uploadTextured(Arrays.copyOf(verts, nv), Arrays.copyOf(indices, ni));
        world.clearDirty();
    }
}
