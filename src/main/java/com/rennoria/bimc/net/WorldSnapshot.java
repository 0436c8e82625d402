/*
 * Turns a VoxelWorld into a byte array and back through NetBuffer. The layout is a version, the
 * three dimensions, the spawn point and the name, then one byte per block holding the tile's enum
 * ordinal, walked with x innermost, then z, then y. read checks the version, the dimensions and
 * that enough bytes remain before building a world, which always gets the fixed creative
 * inventory. The appearance helpers write and read a player's look on a caller-supplied buffer in
 * the same field order, so the two must change together.
 */
package com.rennoria.bimc.net;

import com.rennoria.bimc.character.CharacterAppearance;
import com.rennoria.bimc.world.TileType;
import com.rennoria.bimc.world.VoxelWorld;

import java.util.LinkedHashMap;
import java.util.Map;

/** Serializes and restores voxel worlds for multiplayer handshake. */
public final class WorldSnapshot {
    private static final int VERSION = 2;

    private WorldSnapshot() {}

    public static byte[] write(VoxelWorld world) {
        int w = world.width();
        int h = world.height();
        int d = world.depth();
        // Block count, one byte each in the payload; e.g. 64x32x64 is 131072 bytes.
        int count = w * h * d;
        // A UTF-8 name takes up to three bytes per char.
        NetBuffer buf = new NetBuffer(64 + count + world.name().length() * 3);
        // The fixed header is 28 bytes of ints and floats plus a 2-byte name length, which fits
        // inside the 64 reserved above.
        buf.putInt(VERSION);
        buf.putInt(w);
        buf.putInt(h);
        buf.putInt(d);
        buf.putFloat(world.spawnX());
        buf.putFloat(world.spawnY());
        buf.putFloat(world.spawnZ());
        buf.putString(world.name());
        for (int y = 0; y < h; y++) {
            for (int z = 0; z < d; z++) {
                for (int x = 0; x < w; x++) {
                    // Stores the ordinal, so reordering TileType changes what existing snapshots
                    // mean; ordinals above 127 wrap negative here and are masked back in read.
                    buf.putByte((byte) world.get(x, y, z).ordinal());
                }
            }
        }
        return buf.array();
    }

    /** Estimated welcome payload size for {@code world}. */
    public static int welcomePayloadBytes(VoxelWorld world) {
        int blocks = world.width() * world.height() * world.depth();
        // Uses 72 where write reserves 64, so it is an upper estimate; the exact length is 30
        // header bytes, plus the name's UTF-8 byte count, plus one byte per block.
        return 72 + blocks + world.name().length() * 3;
    }

    public static VoxelWorld read(byte[] data) {
        NetBuffer buf = new NetBuffer(data);
        int version = buf.getInt();
        if (version != VERSION) {
            throw new IllegalStateException("Unsupported world snapshot version " + version);
        }
        int w = buf.getInt();
        int h = buf.getInt();
        int d = buf.getInt();
        float spawnX = buf.getFloat();
        float spawnY = buf.getFloat();
        float spawnZ = buf.getFloat();
        String name = buf.getString();
        // The header and name are read first, and negative sizes are refused before any
        // allocation.
        if (w < 0 || h < 0 || d < 0) {
            throw new IllegalStateException("Invalid snapshot dimensions " + w + "x" + h + "x" + d);
        }
        long plane = (long) w * h;
        int available = buf.remaining();
        // Compares plane with available / d instead of multiplying, so huge dimensions can't
        // overflow; e.g. 100x100x100 with 500000 bytes left gives 10000 > 5000 and throws. When d
        // is 0, no blocks are expected and the check is skipped.
        if (d > 0 && plane > available / d) {
            throw new IllegalStateException(
                    "Truncated snapshot: expected " + w + "x" + h + "x" + d + " blocks, got " + available + " bytes");
        }
        // The check above keeps plane * d no larger than the remaining bytes, so the cast to int
        // cannot overflow.
        TileType[] blocks = new TileType[(int) (plane * d)];
        TileType[] values = TileType.values();
        for (int i = 0; i < blocks.length; i++) {
            int ord = buf.getByte() & 0xFF;
            // An ordinal this build's TileType doesn't have becomes AIR instead of failing.
            blocks[i] = ord < values.length ? values[ord] : TileType.AIR;
        }
        Map<TileType, Integer> inv = creativeInventory();
        return new VoxelWorld(w, h, d, blocks, spawnX, spawnY, spawnZ, name, "Multiplayer city", inv);
    }

    public static Map<TileType, Integer> creativeInventory() {
        Map<TileType, Integer> inv = new LinkedHashMap<>();
        inv.put(TileType.SOLID, 999);
        inv.put(TileType.QUEUE, 999);
        inv.put(TileType.LEGACY, 999);
        inv.put(TileType.CLOUD, 999);
        inv.put(TileType.CACHE, 999);
        inv.put(TileType.API, 999);
        return inv;
    }

    public static void writeAppearance(NetBuffer buf, CharacterAppearance look) {
        buf.putString(look.callsign());
        // Each look value goes out as one byte, so values outside 0..255 are cut down by the cast;
        // readAppearance reads them back unsigned.
        buf.putByte((byte) look.skin());
        buf.putByte((byte) look.outfit());
        buf.putByte((byte) look.pants());
        buf.putByte((byte) look.boots());
        buf.putByte((byte) look.hat());
    }

    public static CharacterAppearance readAppearance(NetBuffer buf) {
        CharacterAppearance look = new CharacterAppearance();
        look.setCallsign(buf.getString());
        look.setSkin(buf.getByte() & 0xFF);
        look.setOutfit(buf.getByte() & 0xFF);
        look.setPants(buf.getByte() & 0xFF);
        look.setBoots(buf.getByte() & 0xFF);
        look.setHat(buf.getByte() & 0xFF);
        return look;
    }
}
