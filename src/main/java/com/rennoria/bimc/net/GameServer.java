/*
 * Runs the multiplayer simulation on one background thread that drives a non-blocking selector,
 * and that thread does all the accepting, reading, ticking and writing. A connection starts as an
 * unjoined slot whose id is 0; a join frame assigns it an id, a controller and an inventory, adds
 * it to the clients map and queues it a welcome with the full world snapshot. Input frames are
 * merged into the slot's pending input, which the next 50 ms tick consumes, while block edits in
 * them are checked and applied at once. Each tick moves every player and sends all states to
 * everyone. Outbound frames are queued per slot and drained as the socket accepts them, with write
 * interest switched on only while bytes remain.
 */
package com.rennoria.bimc.net;

import com.rennoria.bimc.character.CharacterAppearance;
import com.rennoria.bimc.game.Inventory;
import com.rennoria.bimc.game.PlayerController;
import com.rennoria.bimc.game.PlayerInput;
import com.rennoria.bimc.world.TileType;
import com.rennoria.bimc.world.VoxelWorld;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Authoritative multiplayer server.
 *
 * <p>Runs a non-blocking {@link Selector} loop on a background thread, ticking
 * every connected player's movement. Block edits are validated server-side
 * (reach + overlap checks) before being broadcast to all clients.
 */
public final class GameServer implements AutoCloseable {

    private final VoxelWorld world;
    private final int port;

    /** Metadata about a connected player for host UIs. */
    public record PlayerInfo(int id, String callsign) { }

    /**
     * Atomic because close runs on a different thread from the loop that polls it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread thread;
    private ServerSocketChannel serverChannel;
    private Selector selector;

    /**
     * Host UIs read this from their own thread, and a failed write removes a slot while a broadcast
     * walks it, so the map is concurrent. Ids only grow, so id order is join order.
     */
    private final Map<Integer, ClientSlot> clients = new ConcurrentSkipListMap<>();
    /**
     * Ids start at 1 because 0 marks a slot that has not joined yet.
     */
    private int nextId = 1;
    /**
     * Counts ticks since start; sent at the head of every tick packet.
     */
    private long tickNumber;

    public GameServer(VoxelWorld world, int port) {
        this.world = world;
        this.port = port;
    }

    public VoxelWorld world() {
        return world;
    }

    public int port() {
        return port;
    }

    public boolean running() {
        return running.get();
    }

    /** Snapshot of currently connected players (ids + callsigns). */
    public List<PlayerInfo> players() {
        // Only joined slots are in clients, and handleJoin sets appearance before adding them, so
        // callsign() has a value for each one.
        List<PlayerInfo> out = new ArrayList<>();
        for (ClientSlot slot : clients.values()) {
            out.add(new PlayerInfo(slot.id, slot.appearance.callsign()));
        }
        return out;
    }

    public int playerCount() {
        return clients.size();
    }

    public void start() throws IOException {
        start(true);
    }

    /** @param daemonThread whether the server loop thread should be a daemon thread. */
    public void start(boolean daemonThread) throws IOException {
        // A second start while running is a no-op, so a second bind on the same port is not
        // attempted.
        if (running.get()) {
            return;
        }
        // Bind happens before running is set, so a bind failure throws here and leaves the server
        // not running.
        serverChannel = ServerSocketChannel.open();
        serverChannel.bind(new InetSocketAddress(port));
        serverChannel.configureBlocking(false);
        selector = Selector.open();
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);

        running.set(true);
        thread = new Thread(this::loop, "bi-cubes-server");
        thread.setDaemon(daemonThread);
        thread.start();
        System.out.println("[Multiplayer] Server listening on port " + port
                + " (max 32 players)");
    }

    @Override
    public void close() {
        // Clearing running and then waking the selector makes a select that is waiting up to 50 ms
        // return at once, so the loop sees the flag promptly.
        running.set(false);
        if (selector != null) {
            selector.wakeup();
        }
        if (thread != null) {
            try {
                thread.join(2000L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // Client sockets are closed only after the loop thread has stopped or the 2 s wait has run
        // out. Every connection holds a key, so players still joining are closed too and do not
        // wait for a welcome that never comes. A closed selector has no keys to walk.
        if (selector != null && selector.isOpen()) {
            // Includes the listening channel's key, so the server socket is closed here as well as
            // below.
            for (SelectionKey key : selector.keys()) {
                closeQuietly(key.channel());
            }
        }
        clients.clear();
        closeQuietly(serverChannel);
        closeQuietly(selector);
    }

    private void loop() {
        // 50 ms per tick gives 20 ticks per second, and the TICK_DT step must match.
        final long tickNanos = 50_000_000L;
        long nextTick = System.nanoTime() + tickNanos;

        while (running.get()) {
            try {
                // At least 1 ms, because select(0) would block with no timeout. Example: next tick
                // due in 30 ms waits 30 ms; an overdue tick waits 1 ms.
                long waitMs = Math.max(1, (nextTick - System.nanoTime()) / 1_000_000L);
                selector.select(waitMs);
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    if (!key.isValid()) {
                        continue;
                    }
                    // Only one readiness is handled per key per pass; if a key is both readable
                    // and writable, the write waits for the next select while OP_WRITE stays set.
                    if (key.isAcceptable()) {
                        accept();
                    } else if (key.isReadable()) {
                        read((ClientSlot) key.attachment());
                    } else if (key.isWritable()) {
                        flushWrites((ClientSlot) key.attachment());
                    }
                }

                // Run due ticks, catching up at most 5 at a time.
                long now = System.nanoTime();
                long tickCatchups = 0;
                // The subtraction form keeps the comparison right across nanoTime wraparound.
                // Example: a 400 ms stall leaves 8 ticks due; 5 run now and the rest are dropped
                // below.
                while (now - nextTick >= 0 && tickCatchups < 5) {
                    tick(Protocol.TICK_DT);
                    nextTick += tickNanos;
                    tickCatchups++;
                }
                // Still behind after five catch-up ticks, the schedule restarts from now instead
                // of trying to replay every missed tick.
                if (now - nextTick >= 0) {
                    nextTick = now + tickNanos;
                }
            } catch (IOException e) {
                if (running.get()) {
                    String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    // Errors whose message mentions reset or closed are not logged, and in every
                    // case the loop keeps running.
                    if (!msg.toLowerCase().contains("reset") && !msg.toLowerCase().contains("closed")) {
                        System.err.println("[Multiplayer] Server error: " + msg);
                    }
                }
            }
        }
    }

    private void accept() throws IOException {
        // A full server still accepts, so the pending connection gets a reject frame and is closed
        // instead of waiting in the backlog. Every open connection, joined or not, holds a key
        // (the listening socket holds one more), so players still joining count toward the 32.
        if (selector.keys().size() > Protocol.MAX_PLAYERS) {
            // With N open connections the key set holds N + 1 keys, so new sockets are rejected
            // once N reaches MAX_PLAYERS.
            SocketChannel ch = serverChannel.accept();
            if (ch != null) {
                ch.configureBlocking(false);
                reject(ch, "Server full (max 32 players)");
            }
            return;
        }
        // A non-blocking accept returns null when no connection is pending.
        SocketChannel ch = serverChannel.accept();
        if (ch == null) {
            return;
        }
        ch.configureBlocking(false);
        ch.socket().setReceiveBufferSize(1 << 20);
        ch.socket().setSendBufferSize(1 << 20);
        ch.socket().setTcpNoDelay(true);
        ClientSlot slot = new ClientSlot(ch);
        // Each slot gets its own buffer, because a partial frame from one client must survive
        // until that client sends more.
        slot.readBuf = ByteBuffer.allocate(Protocol.MAX_PACKET_BYTES + 4);
        ch.register(selector, SelectionKey.OP_READ, slot);
    }

    private void reject(SocketChannel ch, String reason) throws IOException {
        NetBuffer payload = new NetBuffer(256);
        payload.putString(reason);
        // The rejected channel was never registered with the selector, so it can switch to
        // blocking mode for this single write before it is closed.
        writePacketBlocking(ch, Protocol.S2C_REJECT, payload.array());
        ch.close();
    }

    // ---- reading -----------------------------------------------------------

    private void read(ClientSlot slot) throws IOException {
        // Same framing as the client's reader: a 4-byte length that counts the type byte, then the
        // type, then the body.
        int n = slot.channel.read(slot.readBuf);
        if (n == -1) {
            disconnect(slot);
            return;
        }
        slot.readBuf.flip();
        while (slot.readBuf.remaining() >= 5) {
            slot.readBuf.mark();
            int len = slot.readBuf.getInt();
            // A bad length drops the connection, since the byte stream can no longer be split into
            // frames.
            if (len <= 0 || len > Protocol.MAX_PACKET_BYTES) {
                disconnect(slot);
                return;
            }
            if (slot.readBuf.remaining() < len) {
                slot.readBuf.reset();
                break;
            }
            byte type = slot.readBuf.get();
            byte[] body = new byte[len - 1];
            slot.readBuf.get(body);
            handlePacket(slot, type, body);
        }
        slot.readBuf.compact();
    }

    private void handlePacket(ClientSlot slot, byte type, byte[] body) throws IOException {
        NetBuffer buf = new NetBuffer(body);
        switch (type) {
            case Protocol.C2S_JOIN -> handleJoin(slot, buf);
            case Protocol.C2S_INPUT -> handleInput(slot, buf);
            case Protocol.C2S_LEAVE -> disconnect(slot);
            default -> {
                // Unknown packet types are ignored.
            }
        }
    }

    private void handleJoin(ClientSlot slot, NetBuffer buf) throws IOException {
        // A repeated join on a joined slot is ignored, so a client cannot gain a second id.
        if (slot.id != 0) {
            return; // Already joined.
        }
        int version = buf.getInt();
        if (version != Protocol.VERSION) {
            // The channel is registered with the selector, so it cannot switch to blocking mode.
            NetBuffer payload = new NetBuffer(256);
            payload.putString("Protocol version mismatch");
            slot.channel.write(framePacket(Protocol.S2C_REJECT, payload.array()));
            disconnect(slot);
            return;
        }
        CharacterAppearance look = WorldSnapshot.readAppearance(buf);
        // Ids are never reused, so a player who leaves and rejoins gets a new, higher id.
        slot.id = nextId++;
        slot.appearance = look;
        slot.controller = new PlayerController();
        slot.inventory = new Inventory(WorldSnapshot.creativeInventory());
        slot.controller.spawn(world, look);
        // Added before the welcome and the join broadcasts, so the newcomer is counted and ticked
        // from the next tick on.
        clients.put(slot.id, slot);

        // Welcome: assigned id + full world snapshot.
        byte[] snapshot = WorldSnapshot.write(world);
        NetBuffer welcome = new NetBuffer(WorldSnapshot.welcomePayloadBytes(world));
        welcome.putInt(slot.id);
        welcome.putBytes(snapshot);
        // The welcome is queued before any join notice, so the newcomer knows its own id and world
        // before other players are announced.
        writePacket(slot.channel, slot, Protocol.S2C_WELCOME, welcome.array());

        // Tell everyone else about the newcomer, then send the newcomer every
        // existing player, all through the queued write path.
        NetBuffer join = new NetBuffer(256);
        join.putInt(slot.id);
        WorldSnapshot.writeAppearance(join, look);
        // broadcastExcept skips the newcomer, who instead receives one join frame per existing
        // player from the loop below.
        broadcastExcept(slot.id, Protocol.S2C_PLAYER_JOIN, join.array());

        for (ClientSlot other : clients.values()) {
            if (other.id == slot.id) {
                continue;
            }
            NetBuffer existing = new NetBuffer(256);
            existing.putInt(other.id);
            WorldSnapshot.writeAppearance(existing, other.appearance);
            writePacket(slot.channel, slot, Protocol.S2C_PLAYER_JOIN, existing.array());
        }
        System.out.println("[Multiplayer] " + look.callsign() + " joined ("
                + clients.size() + "/32)");
    }

    private void handleInput(ClientSlot slot, NetBuffer buf) throws IOException {
        if (slot.id == 0 || slot.controller == null) {
            return;
        }
        // Reads fields in the order the client's sendInput writes them; a body shorter than this
        // makes the NetBuffer reads fail.
        PlayerInput input = new PlayerInput();
        input.setKeys(buf.getInt());
        input.setJump(buf.getBoolean());
        float yaw = buf.getFloat();
        float pitch = buf.getFloat();
        input.setLook(yaw, pitch);
        input.setSelectedSlot(buf.getByte() & 0xFF);
        input.setAction(buf.getByte());
        input.setBlock(buf.getInt(), buf.getInt(), buf.getInt());
        input.setTileOrdinal(buf.getByte());
        // Merge the newest input into this tick's pending input.
        if (slot.pendingInput == null) {
            slot.pendingInput = input;
        } else {
            slot.pendingInput.mergeNewer(input);
        }

        // Hotbar selection is server-authoritative for inventory.
        int sel = input.selectedSlot();
        // An out-of-range slot index leaves the current selection unchanged.
        if (sel >= 0 && sel < slot.inventory.size()) {
            slot.inventory.select(sel);
        }

        // Block edits run once per input packet here, not in tick.
        applyBlockAction(slot, input);
    }

    // ---- ticking -----------------------------------------------------------

    private void tick(float dt) throws IOException {
        tickNumber++;
        for (ClientSlot slot : new ArrayList<>(clients.values())) {
            if (slot.controller == null) {
                continue;
            }
            PlayerInput input = slot.pendingInput;
            // An idle player gets an empty input carrying its current yaw and pitch, so its facing
            // does not change.
            if (input == null) {
                input = new PlayerInput();
                input.setLook(slot.controller.yaw(), slot.controller.pitch());
            }
            // Cleared after use, so each received input drives at most one tick.
            slot.pendingInput = null;
            slot.controller.update(dt, input, world, true, false);
        }

        NetBuffer tick = new NetBuffer(4096);
        tick.putLong(tickNumber);
        // The count is the size of clients, which holds only joined slots; each of those has a
        // controller, so the count matches the entries written below.
        tick.putInt(clients.size());
        for (ClientSlot slot : clients.values()) {
            if (slot.controller == null) {
                continue;
            }
            tick.putInt(slot.id);
            tick.putFloat(slot.controller.position().x);
            tick.putFloat(slot.controller.position().y);
            tick.putFloat(slot.controller.position().z);
            tick.putFloat(slot.controller.yaw());
            tick.putFloat(slot.controller.pitch());
            tick.putFloat(slot.controller.walkPhase());
            tick.putFloat(slot.controller.walkAmt());
            tick.putFloat(slot.controller.digPulse());
            tick.putByte((byte) slot.inventory.selectedIndex());
        }
        // Sent to every joined player, the local player included, in the field order the client's
        // tick decoder reads.
        broadcastAll(Protocol.S2C_TICK, tick.array());
    }

    // ---- block editing -----------------------------------------------------

    private void applyBlockAction(ClientSlot slot, PlayerInput input) throws IOException {
        byte action = input.action();
        // Break checks run in order: bounds, breakable tile, reach; only then is the cell set to
        // air and the change broadcast.
        if (action == PlayerInput.ACTION_BREAK) {
            int x = input.ax(), y = input.ay(), z = input.az();
            if (!world.inBounds(x, y, z)) {
                return;
            }
            TileType tile = world.get(x, y, z);
            if (!tile.breakable()) {
                return;
            }
            if (!inReach(slot, x + 0.5f, y + 0.5f, z + 0.5f)) {
                return;
            }
            world.set(x, y, z, TileType.AIR);
            if (tile.placeable()) {
                // The player receives one of the broken tile only if that tile type is placeable.
                slot.inventory.add(tile, 1);
            }
            slot.controller.triggerDig();
            // Sent to all clients including the breaker, so every client applies the same block
            // change.
            broadcastBlock(x, y, z, TileType.AIR);
        } else if (action == PlayerInput.ACTION_PLACE) {
            int x = input.ax(), y = input.ay(), z = input.az();
            // Placing requires an empty, in-bounds target within reach that no player's box
            // overlaps, the placer included.
            if (!world.inBounds(x, y, z) || !world.get(x, y, z).isEmpty()) {
                return;
            }
            if (!inReach(slot, x + 0.5f, y + 0.5f, z + 0.5f)) {
                return;
            }
            if (overlapsAnyPlayer(x, y, z)) {
                return;
            }
            // The tile is read before tryConsumeSelected, so the placed tile is the one selected
            // when the input arrived, whatever consuming does to the slot.
            TileType tile = slot.inventory.selected();
            if (!slot.inventory.tryConsumeSelected()) {
                return;
            }
            world.set(x, y, z, tile);
            broadcastBlock(x, y, z, tile);
        }
    }

    private boolean inReach(ClientSlot slot, float bx, float by, float bz) {
        float dx = slot.controller.position().x - bx;
        float dy = slot.controller.position().y + 0.81f - by;
        float dz = slot.controller.position().z - bz;
        // Compares squared distances to avoid a square root: 5.5² is 30.25. Example: a player at
        // the origin and block (3,0,4) give 3.5² + 0.31² + 4.5² ≈ 32.6, which is out of reach.
        return dx * dx + dy * dy + dz * dz <= 5.5f * 5.5f;
    }

    private boolean overlapsAnyPlayer(int x, int y, int z) {
        final float half = PlayerController.WIDTH / 2f;
        for (ClientSlot slot : clients.values()) {
            if (slot.controller == null) {
                continue;
            }
            float minX = slot.controller.position().x - half;
            float maxX = slot.controller.position().x + half;
            float minY = slot.controller.position().y;
            float maxY = slot.controller.position().y + PlayerController.HEIGHT;
            float minZ = slot.controller.position().z - half;
            float maxZ = slot.controller.position().z + half;
            // The comparisons are strict, so touching faces do not count: feet at y = 5 and a
            // block at y = 4 give 5 < 5, which is false, so there is no overlap.
            if (maxX > x && minX < x + 1
                    && maxY > y && minY < y + 1
                    && maxZ > z && minZ < z + 1) {
                return true;
            }
        }
        return false;
    }

    // ---- broadcast / framing ----------------------------------------------

    private void broadcastBlock(int x, int y, int z, TileType tile) throws IOException {
        NetBuffer buf = new NetBuffer(32);
        buf.putInt(x);
        buf.putInt(y);
        buf.putInt(z);
        // Sends the tile ordinal as one byte; the client indexes TileType.values() with it.
        buf.putByte((byte) tile.ordinal());
        broadcastAll(Protocol.S2C_BLOCK, buf.array());
    }

    private void broadcastAll(byte type, byte[] payload) throws IOException {
        for (ClientSlot slot : clients.values()) {
            // flushWrites can disconnect a slot and remove it from clients during this walk, which
            // the concurrent map's iterator tolerates.
            writePacket(slot.channel, slot, type, payload);
        }
    }

    private void broadcastExcept(int exceptId, byte type, byte[] payload) throws IOException {
        for (ClientSlot slot : clients.values()) {
            if (slot.id != exceptId) {
                writePacket(slot.channel, slot, type, payload);
            }
        }
    }

    private void writePacket(SocketChannel ch, ClientSlot slot, byte type, byte[] payload) throws IOException {
        // A null slot means a socket with no queue, written in blocking mode.
        if (slot == null) {
            writePacketBlocking(ch, type, payload);
            return;
        }
        // Frames join the back of the slot's queue, so they go out whole and in the order they
        // were sent.
        slot.pendingWrites.addLast(framePacket(type, payload));
        flushWrites(slot);
    }

    /**
     * Drains a client's queued outbound bytes without blocking the server loop.
     * If the socket can't take everything right now, write-interest is enabled
     * and this call returns immediately; the selector fires again when writable.
     */
    private void flushWrites(ClientSlot slot) throws IOException {
        if (slot == null || slot.pendingWrites.isEmpty()) {
            updateWriteInterest(slot, false);
            return;
        }
        try {
            // Writes the queue head first and stops at the first partial write, so a later frame
            // never goes out ahead of an earlier one.
            while (!slot.pendingWrites.isEmpty()) {
                ByteBuffer head = slot.pendingWrites.peekFirst();
                slot.channel.write(head);
                if (head.hasRemaining()) {
                    updateWriteInterest(slot, true);
                    return;
                }
                slot.pendingWrites.removeFirst();
            }
            updateWriteInterest(slot, false);
        } catch (IOException e) {
            disconnect(slot);
        }
    }

    private void updateWriteInterest(ClientSlot slot, boolean writable) {
        if (slot == null) {
            return;
        }
        SelectionKey key = slot.channel.keyFor(selector);
        if (key == null || !key.isValid()) {
            return;
        }
        // OP_READ always stays set; OP_WRITE is added only while bytes are still waiting, so an
        // idle socket does not wake the selector on every pass.
        int ops = SelectionKey.OP_READ;
        if (writable && !slot.pendingWrites.isEmpty()) {
            ops |= SelectionKey.OP_WRITE;
        }
        key.interestOps(ops);
    }

    private static ByteBuffer framePacket(byte type, byte[] payload) {
        // Same layout as the client's frames: the length counts the type byte plus the payload, so
        // the buffer is 5 bytes larger than the payload.
        ByteBuffer frame = ByteBuffer.allocate(5 + payload.length);
        frame.putInt(1 + payload.length);
        frame.put(type);
        frame.put(payload);
        frame.flip();
        return frame;
    }

    /** Writes a whole frame in blocking mode, then restores the previous mode. */
    private static void writePacketBlocking(SocketChannel ch, byte type, byte[] payload) throws IOException {
        boolean wasBlocking = ch.isBlocking();
        // Used only for channels not registered with the selector; a registered channel throws
        // when switched to blocking mode.
        ch.configureBlocking(true);
        try {
            ByteBuffer frame = framePacket(type, payload);
            while (frame.hasRemaining()) {
                ch.write(frame);
            }
        } finally {
            ch.configureBlocking(wasBlocking);
        }
    }

    private void disconnect(ClientSlot slot) throws IOException {
        // Dropping queued frames means nothing more is written to the departing socket.
        slot.pendingWrites.clear();
        if (slot.id != 0) {
            // Removed before the leave broadcast, so the departing player is not sent its own
            // leave notice. A slot whose id is 0 never joined and is only closed.
            clients.remove(slot.id);
            NetBuffer buf = new NetBuffer(8);
            buf.putInt(slot.id);
            broadcastAll(Protocol.S2C_PLAYER_LEAVE, buf.array());
            String name = slot.appearance != null ? slot.appearance.callsign() : "Player";
            System.out.println("[Multiplayer] " + name + " left (" + clients.size() + " online)");
        }
        closeQuietly(slot.channel);
        if (slot.channel != null) {
            // Cancelling the key stops the selector from reporting the closed channel, and it
            // releases the key that accept counts toward the player limit.
            SelectionKey key = slot.channel.keyFor(selector);
            if (key != null) {
                key.cancel();
            }
        }
    }

    private static void closeQuietly(AutoCloseable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) { }
    }

    /** Per-connection state. */
    private static final class ClientSlot {
        final SocketChannel channel;
        /**
         * 0 until handleJoin assigns an id from nextId.
         */
        int id;
        /**
         * Allocated on accept. Holds the largest frame whole: its 4-byte length and up to 1 MiB
         * after it.
         */
        ByteBuffer readBuf;
        /**
         * Framed packets waiting to be written, in send order; the head may be partly written.
         */
        final Deque<ByteBuffer> pendingWrites = new ArrayDeque<>();
        CharacterAppearance appearance;
        PlayerController controller;
        Inventory inventory;
        /**
         * The merged input for the next tick, or null when none has arrived since the last tick.
         */
        PlayerInput pendingInput;

        ClientSlot(SocketChannel channel) {
            this.channel = channel;
        }
    }
}
