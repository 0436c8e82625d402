/*
 * Checks that every bundled map has a standable spawn. It also checks that the eight example
 * cities install into an empty worlds folder only once, and that a saved file under an example's
 * file name is kept rather than reset.
 */
package com.rennoria.bimc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennoria.bimc.TestSupport;
import com.rennoria.bimc.data.WorldStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CityMapsTest {

    @Test
    void bundledMapsLoadAndTheEightExamplesInstallOnceWithoutResettingSavedOnes() throws Exception {
        for (BundledMap map : BundledMap.values()) {
            TestSupport.assertStandableSpawn(map.load());
        }

        TestSupport.freshGameDir("worlds");
        WorldStore store = new WorldStore();
        // An empty folder receives all eight examples.
        assertEquals(8, store.installExamplesIfMissing());
        Path saved = store.directory().resolve("example_legacy_yard.txt");
        // A user save under an example's file name, with its own name "My Yard".
        Files.writeString(saved, "name: My Yard\ny:0\n#\n");
        // Nothing is installed again, and the set below shows "My Yard" was not overwritten by the
        // example.
        assertEquals(0, store.installExamplesIfMissing());

        Set<String> names = store.list().stream().map(WorldStore.CityInfo::name).collect(Collectors.toSet());
        assertEquals(Set.of("Pipeline Plaza", "Cloud District", "My Yard", "Orlando Downtown", "NYC Manhattan",
                "Houston Downtown", "Las Vegas Strip", "Detroit Downtown"), names);
    }
}
