/*
 * Immutable description of the level the play screen should load, built only through four static
 * factories that fix which fields apply to each kind. A campaign session carries a level index, a
 * city session carries a file path, a multiplayer host carries a map id with the host flag set,
 * and a multiplayer join carries neither. Fields that do not apply hold -1 or null, so callers
 * should check kind before reading them.
 */
package com.rennoria.bimc.ui;

import java.nio.file.Path;

/** What kind of level is loaded and, for multiplayer, whether this side hosts it. */
public final class PlaySession {
    public enum Kind { CAMPAIGN, CITY, MULTIPLAYER }

    private final Kind kind;
    private final int levelIndex;
    private final Path cityPath;
    private final boolean host;
    private final String mapId;

    private PlaySession(Kind kind, int levelIndex, Path cityPath, boolean host, String mapId) {
        this.kind = kind;
        this.levelIndex = levelIndex;
        this.cityPath = cityPath;
        this.host = host;
        this.mapId = mapId;
    }

    public static PlaySession campaign(int levelIndex) {
        return new PlaySession(Kind.CAMPAIGN, levelIndex, null, false, null);
    }

    public static PlaySession city(Path path) {
        return new PlaySession(Kind.CITY, -1, path, false, null);
    }

    public static PlaySession multiplayerHost(String mapId) {
        return new PlaySession(Kind.MULTIPLAYER, -1, null, true, mapId);
    }

    public static PlaySession multiplayerJoin() {
        return new PlaySession(Kind.MULTIPLAYER, -1, null, false, null);
    }

    public Kind kind() { return kind; }
    public boolean isCity() { return kind == Kind.CITY; }
    public boolean isMultiplayer() { return kind == Kind.MULTIPLAYER; }
    public boolean isHost() { return host; }
    public int levelIndex() { return levelIndex; }
    public Path cityPath() { return cityPath; }
    public String mapId() { return mapId; }
}
