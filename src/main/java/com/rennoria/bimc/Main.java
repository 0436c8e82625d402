/*
 * Parses the command-line arguments into a ServerConfig, then either prints help, starts a
 * ServerDaemon, or by default runs the windowed Engine; each branch returns before the next is
 * tried.
 */
package com.rennoria.bimc;

import com.rennoria.bimc.app.Engine;
import com.rennoria.bimc.server.ServerConfig;
import com.rennoria.bimc.server.ServerDaemon;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        ServerConfig config = ServerConfig.parse(args);
        if (config.showHelp()) {
            ServerConfig.printHelp();
            return;
        }
        if (config.serverMode()) {
            new ServerDaemon(config).start();
            return;
        }
        new Engine().run();
    }
}
