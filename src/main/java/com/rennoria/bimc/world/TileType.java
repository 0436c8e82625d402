/*
 * Defines each block type's map character, whether it is solid, breakable or placeable from
 * inventory, and its color, display label and atlas index. It also maps level-file characters back
 * to types.
 */
package com.rennoria.bimc.world;

import com.rennoria.bimc.theme.Theme;

/** Voxel block types used by maps, mining, and placement. */
public enum TileType {
    /**
     * Only Cache Crystal and API Node are placeable; Deploy Portal and Fault Spike, like Air, are
     * neither solid nor breakable.
     */
    AIR('.', false, false, false, new float[]{0f, 0f, 0f}, "Air", 0),
    SOLID('#', true, true, false, Theme.rgb(0x243b55), "Hull Plate", 0),
    QUEUE('Q', true, true, false, Theme.rgb(0x3a6ea5), "Queue Brick", 1),
    LEGACY('L', true, true, false, Theme.rgb(0x6b5b4b), "Legacy Cobble", 2),
    CLOUD('C', true, true, false, Theme.rgb(0x8ec8e8), "Cloud Tile", 3),
    CACHE('K', true, true, true, Theme.rgb(0x5ce1b5), "Cache Crystal", 4),
    API('A', true, true, true, Theme.rgb(0x3ddcff), "API Node", 5),
    GOAL('G', false, false, false, Theme.rgb(0xb8f24a), "Deploy Portal", 6),
    SPIKE('X', false, false, false, Theme.rgb(0xff5c5c), "Fault Spike", 7);

    private final char symbol;
    private final boolean solid;
    private final boolean breakable;
    private final boolean placeable;
    private final float[] color;
    private final String label;
    private final int atlasIndex;

    TileType(char symbol, boolean solid, boolean breakable, boolean placeable,
             float[] color, String label, int atlasIndex) {
        this.symbol = symbol;
        this.solid = solid;
        this.breakable = breakable;
        this.placeable = placeable;
        this.color = color;
        this.label = label;
        this.atlasIndex = atlasIndex;
    }

    public char symbol() { return symbol; }
    public boolean solid() { return solid; }
    public boolean breakable() { return breakable; }
    public boolean placeable() { return placeable; }
    /**
     * Returns the constant's own array, which every caller shares.
     */
    public float[] color() { return color; }
    public String label() { return label; }
    public int atlasIndex() { return atlasIndex; }
    public boolean isEmpty() { return this == AIR; }

    public static TileType fromSymbol(char c) {
        // Space, '.' and the spawn marker 'P' all read as air. Any other character without a
        // matching type, such as '?', becomes SOLID.
        if (c == ' ' || c == '.' || c == 'P') {
            return AIR;
        }
        for (TileType t : values()) {
            if (t.symbol == c) {
                return t;
            }
        }
        return SOLID;
    }
}
