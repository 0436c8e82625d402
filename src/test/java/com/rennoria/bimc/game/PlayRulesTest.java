/*
 * Covers single-player rules: ray picks, inventory limits, walking and turning, when hazards
 * count, standing on a block edge, and round trips of a stage through the level file and the
 * network snapshot.
 */
package com.rennoria.bimc.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennoria.bimc.TestSupport;
import com.rennoria.bimc.net.WorldSnapshot;
import com.rennoria.bimc.render.Camera;
import com.rennoria.bimc.world.LevelCatalog;
import com.rennoria.bimc.world.LevelLoader;
import com.rennoria.bimc.world.LevelWriter;
import com.rennoria.bimc.world.TileType;
import com.rennoria.bimc.world.VoxelWorld;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PlayRulesTest {

    @Test
    void raycastStopsAtTheFirstBlockAndNamesTheFaceToPlaceOn() {
        VoxelWorld world = VoxelWorld.newCity("ray");
        world.set(4, 2, 2, TileType.QUEUE);
        world.set(4, 2, 1, TileType.CACHE);
        Camera camera = new Camera();
        camera.setPosition(4.5f, 2.5f, 6.5f);
        // Yaw -90 looks along -Z, so the ray from z 6.5 meets QUEUE at z 2 before the CACHE behind
        // it at z 1.
        camera.setYawPitch(-90f, 0f);

        BlockRaycast.Hit hit = BlockRaycast.cast(world, camera, 5.5f);
        assertEquals(List.of(4, 2, 2, TileType.QUEUE), List.of(hit.x(), hit.y(), hit.z(), hit.tile()));
        // The hit is on the +Z face, so adding the normal gives the free cell (4, 2, 3) in front
        // of it.
        assertEquals(List.of(4, 2, 3), List.of(hit.x() + hit.nx(), hit.y() + hit.ny(), hit.z() + hit.nz()));
        // The near face of the block is at z 3, which is 3.5 from the eye, so a reach of 3 finds
        // nothing and 5.5 reaches it.
        assertNull(BlockRaycast.cast(world, camera, 3f));
    }

    @Test
    void inventoryConsumesUntilEmptyThenRefuses() {
        Inventory inventory = new Inventory(Map.of(TileType.CACHE, 2));
        assertTrue(inventory.tryConsumeSelected());
        assertTrue(inventory.tryConsumeSelected());
        assertFalse(inventory.tryConsumeSelected());
        // The third call fails and leaves the count at 0 rather than going negative.
        assertEquals(0, inventory.count(TileType.CACHE));
    }

    @Test
    void walkingAndTurningFollowTheViewAndHazardsCountOnlyInStages() {
        VoxelWorld world = VoxelWorld.newCity("walk");
        PlayerController player = new PlayerController();
        player.spawn(world);
        float startX = player.position().x;
        float startZ = player.position().z;
        walk(player, world, 0f, true, 30);
        assertTrue(player.position().z < startZ - 2f && Math.abs(player.position().x - startX) < 0.01f);
        // A mouse move of 90 / 0.12 times the 0.12 scale in walk turns by 90 degrees, from -Z to
        // +X, so W now moves along +X.
        walk(player, world, 90f / 0.12f, true, 30);
        assertTrue(player.position().x > startX + 2f, "mouse right then W walks to the right");

        // The test relies on a -Z walk from spawn meeting the spike at z 14 before the goal at z
        // 10.
        world.set(16, 1, 14, TileType.SPIKE);
        world.set(16, 1, 10, TileType.GOAL);
        player.spawn(world);
        walk(player, world, 0f, false, 120);
        // With hazards off, the walk crosses both tiles and neither kills nor wins.
        assertFalse(player.dead() || player.won(), "a city has no hazards");
        player.spawn(world);
        walk(player, world, 0f, true, 120);
        assertTrue(player.dead());
        // With the spike gone, the same walk reaches the goal.
        world.set(16, 1, 14, TileType.AIR);
        player.spawn(world);
        walk(player, world, 0f, true, 120);
        assertTrue(player.won());
    }

    @Test
    void aBlockUnderOnlyOneCornerOfTheFeetHoldsThePlayerAndLetsHimJump() {
        VoxelWorld world = VoxelWorld.emptyShell(12, 8, 12, "corner");
        world.set(6, 2, 4, TileType.SOLID);
        PlayerController player = new PlayerController();
        player.spawn(world);
        // The feet span x 5.6 to 6.2 and z 4.8 to 5.4, so the block lies under the (+x, -z) corner.
        player.position().set(5.9f, 3.5f, 5.1f);
        PlayerInput idle = new PlayerInput();
        for (int i = 0; i < 30; i++) {
            player.update(1f / 60f, idle, world, true, false);
        }
        // Half a second of falling from 3.5 lands the feet on the block top at y 3.
        assertEquals(3f, player.position().y, 1e-4f);
        PlayerInput jump = new PlayerInput();
        jump.setJump(true);
        player.update(1f / 60f, jump, world, true, false);
        for (int i = 0; i < 10; i++) {
            player.update(1f / 60f, idle, world, true, false);
        }
        // Ten frames after a single jump frame the feet are above the starting height of 3.5, so
        // the corner contact counts as ground.
        assertTrue(player.position().y > 3.5f, "the jump left the block");
    }

    /**
     * Turns in a single frame with no keys held and then holds W for the given number of 60 Hz
     * frames.
     */
    private static void walk(PlayerController player, VoxelWorld world, float mouseX, boolean hazards, int steps) {
        PlayerInput input = new PlayerInput();
        input.setYawDelta(mouseX * 0.12f);
        player.update(1f / 60f, input, world, true, hazards);
        // The yaw delta is cleared so the turn is applied once, not on every frame of the walk.
        input.setYawDelta(0f);
        input.setKeys(PlayerInput.KEY_W);
        for (int i = 0; i < steps; i++) {
            player.update(1f / 60f, input, world, true, hazards);
        }
    }

    @Test
    void savedAndSentWorldsReadBackTheSameAndATruncatedSnapshotIsRefused() throws Exception {
        // Stage 3 is written to a level file and loaded back, and the header, every cell, the
        // blurb and the stock must all match.
        VoxelWorld stage = LevelCatalog.loadLevel(3);
        Path file = TestSupport.freshGameDir("rules-test").resolve("stage.txt");
        LevelWriter.write(file, stage, stage.inventory(), stage.spawnX(), stage.spawnY(), stage.spawnZ());
        VoxelWorld reloaded = LevelLoader.load(file);
        assertSameWorld(stage, reloaded);
        assertEquals(List.of(stage.blurb(), stage.inventory()), List.of(reloaded.blurb(), reloaded.inventory()));

        byte[] snapshot = WorldSnapshot.write(stage);
        assertSameWorld(stage, WorldSnapshot.read(snapshot));
        // A snapshot missing its last 8 bytes must raise IllegalStateException rather than give
        // back a partial world.
        assertThrows(IllegalStateException.class, () -> WorldSnapshot.read(Arrays.copyOf(snapshot, snapshot.length - 8)));
    }

    /**
     * Compares name, size and spawn, then every cell, naming the first differing coordinate in the
     * failure message.
     */
    private static void assertSameWorld(VoxelWorld expected, VoxelWorld actual) {
        assertEquals(List.of(expected.name(), expected.width(), expected.height(), expected.depth(),
                        expected.spawnX(), expected.spawnY(), expected.spawnZ()),
                List.of(actual.name(), actual.width(), actual.height(), actual.depth(),
                        actual.spawnX(), actual.spawnY(), actual.spawnZ()));
        for (int y = 0; y < expected.height(); y++) {
            for (int z = 0; z < expected.depth(); z++) {
                for (int x = 0; x < expected.width(); x++) {
                    assertEquals(expected.get(x, y, z), actual.get(x, y, z), x + "," + y + "," + z);
                }
            }
        }
    }
}
