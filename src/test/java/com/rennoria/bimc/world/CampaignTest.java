/*
 * Loads every campaign stage to check that it has a standable spawn and a GOAL portal. It then
 * wins stage 1 by holding W with hazards on, and checks that completing stage 1 in the progress
 * store unlocks stage 2.
 */
package com.rennoria.bimc.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennoria.bimc.TestSupport;
import com.rennoria.bimc.data.ProgressStore;
import com.rennoria.bimc.game.PlayerController;
import com.rennoria.bimc.game.PlayerInput;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CampaignTest {

    @Test
    void everyStageLoadsAndTheFirstIsWonByWalkingAheadWhichUnlocksTheNext() throws Exception {
        for (LevelCatalog.LevelInfo info : LevelCatalog.all()) {
            VoxelWorld world = LevelCatalog.loadLevel(info.index());
            TestSupport.assertStandableSpawn(world);
            assertTrue(hasPortal(world), info.title() + " has no portal");
        }

        VoxelWorld stage1 = LevelCatalog.loadLevel(1);
        PlayerController player = new PlayerController();
        player.spawn(stage1);
        PlayerInput walk = new PlayerInput();
        walk.setKeys(PlayerInput.KEY_W);
        // Allows at most 600 frames, ten seconds at 60 Hz, and stops as soon as the stage is won.
        for (int step = 0; step < 60 * 10 && !player.won(); step++) {
            player.update(1f / 60f, walk, stage1, true, true);
        }
        assertTrue(player.won());

        // Progress is deleted first so the unlock is caused by this completion, not by an earlier
        // run.
        Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".bi-cubes", "progress.properties"));
        new ProgressStore().completeLevel(1);
        // A second, new store must see the completion, so progress is kept outside the instance
        // that recorded it.
        assertTrue(new ProgressStore().isUnlocked(2));
    }

    /**
     * Scans every cell and stops at the first GOAL.
     */
    private static boolean hasPortal(VoxelWorld world) {
        for (int y = 0; y < world.height(); y++) {
            for (int z = 0; z < world.depth(); z++) {
                for (int x = 0; x < world.width(); x++) {
                    if (world.get(x, y, z) == TileType.GOAL) return true;
                }
            }
        }
        return false;
    }
}
