/*
 * Runs a real server and clients over localhost sockets. One test covers a full session: both
 * players join and see each other, edits must pass the server's reach and overlap checks, an old
 * protocol version is refused, and a leave is broadcast. The other test shows that connections
 * still joining fill the 32-player cap and are closed along with the server.
 */
package com.rennoria.bimc.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.rennoria.bimc.character.CharacterAppearance;
import com.rennoria.bimc.game.PlayerInput;
import com.rennoria.bimc.server.BundledMap;
import com.rennoria.bimc.world.TileType;
import com.rennoria.bimc.world.VoxelWorld;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class MultiplayerTest {

    @Test
    void twoPlayersSeeEachOtherAndEveryEditThatPassesReachAndOverlap() throws Exception {
        // The probe socket is closed before returning, so the server can bind the same port.
        int port = freePort();
        // Las Vegas Strip: both players spawn on the Strip at cell (19, 1, 44).
        try (GameServer server = new GameServer(BundledMap.VEGAS.load(), port);
             GameClient a = new GameClient("localhost", port);
             GameClient b = new GameClient("localhost", port)) {
            server.start();
            VoxelWorld world = server.world();
            a.connect(new CharacterAppearance());
            // Each client waits for its own Welcome before the next connects, and the world sent
            // in each must match the server's size.
            GameClient.Event.Welcome welcomeA = await(a, GameClient.Event.Welcome.class, e -> true);
            b.connect(new CharacterAppearance());
            GameClient.Event.Welcome welcomeB = await(b, GameClient.Event.Welcome.class, e -> true);
            for (VoxelWorld joined : new VoxelWorld[] {welcomeA.world(), welcomeB.world()}) {
                assertEquals(List.of(world.width(), world.height(), world.depth()),
                        List.of(joined.width(), joined.height(), joined.depth()));
            }
            await(a, GameClient.Event.PlayerJoin.class, e -> e.playerId() == welcomeB.playerId());
            await(b, GameClient.Event.PlayerJoin.class, e -> e.playerId() == welcomeA.playerId());
            // Once a Tick lists two players, both are known to the server and edits can be sent.
            await(a, GameClient.Event.Tick.class, e -> e.players().size() == 2);

            // Facing -Z from spawn cell (19, 1, 44), the cell at z 30 is out of reach and z 44 is
            // the players' own cell. Only z 42, two cells ahead, is expected to be placed.
            a.sendInput(edit(PlayerInput.ACTION_PLACE, 19, 1, 30));
            a.sendInput(edit(PlayerInput.ACTION_PLACE, 19, 1, 44));
            a.sendInput(edit(PlayerInput.ACTION_PLACE, 19, 1, 42));
            for (GameClient client : new GameClient[] {a, b}) {
                GameClient.Event.Block placed = await(client, GameClient.Event.Block.class, e -> true);
                // The first Block event each client gets is the z 42 placement, so neither refused
                // edit was broadcast.
                assertEquals(new GameClient.Event.Block(19, 1, 42, TileType.CACHE), placed);
            }
            assertEquals(TileType.CACHE, world.get(19, 1, 42));
            assertEquals(TileType.AIR, world.get(19, 1, 30));
            assertEquals(TileType.AIR, world.get(19, 1, 44));

            b.sendInput(edit(PlayerInput.ACTION_BREAK, 19, 1, 42));
            // A break by b reaches a as an AIR block, and the server's world is cleared too.
            await(a, GameClient.Event.Block.class, e -> e.tile() == TileType.AIR);
            assertEquals(TileType.AIR, world.get(19, 1, 42));

            try (Socket old = new Socket("localhost", port)) {
                DataOutputStream out = new DataOutputStream(old.getOutputStream());
                // A raw frame: length 5 covers the one-byte message type and the four-byte version
                // after it.
                out.writeInt(5);
                out.writeByte(Protocol.C2S_JOIN);
                out.writeInt(Protocol.VERSION - 1);
                DataInputStream in = new DataInputStream(old.getInputStream());
                // Skips the reply's frame length. The reply is a REJECT whose reason is UTF-8 with
                // an unsigned-short length prefix.
                in.readInt();
                assertEquals(Protocol.S2C_REJECT, in.readByte());
                byte[] reason = new byte[in.readUnsignedShort()];
                in.readFully(reason);
                assertEquals("Protocol version mismatch", new String(reason, StandardCharsets.UTF_8));
            }

            a.close();
            // Closing a is seen by b as a PlayerLeave carrying a's id.
            await(b, GameClient.Event.PlayerLeave.class, e -> e.playerId() == welcomeA.playerId());
        }
    }

    @Test
    void playersStillJoiningCountTowardTheThirtyTwoAndAreClosedWithTheServer() throws Exception {
        int port = freePort();
        List<Socket> joining = new ArrayList<>();
        try (GameServer server = new GameServer(BundledMap.VEGAS.load(), port);
             GameClient late = new GameClient("localhost", port)) {
            server.start();
            // Thirty-two raw sockets connect but never send a join, yet the late client is still
            // refused, so pending connections take slots.
            for (int i = 0; i < 32; i++) {
                joining.add(new Socket("localhost", port));
            }
            late.connect(new CharacterAppearance());
            GameClient.Event.Reject refused = await(late, GameClient.Event.Reject.class, e -> true);
            assertEquals("Server full (max 32 players)", refused.reason());

            server.close();
            Socket stillJoining = joining.get(0);
            stillJoining.setSoTimeout(5000);
            // After the server closes, a pending socket reads end-of-stream (-1), and the 5 s
            // timeout keeps a missed close from hanging the test.
            assertEquals(-1, stillJoining.getInputStream().read());
        } finally {
            // These sockets sit outside the try-with-resources, so they are closed here even if an
            // assertion fails.
            for (Socket socket : joining) {
                socket.close();
            }
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    private static PlayerInput edit(byte action, int x, int y, int z) {
        PlayerInput input = new PlayerInput();
        input.setLook(-90f, 0f);
        input.setAction(action);
        input.setBlock(x, y, z);
        return input;
    }

    /** Waits up to 5 s for a matching event, dropping the others. */
    private static <T extends GameClient.Event> T await(GameClient client, Class<T> type, Predicate<T> match)
            throws InterruptedException {
        long end = System.nanoTime() + 5_000_000_000L;
        while (System.nanoTime() < end) {
            for (GameClient.Event event : client.drainEvents()) {
                if (type.isInstance(event) && match.test(type.cast(event))) {
                    return type.cast(event);
                }
            }
            // Polls every 10 ms until the 5 s deadline set above.
            Thread.sleep(10);
        }
        // fail always throws, so this return only satisfies the generic return type.
        return fail("no " + type.getSimpleName());
    }
}
