/*
 * Runs one play session (a campaign stage, a saved city or a multiplayer session) from loading to
 * teardown. enter loads the world, inventory and GPU resources, update advances one frame through
 * the finished, paused or active mode, and render draws the voxel mesh, the avatars and a 2D HUD
 * over them. In the active mode, local sessions edit the world directly from a block raycast,
 * while multiplayer builds an input intent for the server and applies the world changes the server
 * sends back. Any change marks the world dirty, which triggers a remesh and a lightmap refresh.
 * exit releases the client, server and GL objects, and a city session also saves the city.
 */
package com.rennoria.bimc.ui;

import com.rennoria.bimc.app.Engine;
import com.rennoria.bimc.app.Input;
import com.rennoria.bimc.character.CharacterAppearance;
import com.rennoria.bimc.game.BlockRaycast;
import com.rennoria.bimc.game.Inventory;
import com.rennoria.bimc.game.PlayerController;
import com.rennoria.bimc.game.PlayerInput;
import com.rennoria.bimc.net.GameClient;
import com.rennoria.bimc.net.RemotePlayerView;
import com.rennoria.bimc.net.WorldSnapshot;
import com.rennoria.bimc.render.GlUtil;
import com.rennoria.bimc.render.LightmapGenerator;
import com.rennoria.bimc.render.LightmapTexture;
import com.rennoria.bimc.render.Mesh;
import com.rennoria.bimc.render.ShaderProgram;
import com.rennoria.bimc.render.TextureAtlas;
import com.rennoria.bimc.render.UiRenderer;
import com.rennoria.bimc.render.VoxelAvatar;
import com.rennoria.bimc.render.VoxelMesher;
import com.rennoria.bimc.render.WarehouseLighting;
import com.rennoria.bimc.theme.Theme;
import com.rennoria.bimc.world.LevelCatalog;
import com.rennoria.bimc.world.TileType;
import com.rennoria.bimc.world.VoxelWorld;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_CULL_FACE;
import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_LESS;
import static org.lwjgl.opengl.GL11.glClear;
import static org.lwjgl.opengl.GL11.glClearColor;
import static org.lwjgl.opengl.GL11.glDepthFunc;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.glActiveTexture;

public final class PlayScreen implements Screen {

    private final Engine engine;
    private final PlaySession session;

    private VoxelWorld world;
    private Inventory inventory;
    /**
     * Created once and never replaced; enterWorld respawns it into whichever world was loaded.
     */
    private final PlayerController player = new PlayerController();
    private CharacterAppearance appearance;

    private Mesh mesh;
    private Mesh avatarMesh;
    private ShaderProgram warehouseShader;
    private ShaderProgram colorShader;
    private TextureAtlas atlas;
    private LightmapTexture lightmap;
    private UiRenderer ui;

    private boolean paused;
    private boolean finished;
    private boolean recorded;
    private float time;
    /**
     * Starts true, and only syncAvatarMesh clears it, so the first third-person sync always
     * rebuilds even if the animation values match the zeroed fields below.
     */
    private boolean avatarNeverBuilt = true;
    /**
     * Walk phase, walk amount and dig pulse captured at the last avatar rebuild; syncAvatarMesh
     * compares the current values against them to decide whether a rebuild is needed.
     */
    private float avatarPhase;
    private float avatarAmt;
    private float avatarDig;
    private boolean avatarDirty = true;

    private String saveStatus;
    private float saveStatusTimer;
    private float autosaveTimer;
    /**
     * Set when the world mesh was rebuilt in a local city; it drives autosave and is cleared only
     * by a successful save.
     */
    private boolean cityDirty;
    private GameClient gameClient;
    /**
     * Keyed by server player id, in join order; the local player is never inserted, so the online
     * count is this size plus one.
     */
    private final Map<Integer, RemotePlayerView> remotePlayers = new LinkedHashMap<>();
    /**
     * Counts the local player, so a fresh session shows 1 online until a join or tick event
     * updates it.
     */
    private int onlineCount = 1;
    private String netStatus;
    private float netStatusTimer;

    /**
     * Campaign entry point; nothing is loaded until enter runs.
     */
    public PlayScreen(Engine engine, int levelIndex) {
        this(engine, PlaySession.campaign(levelIndex));
    }

    public PlayScreen(Engine engine, Path cityPath) {
        this(engine, PlaySession.city(cityPath));
    }

    /**
     * The joined world may be null, in which case enterWorld falls back to the client's world.
     */
    public PlayScreen(Engine engine, PlaySession session, GameClient client, VoxelWorld joinedWorld) {
        this(engine, session);
        this.gameClient = client;
        this.world = joinedWorld;
    }

    /**
     * Stores only the engine and session, so constructing a screen does no loading and creates no
     * GL objects.
     */
    private PlayScreen(Engine engine, PlaySession session) {
        this.engine = engine;
        this.session = session;
    }

    private boolean isMultiplayer() { return session.isMultiplayer(); }
    /**
     * Multiplayer counts as a city too, so online sessions get city rules (no win or loss, a sky
     * clear, the online line in the HUD). Checks that must exclude multiplayer add
     * !isMultiplayer().
     */
    private boolean isCity() { return session.isCity() || session.isMultiplayer(); }
    private int levelIndex() { return session.levelIndex(); }

    @Override
    public void enter() {
        // A multiplayer load failure closes the client and returns to the multiplayer browser
        // instead of crashing. Any other failure is rethrown.
        try {
            enterWorld();
        } catch (RuntimeException e) {
            if (isMultiplayer()) {
                System.err.println("[Multiplayer] Failed to load session: " + e.getMessage());
                e.printStackTrace();
                if (gameClient != null) {
                    gameClient.close();
                    gameClient = null;
                }
                engine.replace(new MultiplayerScreen(engine));
                return;
            }
            throw e;
        }
        // These flags are reset only after a successful load; the multiplayer failure path returns
        // before reaching them.
        paused = false;
        finished = false;
        recorded = false;
        engine.setCursorCaptured(true);
    }

    private void enterWorld() {
        appearance = new CharacterAppearance();

        if (isMultiplayer()) {
            if (world == null) {
                // A world passed to the joining constructor wins; otherwise the client's current
                // world is used.
                world = gameClient.world();
            }
            if (world == null) {
                throw new IllegalStateException("Multiplayer world not ready");
            }
        } else if (isCity()) {
            world = engine.worlds().load(session.cityPath());
        } else {
            world = LevelCatalog.loadLevel(levelIndex());
        }

        // Multiplayer always starts with the creative inventory from WorldSnapshot rather than any
        // inventory stored with the world.
        inventory = new Inventory(isMultiplayer()
                ? WorldSnapshot.creativeInventory()
                : world.inventory());
        player.spawn(world, appearance);

        mesh = new Mesh();
        avatarMesh = new Mesh();
        warehouseShader = ShaderProgram.createWarehouseShader();
        colorShader = ShaderProgram.createColorShader();
        atlas = TextureAtlas.create();
        ui = new UiRenderer();
        // Multiplayer looks up a lightmap by world name, and a city with a path gets one for that
        // file. Otherwise the lightmap stays null, which is what campaign stages get unless their
        // session has a city path.
        lightmap = isMultiplayer()
                ? LightmapGenerator.forWorldName(world.name())
                : (session.cityPath() != null
                        ? LightmapGenerator.forCity(world, session.cityPath())
                        : null);
        // If the name lookup found nothing, multiplayer bakes a lightmap from the world itself.
        if (lightmap == null && isMultiplayer()) {
            lightmap = LightmapGenerator.bake(world);
        }
        // Builds the initial world mesh. Forcing avatarDirty makes the sync below build the avatar
        // right away when the player starts in third person.
        VoxelMesher.rebuild(world, mesh);
        avatarDirty = true;
        syncAvatarMesh();
    }

    @Override
    public void exit() {
        // A local city is saved quietly before its resources are destroyed, so leaving by any
        // route keeps the edits without showing a status.
        if (isCity() && !isMultiplayer()) saveCityQuietly();
        if (isMultiplayer()) {
            for (var remote : remotePlayers.values()) {
                remote.destroy();
            }
            remotePlayers.clear();
            if (gameClient != null) {
                gameClient.close();
                gameClient = null;
            }
            // The client is closed before the host stops its own server.
            if (session.isHost()) {
                engine.stopServer();
            }
        }
        engine.setCursorCaptured(false);
        // Each resource is null-checked because enterWorld can throw partway through, leaving
        // later fields unset.
        if (mesh != null) mesh.destroy();
        if (avatarMesh != null) avatarMesh.destroy();
        if (warehouseShader != null) warehouseShader.destroy();
        if (colorShader != null) colorShader.destroy();
        if (atlas != null) atlas.destroy();
        if (lightmap != null) lightmap.destroy();
        if (ui != null) ui.destroy();
    }

    /**
     * Replaces the appearance with a fresh CharacterAppearance and copies its camera mode to the
     * player. avatarDirty makes the next third-person sync rebuild the avatar with the new look.
     */
    public void reloadAppearance() {
        appearance = new CharacterAppearance();
        player.setThirdPerson(appearance.thirdPerson());
        avatarDirty = true;
    }

    @Override
    public void update(float dt, Input input) {
        // Accumulated time is passed to WarehouseLighting.apply in render.
        time += dt;
        if (saveStatusTimer > 0f) saveStatusTimer -= dt;

        // Only campaign stages reach the finished state. Enter or Space retries a lost stage, or
        // advances from a won one while levelIndex() is below count(); with a count of 5, index 4
        // opens stage 5 and index 5 goes to stage select.
        if (finished) {
            if (input.pressed(GLFW.GLFW_KEY_ENTER) || input.pressed(GLFW.GLFW_KEY_SPACE)) {
                if (player.won()) {
                    if (levelIndex() < LevelCatalog.count()) {
                        engine.replace(new PlayScreen(engine, levelIndex() + 1));
                    } else {
                        engine.replace(new LevelSelectScreen(engine));
                    }
                } else {
                    engine.replace(new PlayScreen(engine, levelIndex()));
                }
            } else if (input.pressed(GLFW.GLFW_KEY_ESCAPE)) {
                engine.replace(new LevelSelectScreen(engine));
            }
            return;
        }

        // Checked after the finished branch, so on the result banner Escape leaves to stage select
        // instead of pausing.
        if (input.pressed(GLFW.GLFW_KEY_ESCAPE)) {
            paused = !paused;
            engine.setCursorCaptured(!paused);
        }
        // Handles S only while unpaused; while paused, the S menu hotkey runs saveCity instead, so
        // one press never saves twice.
        if (!paused && isCity() && input.pressed(GLFW.GLFW_KEY_S) && !isMultiplayer()) {
            saveCity();
        }

        if (paused) {
            // The menu is rebuilt every frame and is the same list render draws, so index i always
            // refers to the same button rectangle. Each action returns at once because it may
            // replace or cover this screen.
            List<MenuItem> menu = pauseMenu();
            for (MenuItem item : menu) {
                if (item.hotkey() != 0 && input.pressed(item.hotkey())) {
                    item.action().run();
                    return;
                }
            }
            if (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT)) {
                float mx = input.mouseX();
                float my = input.mouseY();
                // Buttons are centered horizontally and stacked from MENU_TOP; for example the
                // third item (i = 2) spans y 324 to 368.
                float bx = engine.width() / 2f - MENU_W / 2f;
                for (int i = 0; i < menu.size(); i++) {
                    if (hitButton(mx, my, bx, menuItemY(i), MENU_W, MENU_H)) {
                        menu.get(i).action().run();
                        return;
                    }
                }
            }
            return;
        }

        // GLFW key codes for 1 to 9 are consecutive, so keys 1 to 5 select the first five slots at
        // most, even with more slots.
        for (int i = 0; i < inventory.size() && i < 5; i++) {
            if (input.pressed(GLFW.GLFW_KEY_1 + i)) inventory.select(i);
        }

        // Mirrors toggleCameraView. Clearing renderEyeInit makes the third-person eye snap into
        // place instead of gliding from a stale position.
        if (input.pressed(GLFW.GLFW_KEY_V)) {
            player.toggleCamera();
            appearance.setThirdPerson(player.thirdPerson());
            appearance.save();
            avatarDirty = true;
            renderEyeInit = false;
        }

        // Reach is 5.5 units from the camera; a null hit means nothing is in range, which disables
        // both breaking and placing.
        BlockRaycast.Hit hit = BlockRaycast.cast(world, player.camera(), 5.5f);

        if (isMultiplayer()) {
            updateMultiplayer(dt, input, hit);
            // A lost session has replaced this screen, and exit has released the client and meshes.
            if (gameClient == null) return;
        } else {
            player.update(dt, input, world, true, !isCity());
            syncAvatarMesh();

            if (hit != null) {
                // A left click takes precedence, and a right click is only read when the left was
                // not clicked this frame. A broken tile goes back into the inventory only if it is
                // placeable.
                if (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT) && hit.tile().breakable()) {
                    player.triggerDig();
                    world.set(hit.x(), hit.y(), hit.z(), TileType.AIR);
                    if (hit.tile().placeable()) {
                        inventory.add(hit.tile(), 1);
                    }
                } else if (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_RIGHT)) {
                    // The target cell is the neighbour across the hit face; for example, a hit at
                    // (3,2,7) with normal (0,1,0) places at (3,3,7).
                    int px = hit.x() + hit.nx();
                    int py = hit.y() + hit.ny();
                    int pz = hit.z() + hit.nz();
                    // tryConsumeSelected comes last, so an item is only spent once bounds,
                    // emptiness and the player-overlap test all pass.
                    if (world.inBounds(px, py, pz)
                            && world.get(px, py, pz).isEmpty()
                            && !overlapsPlayer(px, py, pz)
                            && inventory.tryConsumeSelected()) {
                        world.set(px, py, pz, inventory.selected());
                    }
                }
            }
        }

        // Block events in multiplayer also mark the world dirty, so remote edits are remeshed here
        // too. The old lightmap is destroyed before it is replaced, so its texture is not left
        // behind.
        if (world.dirty()) {
            VoxelMesher.rebuild(world, mesh);
            if (isMultiplayer()) {
                if (lightmap != null) lightmap.destroy();
                lightmap = LightmapGenerator.bake(world);
            } else if (isCity()) {
                cityDirty = true;
                if (lightmap != null) lightmap.destroy();
                lightmap = session.cityPath() != null
                        ? LightmapGenerator.forCity(world, session.cityPath())
                        : null;
            }
        }

        // The timer only accumulates while the city is dirty; saveCity resets it, so an autosave
        // happens after 45 s of unsaved play since the last save.
        if (isCity() && cityDirty && !isMultiplayer()) {
            autosaveTimer += dt;
            if (autosaveTimer >= 45f) {
                // A failed autosave keeps the city dirty, so it is tried again 45 s later.
                boolean saved = saveCityQuietly();
                saveStatus = saved ? "Auto-saved." : "Save failed.";
                saveStatusTimer = 2f;
                autosaveTimer = 0f;
                cityDirty = !saved;
            }
        }

        // Only campaign stages can end. The recorded flag limits completeLevel to one call per
        // screen.
        if (!isCity() && (player.dead() || player.won())) {
            finished = true;
            engine.setCursorCaptured(false);
            if (player.won() && !recorded) {
                engine.progress().completeLevel(levelIndex());
                recorded = true;
            }
        }
    }

    private void updateMultiplayer(float dt, Input input, BlockRaycast.Hit hit) {
        if (netStatusTimer > 0f) netStatusTimer -= dt;
        // Clicks are read once here and go into the intent; in multiplayer, world edits arrive
        // only as Block events from the server.
        boolean breakClick = input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        boolean placeClick = input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        PlayerInput intent = PlayerInput.fromLocal(input, inventory, hit, breakClick, placeClick);

        for (GameClient.Event event : gameClient.drainEvents()) {
            // A join for the local id is ignored but still refreshes the count.
            if (event instanceof GameClient.Event.PlayerJoin join) {
                if (join.playerId() != gameClient.localPlayerId()) {
                    remotePlayers.put(join.playerId(), new RemotePlayerView(join.playerId(), join.appearance()));
                }
                onlineCount = remotePlayers.size() + 1;
            } else if (event instanceof GameClient.Event.PlayerLeave leave) {
                var removed = remotePlayers.remove(leave.playerId());
                if (removed != null) removed.destroy();
                onlineCount = remotePlayers.size() + 1;
            } else if (event instanceof GameClient.Event.Tick tick) {
                // Every tick reports all players, so its size replaces the count derived from
                // joins and leaves.
                onlineCount = tick.players().size();
                for (GameClient.PlayerState st : tick.players()) {
                    if (st.id() == gameClient.localPlayerId()) {
                        player.reconcileNetworkPosition(
                                st.x(), st.y(), st.z(),
                                st.walkPhase(), st.walkAmt(), st.digPulse());
                        // The server's selected slot is applied only when it indexes a slot that
                        // exists locally.
                        if (st.selectedSlot() >= 0 && st.selectedSlot() < inventory.size()) {
                            inventory.select(st.selectedSlot());
                        }
                    } else {
                        RemotePlayerView remote = remotePlayers.get(st.id());
                        if (remote != null) remote.setTarget(st);
                    }
                }
            } else if (event instanceof GameClient.Event.Block block) {
                world.set(block.x(), block.y(), block.z(), block.tile());
            } else if (event instanceof GameClient.Event.Disconnected) {
                netStatus = "Disconnected from server.";
                netStatusTimer = 4f;
                engine.replace(new MultiplayerScreen(engine, netStatus));
                return;
            } else if (event instanceof GameClient.Event.Error err) {
                netStatus = err.message();
                netStatusTimer = 5f;
                engine.replace(new MultiplayerScreen(engine, netStatus));
                return;
            }
        }

        // Movement runs after the events, so the position reconciled from the server is the
        // starting point for this frame.
        player.update(dt, intent, world, true, false);
        syncAvatarMesh();

        // The look angles are set after the player update, so the server gets this frame's yaw and
        // pitch. A failed send only shows a two-second status; the session stays open.
        intent.setLook(player.yaw(), player.pitch());
        try {
            gameClient.sendInput(intent);
        } catch (Exception e) {
            netStatus = "Network send failed.";
            netStatusTimer = 2f;
        }

        // Remote views are advanced after their targets have been set from this frame's ticks.
        for (RemotePlayerView remote : remotePlayers.values()) {
            remote.update(dt);
        }
    }

    /**
     * A hotkey of 0 means the item has no key and can only be clicked.
     */
    private record MenuItem(String label, int hotkey, Runnable action) { }

    private static float menuItemY(int index) {
        return MENU_TOP + index * MENU_SPACING;
    }

    /**
     * The order of the items sets their row positions; Restart and Save are left out in
     * multiplayer, which shifts the rows below them up.
     */
    private List<MenuItem> pauseMenu() {
        List<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem("Resume", 0, this::resume));
        items.add(new MenuItem("Toggle Camera (V)", GLFW.GLFW_KEY_V, () -> {
            toggleCameraView();
            resume();
        }));
        // Pushed rather than replaced, so this screen stays under the character screen and can
        // have reloadAppearance called on it.
        items.add(new MenuItem("Locker Room (C)", GLFW.GLFW_KEY_C,
                () -> engine.push(new CharacterScreen(engine, this))));
        if (!isMultiplayer()) {
            items.add(new MenuItem("Restart (R)", GLFW.GLFW_KEY_R, this::restart));
        }
        if (isCity() && !isMultiplayer()) {
            items.add(new MenuItem("Save City (S)", GLFW.GLFW_KEY_S, this::saveCity));
        }
        items.add(new MenuItem(leaveLabel(), GLFW.GLFW_KEY_Q, this::leaveToBrowser));
        items.add(new MenuItem("Main Menu (M)", GLFW.GLFW_KEY_M, this::leaveToTitle));
        return items;
    }

    /**
     * The multiplayer check comes first because isCity() is also true online; session.isCity() is
     * used to tell a local city from a campaign stage.
     */
    private String leaveLabel() {
        if (isMultiplayer()) return "Leave Session (Q)";
        return session.isCity() ? "Back to Cities (Q)" : "Stage Select (Q)";
    }

    private void resume() {
        paused = false;
        engine.setCursorCaptured(true);
    }

    private void toggleCameraView() {
        player.toggleCamera();
        appearance.setThirdPerson(player.thirdPerson());
        appearance.save();
        avatarDirty = true;
        renderEyeInit = false;
    }

    /**
     * A city restarts from its file on disk; a campaign stage restarts from its level index.
     */
    private void restart() {
        if (isMultiplayer()) return;
        if (session.cityPath() != null) {
            engine.replace(new PlayScreen(engine, session.cityPath()));
        } else {
            engine.replace(new PlayScreen(engine, levelIndex()));
        }
    }

    private void leaveToBrowser() {
        if (isMultiplayer()) {
            engine.replace(new MultiplayerScreen(engine));
        } else if (session.isCity()) {
            engine.replace(new CitySelectScreen(engine));
        } else {
            engine.replace(new LevelSelectScreen(engine));
        }
    }

    private void leaveToTitle() {
        engine.replace(new TitleScreen(engine));
    }

    /**
     * Shows a three-second status. Only success clears cityDirty and the autosave timer, so a
     * failed save leaves autosave retrying.
     */
    private void saveCity() {
        if (!isCity() || session.cityPath() == null) return;
        try {
            engine.worlds().save(session.cityPath(), world, inventory, player.position());
            saveStatus = "City saved to " + session.cityPath().getFileName();
            saveStatusTimer = 3f;
            cityDirty = false;
            autosaveTimer = 0f;
        } catch (Exception e) {
            saveStatus = "Save failed.";
            saveStatusTimer = 3f;
        }
    }

    /**
     * Used on exit and for autosave. It shows no status and leaves cityDirty alone, and returns
     * whether the city was saved.
     */
    private boolean saveCityQuietly() {
        if (!isCity() || session.cityPath() == null) return false;
        try {
            engine.worlds().save(session.cityPath(), world, inventory, player.position());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only third person draws the avatar, so first person never rebuilds it. avatarNeverBuilt
     * starts true, which forces the first rebuild.
     */
    private void syncAvatarMesh() {
        // Compares against the values from the last rebuild, not the last frame, so slow drift
        // still triggers a rebuild once it passes a threshold; for example, a phase change of 0.05
        // is skipped and one of 0.1 rebuilds.
        if (!player.thirdPerson()) return;
        float phase = player.walkPhase();
        float amt = player.walkAmt();
        float dig = player.digPulse();
        // Skip the rebuild while the animation state has barely changed
        if (!avatarDirty && !avatarNeverBuilt
                && Math.abs(phase - avatarPhase) <= 0.08f
                && Math.abs(amt - avatarAmt) <= 0.04f
                && Math.abs(dig - avatarDig) <= 0.05f) {
            return;
        }
        VoxelAvatar.rebuild(avatarMesh, appearance, phase, amt, dig, false);
        avatarNeverBuilt = false;
        avatarPhase = phase;
        avatarAmt = amt;
        avatarDig = dig;
        avatarDirty = false;
    }

    /**
     * Tests the player's box (WIDTH wide around x and z, HEIGHT tall from the feet) against the
     * unit cell from x to x+1. The strict comparisons mean a box whose edge only touches the cell
     * face does not count as overlapping.
     */
    private boolean overlapsPlayer(int x, int y, int z) {
        float half = PlayerController.WIDTH / 2f;
        float minX = player.position().x - half;
        float maxX = player.position().x + half;
        float minY = player.position().y;
        float maxY = player.position().y + PlayerController.HEIGHT;
        float minZ = player.position().z - half;
        float maxZ = player.position().z + half;
        return maxX > x && minX < x + 1 && maxY > y && minY < y + 1 && maxZ > z && minZ < z + 1;
    }

    @Override
    public void render(int width, int height) {
        // Only city and multiplayer sessions clear to the sky colour here.
        GlUtil.begin3D(width, height);
        if (isCity()) {
            glClearColor(0.45f, 0.68f, 0.92f, 1f);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        }

        // The far plane is at least 280 units, or 2.2 times the larger horizontal size; a 200-wide
        // world gives 440.
        float aspect = (float) width / height;
        float span = Math.max(world.width(), world.depth());
        float farPlane = Math.max(280f, span * 2.2f);
        proj.identity().perspective((float) Math.toRadians(70.0), aspect, 0.05f, farPlane);

        Vector3f eye;
        Vector3f center;
        Vector3f f = player.camera().front();
        // The third-person eye sits 4 units behind the view direction, 1.85 above the feet, and
        // shifts with pitch. It is kept at least 0.5 above the feet before resolveCamera adjusts
        // it against the world.
        if (player.thirdPerson()) {
            float dist = 4.0f;
            center = new Vector3f(
                    player.position().x,
                    player.position().y + 1.15f,
                    player.position().z);
            Vector3f desiredEye = new Vector3f(
                    player.position().x - f.x * dist,
                    player.position().y + 1.85f - f.y * 0.35f,
                    player.position().z - f.z * dist);
            if (desiredEye.y < player.position().y + 0.5f) {
                desiredEye.y = player.position().y + 0.5f;
            }
            Vector3f targetEye = BlockRaycast.resolveCamera(world, center, desiredEye, 0.85f);
            // The first third-person frame snaps to the target; after that the eye moves 22% of
            // the remaining distance each frame.
            if (!renderEyeInit) {
                renderEye.set(targetEye);
                renderEyeInit = true;
            } else {
                renderEye.lerp(targetEye, 0.22f);
            }
            eye = renderEye;
        } else {
            // First person looks one unit along the front vector from the camera. Clearing the
            // flag makes the next switch to third person snap.
            eye = new Vector3f(player.camera().position());
            center = new Vector3f(eye).add(f);
            renderEyeInit = false;
        }
        view.identity().lookAt(eye, center, new Vector3f(0f, 1f, 0f));
        // The world mesh uses projection times view directly; the avatars multiply a model matrix
        // onto this.
        mvp.set(proj).mul(view);

        glEnable(GL_DEPTH_TEST);
        glEnable(GL_CULL_FACE);
        glDepthFunc(GL_LESS);

        // The atlas is bound to unit 0 and the shader sampler is pointed at the same unit.
        glActiveTexture(GL_TEXTURE0);
        warehouseShader.use();
        warehouseShader.setMat4("uMVP", mvp);
        WarehouseLighting.apply(warehouseShader, world, lightmap, time, isCity());
        atlas.bind(0);
        warehouseShader.bindAtlas(0);
        mesh.draw();

        drawAvatar(mvp);
        drawRemotePlayers(mvp);

        ui.begin();
        float cx = width / 2f;
        float cy = height / 2f;
        // First person shows a solid 16 px cross, and third person a smaller translucent one.
        if (!player.thirdPerson()) {
            ui.quad(cx - 8f, cy - 1f, 16f, 2f, 0.95f, 0.94f, 0.91f, 0.9f);
            ui.quad(cx - 1f, cy - 8f, 2f, 16f, 0.95f, 0.94f, 0.91f, 0.9f);
        } else {
            ui.quad(cx - 6f, cy - 1f, 12f, 2f, 0.95f, 0.94f, 0.91f, 0.35f);
            ui.quad(cx - 1f, cy - 6f, 2f, 12f, 0.95f, 0.94f, 0.91f, 0.35f);
        }

        ui.quad(16f, 16f, 420f, 56f, Theme.GRAPHITE[0], Theme.GRAPHITE[1], Theme.GRAPHITE[2], 0.85f);
        ui.text(world.name(), 28f, 26f, 1.4f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
        if (isCity()) {
            ui.text(isMultiplayer() ? (onlineCount + " / 32 online") : "S save world", 28f, 46f, 0.9f, Theme.LIME[0], Theme.LIME[1], Theme.LIME[2], 1f);
        }

        ui.quad(width - 220, 16f, 204f, 48f, Theme.GRAPHITE[0], Theme.GRAPHITE[1], Theme.GRAPHITE[2], 0.85f);
        ui.text(appearance.callsign(), width - 208, 24f, 1.2f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
        ui.text(player.thirdPerson() ? "3rd \u00b7 V swap" : "1st \u00b7 V swap", width - 208, 42f, 1f, Theme.CHALK_DIM[0], Theme.CHALK_DIM[1], Theme.CHALK_DIM[2], 1f);

        int slots = inventory.size();
        // Each slot takes 58 px plus 20 px of padding; with 5 slots the bar is 310 px wide,
        // centered and 70 px above the bottom. Slots are 48 px wide, leaving 10 px gaps.
        float barW = slots * 58 + 20;
        float barX = width / 2f - barW / 2f;
        float barY = height - 70;
        ui.quad(barX, barY, barW, 54f, Theme.GRAPHITE[0], Theme.GRAPHITE[1], Theme.GRAPHITE[2], 0.9f);
        for (int i = 0; i < slots; i++) {
            TileType t = inventory.slot(i);
            float sx = barX + 10f + i * 58;
            float sy = barY + 7f;
            boolean sel = i == inventory.selectedIndex();
            float[] bg = sel ? Theme.CYAN : Theme.GRAPHITE_LIGHT;
            ui.quad(sx, sy, 48f, 40f, bg[0], bg[1], bg[2], 1f);
            float[] c = t.color();
            ui.quad(sx + 8f, sy + 8f, 18f, 18f, c[0], c[1], c[2], 1f);
            ui.text((i + 1) + " x" + inventory.count(t), sx + 6f, sy + 28f, 1f, 1f, 1f, 1f, 1f);
        }

        String hint = isMultiplayer()
                ? "LMB break  RMB place  V camera  Esc pause  Q leave"
                : (isCity()
                ? "LMB break  RMB place  S save  V camera  Esc pause"
                : "LMB break  RMB place  V camera  Esc pause");
        ui.text(hint, 20f, height - 22, 1f, Theme.CHALK_DIM[0], Theme.CHALK_DIM[1], Theme.CHALK_DIM[2], 1f);

        // Each line shows only while its timer is positive. The network timer is only counted down
        // in updateMultiplayer, so it pauses while the menu is open.
        if (saveStatusTimer > 0f && saveStatus != null) {
            ui.text(saveStatus, width - 220, height - 22, 0.95f, Theme.LIME[0], Theme.LIME[1], Theme.LIME[2], 1f);
        }
        if (netStatusTimer > 0f && netStatus != null) {
            ui.text(netStatus, width - 220, height - 44, 0.95f, Theme.DANGER[0], Theme.DANGER[1], Theme.DANGER[2], 1f);
        }

        // Drawn after the HUD, so the dim overlay covers it; the buttons use the same geometry as
        // the hit test in update.
        if (paused) {
            ui.quad(0f, 0f, width, height, 0.03f, 0.08f, 0.15f, 0.7f);
            drawCentered(ui, width, "Paused", 160f, 2.4f, Theme.CHALK);
            List<MenuItem> menu = pauseMenu();
            for (int i = 0; i < menu.size(); i++) {
                drawButton(ui, width / 2f - MENU_W / 2f, menuItemY(i), MENU_W, MENU_H, menu.get(i).label());
            }
        }

        if (finished) {
            ui.quad(0f, 0f, width, height, 0.03f, 0.08f, 0.15f, 0.75f);
            if (player.won()) {
                banner(ui, width, height, "Shipped!", "Stage " + levelIndex() + " integrated.", Theme.LIME);
            } else {
                banner(ui, width, height, "Outage", "Fault spike or fell out of scope.", Theme.DANGER);
            }
        }

        ui.flush(width, height);
    }

    /**
     * Every remote player shares the model and tmp scratch matrices. Face culling is turned off
     * for each avatar draw and back on afterwards.
     */
    private void drawRemotePlayers(Matrix4f worldMvp) {
        for (RemotePlayerView remote : remotePlayers.values()) {
            Vector3f pos = remote.displayPosition();
            // The server sends the camera yaw in degrees (-90 faces -Z); the avatar's front is +Z,
            // so it turns by 90 - yaw, as drawAvatar's atan2 does for the local player.
            float yaw = (float) Math.toRadians(90f - remote.yaw());
            // The bob is |sin(2·phase)|·walkAmt·0.06; at full walk and a phase of π/4 the avatar
            // rises 0.06 units.
            float bob = Math.abs((float) Math.sin(remote.walkPhase() * 2f)) * remote.walkAmt() * 0.06f;
            model.identity().translate(pos.x, pos.y + bob, pos.z).rotateY(yaw);
            tmp.set(worldMvp).mul(model);
            colorShader.use();
            colorShader.setMat4("uMVP", tmp);
            colorShader.setVec3("uLightDir", 0.45f, -1f, 0.35f);
            glDisable(GL_CULL_FACE);
            remote.mesh().draw();
            glEnable(GL_CULL_FACE);
        }
    }

    /**
     * The body turns only around Y, so the front vector is flattened. Looking straight up or down
     * leaves no horizontal direction, so it falls back to -Z, which atan2 turns into a yaw of π.
     */
    private void drawAvatar(Matrix4f worldMvp) {
        if (!player.thirdPerson()) return;
        float phase = player.walkPhase();
        Vector3f f = player.camera().front();
        Vector3f flat = new Vector3f(f.x, 0f, f.z);
        if (flat.lengthSquared() < 1e-6f) {
            flat.set(0f, 0f, -1f);
        } else {
            flat.normalize();
        }
        float yaw = (float) Math.atan2(flat.x, flat.z);
        float bob = Math.abs((float) Math.sin(phase * 2f)) * player.walkAmt() * 0.06f;
        model.identity()
                .translate(player.position().x, player.position().y + bob, player.position().z)
                .rotateY(yaw);
        tmp.set(worldMvp).mul(model);
        colorShader.use();
        colorShader.setMat4("uMVP", tmp);
        colorShader.setVec3("uLightDir", 0.45f, -1f, 0.35f);
        glDisable(GL_CULL_FACE);
        avatarMesh.draw();
        glEnable(GL_CULL_FACE);
    }

    private static final float MENU_W = 300f;
    private static final float MENU_H = 44f;
    private static final float MENU_TOP = 220f;
    private static final float MENU_SPACING = 52f;

    /**
     * The 440 by 180 panel is centered; its title, subtitle and key hint sit 40, 90 and 130 px
     * below its top.
     */
    private static void banner(UiRenderer ui, int width, int height, String title, String sub, float[] accent) {
        float bx = width / 2f - 220f;
        float by = height / 2f - 90f;
        ui.quad(bx, by, 440f, 180f, Theme.GRAPHITE[0], Theme.GRAPHITE[1], Theme.GRAPHITE[2], 0.95f);
        drawCentered(ui, width, title, by + 40f, 2.6f, accent);
        drawCentered(ui, width, sub, by + 90f, 1.3f, Theme.CHALK);
        drawCentered(ui, width, "Enter continue   Esc menu", by + 130f, 1.1f, Theme.CHALK_DIM);
    }

    /**
     * The measured text width is used to center the text on the screen's middle column.
     */
    private static void drawCentered(UiRenderer ui, int width, String text, float y, float scale, float[] rgb) {
        float tw = ui.textWidth(text, scale);
        ui.text(text, width / 2f - tw / 2f, y, scale, rgb[0], rgb[1], rgb[2], 1f);
    }

    private static void drawButton(UiRenderer ui, float x, float y, float w, float h, String label) {
        ui.quad(x, y, w, h, Theme.GRAPHITE_LIGHT[0], Theme.GRAPHITE_LIGHT[1], Theme.GRAPHITE_LIGHT[2], 1f);
        float tw = ui.textWidth(label, 1.4f);
        ui.text(label, x + (w - tw) / 2f, y + 14f, 1.4f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
    }

    /**
     * Edges count as hits, so a click exactly on a border triggers the button.
     */
    private static boolean hitButton(float mx, float my, float x, float y, float w, float h) {
        return mx >= x && my >= y && mx <= x + w && my <= y + h;
    }

    /**
     * Scratch matrices reused every frame instead of allocated; render and the draw helpers
     * overwrite them on each use.
     */
    private final Matrix4f mvp = new Matrix4f();
    private final Matrix4f view = new Matrix4f();
    private final Matrix4f proj = new Matrix4f();
    private final Matrix4f model = new Matrix4f();
    private final Matrix4f tmp = new Matrix4f();
    /**
     * Holds the smoothed third-person eye between frames; renderEyeInit false means the next
     * third-person frame copies the target instead of lerping.
     */
    private final Vector3f renderEye = new Vector3f();
    private boolean renderEyeInit;
}
