/*
 * Reads a text level from a classpath resource or a file and builds a VoxelWorld from it. Both
 * load methods open a UTF-8 reader and pass it to parse. parse collects header values and each y
 * layer's rows in one pass, then sizes the grid from those rows and fills it. A missing resource
 * raises IllegalArgumentException, and read errors are rethrown as IllegalStateException.
 */
package com.rennoria.bimc.world;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Text map format:
 * <pre>
 * name: Onboarding Dock
 * blurb: Look around...
 * inv: Q=4,C=2
 * y:0
 * ##########
 * #........#
 * </pre>
 * Layers from bottom (y=0) upward. Within each layer, rows run from z=0 upward.
 */
public final class LevelLoader {
    private LevelLoader() {}

    public static VoxelWorld load(String resourcePath) {
        // The path is resolved against this class, so catalog paths starting with '/' are looked
        // up from the classpath root.
        try (InputStream in = LevelLoader.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("Missing level: " + resourcePath);
            }
            return parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load " + resourcePath, e);
        }
    }

    public static VoxelWorld load(Path path) {
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return parse(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load " + path, e);
        }
    }

    private static VoxelWorld parse(BufferedReader reader) throws IOException {
        String name = "Untitled";
        String blurb = "";
        Map<TileType, Integer> inventory = new LinkedHashMap<>();
        // Rows per layer, keyed by the y from the most recent 'y:' line; because of putIfAbsent
        // below, a repeated y appends to the same list.
        Map<Integer, List<String>> layers = new HashMap<>();
        Integer currentY = null;

        String line;
        while ((line = reader.readLine()) != null) {
            // Header prefixes are checked before the blank and comment test, so a line starting
            // with one of them is never treated as a row.
            if (line.startsWith("name:")) {
                name = line.substring(5).trim();
                continue;
            }
            if (line.startsWith("blurb:")) {
                blurb = line.substring(6).trim();
                continue;
            }
            if (line.startsWith("inv:")) {
                // Entries look like 'Q=4'. Only the first character of the key is used, pieces
                // that do not split into two parts are skipped, and a non-numeric count throws
                // NumberFormatException.
                for (String part : line.substring(4).trim().split(",")) {
                    String p = part.trim();
                    if (p.isEmpty()) {
                        continue;
                    }
                    String[] kv = p.split("=");
                    if (kv.length == 2) {
                        inventory.put(TileType.fromSymbol(kv[0].trim().charAt(0)),
                                Integer.parseInt(kv[1].trim()));
                    }
                }
                continue;
            }
            if (line.startsWith("y:")) {
                currentY = Integer.parseInt(line.substring(2).trim());
                layers.putIfAbsent(currentY, new ArrayList<>());
                continue;
            }
            if (line.isBlank() || line.startsWith("//")) {
                continue;
            }
            // Rows before the first 'y:' line belong to no layer and are dropped.
            if (currentY == null) {
                continue;
            }
            layers.get(currentY).add(line);
        }

        if (layers.isEmpty()) {
            throw new IllegalStateException("Level has no layers");
        }

        // Height runs from y=0 to the highest layer seen, so layers 0 and 2 with nothing in
        // between leave layer 1 as all air.
        int maxY = layers.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
        int height = maxY + 1;
        int width = 0;
        int depth = 0;
        // Width is the longest row and depth the most rows in any layer, and the AIR fill below
        // pads everything shorter; a 10-character row and a 12-character row give width 12.
        for (List<String> rows : layers.values()) {
            depth = Math.max(depth, rows.size());
            for (String row : rows) {
                width = Math.max(width, row.length());
            }
        }

        TileType[] blocks = new TileType[width * height * depth];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = TileType.AIR;
        }

        float spawnX = 2.5f;
        float spawnY = 2f;
        float spawnZ = 2.5f;
        boolean foundSpawn = false;

        for (Map.Entry<Integer, List<String>> entry : layers.entrySet()) {
            int y = entry.getKey();
            List<String> rows = entry.getValue();
            for (int z = 0; z < rows.size(); z++) {
                String row = rows.get(z);
                for (int x = 0; x < row.length(); x++) {
                    char c = row.charAt(x);
                    // Uses the same y-then-z-then-x layout as VoxelWorld.index; with width 10 and
                    // depth 8, cell (3,1,2) lands at (1*8+2)*10+3 = 103.
                    int idx = (y * depth + z) * width + x;
                    // The spawn cell itself is stored as air, and a later 'P' replaces an earlier
                    // one. A 'P' at x=4 in row z=3 of layer y=1 gives feet at (4.5, 1.1, 3.5).
                    if (c == 'P') {
                        spawnX = x + 0.5f;
                        spawnY = y + 0.1f;
                        spawnZ = z + 0.5f;
                        foundSpawn = true;
                        blocks[idx] = TileType.AIR;
                    } else if (c == 'G') {
                        blocks[idx] = TileType.GOAL;
                    } else {
                        blocks[idx] = TileType.fromSymbol(c);
                    }
                }
            }
        }

        if (!foundSpawn) {
            spawnY = 2f;
        }

        // A level with no usable inventory entries gets 8 Cache Crystals and 4 API Nodes, the same
        // as VoxelWorld.emptyShell.
        if (inventory.isEmpty()) {
            inventory.put(TileType.CACHE, 8);
            inventory.put(TileType.API, 4);
        }

        return new VoxelWorld(width, height, depth, blocks, spawnX, spawnY, spawnZ, name, blurb, inventory);
    }
}
