/*
 * Manages a folder of city text files in the user's home directory: it installs bundled example
 * cities, lists saved cities newest first, and creates, loads, saves and deletes them. LevelLoader
 * and LevelWriter read and write the file contents, while this class only chooses paths and
 * display names. list returns an empty list until the folder exists, which
 * installExamplesIfMissing, createNew or save will create.
 */
package com.rennoria.bimc.data;

import com.rennoria.bimc.game.Inventory;
import com.rennoria.bimc.world.LevelLoader;
import com.rennoria.bimc.world.LevelWriter;
import com.rennoria.bimc.world.VoxelWorld;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.joml.Vector3f;

/**
 * File-based city library at {@code ~/.bi-cubes/worlds/<name>.txt}.
 *
 * <p>Bundled example cities are installed (once; a saved copy is kept) under a stable
 * {@code example_<name>.txt} path. User cities use any other filename.
 */
public final class WorldStore {

    /**
     * modified holds the formatted last-modified time, or an empty string when the file could not
     * be read.
     */
    public record CityInfo(Path path, String name, String modified) {}

    /**
     * The system zone shows times on the local clock, and Locale.US fixes the month abbreviations.
     */
    private static final DateTimeFormatter MOD_FMT =
            DateTimeFormatter.ofPattern("MMM d, yyyy  h:mm a", Locale.US)
                    .withZone(ZoneId.systemDefault());

    private static final String[] EXAMPLE_RESOURCES = {
        "/cities/01_pipeline_plaza.txt",
        "/cities/02_cloud_district.txt",
        "/cities/03_legacy_yard.txt",
        "/cities/04_orlando_downtown.txt",
        "/cities/05_nyc_manhattan.txt",
        "/cities/06_houston_downtown.txt",
        "/cities/07_las_vegas_strip.txt",
        "/cities/08_detroit_downtown.txt",
    };

    private final Path dir;

    public WorldStore() {
        this.dir = Path.of(System.getProperty("user.home"), ".bi-cubes", "worlds");
    }

    public Path directory() {
        return dir;
    }

    /**
     * Copy bundled example cities into the worlds folder, keeping existing copies.
     * Returns the number of examples that were newly created.
     */
    public int installExamplesIfMissing() throws IOException {
        Files.createDirectories(dir);
        int installed = 0;
        for (String resource : EXAMPLE_RESOURCES) {
            String fileName = resource.substring(resource.lastIndexOf('/') + 1);
            // For example, "/cities/04_orlando_downtown.txt" gives "04_orlando_downtown.txt", then
            // "example_orlando_downtown.txt" once the leading digits and underscore are removed.
            String destName = "example_" + fileName.replaceFirst("^\\d+_", "");
            Path dest = dir.resolve(destName);
            try (InputStream in = WorldStore.class.getResourceAsStream(resource)) {
                // A resource missing from the classpath is skipped and not counted.
                if (in == null) continue;
                // Existing copies are kept, so a saved example city is not reset, and the return
                // value counts only files created by this call.
                if (!Files.exists(dest)) {
                    Files.copy(in, dest);
                    installed++;
                }
            }
        }
        return installed;
    }

    public List<CityInfo> list() {
        List<CityInfo> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(p -> p.toString().endsWith(".txt"))
                    .sorted(Comparator.comparing((Path p) -> {
                        try {
                            return Files.getLastModifiedTime(p);
                        } catch (IOException e) {
                            return null;
                        }
                    }, Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(path -> {
                        try {
                            String name = readName(path);
                            String mod = MOD_FMT.format(Files.getLastModifiedTime(path).toInstant());
                            out.add(new CityInfo(path, name, mod));
                        } catch (IOException ignored) {
                            // A file whose name or time cannot be read is still listed, under its
                            // file name with an empty time.
                            out.add(new CityInfo(path, path.getFileName().toString(), ""));
                        }
                    });
        } catch (IOException ignored) {
        }
        return out;
    }

    public Path createNew(String displayName) throws IOException {
        Files.createDirectories(dir);
        String base = sanitize(displayName);
        String fileName = base + ".txt";
        int n = 1;
        // Name collisions get a numeric suffix: "My City!" sanitizes to "my_city_", so if
        // my_city_.txt exists the loop tries my_city__1.txt, then my_city__2.txt.
        while (Files.exists(dir.resolve(fileName))) {
            fileName = base + "_" + n + ".txt";
            n++;
        }
        Path path = dir.resolve(fileName);
        VoxelWorld world = VoxelWorld.newCity(displayName);
        // The new city is written straight away, with its own inventory and spawn point, so it
        // shows up in list at once.
        LevelWriter.write(path, world, world.inventory(), world.spawnX(), world.spawnY(), world.spawnZ());
        return path;
    }

    public VoxelWorld load(Path path) {
        return LevelLoader.load(path);
    }

    public void save(Path path, VoxelWorld world, Inventory inventory, Vector3f playerPos)
            throws IOException {
        Files.createDirectories(path.getParent());
        // Only the positive counts from the inventory snapshot are stored, and the player's
        // current position is written where createNew writes the spawn point.
        LevelWriter.write(path, world, inventory.snapshot(), playerPos.x, playerPos.y, playerPos.z);
    }

    public void delete(Path path) throws IOException {
        Files.deleteIfExists(path);
    }

    private static String readName(Path path) throws IOException {
        for (String line : Files.readAllLines(path)) {
            if (line.startsWith("name:")) {
                return line.substring("name:".length()).trim();
            }
        }
        // Without a "name:" line, the file name without ".txt" becomes the display name.
        return path.getFileName().toString().replace(".txt", "");
    }

    private static String sanitize(String name) {
        // An empty or blank name falls back to "city", and other names are lowercased so that the
        // pattern below only needs lowercase letters.
        String t = name.trim().isEmpty() ? "city" : name.trim().toLowerCase(Locale.ROOT);
        t = t.replaceAll("[^a-z0-9_-]+", "_");
        if (t.isBlank()) t = "city";
        // Names longer than 32 characters are cut to the first 32 before ".txt" is added.
        return t.length() > 32 ? t.substring(0, 32) : t;
    }
}
