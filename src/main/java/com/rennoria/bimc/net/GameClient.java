/*
 * Connects over TCP to the game server, sends a join frame and then player input, and turns
 * incoming frames into queued events. connect opens a blocking socket, writes the join frame, then
 * starts a daemon reader thread that runs readLoop until the stream ends or connected goes false.
 * Each frame is decoded by handlePacketInner, which queues an Event and also updates the world
 * field, the local id or the latestStates map. Other threads poll those events through drainEvents
 * and read the cached fields. Frames in both directions are a 4-byte length that counts the type
 * byte, then the type byte, then the payload.
 */
package com.rennoria.bimc.net;

import com.rennoria.bimc.character.CharacterAppearance;
import com.rennoria.bimc.game.PlayerInput;
import com.rennoria.bimc.world.TileType;
import com.rennoria.bimc.world.VoxelWorld;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * TCP client that talks to a {@link GameServer}.
 *
 * <p>A background thread reads packets and queues them as events; callers send
 * input with {@link #sendInput}, collect events with {@link #drainEvents} and read
 * the latest cached player states.
 */
public final class GameClient implements AutoCloseable {

    /** Events queued by the reader thread and returned by {@link #drainEvents()}. */
    public sealed interface Event {
        record Welcome(int playerId, VoxelWorld world) implements Event {}
        record PlayerJoin(int playerId, CharacterAppearance appearance) implements Event {}
        record PlayerLeave(int playerId) implements Event {}
        /**
         * players holds only the states from one tick packet; latestStates keeps the newest state
         * per id across all ticks.
         */
        record Tick(long tickNumber, List<PlayerState> players) implements Event {}
        record Block(int x, int y, int z, TileType tile) implements Event {}
        record Error(String message) implements Event {}
        record Reject(String reason) implements Event {}
        /**
         * Queued when the stream ends, when a frame length is out of range, or when a read fails
         * while still connected.
         */
        record Disconnected() implements Event {}
    }

    /** Compact per-player render state, including animation fields. */
    public record PlayerState(int id,
                              float x, float y, float z,
                              float yaw, float pitch,
                              float walkPhase, float walkAmt,
                              float digPulse, int selectedSlot) {}

    private final String host;
    private final int port;
    /**
     * Set by connect and used by the reader thread, by sendInput and by close.
     */
    private SocketChannel channel;
    private Thread reader;
    /**
     * Written by the reader thread, by close and by connect, and read on the caller's thread by
     * sendInput and connected(), hence volatile.
     */
    private volatile boolean connected;

    private final ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue<>();
    /** Holds the largest frame whole: its 4-byte length and up to 1 MiB after it. */
    private final ByteBuffer readBuf = ByteBuffer.allocate(Protocol.MAX_PACKET_BYTES + 4);

    /**
     * Stays -1 until a welcome packet arrives.
     */
    private int localPlayerId = -1;
    /**
     * Assigned on the reader thread when a welcome arrives, so volatile makes the new world
     * visible to the thread that calls world().
     */
    private volatile VoxelWorld world;
    /**
     * Latest cached state per player id, updated from tick packets on the reader thread while the
     * render thread reads it, so the map is concurrent.
     */
    private final Map<Integer, PlayerState> latestStates = new ConcurrentSkipListMap<>();

    public GameClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean connected() {
        return connected;
    }

    public int localPlayerId() {
        return localPlayerId;
    }

    public VoxelWorld world() {
        return world;
    }

    /** Latest cached player snapshots (includes the local player), for rendering. */
    public Map<Integer, PlayerState> latestStates() {
        return latestStates;
    }

    // ---- connection --------------------------------------------------------

    public void connect(CharacterAppearance appearance) throws IOException {
        // The socket stays in blocking mode: the reader thread parks in read and writePacket loops
        // until each frame is fully written.
        channel = SocketChannel.open();
        channel.configureBlocking(true);
        channel.connect(new InetSocketAddress(host, port));
        channel.socket().setReceiveBufferSize(1 << 20);
        channel.socket().setSendBufferSize(1 << 20);
        channel.socket().setTcpNoDelay(true);

        // The server reads the version int first and rejects the join if it differs, so it must
        // come before the appearance.
        NetBuffer join = new NetBuffer(512);
        join.putInt(Protocol.VERSION);
        WorldSnapshot.writeAppearance(join, appearance);
        writePacket(Protocol.C2S_JOIN, join.array());

        // Set before the thread starts because readLoop exits at once while connected is false.
        connected = true;
        reader = new Thread(this::readLoop, "bi-cubes-client");
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void close() {
        // Cleared first so that when closing the channel makes the reader's blocked read fail,
        // readLoop sees connected already false and queues no Disconnected event.
        connected = false;
        if (channel != null && channel.isOpen()) {
            try {
                // Type 3 tells the server this player is leaving. A failure is ignored because the
                // channel is closed next anyway; a connect that failed leaves it unconnected.
                writePacket(Protocol.C2S_LEAVE, new byte[0]);
            } catch (IOException | NotYetConnectedException ignored) { }
            closeQuietly(channel);
        }
        if (reader != null) {
            try {
                // Waits at most one second for the reader to finish, so close never hangs on it.
                reader.join(1000L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---- sending -----------------------------------------------------------

    public void sendInput(PlayerInput input) throws IOException {
        // Input sent before connect succeeds or after the connection drops is dropped without an
        // error.
        if (!connected || channel == null) {
            return;
        }
        // Field order must match the order in which the server's handleInput reads them: keys,
        // jump, yaw, pitch, slot, action, block x/y/z, tile.
        NetBuffer buf = new NetBuffer(64);
        buf.putInt(input.keys());
        buf.putBoolean(input.jump());
        buf.putFloat(input.yaw());
        buf.putFloat(input.pitch());
        buf.putByte((byte) input.selectedSlot());
        buf.putByte(input.action());
        buf.putInt(input.ax());
        buf.putInt(input.ay());
        buf.putInt(input.az());
        buf.putByte(input.tileOrdinal());
        writePacket(Protocol.C2S_INPUT, buf.array());
    }

    // ---- receiving ---------------------------------------------------------

    /** Drains gameplay events received since the last call. */
    public List<Event> drainEvents() {
        List<Event> out = new ArrayList<>();
        Event e;
        while ((e = events.poll()) != null) {
            out.add(e);
            // A Welcome ends the batch, so the screen that takes the session over reads what follows.
            if (e instanceof Event.Welcome) break;
        }
        return out;
    }

    private void readLoop() {
        // Besides close, an error, reject or bad packet also clears connected, ending the loop at
        // its next check.
        while (connected && channel != null && channel.isOpen()) {
            try {
                // Reads into the free space after any partial frame kept by the previous compact.
                int n = channel.read(readBuf);
                if (n == -1) {
                    events.offer(new Event.Disconnected());
                    connected = false;
                    return;
                }
                readBuf.flip();
                // Five bytes is the smallest complete frame: the 4-byte length plus the type byte.
                while (readBuf.remaining() >= 5) {
                    readBuf.mark();
                    int len = readBuf.getInt();
                    // A length of at least 1 is required because it counts the type byte; anything
                    // above MAX_PACKET_BYTES could never fit in readBuf.
                    if (len <= 0 || len > Protocol.MAX_PACKET_BYTES) {
                        events.offer(new Event.Disconnected());
                        connected = false;
                        return;
                    }
                    // Example: the length field says 10 but only 6 bytes follow, so reset rewinds
                    // to the mark before the length and the frame waits for more data.
                    if (readBuf.remaining() < len) {
                        readBuf.reset();
                        break;
                    }
                    byte type = readBuf.get();
                    byte[] body = new byte[len - 1];
                    readBuf.get(body);
                    handlePacket(type, body);
                }
                // compact moves the unread tail of a partial frame to the front and reopens the
                // buffer for the next read.
                readBuf.compact();
            } catch (IOException e) {
                // No event is queued if close already cleared connected, because that failure was
                // the expected result of closing the channel.
                if (connected) {
                    events.offer(new Event.Disconnected());
                }
                connected = false;
                return;
            }
        }
    }

    private void handlePacket(byte type, byte[] body) {
        try {
            handlePacketInner(type, body);
        } catch (RuntimeException e) {
            System.err.println("[Multiplayer] Client packet error (" + type + "): " + e.getMessage());
            events.offer(new Event.Error("Bad server packet: " + e.getMessage()));
            connected = false;
        }
    }

    private void handlePacketInner(byte type, byte[] body) {
        NetBuffer buf = new NetBuffer(body);
        switch (type) {
            case Protocol.S2C_WELCOME -> {
                localPlayerId = buf.getInt();
                world = WorldSnapshot.read(buf.getBytes());
                events.offer(new Event.Welcome(localPlayerId, world));
            }
            case Protocol.S2C_PLAYER_JOIN -> {
                int id = buf.getInt();
                CharacterAppearance look = WorldSnapshot.readAppearance(buf);
                events.offer(new Event.PlayerJoin(id, look));
            }
            case Protocol.S2C_PLAYER_LEAVE -> events.offer(new Event.PlayerLeave(buf.getInt()));
            case Protocol.S2C_TICK -> {
                long tick = buf.getLong();
                int count = buf.getInt();
                // Bounds the list allocation by MAX_PLAYERS before trusting a count taken from the
                // packet.
                if (count < 0 || count > Protocol.MAX_PLAYERS) {
                    throw new IllegalStateException("Invalid player count " + count);
                }
                List<PlayerState> states = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // Argument order matches the order the server writes in its tick: id,
                    // position, yaw and pitch, walk phase, walk amount, dig pulse, then the
                    // selected slot byte, masked to 0–255.
                    PlayerState st = new PlayerState(
                            buf.getInt(),
                            buf.getFloat(), buf.getFloat(), buf.getFloat(),
                            buf.getFloat(), buf.getFloat(),
                            buf.getFloat(), buf.getFloat(), buf.getFloat(),
                            buf.getByte() & 0xFF);
                    states.add(st);
                    latestStates.put(st.id(), st);
                }
                events.offer(new Event.Tick(tick, states));
            }
            case Protocol.S2C_BLOCK -> {
                int x = buf.getInt();
                int y = buf.getInt();
                int z = buf.getInt();
                // The byte is an ordinal into TileType.values(); a value of 200 with fewer tile
                // types throws, and handlePacket reports it as a bad packet.
                TileType tile = TileType.values()[buf.getByte() & 0xFF];
                events.offer(new Event.Block(x, y, z, tile));
            }
            case Protocol.S2C_ERROR -> events.offer(new Event.Error(buf.getString()));
            case Protocol.S2C_REJECT -> {
                events.offer(new Event.Reject(buf.getString()));
                // A reject ends the session, so the reader loop stops after this frame.
                connected = false;
            }
            default -> {
                // Unknown packet types are ignored.
            }
        }
    }

    // ---- framing -----------------------------------------------------------

    private void writePacket(byte type, byte[] payload) throws IOException {
        // Five bytes of header: the length int counts the type byte plus the payload, so an empty
        // leave payload gives a 5-byte frame whose length field is 1.
        ByteBuffer frame = ByteBuffer.allocate(5 + payload.length);
        frame.putInt(1 + payload.length);
        frame.put(type);
        frame.put(payload);
        frame.flip();
        while (frame.hasRemaining()) {
            channel.write(frame);
        }
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception ignored) { }
    }
}
