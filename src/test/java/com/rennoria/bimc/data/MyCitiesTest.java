/*
 * Walks one player city through the world store. It creates the city, places a block taken from
 * its stock and saves the block, stock and player position. It then reopens the file to compare
 * them and finally deletes it.
 */
package com.rennoria.bimc.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.rennoria.bimc.TestSupport;
import com.rennoria.bimc.game.Inventory;
import com.rennoria.bimc.world.TileType;
import com.rennoria.bimc.world.VoxelWorld;

import java.nio.file.Path;
import java.util.List;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class MyCitiesTest {

    @Test
    void aNewCityKeepsItsBlocksStockAndPositionAcrossSaveAndCanBeDeleted() throws Exception {
        // The worlds folder is emptied first, because the "_1" name below only follows if no
        // "my_city.txt" is left from an earlier run.
        TestSupport.freshGameDir("worlds");
        WorldStore store = new WorldStore();
        Path first = store.createNew("My City");
        assertEquals("my_city.txt", first.getFileName().toString());
        // A second city with the same name gets a numbered suffix instead of overwriting the
        // first.
        assertEquals("my_city_1.txt", store.createNew("My City").getFileName().toString());

        VoxelWorld city = store.load(first);
        Inventory inventory = new Inventory(city.inventory());
        inventory.tryConsumeSelected();
        city.set(5, 1, 5, inventory.selected());
        store.save(first, city, inventory, new Vector3f(10.5f, 1f, 12.5f));

        VoxelWorld reopened = store.load(first);
        assertEquals(TileType.CACHE, reopened.get(5, 1, 5));
        // One block was taken, so 998 here means a new city starts with 999 of the selected tile.
        assertEquals(998, new Inventory(reopened.inventory()).count(TileType.CACHE));
        // The saved position (10.5, 1, 12.5) comes back as spawn cell (10, 1, 12) once cast to
        // int.
        assertEquals(List.of(10, 1, 12), List.of((int) reopened.spawnX(), (int) reopened.spawnY(), (int) reopened.spawnZ()));

        store.delete(first);
        assertFalse(store.list().stream().anyMatch(info -> info.path().equals(first)));
    }
}
