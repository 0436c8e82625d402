/*
 * Holds a player's look as indices into fixed swatch tables, plus a callsign and a camera mode,
 * stored in character.properties under a .bi-cubes folder in the user's home. The constructor
 * loads the saved values and save writes them back; missing or unreadable files leave the
 * defaults, and write failures are ignored. load, the setters and cycle all wrap indices into
 * range with floorMod, so the colour and label lookups never go out of bounds for the shown
 * tables.
 */
package com.rennoria.bimc.character;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class CharacterAppearance {
    /**
     * rgb returns a new array on each call, so callers may change it without touching the swatch.
     */
    public record Swatch(String name, float r, float g, float b) {
        public float[] rgb() {
            return new float[]{r, g, b};
        }
    }

    public static final Swatch[] SKINS = {
            new Swatch("Porcelain", 0.96f, 0.82f, 0.7f),
            new Swatch("Sand", 0.86f, 0.68f, 0.5f),
            new Swatch("Tan", 0.72f, 0.52f, 0.36f),
            new Swatch("Umber", 0.48f, 0.32f, 0.22f),
            new Swatch("Espresso", 0.28f, 0.18f, 0.12f),
            new Swatch("Cyan Glow", 0.35f, 0.85f, 0.95f)
    };
    public static final Swatch[] OUTFITS = {
            new Swatch("Cobalt Softshell", 0.08f, 0.35f, 0.62f),
            new Swatch("Graphite Vest", 0.22f, 0.26f, 0.32f),
            new Swatch("Lime Field", 0.45f, 0.78f, 0.2f),
            new Swatch("Chalk Tee", 0.85f, 0.84f, 0.78f),
            new Swatch("Danger Jacket", 0.78f, 0.22f, 0.25f),
            new Swatch("Pipeline Blue", 0.1f, 0.55f, 0.85f)
    };
    public static final Swatch[] PANTS = {
            new Swatch("Slate", 0.25f, 0.3f, 0.38f),
            new Swatch("Denim", 0.18f, 0.32f, 0.52f),
            new Swatch("Khaki", 0.55f, 0.48f, 0.32f),
            new Swatch("Blackout", 0.1f, 0.1f, 0.12f)
    };
    public static final Swatch[] BOOTS = {
            new Swatch("Work Boot", 0.28f, 0.18f, 0.1f),
            new Swatch("Steel Toe", 0.45f, 0.48f, 0.52f),
            new Swatch("Lime Sole", 0.35f, 0.7f, 0.2f),
            new Swatch("Night Runner", 0.08f, 0.08f, 0.1f)
    };
    /**
     * Hats have names only and no colour, so there is no hatRgb.
     */
    public static final String[] HATS = {"None", "Cap", "Hard Hat", "Beanie", "Headset"};

    private final Path file;
    private String callsign = "Operative";
    private int skin;
    private int outfit;
    private int pants;
    private int boots;
    private int hat;
    private boolean thirdPerson = true;

    public CharacterAppearance() {
        Path dir = Path.of(System.getProperty("user.home"), ".bi-cubes");
        this.file = dir.resolve("character.properties");
        load();
    }

    public void load() {
        if (!Files.exists(file)) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (IOException ignored) {
            return;
        }
        this.callsign = clampName(props.getProperty("callsign", "Operative"));
        // Wrapping keeps bad saved values in range: skin -1 becomes 5 and skin 7 becomes 1 with
        // six skins.
        this.skin = wrap(parseInt(props.getProperty("skin"), 0), SKINS.length);
        this.outfit = wrap(parseInt(props.getProperty("outfit"), 0), OUTFITS.length);
        this.pants = wrap(parseInt(props.getProperty("pants"), 0), PANTS.length);
        this.boots = wrap(parseInt(props.getProperty("boots"), 0), BOOTS.length);
        this.hat = wrap(parseInt(props.getProperty("hat"), 0), HATS.length);
        // Any value other than "true", ignoring case, reads as first person.
        this.thirdPerson = Boolean.parseBoolean(props.getProperty("thirdPerson", "true"));
    }

    public void save() {
        Properties props = new Properties();
        props.setProperty("callsign", callsign);
        props.setProperty("skin", String.valueOf(skin));
        props.setProperty("outfit", String.valueOf(outfit));
        props.setProperty("pants", String.valueOf(pants));
        props.setProperty("boots", String.valueOf(boots));
        props.setProperty("hat", String.valueOf(hat));
        props.setProperty("thirdPerson", String.valueOf(thirdPerson));
        try {
            // Creates the .bi-cubes folder if it is missing; any IOException is swallowed and the
            // file is simply left unchanged.
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                props.store(out, "BI-Cubes operative");
            }
        } catch (IOException ignored) {
        }
    }

    public String callsign() {
        return callsign;
    }

    public void setCallsign(String callsign) {
        this.callsign = clampName(callsign);
    }

    public int skin() {
        return skin;
    }

    public void setSkin(int skin) {
        this.skin = wrap(skin, SKINS.length);
    }

    public int outfit() {
        return outfit;
    }

    public void setOutfit(int outfit) {
        this.outfit = wrap(outfit, OUTFITS.length);
    }

    public int pants() {
        return pants;
    }

    public void setPants(int pants) {
        this.pants = wrap(pants, PANTS.length);
    }

    public int boots() {
        return boots;
    }

    public void setBoots(int boots) {
        this.boots = wrap(boots, BOOTS.length);
    }

    public int hat() {
        return hat;
    }

    public void setHat(int hat) {
        this.hat = wrap(hat, HATS.length);
    }

    public boolean thirdPerson() {
        return thirdPerson;
    }

    public void setThirdPerson(boolean thirdPerson) {
        this.thirdPerson = thirdPerson;
    }

    public void toggleCamera() {
        this.thirdPerson = !thirdPerson;
    }

    public float[] skinRgb() {
        return SKINS[skin].rgb();
    }

    public float[] outfitRgb() {
        return OUTFITS[outfit].rgb();
    }

    public float[] pantsRgb() {
        return PANTS[pants].rgb();
    }

    public float[] bootsRgb() {
        return BOOTS[boots].rgb();
    }

    /**
     * Steps a slot by delta with wrap-around, so outfit 0 with delta -1 becomes 5. "camera"
     * toggles whatever delta is, and an unknown slot is ignored.
     */
    public void cycle(String slot, int delta) {
        switch (slot) {
            case "skin" -> skin = Math.floorMod(skin + delta, SKINS.length);
            case "outfit" -> outfit = Math.floorMod(outfit + delta, OUTFITS.length);
            case "pants" -> pants = Math.floorMod(pants + delta, PANTS.length);
            case "boots" -> boots = Math.floorMod(boots + delta, BOOTS.length);
            case "hat" -> hat = Math.floorMod(hat + delta, HATS.length);
            case "camera" -> thirdPerson = !thirdPerson;
            default -> {
            }
        }
    }

    /**
     * Uses the same slot names as cycle; an unknown slot gives an empty string.
     */
    public String label(String slot) {
        return switch (slot) {
            case "skin" -> SKINS[skin].name();
            case "outfit" -> OUTFITS[outfit].name();
            case "pants" -> PANTS[pants].name();
            case "boots" -> BOOTS[boots].name();
            case "hat" -> HATS[hat];
            case "camera" -> thirdPerson ? "3rd person" : "1st person";
            default -> "";
        };
    }

    /**
     * Integer.parseInt throws on a missing (null) or non-numeric value, and both fall back to def.
     */
    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * A non-positive length gives 0, which keeps floorMod from dividing by zero.
     */
    private static int wrap(int v, int len) {
        if (len <= 0) {
            return 0;
        }
        return Math.floorMod(v, len);
    }

    /**
     * A null or blank name becomes "Operative"; others are trimmed and then cut to 24 characters,
     * so a 30-character callsign keeps its first 24.
     */
    private static String clampName(String name) {
        if (name == null || name.isBlank()) {
            return "Operative";
        }
        String t = name.trim();
        return t.length() > 24 ? t.substring(0, 24) : t;
    }
}
