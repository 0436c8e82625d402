/*
 * Checks the command line. Help must list every bundled map and must win over server mode. Port,
 * map and world-file options must be picked up, and an unknown map or a missing file must be
 * refused.
 */
package com.rennoria.bimc.server;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennoria.bimc.Main;
import com.rennoria.bimc.TestSupport;
import com.rennoria.bimc.world.LevelCatalog;
import com.rennoria.bimc.world.LevelWriter;
import com.rennoria.bimc.world.VoxelWorld;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class ServerOptionsTest {

    @Test
    void helpListsTheMapsAndWinsOverServerMode() {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is captured so the help text can be read, and the finally block restores
        // it.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // If --server were handled before --help, a server would start and block, so the 10 s
            // limit fails the test instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Main.main(new String[] {"--server", "--help"}));
        } finally {
            System.setOut(original);
        }
        String help = out.toString(StandardCharsets.UTF_8);
        assertTrue(help.contains("Orlando Downtown (default)"), help);
        for (BundledMap map : BundledMap.values()) {
            assertTrue(help.contains(map.id()) && help.contains(map.displayName()), map.id());
        }
    }

    @Test
    void serverOptionsPickPortMapOrWorldFileAndRefuseBadOnes() throws Exception {
        // The map name "Vegas" is expected to resolve to the Las Vegas Strip map.
        ServerConfig config = ServerConfig.parse(new String[] {"--server", "--port", "25570", "--map", "Vegas"});
        assertAll(() -> assertTrue(config.serverMode()),
                () -> assertEquals(25570, config.port()),
                () -> assertEquals("Las Vegas Strip", config.loadWorld().name()));

        Path file = TestSupport.freshGameDir("server-test").resolve("stage.txt");
        VoxelWorld stage = LevelCatalog.loadLevel(2);
        LevelWriter.write(file, stage, stage.inventory(), stage.spawnX(), stage.spawnY(), stage.spawnZ());
        // With both options given, --world wins: stage 2, "Queue Canyon", loads instead of the NYC
        // map.
        assertEquals("Queue Canyon", ServerConfig.parse(new String[] {"--map", "nyc", "--world", file.toString()})
                .loadWorld().name());

        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> ServerConfig.parse(new String[] {"--server", "--map", "paris"}));
        // The error for an unknown map lists the valid map ids.
        assertTrue(unknown.getMessage().contains(BundledMap.idList()));
        // A missing world file is only refused when loadWorld runs, not during parse.
        assertThrows(IllegalArgumentException.class,
                () -> ServerConfig.parse(new String[] {"--world", file.resolveSibling("missing.txt").toString()})
                        .loadWorld());
    }
}
