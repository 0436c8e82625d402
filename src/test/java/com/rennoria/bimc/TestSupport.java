package com.rennoria.bimc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennoria.bimc.world.SpawnFinder;
import com.rennoria.bimc.world.VoxelWorld;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.joml.Vector3f;

/** Shared test setup: the game's folder under the test user.home, and the spawn check. */
public final class TestSupport {
    private TestSupport() {}

    /** ~/.bi-cubes/name, emptied, so a test starts from what a new player has. */
    public static Path freshGameDir(String name) throws IOException {
        Path dir = Path.of(System.getProperty("user.home"), ".bi-cubes", name);
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        return Files.createDirectories(dir);
    }

    /** The spawn SpawnFinder picks has a solid floor and two free cells for the body. */
    public static void assertStandableSpawn(VoxelWorld world) {
        Vector3f at = SpawnFinder.resolve(world, world.spawnX(), world.spawnY(), world.spawnZ());
        int x = (int) Math.floor(at.x), y = (int) Math.floor(at.y), z = (int) Math.floor(at.z);
        assertTrue(world.inBounds(x, y, z) && world.solid(x, y - 1, z), world.name() + " spawn has no floor");
        assertFalse(world.solid(x, y, z) || world.solid(x, y + 1, z), world.name() + " spawn is walled in");
    }
}
