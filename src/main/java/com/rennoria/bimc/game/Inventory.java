package com.rennoria.bimc.game;

import com.rennoria.bimc.world.TileType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable piece hand for one level — a set of piece types with counts, plus the
 * currently selected slot, keyed by {@link TileType}.
 */
public final class Inventory {

    private final List<TileType> slots = new ArrayList<>();
    private final Map<TileType, Integer> counts = new EnumMap<>(TileType.class);
    private int selected;

    public Inventory(Map<TileType, Integer> initial) {
        for (var e : initial.entrySet()) {
            // Null, non-positive or non-placeable entries are dropped; slot order follows the
            // map's iteration order.
            if (e.getValue() != null && e.getValue() > 0 && e.getKey().placeable()) {
                slots.add(e.getKey());
                counts.put(e.getKey(), e.getValue());
            }
        }
        // An empty hand falls back to 6 CACHE and 3 API, so selected() always has a slot.
        if (slots.isEmpty()) {
            slots.add(TileType.CACHE);
            counts.put(TileType.CACHE, 6);
            slots.add(TileType.API);
            counts.put(TileType.API, 3);
        }
    }

    public int size() {
        return slots.size();
    }

    public TileType slot(int i) {
        return slots.get(i);
    }

    public int count(TileType type) {
        return counts.getOrDefault(type, 0);
    }

    public int selectedIndex() {
        return selected;
    }

    public TileType selected() {
        return slots.get(selected);
    }

    public void select(int index) {
        // Out-of-range indices are ignored and the previous selection stays.
        if (index >= 0 && index < slots.size()) {
            selected = index;
        }
    }

    /** Try to consume one piece of the selected type; returns true on success. */
    public boolean tryConsumeSelected() {
        TileType t = selected();
        int c = count(t);
        // A type at zero keeps its slot; it just can't be consumed.
        if (c <= 0) return false;
        counts.put(t, c - 1);
        return true;
    }

    /** Add pieces of a placeable type to the pool, creating its slot if needed. */
    public void add(TileType type, int amount) {
        if (!type.placeable()) return;
        if (!slots.contains(type)) {
            slots.add(type);
        }
        counts.put(type, count(type) + amount);
    }

    /** Snapshot of remaining (positive) counts in slot order, for saving. */
    public Map<TileType, Integer> snapshot() {
        LinkedHashMap<TileType, Integer> copy = new LinkedHashMap<>();
        for (TileType t : slots) {
            int c = count(t);
            // Zero-count types are left out, so their slot is gone after a save and reload.
            if (c > 0) copy.put(t, c);
        }
        return copy;
    }
}
