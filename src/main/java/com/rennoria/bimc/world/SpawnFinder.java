/*
 * Turns a requested feet position into one where a player can stand: a non-solid cell with a solid
 * block under it and a second non-solid cell above. A position that already qualifies is kept;
 * otherwise columns are searched outward in square rings for their lowest standable height.
 */
package com.rennoria.bimc.world;

import org.joml.Vector3f;

/** Finds a standable voxel column when the requested coordinates are not standable. */
public final class SpawnFinder {
    private static final int CLEARANCE = 2;
    private static final int MAX_RADIUS = 24;

    private SpawnFinder() {}

    /** Returns a valid feet position (air above solid floor). */
    public static Vector3f resolve(VoxelWorld world, float x, float y, float z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int by = (int) Math.floor(y);

        if (standable(world, bx, by, bz)) {
            // x and z are kept exactly, and only y is snapped to the cell floor, so y 5.3 becomes
            // 5.
            return new Vector3f(x, by, z);
        }

        // A column whose lowest standing height is at or below this level is taken at once. A
        // requested y of 5.3 gives 6, so a column standable at 3 wins, while one standable at 9 is
        // only remembered as a fallback.
        int groundLevel = Math.max(CLEARANCE, by + 1);
        Vector3f fallback = null;
        for (int r = 0; r <= MAX_RADIUS; r++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    // Only cells on the ring's edge are tested, so radius 1 checks the 8
                    // neighbours.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int cx = bx + dx;
                    int cz = bz + dz;
                    int found = lowestStandable(world, cx, cz);
                    if (found < 0) {
                        continue;
                    }
                    if (found <= groundLevel) {
                        return new Vector3f(cx + 0.5f, found, cz + 0.5f);
                    }
                    if (fallback == null) {
                        fallback = new Vector3f(cx + 0.5f, found, cz + 0.5f);
                    }
                }
            }
        }
        // If no column within 24 cells is standable, the requested position is returned unchanged.
        return fallback != null ? fallback : new Vector3f(x, y, z);
    }

    private static int lowestStandable(VoxelWorld world, int x, int z) {
        for (int y = 1; y < world.height() - CLEARANCE; y++) {
            if (standable(world, x, y, z)) {
                return y;
            }
        }
        return -1;
    }

    private static boolean standable(VoxelWorld world, int x, int y, int z) {
        if (!world.inBounds(x, y, z) || y < 1) {
            return false;
        }
        if (!world.solid(x, y - 1, z)) {
            return false;
        }
        for (int h = 0; h < CLEARANCE; h++) {
            if (!world.inBounds(x, y + h, z) || world.solid(x, y + h, z)) {
                return false;
            }
        }
        return true;
    }
}
