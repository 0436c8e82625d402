/*
 * Serializes a VoxelWorld into the text format LevelLoader parses: header lines for the name, an
 * optional blurb and the inventory, then one 'y:' block per layer from 0 to height-1, each with
 * depth rows of width characters. The inventory and spawn are passed in separately rather than
 * read from the world.
 */
package com.rennoria.bimc.world;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Writes {@link VoxelWorld} to the text level format understood by {@link LevelLoader}. */
public final class LevelWriter {
    private LevelWriter() {}

    public static void write(Path path, VoxelWorld world, Map<TileType, Integer> inventory,
                             float spawnX, float spawnY, float spawnZ) throws IOException {
        // Files.newBufferedWriter without a charset writes UTF-8, matching the loader, and creates
        // or truncates the file.
        try (BufferedWriter writer = Files.newBufferedWriter(path)) {
            write(world, inventory, spawnX, spawnY, spawnZ, writer);
        }
    }

    public static void write(VoxelWorld world, Map<TileType, Integer> inventory,
                             float spawnX, float spawnY, float spawnZ, Writer out) throws IOException {
        out.write("name: " + world.name() + "\n");
        if (world.blurb() != null && !world.blurb().isBlank()) {
            out.write("blurb: " + world.blurb() + "\n");
        }
        if (inventory != null && !inventory.isEmpty()) {
            StringBuilder inv = new StringBuilder("inv:");
            boolean first = true;
            for (Map.Entry<TileType, Integer> e : inventory.entrySet()) {
                // Null or non-positive counts are left out. If every count is left out, the line
                // is just 'inv:', which the loader reads as empty and replaces with its default
                // inventory.
                if (e.getValue() == null || e.getValue() <= 0) {
                    continue;
                }
                if (!first) {
                    inv.append(',');
                }
                inv.append(e.getKey().symbol()).append('=').append(e.getValue());
                first = false;
            }
            out.write(inv + "\n");
        }

        // The spawn is floored to its cell, so the loader's (4.5, 1.1, 3.5) becomes cell (4, 1, 3)
        // and reloads to the same position.
        int spawnBx = (int) Math.floor(spawnX);
        int spawnBy = (int) Math.floor(spawnY);
        int spawnBz = (int) Math.floor(spawnZ);

        for (int y = 0; y < world.height(); y++) {
            out.write("y:" + y + "\n");
            for (int z = 0; z < world.depth(); z++) {
                StringBuilder row = new StringBuilder(world.width());
                for (int x = 0; x < world.width(); x++) {
                    char c;
                    // The 'P' replaces whatever tile occupies the spawn cell, and the loader turns
                    // it back into air.
                    if (x == spawnBx && y == spawnBy && z == spawnBz) {
                        c = 'P';
                    } else {
                        TileType tile = world.get(x, y, z);
                        if (tile == TileType.GOAL) {
                            c = 'G';
                        } else if (tile.isEmpty()) {
                            c = '.';
                        } else {
                            c = tile.symbol();
                        }
                    }
                    row.append(c);
                }
                out.write(row + "\n");
            }
        }
    }
}
