/*
 * Holds shared constants for the multiplayer wire protocol: a version, a player cap, a packet size
 * cap, a port, tick timing, and one-byte packet type codes. Client-to-server codes use 0x01..0x03
 * and server-to-client codes 0x0A..0x10, so the two directions never share a value.
 */
package com.rennoria.bimc.net;

/** BIMC multiplayer wire protocol constants. */
public final class Protocol {
    private Protocol() {}

    public static final int VERSION = 2;
    public static final int MAX_PLAYERS = 32;
    /** Max packet payload size (1 MiB). */
    public static final int MAX_PACKET_BYTES = 1 << 20;
    public static final int DEFAULT_PORT = 25565;
    public static final float TICK_RATE = 20f;
    /**
     * With TICK_RATE at 20, one tick lasts 0.05 seconds.
     */
    public static final float TICK_DT = 1f / TICK_RATE;

    // Client -> server
    public static final byte C2S_JOIN = 0x01;
    public static final byte C2S_INPUT = 0x02;
    public static final byte C2S_LEAVE = 0x03;

    // Server -> client
    public static final byte S2C_WELCOME = 0x0A;
    public static final byte S2C_PLAYER_JOIN = 0x0B;
    public static final byte S2C_PLAYER_LEAVE = 0x0C;
    public static final byte S2C_TICK = 0x0D;
    public static final byte S2C_BLOCK = 0x0E;
    public static final byte S2C_ERROR = 0x0F;
    public static final byte S2C_REJECT = 0x10;
}
