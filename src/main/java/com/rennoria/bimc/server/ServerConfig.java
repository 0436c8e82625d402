/*
 * Turns command-line arguments into immutable settings for the headless server: help and server
 * flags, port, bundled map and an optional world file. `parse` starts from the protocol default
 * port and the default map and lets each recognised flag overwrite them, so a later duplicate flag
 * wins. `printHelp` builds the usage text from the map enum. `loadWorld` then chooses between the
 * file and the bundled map.
 */
package com.rennoria.bimc.server;

import com.rennoria.bimc.net.Protocol;
import com.rennoria.bimc.world.LevelLoader;
import com.rennoria.bimc.world.VoxelWorld;

import java.nio.file.Files;
import java.nio.file.Path;

public final class ServerConfig {
    private final boolean serverMode;
    private final boolean showHelp;
    private final int port;
    private final BundledMap map;
    private final Path worldPath;

    private ServerConfig(boolean serverMode, boolean showHelp, int port, BundledMap map, Path worldPath) {
        this.serverMode = serverMode;
        this.showHelp = showHelp;
        this.port = port;
        this.map = map;
        this.worldPath = worldPath;
    }

    public static ServerConfig parse(String[] args) {
        boolean server = false;
        boolean help = false;
        int port = Protocol.DEFAULT_PORT;
        BundledMap map = BundledMap.defaultMap();
        Path worldPath = null;

        // Unrecognised arguments are skipped silently. A value flag given as the last argument has
        // no value, so it is ignored rather than rejected.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("--help".equals(arg) || "-h".equals(arg)) {
                help = true;
            } else if ("--server".equals(arg) || "--server-only".equals(arg)) {
                server = true;
            } else if ("--port".equals(arg) && i + 1 < args.length) {
                // The pre-increment consumes the value so it is not re-read as a flag. A
                // non-numeric port throws `NumberFormatException`, and an unknown map id throws
                // from `fromId`.
                port = Integer.parseInt(args[++i]);
            } else if ("--map".equals(arg) && i + 1 < args.length) {
                map = BundledMap.fromId(args[++i]);
            } else if ("--world".equals(arg) && i + 1 < args.length) {
                worldPath = Path.of(args[++i]);
            }
        }
        return new ServerConfig(server, help, port, map, worldPath);
    }

    public static void printHelp() {
        StringBuilder maps = new StringBuilder();
        for (BundledMap map : BundledMap.values()) {
            // "%-9s" left-pads each id to nine columns so display names line up, and the default
            // map gets a " (default)" suffix.
            maps.append(String.format("  %-9s %s%s%n",
                    map.id(), map.displayName(), map == BundledMap.defaultMap() ? " (default)" : ""));
        }
        // The map lines are spliced between two text blocks. The doubled backslashes print as
        // single ones in the Windows path example.
        System.out.println("""
                BI-Cubes — Example Works voxel sandbox

                Client (default):
                  java -jar bi-cubes.jar

                Headless multiplayer server:
                  java -jar bi-cubes.jar --server [--port 25565] [--map MAP] [--world path.txt]

                Maps (--map):
                """ + maps + """

                Examples:
                  java -jar bi-cubes.jar --server
                  java -jar bi-cubes.jar --server --map vegas --port 25565
                  java -jar bi-cubes.jar --server --world C:\\maps\\my_city.txt
                """);
    }

    public boolean serverMode() {
        return serverMode;
    }

    public boolean showHelp() {
        return showHelp;
    }

    public int port() {
        return port;
    }

    public BundledMap map() {
        return map;
    }

    /**
     * An explicit world file takes precedence over `--map` when both are given. `isRegularFile`
     * rejects a missing path or a directory before `LevelLoader` is called.
     */
    public VoxelWorld loadWorld() {
        if (worldPath != null) {
            if (!Files.isRegularFile(worldPath)) {
                throw new IllegalArgumentException("World file not found: " + worldPath);
            }
            return LevelLoader.load(worldPath);
        }
        return map.load();
    }
}
