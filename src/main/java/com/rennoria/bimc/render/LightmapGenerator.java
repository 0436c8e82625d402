/*
 * Picks a top-down lightmap texture for a world from three sources in turn: a bundled resource
 * matched by name or id, a PNG beside the city file, or a bake from the world's blocks. The bake
 * finds the highest solid block in each column, marches from each column toward the sun to test
 * for shade, darkens it more when neighbours within two cells are taller, and maps the result to a
 * warm RGB colour. Each returned texture is a new GL texture, so these calls need a current OpenGL
 * context, and destroy on the result frees it.
 */
package com.rennoria.bimc.render;

import com.rennoria.bimc.server.BundledMap;
import com.rennoria.bimc.world.VoxelWorld;

import java.nio.file.Path;

/** Soft outdoor lightmaps: bundled assets, {@code *_light.png} sidecar, or runtime bake. */
public final class LightmapGenerator {
    /**
     * Per-step offset of the shade ray; the march subtracts it, so it moves toward lower x and z.
     */
    private static final float SUN_X = 0.38f;
    private static final float SUN_Z = 0.26f;

    private LightmapGenerator() {
    }

    /** Bundled lightmap for a map name, or null. */
    public static LightmapTexture forWorldName(String worldName) {
        BundledMap map = BundledMap.matching(worldName);
        return map == null ? null : LightmapTexture.loadResource(map.lightmapResource());
    }

    /** Bundled lightmap by map id, or null. */
    public static LightmapTexture forBundledMap(String mapId) {
        // An IllegalArgumentException from the lookup or the load is treated as no bundled map.
        try {
            BundledMap map = BundledMap.fromId(mapId);
            return LightmapTexture.loadResource(map.lightmapResource());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Bundled asset, then {@code cityPath_light.png}, else bake from roofs. */
    public static LightmapTexture forCity(VoxelWorld world, Path cityPath) {
        LightmapTexture bundled = bundledFor(cityPath);
        if (bundled != null) {
            return bundled;
        }
        // A null path, which bundledFor also takes, has no sidecar either and goes to the bake.
        LightmapTexture file = cityPath == null
                ? null
                : LightmapTexture.loadPath(sidecarPath(cityPath));
        if (file != null) {
            return file;
        }
        return bake(world);
    }

    /** Bake soft outdoor lighting from terrain rooflines. */
    public static LightmapTexture bake(VoxelWorld world) {
        int w = world.width();
        int d = world.depth();
        int[][] roof = new int[w][d];
        // Starts at 1 rather than 0 so the roofNorm division below never divides by zero on a flat
        // or empty world.
        int maxRoof = 1;

        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                // A column with no solid block keeps roof 0, the same as one whose only solid
                // block is at y = 0.
                int top = 0;
                for (int y = world.height() - 1; y >= 0; y--) {
                    if (world.get(x, y, z).solid()) {
                        top = y;
                        break;
                    }
                }
                roof[x][z] = top;
                maxRoof = Math.max(maxRoof, top);
            }
        }

        byte[] rgba = new byte[w * d * 4];
        // Caps the march; a 64-wide grid gets 72 steps, covering about 27 cells in x and 19 in z.
        int steps = Math.max(w, d) + 8;

        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                float sun = 1f;
                float sx = x + 0.5f;
                float sz = z + 0.5f;
                int myRoof = roof[x][z];

                for (int i = 0; i < steps; i++) {
                    sx -= SUN_X;
                    sz -= SUN_Z;
                    int ox = (int) sx;
                    int oz = (int) sz;
                    if (ox < 0 || oz < 0 || ox >= w || oz >= d) {
                        break;
                    }
                    // Any cell on the ray with a higher roof puts this column in shadow at 0.34 of
                    // full sun.
                    if (roof[ox][oz] > myRoof) {
                        sun = 0.34f;
                        break;
                    }
                }

                int localMax = myRoof;
                // Scans the 5x5 block around the column, clipped at the grid edge, for the tallest
                // roof.
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        int nx = x + dx;
                        int nz = z + dz;
                        if (nx >= 0 && nz >= 0 && nx < w && nz < d) {
                            localMax = Math.max(localMax, roof[nx][nz]);
                        }
                    }
                }
                // Low columns among tall neighbours drop toward 0.72; e.g. roof 4 beside a 16
                // gives 0.72 + 0.28 * 0.25 = 0.79. localMax 0 means the whole neighbourhood is at
                // ground level and gets full light.
                float canyon = localMax <= 0 ? 1f : 0.72f + 0.28f * ((float) myRoof / localMax);
                sun *= canyon;

                float roofNorm = (float) myRoof / maxRoof;
                // E.g. the highest roof in full sun gives warm 1 and skyBounce 1, so pure white;
                // shaded ground at roof 0 with canyon 1 gives sun 0.34, warm 0.25 and skyBounce
                // 0.637, so about r 0.92, g 0.87, b 0.88.
                float warm = 0.25f + 0.75f * roofNorm * sun;
                float skyBounce = 0.45f + 0.55f * sun;
                float r = clamp01(0.88f + 0.12f * sun);
                float g = clamp01(0.82f + 0.18f * warm);
                float b = clamp01(0.68f + 0.32f * skyBounce);

                // Row-major with z as the image row, matching the width by depth size passed to
                // fromPixels.
                int i = (z * w + x) * 4;
                rgba[i] = (byte) (r * 255f);
                rgba[i + 1] = (byte) (g * 255f);
                rgba[i + 2] = (byte) (b * 255f);
                rgba[i + 3] = (byte) 0xFF;
            }
        }

        return LightmapTexture.fromPixels(w, d, rgba);
    }

    private static LightmapTexture bundledFor(Path cityPath) {
        if (cityPath == null) {
            return null;
        }
        // Matches on the file name only, extension included.
        return forWorldName(cityPath.getFileName().toString());
    }

    private static Path sidecarPath(Path cityPath) {
        String name = cityPath.getFileName().toString();
        // A name without .txt gets _light.png on the whole name, e.g. city.dat becomes
        // city.dat_light.png, while city.txt becomes city_light.png.
        if (!name.endsWith(".txt")) {
            return cityPath.resolveSibling(name + "_light.png");
        }
        return cityPath.resolveSibling(name.substring(0, name.length() - 4) + "_light.png");
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
