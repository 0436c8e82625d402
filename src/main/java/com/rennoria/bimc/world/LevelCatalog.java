/*
 * Holds the fixed, ordered list of five campaign levels, each with its number, resource path,
 * title and subtitle, and loads a level by handing that entry's resource path to LevelLoader.
 */
package com.rennoria.bimc.world;

/** Ordered campaign levels backed by text resources. */
public final class LevelCatalog {

    public record LevelInfo(int index, String resource, String title, String subtitle) {}

    private static final LevelInfo[] LEVELS = {
            new LevelInfo(1, "/levels/01_onboarding.txt", "Onboarding Dock", "Look around, dig modules, reach the portal."),
            new LevelInfo(2, "/levels/02_queue.txt", "Queue Canyon", "Tunnel through the backlog bricks."),
            new LevelInfo(3, "/levels/03_legacy.txt", "Legacy Basement", "Bridge the void with Cache Crystals."),
            new LevelInfo(4, "/levels/04_schema.txt", "Schema Spire", "Climb the stack. Inventory is tight."),
            new LevelInfo(5, "/levels/05_prod.txt", "Prod Pipeline", "One clean run to the Deploy Portal."),
    };

    private LevelCatalog() {}

    public static int count() {
        return LEVELS.length;
    }

    /**
     * Numbers start at 1, so get(1) reads slot 0; 0 or anything above count() throws
     * ArrayIndexOutOfBoundsException.
     */
    public static LevelInfo get(int index1Based) {
        return LEVELS[index1Based - 1];
    }

    public static LevelInfo[] all() {
        // Hands out a copy so callers cannot reorder or replace the catalog's own entries.
        return LEVELS.clone();
    }

    public static VoxelWorld loadLevel(int index1Based) {
        return LevelLoader.load(get(index1Based).resource());
    }
}
