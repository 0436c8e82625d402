/*
 * Enumerates the bundled city maps, each pairing an id, a level resource path, a display name, a
 * lightmap resource path and free-text aliases. `fromId` resolves a command-line id against the id
 * or enum constant name. `matching` searches arbitrary text for any alias. `load` hands the level
 * resource to `LevelLoader`. Lookups walk `values()`, so declaration order decides which map is
 * listed first and which wins a tie.
 */
package com.rennoria.bimc.server;

import com.rennoria.bimc.world.LevelLoader;
import com.rennoria.bimc.world.VoxelWorld;

import java.util.Locale;
import java.util.StringJoiner;

public enum BundledMap {
    ORLANDO("orlando", "/cities/04_orlando_downtown.txt", "Orlando Downtown", "/cities/04_orlando_downtown_light.png",
            "orlando"),
    NYC("nyc", "/cities/05_nyc_manhattan.txt", "New York City", "/cities/05_nyc_manhattan_light.png", "nyc",
            "manhattan", "new york", "new_york"),
    HOUSTON("houston", "/cities/06_houston_downtown.txt", "Houston Downtown", "/cities/06_houston_downtown_light.png",
            "houston"),
    VEGAS("vegas", "/cities/07_las_vegas_strip.txt", "Las Vegas Strip", "/cities/07_las_vegas_strip_light.png",
            "las vegas", "las_vegas", "vegas"),
    DETROIT("detroit", "/cities/08_detroit_downtown.txt", "Detroit Downtown", "/cities/08_detroit_downtown_light.png",
            "detroit");

    private final String id;
    private final String resource;
    private final String displayName;
    private final String lightmapResource;
    /**
     * Used only by `matching`, never by `fromId`. Every alias given here is lowercase, which is
     * what lets a substring test against lowercased text succeed.
     */
    private final String[] aliases;

    BundledMap(String id, String resource, String displayName, String lightmapResource, String... aliases) {
        this.id = id;
        this.resource = resource;
        this.displayName = displayName;
        this.lightmapResource = lightmapResource;
        this.aliases = aliases;
    }

    public String id() {
        return id;
    }

    public String resource() {
        return resource;
    }

    public String displayName() {
        return displayName;
    }

    public String lightmapResource() {
        return lightmapResource;
    }

    public VoxelWorld load() {
        return LevelLoader.load(resource);
    }

    public static BundledMap defaultMap() {
        return ORLANDO;
    }

    /**
     * Accepts the id or the constant name ignoring case and surrounding spaces, so "  NYC "
     * becomes "nyc" and returns NYC. Null or blank input yields the default map. Aliases are not
     * consulted, so "manhattan" throws with the list of valid ids.
     */
    public static BundledMap fromId(String raw) {
        if (raw == null || raw.isBlank()) {
            return defaultMap();
        }
        String id = raw.trim().toLowerCase(Locale.ROOT);
        for (BundledMap map : values()) {
            if (map.id.equals(id) || map.name().toLowerCase(Locale.ROOT).equals(id)) {
                return map;
            }
        }
        throw new IllegalArgumentException("Unknown map '" + raw + "'. Use: " + idList());
    }

    /**
     * Returns the first map in declaration order having any alias that occurs anywhere in the
     * lowercased text. For example, "Las Vegas Strip" contains "las vegas" and yields VEGAS. The
     * text is not trimmed, and null is returned for null input or when nothing matches.
     */
    public static BundledMap matching(String text) {
        if (text == null) {
            return null;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        for (BundledMap map : values()) {
            for (String alias : map.aliases) {
                if (lower.contains(alias)) {
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * Joins ids in declaration order, giving "orlando, nyc, houston, vegas, detroit".
     */
    public static String idList() {
        StringJoiner joiner = new StringJoiner(", ");
        for (BundledMap map : values()) {
            joiner.add(map.id);
        }
        return joiner.toString();
    }
}
