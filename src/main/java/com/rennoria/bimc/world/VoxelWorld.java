/*
 * Holds one level as a flat array of block types, plus its spawn point, name, blurb and starting
 * inventory. Reads outside the grid report SOLID and writes outside it are ignored, so the
 * boundary acts as a wall. A dirty flag starts set and is set again by set() or markDirty(). Only
 * clearDirty() clears it, so a consumer can tell whether blocks changed since it last looked.
 */
package com.rennoria.bimc.world;

import java.util.LinkedHashMap;
import java.util.Map;

/** Dense voxel grid for a level: bounds, block query, spawn point, inventory. */
public final class VoxelWorld {
    private final int width;
    private final int height;
    private final int depth;
    private final TileType[] blocks;
    private final float spawnX;
    private final float spawnY;
    private final float spawnZ;
    private final String name;
    private final String blurb;
    private final Map<TileType, Integer> inventory;
    private boolean dirty = true;

    public VoxelWorld(int width, int height, int depth, TileType[] blocks,
                      float spawnX, float spawnY, float spawnZ,
                      String name, String blurb,
                      Map<TileType, Integer> inventory) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        // The caller's array and map are kept as given, not copied, so later changes through
        // either show up in this world.
        this.blocks = blocks;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.spawnZ = spawnZ;
        this.name = name;
        this.blurb = blurb;
        this.inventory = inventory;
    }

    public int width() { return width; }
    public int height() { return height; }
    public int depth() { return depth; }
    public String name() { return name; }
    public String blurb() { return blurb; }
    /**
     * Returns the live map, so changes made through it alter this world's inventory.
     */
    public Map<TileType, Integer> inventory() { return inventory; }
    public float spawnX() { return spawnX; }
    public float spawnY() { return spawnY; }
    public float spawnZ() { return spawnZ; }

    public boolean dirty() {
        return dirty;
    }

    public void clearDirty() {
        dirty = false;
    }

    public void markDirty() {
        dirty = true;
    }

    private int index(int x, int y, int z) {
        // Layers are stored one after another, each as depth rows of width cells; with width 32
        // and depth 32, (1,2,3) is at (2*32+3)*32+1 = 2145.
        return (y * depth + z) * width + x;
    }

    public boolean inBounds(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < width && y < height && z < depth;
    }

    public TileType get(int x, int y, int z) {
        if (!inBounds(x, y, z)) {
            // Out-of-range reads, negative coordinates included, return SOLID, so solid() is true
            // past every edge.
            return TileType.SOLID;
        }
        return blocks[index(x, y, z)];
    }

    public void set(int x, int y, int z, TileType type) {
        if (!inBounds(x, y, z)) {
            return;
        }
        blocks[index(x, y, z)] = type;
        // Marks dirty even when the new type equals the old one.
        dirty = true;
    }

    public boolean solid(int x, int y, int z) {
        return get(x, y, z).solid();
    }

    /**
     * Every cell is air, so nothing lies under the spawn at (2.5, 2, 2.5); the inventory matches
     * the loader's default.
     */
    public static VoxelWorld emptyShell(int w, int h, int d, String name) {
        TileType[] blocks = new TileType[w * h * d];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = TileType.AIR;
        }
        Map<TileType, Integer> inv = new LinkedHashMap<>();
        inv.put(TileType.CACHE, 8);
        inv.put(TileType.API, 4);
        return new VoxelWorld(w, h, d, blocks, 2.5f, 2f, 2.5f, name, "", inv);
    }

    public static VoxelWorld newCity(String name) {
        int w = 32;
        int h = 16;
        int d = 32;
        TileType[] blocks = new TileType[w * h * d];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = TileType.AIR;
        }
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                blocks[index(w, h, d, x, 0, z)] = TileType.SOLID;
            }
        }
        // With w = 32 the spawn x is 16.5, the centre of cell 16, and y = 1.1 puts the feet just
        // above the y = 0 floor.
        float spawnX = w / 2f + 0.5f;
        float spawnY = 1.1f;
        float spawnZ = d / 2f + 0.5f;
        Map<TileType, Integer> inv = new LinkedHashMap<>();
        inv.put(TileType.SOLID, 999);
        inv.put(TileType.QUEUE, 999);
        inv.put(TileType.LEGACY, 999);
        inv.put(TileType.CLOUD, 999);
        inv.put(TileType.CACHE, 999);
        inv.put(TileType.API, 999);
        return new VoxelWorld(w, h, d, blocks, spawnX, spawnY, spawnZ, name,
                "Build your warehouse city. Esc to save.", inv);
    }

    /**
     * Uses the same layout as the instance index, and works before a world exists.
     */
    private static int index(int w, int h, int d, int x, int y, int z) {
        return (y * d + z) * w + x;
    }
}
