package com.rennoria.bimc.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Persists campaign progress to {@code ~/.bi-cubes/progress.properties} so levels stay unlocked
 * across sessions. Unlocking a level requires completing the previous one; level 1 is open.
 */
public final class ProgressStore {

    public static final int LEVEL_COUNT = 5;

    private final Path file;
    private final Properties props = new Properties();

    public ProgressStore() {
        Path dir = Path.of(System.getProperty("user.home"), ".bi-cubes");
        this.file = dir.resolve("progress.properties");
        load();
    }

    private void load() {
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                // A file that is there but could not be read is not overwritten, so its progress
                // is not lost; level 1 still reads as open.
                return;
            }
        }
        // A missing file leaves no "unlocked" key, so level 1 is recorded as open and written out,
        // which also creates the file on first run.
        if (!props.containsKey("unlocked")) {
            props.setProperty("unlocked", "1");
            save();
        }
    }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                props.store(out, "BI-Cubes progress");
            }
        } catch (IOException ignored) {
        }
    }

    /** Highest unlocked level (1-based). */
    public int unlockedThrough() {
        try {
            // Stored values below 1, such as "0", still report level 1 open, and a non-number
            // falls back to 1.
            return Math.max(1, Integer.parseInt(props.getProperty("unlocked", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public boolean isUnlocked(int levelIndex1Based) {
        return levelIndex1Based <= unlockedThrough();
    }

    public void completeLevel(int levelIndex1Based) {
        props.setProperty("completed_" + levelIndex1Based, "true");
        int unlocked = unlockedThrough();
        // Completing the highest unlocked level opens the next one (unlocked 2, complete 2 gives
        // 3); completing the last level leaves it at LEVEL_COUNT.
        if (levelIndex1Based >= unlocked && levelIndex1Based < LEVEL_COUNT) {
            unlocked = levelIndex1Based + 1;
        } else if (levelIndex1Based == LEVEL_COUNT) {
            unlocked = LEVEL_COUNT;
        }
        // Taking the max means replaying an earlier level never lowers progress.
        props.setProperty("unlocked", String.valueOf(Math.max(unlockedThrough(), unlocked)));
        save();
    }

    public boolean isCompleted(int levelIndex1Based) {
        return Boolean.parseBoolean(props.getProperty("completed_" + levelIndex1Based, "false"));
    }
}
