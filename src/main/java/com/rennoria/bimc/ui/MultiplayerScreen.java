/*
 * Lets the player either host one of the bundled maps or join a server by typed address, then
 * waits for the server's reply before switching to the play screen. update turns mouse position
 * into a hover code and acts on clicks and keys. beginSession starts a local server when hosting,
 * then opens a client. While connecting is set, update does nothing but call pollConnection, which
 * drains client events each frame until a Welcome, Reject, Disconnected event or Escape ends the
 * wait. enter installs a GLFW character callback that appends typed characters to the address, and
 * exit removes and frees it. render reuses the same fields and rectangles that update hit-tests,
 * so layout changes must be made in both.
 */
package com.rennoria.bimc.ui;

import com.rennoria.bimc.app.Engine;
import com.rennoria.bimc.app.Input;
import com.rennoria.bimc.character.CharacterAppearance;
import com.rennoria.bimc.net.GameClient;
import com.rennoria.bimc.net.Protocol;
import com.rennoria.bimc.render.UiRenderer;
import com.rennoria.bimc.server.BundledMap;
import com.rennoria.bimc.theme.Theme;
import com.rennoria.bimc.world.VoxelWorld;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCharCallback;

/** Host a bundled map or join a server, then hand off to the play screen. */
public final class MultiplayerScreen implements Screen {
    private final Engine engine;
    private UiRenderer ui;
    private float time;
    /**
     * Hover codes: -1 none, 0 Back, 1 Host tab, 2 Join tab, 50 action button, 60 address box;
     * update reads them for clicks and render for highlighting.
     */
    private int hover = -1;
    private boolean hostMode = true;
    /**
     * Despite the name this is the selected map index, not a transient hover: it stays after the
     * mouse leaves, Up/Down move it, and beginSession loads HOST_MAPS[mapHover].
     */
    private int mapHover = 0;
    private String hostAddress = "127.0.0.1";
    private int port = Protocol.DEFAULT_PORT;
    /**
     * status is drawn as the green line under the action button, error as the red line below it;
     * either is hidden when null.
     */
    private String status;
    private String error;

    /**
     * Set only after connect returns without throwing, and cleared by Welcome, Reject,
     * Disconnected, Escape or cleanupConnect; while true, the menu ignores all other input.
     */
    private boolean connecting;
    private GameClient pendingClient;
    /**
     * Records whether the pending session started a local server, so cleanupConnect knows to stop
     * it and pollConnection builds a host PlaySession from hostedMap's id.
     */
    private boolean hostSession;
    private BundledMap hostedMap;

    /**
     * Kept so exit can free the native callback object created in enter.
     */
    private GLFWCharCallback charCallback;
    private boolean editingAddress;
    /**
     * Enum order fixes both the row order on screen and the meaning of mapHover.
     */
    private static final BundledMap[] HOST_MAPS = BundledMap.values();
    /**
     * Map rows start at y 230 and are 44 apart, with 38 drawn and hit-tested so a 6-pixel gap
     * separates them; for example, with three maps actionY is 230 + 3 * 44 + 14 = 376.
     */
    private static final float LIST_TOP = 230f;
    private static final float ROW_H = 44f;
    private static final float PANEL_W = 420f;

    public MultiplayerScreen(Engine engine) {
        this.engine = engine;
    }

    /** Opens with a message in the error line, such as why a session was lost. */
    public MultiplayerScreen(Engine engine, String error) {
        this(engine);
        this.error = error;
    }

    @Override
    public void enter() {
        ui = new UiRenderer();
        engine.setCursorCaptured(false);
        // Characters arrive as Unicode code points; only printable ASCII 32..126 is kept, up to 48
        // characters, and only while the address box is in edit mode and no connection is pending.
        // Backspace produces no character, so update handles it as a key press.
        charCallback = GLFWCharCallback.create((win, codepoint) -> {
            if (!editingAddress || connecting) {
                return;
            }
            if (codepoint >= 32 && codepoint < 127 && hostAddress.length() < 48) {
                hostAddress = hostAddress + (char) codepoint;
            }
        });
        GLFW.glfwSetCharCallback(engine.window(), charCallback);
    }

    @Override
    public void exit() {
        // The callback is detached from the window before its native object is freed, so GLFW
        // cannot call into freed memory.
        GLFW.glfwSetCharCallback(engine.window(), null);
        if (charCallback != null) {
            charCallback.free();
            charCallback = null;
        }
        // Only a client still waiting for a reply is closed here; after a Welcome, pendingClient
        // is null and the client belongs to the PlayScreen.
        if (pendingClient != null && connecting) {
            pendingClient.close();
        }
        if (ui != null) {
            ui.destroy();
        }
    }

    @Override
    public void update(float dt, Input input) {
        time += dt;
        // While a connection is pending, menu hit-testing and clicks are skipped entirely.
        if (connecting && pendingClient != null) {
            pollConnection(input);
            return;
        }

        hover = -1;
        float w = engine.width();
        float h = engine.height();
        float mx = input.mouseX();
        float my = input.mouseY();
        // Panel left edge at 28% of window width, the same factor render uses.
        float panelX = w * 0.28f;

        // The first matching rectangle wins. Each one mirrors a shape drawn in render: the two
        // tabs, the Back quad, the action button, and the address box (join mode only).
        if (hit(mx, my, panelX, 120, 140, 36)) hover = 1;
        else if (hit(mx, my, panelX + 150, 120, 140, 36)) hover = 2;
        else if (hit(mx, my, panelX, h - 70, 160, 42)) hover = 0;
        else if (hit(mx, my, panelX, actionY(), PANEL_W, 42)) hover = 50;
        else if (!hostMode && hit(mx, my, panelX, 250, PANEL_W, 36)) hover = 60;

        if (hostMode) {
            for (int i = 0; i < HOST_MAPS.length; i++) {
                // Hovering a row selects it directly; the hit height leaves out the 6-pixel gap
                // between rows.
                if (hit(mx, my, panelX, LIST_TOP + i * ROW_H, PANEL_W, ROW_H - 6)) {
                    mapHover = i;
                }
            }
        }

        // Return right after replacing the screen so no further input is acted on by this
        // instance.
        if (input.pressed(GLFW.GLFW_KEY_ESCAPE) || (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT) && hover == 0)) {
            engine.replace(new TitleScreen(engine));
            return;
        }
        if (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT) && hover == 1) {
            hostMode = true;
            error = null;
        } else if (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT) && hover == 2) {
            hostMode = false;
            error = null;
        } else if (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT) && hover == 60) {
            editingAddress = !editingAddress;
        }

        if (editingAddress) {
            // The isEmpty guard keeps substring from getting a negative end index.
            if (input.pressed(GLFW.GLFW_KEY_BACKSPACE) && !hostAddress.isEmpty()) {
                hostAddress = hostAddress.substring(0, hostAddress.length() - 1);
            }
            if (input.pressed(GLFW.GLFW_KEY_ENTER)) {
                editingAddress = false;
            }
        }

        if (input.pressed(GLFW.GLFW_KEY_UP) && hostMode) {
            // Selection is clamped to [0, HOST_MAPS.length - 1].
            mapHover = Math.max(0, mapHover - 1);
        }
        if (input.pressed(GLFW.GLFW_KEY_DOWN) && hostMode) {
            mapHover = Math.min(HOST_MAPS.length - 1, mapHover + 1);
        }

        // Enter or a click on the action button starts the session; beginSession itself ignores
        // the call while a connection is pending.
        if (input.pressed(GLFW.GLFW_KEY_ENTER) || (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT) && hover == 50)) {
            beginSession();
        }
    }

    /**
     * In host mode this loads the selected map's world and starts the engine's server on the port,
     * then connects a client to it over loopback. In join mode it only connects to the typed
     * address. Any exception stops the server, shows the exception's message and closes the
     * client, leaving connecting false.
     */
    private void beginSession() {
        if (connecting) {
            return;
        }
        error = null;
        // Sent with the connect request; built with the no-argument constructor.
        CharacterAppearance look = new CharacterAppearance();
        try {
            if (hostMode) {
                hostedMap = HOST_MAPS[mapHover];
                VoxelWorld world = hostedMap.load();
                engine.startServer(world, port);
                hostSession = true;
                status = "Hosting " + hostedMap.displayName() + " on port " + port + "…";
            } else {
                hostedMap = null;
                hostSession = false;
                status = "Connecting to " + hostAddress + ":" + port + "…";
            }
            pendingClient = new GameClient(hostMode ? "127.0.0.1" : hostAddress, port);
            pendingClient.connect(look);
            connecting = true;
        } catch (Exception e) {
            engine.stopServer();
            error = "Could not start session: " + e.getMessage();
            if (pendingClient != null) {
                pendingClient.close();
                pendingClient = null;
            }
        }
    }

    /**
     * Handles every event queued since the last frame. A Welcome hands the client and the world it
     * carries to a new PlayScreen. A Reject or Disconnected shows an error and tears down; an
     * Error only shows its message and keeps waiting.
     */
    private void pollConnection(Input input) {
        if (pendingClient == null) {
            connecting = false;
            return;
        }
        for (GameClient.Event ev : pendingClient.drainEvents()) {
            if (ev instanceof GameClient.Event.Welcome welcome) {
                connecting = false;
                PlaySession session = hostSession
                        ? PlaySession.multiplayerHost(hostedMap.id())
                        : PlaySession.multiplayerJoin();
                // The client is moved out of pendingClient, and connecting is already false,
                // before replace, so the close in exit no longer applies to it.
                GameClient client = pendingClient;
                pendingClient = null;
                engine.replace(new PlayScreen(engine, session, client, welcome.world()));
                return;
            }
            if (ev instanceof GameClient.Event.Reject reject) {
                error = reject.reason();
                cleanupConnect();
            } else if (ev instanceof GameClient.Event.Error err) {
                error = err.message();
            } else if (ev instanceof GameClient.Event.Disconnected && connecting) {
                error = "Connection lost.";
                cleanupConnect();
            }
        }
        // Escape cancels the wait and clears the status line but keeps any error text.
        if (input.pressed(GLFW.GLFW_KEY_ESCAPE)) {
            cleanupConnect();
            status = null;
        }
    }

    /**
     * Safe to call repeatedly: the client is nulled after closing, and the server is stopped only
     * when this side started one.
     */
    private void cleanupConnect() {
        connecting = false;
        if (pendingClient != null) {
            pendingClient.close();
            pendingClient = null;
        }
        if (hostSession) {
            engine.stopServer();
        }
    }

    @Override
    public void render(int width, int height) {
        // All drawing goes into one UiRenderer batch between begin and flush, in painter's order.
        ui.begin();
        ui.quad(0, 0, width, height, Theme.COBALT_DEEP[0], Theme.COBALT_DEEP[1], Theme.COBALT_DEEP[2], 1f);

        float panelX = width * 0.28f;
        ui.text("Multiplayer", panelX, 48, 2.2f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
        ui.text("Up to 32 players · default map Orlando", panelX, 88, 0.9f,
                Theme.CYAN[0], Theme.CYAN[1], Theme.CYAN[2], 1f);

        // Same rectangles as hover codes 1 and 2 in update.
        drawTab(panelX, 120, 140, 36, "Host City", hostMode, hover == 1);
        drawTab(panelX + 150, 120, 140, 36, "Join Game", !hostMode, hover == 2);

        if (hostMode) {
            ui.text("Bundled city maps:", panelX, 170, 1f, Theme.CHALK_DIM[0], Theme.CHALK_DIM[1], Theme.CHALK_DIM[2], 1f);
            ui.text("Port: " + port + "  ·  Headless: java -jar bi-cubes.jar --server [--map vegas]", panelX, 200, 0.82f,
                    Theme.CHALK_DIM[0], Theme.CHALK_DIM[1], Theme.CHALK_DIM[2], 1f);
            for (int i = 0; i < HOST_MAPS.length; i++) {
                BundledMap map = HOST_MAPS[i];
                boolean sel = i == mapHover;
                // The selected row is cyan with dark text; the others are graphite with light
                // text.
                float[] bg = sel ? Theme.CYAN : Theme.GRAPHITE;
                float rowY = LIST_TOP + i * ROW_H;
                ui.quad(panelX, rowY, PANEL_W, ROW_H - 6, bg[0], bg[1], bg[2], 0.95f);
                String label = map.displayName() + "  (" + map.id() + ")";
                if (map == BundledMap.defaultMap()) {
                    label += "  · default";
                }
                ui.text(label, panelX + 12, rowY + 10, 1.05f,
                        sel ? Theme.COBALT_DEEP[0] : Theme.CHALK[0],
                        sel ? Theme.COBALT_DEEP[1] : Theme.CHALK[1],
                        sel ? Theme.COBALT_DEEP[2] : Theme.CHALK[2], 1f);
            }
        } else {
            ui.text("Server address (click to edit, type IP, Enter done):", panelX, 170, 1f,
                    Theme.CHALK_DIM[0], Theme.CHALK_DIM[1], Theme.CHALK_DIM[2], 1f);
            // The box turns cyan and shows a trailing underscore as a cursor while in edit mode.
            float[] addrBg = editingAddress ? Theme.CYAN : Theme.GRAPHITE_LIGHT;
            ui.quad(panelX, 250, PANEL_W, 36, addrBg[0], addrBg[1], addrBg[2], 1f);
            ui.text(hostAddress + (editingAddress ? "_" : ""), panelX + 12, 260, 1.1f,
                    Theme.COBALT_DEEP[0], Theme.COBALT_DEEP[1], Theme.COBALT_DEEP[2], 1f);
            ui.text("Port: " + port, panelX, 310, 0.95f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
            ui.text("Connect to a dedicated server or a friend hosting in-game.", panelX, 350, 0.85f,
                    Theme.CHALK_DIM[0], Theme.CHALK_DIM[1], Theme.CHALK_DIM[2], 1f);
        }

        float actionY = actionY();
        drawAction(panelX, actionY, PANEL_W, 42, hostMode ? "Host & Play" : "Join Server", hover == 50);

        if (status != null) {
            ui.text(status, panelX, actionY + 52, 1f, Theme.LIME[0], Theme.LIME[1], Theme.LIME[2], 1f);
        }
        // The error line sits 78 below the action button but is capped at height - 150 so it stays
        // above the Back button. For example, with height 600 and actionY 376 it is min(454, 450)
        // = 450.
        float infoY = Math.min(actionY + 78, height - 150);
        if (error != null) {
            ui.text(error, panelX, infoY, 0.95f, Theme.DANGER[0], Theme.DANGER[1], Theme.DANGER[2], 1f);
        }
        if (connecting) {
            ui.text("Connecting…  Esc to cancel", panelX, infoY + 28, 0.95f,
                    Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
        }

        // Same rectangle as hover code 0 in update.
        ui.quad(panelX, height - 70, 160, 42, Theme.GRAPHITE_LIGHT[0], Theme.GRAPHITE_LIGHT[1],
                Theme.GRAPHITE_LIGHT[2], 1f);
        ui.text("Back", panelX + 55, height - 56, 1.1f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);

        ui.flush(width, height);
    }

    private void drawTab(float x, float y, float w, float h, String label, boolean active, boolean hovered) {
        // The active tab is lime regardless of hover; an inactive tab lightens when hovered.
        // Labels are centred horizontally from the measured text width.
        float[] fill = active ? Theme.LIME : (hovered ? Theme.GRAPHITE_LIGHT : Theme.GRAPHITE);
        ui.quad(x, y, w, h, fill[0], fill[1], fill[2], 1f);
        float tw = ui.textWidth(label, 1f);
        ui.text(label, x + (w - tw) / 2f, y + 10, 1f,
                active ? Theme.COBALT_DEEP[0] : Theme.CHALK[0],
                active ? Theme.COBALT_DEEP[1] : Theme.CHALK[1],
                active ? Theme.COBALT_DEEP[2] : Theme.CHALK[2], 1f);
    }

    private void drawAction(float x, float y, float w, float h, String label, boolean hovered) {
        // Hovering flips the button from lime to cyan; the label at scale 1.15 is centred by its
        // measured width.
        float[] fill = hovered ? Theme.CYAN : Theme.LIME;
        ui.quad(x, y, w, h, fill[0], fill[1], fill[2], 1f);
        float tw = ui.textWidth(label, 1.15f);
        ui.text(label, x + (w - tw) / 2f, y + 12, 1.15f,
                Theme.COBALT_DEEP[0], Theme.COBALT_DEEP[1], Theme.COBALT_DEEP[2], 1f);
    }

    private float actionY() {
        // Host mode places the button 14 pixels below the last map row, so it moves with the
        // number of bundled maps; join mode uses a fixed y of 360.
        return hostMode
                ? LIST_TOP + HOST_MAPS.length * ROW_H + 14
                : 360f;
    }

    private static boolean hit(float mx, float my, float x, float y, float w, float h) {
        // Inclusive on every edge, so a point exactly on a border counts as inside; x and y are
        // the rectangle's top-left corner.
        return mx >= x && my >= y && mx <= x + w && my <= y + h;
    }
}
