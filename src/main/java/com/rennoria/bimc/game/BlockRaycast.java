package com.rennoria.bimc.game;

import com.rennoria.bimc.render.Camera;
import com.rennoria.bimc.world.TileType;
import com.rennoria.bimc.world.VoxelWorld;

import org.joml.Vector3f;

/**
 * DDA voxel raycast from the camera along its view direction. Returns the first non-empty
 * tile hit within {@code maxDist} (cells outside the world count as solid), along with the
 * face normal the ray entered through.
 */
public final class BlockRaycast {

    /** Hit record — target voxel and the face we crossed to enter it. */
    public record Hit(int x, int y, int z, int nx, int ny, int nz, TileType tile) {}

    private BlockRaycast() {
    }

    public static Hit cast(VoxelWorld world, Camera camera, float maxDist) {
        Vector3f origin = new Vector3f(camera.position());
        Vector3f dir = new Vector3f(camera.front()).normalize();
        return castBlocks(world, origin, dir, maxDist);
    }

    /** Camera eye-ray solid radius (blocks). */
    private static final float CAM_RADIUS = 0.20f;

    /**
     * Keep the camera outside voxel solids when zoom/orbit would put the eye inside geometry.
     * Steps from {@code desired} toward {@code pivot} and stops at the first free position.
     */
    public static Vector3f resolveCamera(VoxelWorld world, Vector3f pivot, Vector3f desired,
                                         float minDist) {
        Vector3f off = new Vector3f(desired).sub(pivot);
        float maxDist = off.length();
        // Desired equals pivot, so there is no direction to walk.
        if (maxDist < 1e-5f) return new Vector3f(desired);
        if (minDist > maxDist) minDist = maxDist;
        Vector3f dir = new Vector3f(off).div(maxDist);

        // Walk inward from the desired distance until the camera box is free.
        int steps = 24;
        for (int i = 0; i <= steps; i++) {
            // Distance falls linearly from maxDist at i=0 to minDist at i=steps; max 10, min 2
            // moves 1/3 block per step.
            float dist = maxDist - (maxDist - minDist) * i / steps;
            Vector3f eye = new Vector3f(pivot).add(dir.x * dist, dir.y * dist, dir.z * dist);
            if (!overlapsSolid(world, eye, CAM_RADIUS)) {
                return eye;
            }
        }
        // No free spot found: the eye is placed at minDist even though it overlaps.
        return new Vector3f(pivot).add(dir.x * minDist, dir.y * minDist, dir.z * minDist);
    }

    private static boolean overlapsSolid(VoxelWorld world, Vector3f p, float radius) {
        // Tests every cell touched by the box of half-width radius around p; at 0.20 that is at
        // most two cells per axis.
        int x0 = (int) Math.floor(p.x - radius);
        int x1 = (int) Math.floor(p.x + radius);
        int y0 = (int) Math.floor(p.y - radius);
        int y1 = (int) Math.floor(p.y + radius);
        int z0 = (int) Math.floor(p.z - radius);
        int z1 = (int) Math.floor(p.z + radius);
        for (int y = y0; y <= y1; y++) {
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    if (world.solid(x, y, z)) return true;
                }
            }
        }
        return false;
    }

    private static Hit castBlocks(VoxelWorld world, Vector3f origin, Vector3f dir, float maxDist) {
        int x = (int) Math.floor(origin.x);
        int y = (int) Math.floor(origin.y);
        int z = (int) Math.floor(origin.z);

        int stepX = dir.x < 0 ? -1 : 1;
        int stepY = dir.y < 0 ? -1 : 1;
        int stepZ = dir.z < 0 ? -1 : 1;

        float tDeltaX = dir.x == 0 ? Float.POSITIVE_INFINITY : Math.abs(1f / dir.x);
        float tDeltaY = dir.y == 0 ? Float.POSITIVE_INFINITY : Math.abs(1f / dir.y);
        float tDeltaZ = dir.z == 0 ? Float.POSITIVE_INFINITY : Math.abs(1f / dir.z);

        // tMax is the ray distance to the first cell boundary per axis, tDelta the spacing between
        // boundaries; dir is normalized, so both are in blocks and traveled compares directly with
        // maxDist.
        float tMaxX = intBound(origin.x, dir.x, stepX);
        float tMaxY = intBound(origin.y, dir.y, stepY);
        float tMaxZ = intBound(origin.z, dir.z, stepZ);

        int px = 0, py = 0, pz = 0; // face we entered the current cell through
        float traveled = 0f;
        // At most 192 cells are visited whatever maxDist is.
        for (int i = 0; i < 192 && traveled <= maxDist; i++) {
            TileType tile = sample(world, x, y, z);
            // The normal is the negated step, so entering a cell moving +x hits its -x face. The
            // start cell is tested first with a zero normal, so an eye inside a solid returns
            // (0,0,0).
            if (!tile.isEmpty()) return new Hit(x, y, z, -px, -py, -pz, tile);

            // On ties z is stepped first, then y, then x.
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) {
                    traveled = tMaxX;
                    tMaxX += tDeltaX;
                    x += stepX;
                    px = stepX; py = 0; pz = 0;
                } else {
                    traveled = tMaxZ;
                    tMaxZ += tDeltaZ;
                    z += stepZ;
                    px = 0; py = 0; pz = stepZ;
                }
            } else {
                if (tMaxY < tMaxZ) {
                    traveled = tMaxY;
                    tMaxY += tDeltaY;
                    y += stepY;
                    px = 0; py = stepY; pz = 0;
                } else {
                    traveled = tMaxZ;
                    tMaxZ += tDeltaZ;
                    z += stepZ;
                    px = 0; py = 0; pz = stepZ;
                }
            }
        }
        return null;
    }

    private static TileType sample(VoxelWorld world, int x, int y, int z) {
        // Cells outside the world count as solid, so a ray leaving the world stops at its edge.
        return world.inBounds(x, y, z) ? world.get(x, y, z) : TileType.SOLID;
    }

    private static float intBound(float s, float ds, int step) {
        if (ds == 0) return Float.POSITIVE_INFINITY;
        // E.g. s=2.3: ds=0.5 gives (3-2.3)/0.5=1.4; ds=-0.5 gives (2.3-2)/0.5=0.6. On an exact
        // integer moving negative the result is 0.
        if (step > 0) return ((float) Math.floor(s) + 1f - s) / ds;
        return (s - (float) Math.floor(s)) / -ds;
    }
}
