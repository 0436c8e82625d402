/*
 * Runs the game as a headless server from the command line. `run` parses arguments and either
 * prints help or starts a daemon. `start` loads the world, prints a summary and opens a
 * `GameServer`. It registers a shutdown hook that closes it, then blocks the calling thread,
 * polling every half second and logging the player count every 30 seconds until the server stops
 * running.
 */
package com.rennoria.bimc.server;

import com.rennoria.bimc.net.GameServer;
import com.rennoria.bimc.world.VoxelWorld;

import java.io.IOException;

public final class ServerDaemon {
    private final ServerConfig config;
    /**
     * Assigned in `start`. It stays null if the world fails to load, which is why `stopQuietly`
     * checks it.
     */
    private GameServer server;

    public ServerDaemon(ServerConfig config) {
        this.config = config;
    }

    public static void run(String[] args) {
        ServerConfig config = ServerConfig.parse(args);
        if (config.showHelp()) {
            ServerConfig.printHelp();
            return;
        }
        new ServerDaemon(config).start();
    }

    public void start() {
        VoxelWorld world = config.loadWorld();
        System.out.println("[BI-Cubes Server] Map: " + world.name());
        System.out.println("[BI-Cubes Server] World size: " + world.width() + "x" + world.height() + "x" + world.depth());
        // The player limit of 32 is printed as a literal, not read from the server.
        System.out.println("[BI-Cubes Server] Port: " + config.port() + "  Max players: 32");

        try {
            server = new GameServer(world, config.port());
            server.start(false);
        } catch (IOException e) {
            System.err.println("[BI-Cubes Server] Failed to start: " + e.getMessage());
            // Exiting here means the hook and polling loop below are only reached after a
            // successful start.
            System.exit(1);
        }

        // The hook closes the server when the JVM shuts down, for example on Ctrl+C.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stopQuietly, "bi-cubes-shutdown"));
        System.out.println("[BI-Cubes Server] Ready — waiting for players (Ctrl+C to stop)");

        long lastStatus = System.currentTimeMillis();
        // On interrupt the flag is restored and the method returns without closing the server.
        // That is left to the shutdown hook.
        while (server.running()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.currentTimeMillis();
            // 30,000 ms is 30 seconds, roughly every 60th 500 ms sleep.
            if (now - lastStatus >= 30_000) {
                lastStatus = now;
                System.out.println("[BI-Cubes Server] " + server.playerCount() + " / 32 players online");
            }
        }
    }

    private void stopQuietly() {
        if (server != null) {
            server.close();
            System.out.println("[BI-Cubes Server] Stopped.");
        }
    }
}
