/*
 * Shows an avatar editor with an orbiting 3D preview in the left 55% of the window and a slot list
 * with Save and Back buttons on the right. `enter` creates a fresh appearance and the renderer,
 * shader and meshes that `exit` destroys. `update` advances time, re-poses the avatar mesh,
 * hit-tests rows and buttons, and applies key and click edits. `render` scissors the 3D stage
 * before drawing the 2D panel. The row and button geometry is written out in both `update` and
 * `render` and must stay identical. Leaving returns to the play screen if one was supplied,
 * otherwise to a new title screen.
 */
package com.rennoria.bimc.ui;

import com.rennoria.bimc.app.Engine;
import com.rennoria.bimc.app.Input;
import com.rennoria.bimc.character.CharacterAppearance;
import com.rennoria.bimc.render.GlUtil;
import com.rennoria.bimc.render.Mesh;
import com.rennoria.bimc.render.ShaderProgram;
import com.rennoria.bimc.render.UiRenderer;
import com.rennoria.bimc.render.VoxelAvatar;
import com.rennoria.bimc.theme.Theme;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/** Avatar locker with a live chunky-voxel preview — click cycle arrows or use keys. */
public final class CharacterScreen implements Screen {
    /**
     * These are parallel by index with SLOT_LABELS. "callsign" is handled locally, and every other
     * key is passed to `appearance.cycle` and `appearance.label`.
     */
    private static final String[] SLOTS = {"skin", "outfit", "pants", "boots", "hat", "camera", "callsign"};
    private static final String[] SLOT_LABELS = {"Skin", "Outfit", "Pants", "Boots", "Hat", "Default view", "Callsign"};
    private static final String[] CALLSIGNS = {"Operative", "Pipeline", "Relay", "Forge", "Cube", "Blue", "Integrator", "Shipper"};

    private final Engine engine;
    /**
     * Null when opened without a play screen, which makes leaving replace this screen with a title
     * screen instead of popping.
     */
    private final PlayScreen returnPlay;
    private CharacterAppearance appearance;
    private UiRenderer ui;
    private ShaderProgram voxelShader;
    private Mesh avatarMesh, pedestalMesh;
    /**
     * `time` accumulates seconds since entering. `avatarPhase` is the walk phase the mesh was last
     * built with.
     */
    private float time, avatarPhase;
    private int selectedSlot;
    /**
     * -1 means nothing is hovered, 0–6 is a slot row, 100 is Save and 101 is Back.
     */
    private int hover = -1;
    /**
     * These matrices are reused every frame rather than allocated per frame.
     */
    private final Matrix4f proj = new Matrix4f(), view = new Matrix4f(), model = new Matrix4f(), mvp = new Matrix4f();

    public CharacterScreen(Engine engine, PlayScreen returnPlay) {
        this.engine = engine;
        this.returnPlay = returnPlay;
    }

    public CharacterScreen(Engine engine) {
        this(engine, null);
    }

    @Override
    public void enter() {
        appearance = new CharacterAppearance();
        ui = new UiRenderer();
        voxelShader = ShaderProgram.createVoxelShader();
        avatarMesh = new Mesh();
        pedestalMesh = new Mesh();
        VoxelAvatar.rebuildPedestal(pedestalMesh);
        engine.setCursorCaptured(false);
        selectedSlot = 0;
        // Builds the mesh once at phase 0 so the first render has geometry.
        rebuildAvatar(0f);
    }

    @Override
    public void exit() {
        if (avatarMesh != null) avatarMesh.destroy();
        if (pedestalMesh != null) pedestalMesh.destroy();
        if (voxelShader != null) voxelShader.destroy();
        if (ui != null) ui.destroy();
    }

    private void rebuildAvatar(float walkPhase) {
        VoxelAvatar.rebuild(avatarMesh, appearance, walkPhase, 0.85f, 0f, false);
    }

    @Override
    public void update(float dt, Input input) {
        time += dt;
        float phase = time * 5f;
        // The walk phase runs at five times real time, and the mesh is rebuilt only after it moves
        // more than 0.08, about every 16 ms. For example, at time 1.0 the phase is 5.0, so the
        // next rebuild comes once the time passes 1.016.
        if (Math.abs(phase - avatarPhase) > 0.08f) {
            rebuildAvatar(phase);
            avatarPhase = phase;
        }

        float w = engine.width();
        float panelX = w * 0.55f;
        float mx = input.mouseX(), my = input.mouseY();
        hover = -1;
        for (int i = 0; i < SLOTS.length; i++) {
            // Rows are 44 px tall on a 52 px pitch, so row 6 spans y 422–466, clear of the buttons
            // at 500.
            float y = 110 + i * 52;
            if (hit(mx, my, panelX + 16, y, w * 0.42f, 44)) {
                hover = i;
            }
        }
        if (hit(mx, my, panelX + 16, 500, 150, 48)) hover = 100;
        else if (hit(mx, my, panelX + 180, 500, 150, 48)) hover = 101;

        if (input.pressed(GLFW.GLFW_KEY_UP) || input.pressed(GLFW.GLFW_KEY_W)) {
            // `floorMod` wraps selection, so moving up from slot 0 lands on slot 6.
            selectedSlot = Math.floorMod(selectedSlot - 1, SLOTS.length);
        }
        if (input.pressed(GLFW.GLFW_KEY_DOWN) || input.pressed(GLFW.GLFW_KEY_S)) {
            selectedSlot = Math.floorMod(selectedSlot + 1, SLOTS.length);
        }
        if (input.pressed(GLFW.GLFW_KEY_LEFT) || input.pressed(GLFW.GLFW_KEY_A)) {
            cycleSelected(-1);
        }
        if (input.pressed(GLFW.GLFW_KEY_RIGHT) || input.pressed(GLFW.GLFW_KEY_D)) {
            cycleSelected(1);
        }

        if (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT)) {
            if (hover >= 0 && hover < SLOTS.length) {
                selectedSlot = hover;
                float rowX = panelX + 16;
                float rowW = w * 0.42f;
                // A click in the left 35% of a row cycles back, one past 65% cycles forward, and a
                // click in the middle only selects. At a window width of 1280 the row is 537.6 px
                // wide, and the back zone ends 188.16 px in.
                if (mx < rowX + rowW * 0.35f) {
                    cycleSelected(-1);
                } else if (mx > rowX + rowW * 0.65f) {
                    cycleSelected(1);
                }
            } else if (hover == 100) {
                saveAndExit();
            } else if (hover == 101) {
                back();
            }
        }
        if (input.pressed(GLFW.GLFW_KEY_ENTER)) saveAndExit();
        if (input.pressed(GLFW.GLFW_KEY_ESCAPE)) back();
    }

    private void cycleSelected(int delta) {
        String slot = SLOTS[selectedSlot];
        if ("callsign".equals(slot)) {
            // If the current callsign is not in the list, `idx` stays 0. A step of +1 then gives
            // "Pipeline" and -1 gives "Shipper".
            int idx = 0;
            for (int i = 0; i < CALLSIGNS.length; i++) {
                if (CALLSIGNS[i].equalsIgnoreCase(appearance.callsign())) {
                    idx = i;
                    break;
                }
            }
            appearance.setCallsign(CALLSIGNS[Math.floorMod(idx + delta, CALLSIGNS.length)]);
        } else {
            appearance.cycle(slot, delta);
        }
        // Rebuilds at the last phase so the pose does not jump when a value changes.
        rebuildAvatar(avatarPhase);
    }

    /**
     * Reloads the play screen's appearance before popping, so it picks up the saved look.
     */
    private void saveAndExit() {
        appearance.save();
        if (returnPlay != null) {
            returnPlay.reloadAppearance();
            engine.pop();
            engine.setCursorCaptured(false);
        } else {
            engine.replace(new TitleScreen(engine));
        }
    }

    /**
     * Same navigation as saving but without `save`, so edits made here are dropped.
     */
    private void back() {
        if (returnPlay != null) {
            engine.pop();
            engine.setCursorCaptured(false);
        } else {
            engine.replace(new TitleScreen(engine));
        }
    }

    @Override
    public void render(int width, int height) {
        // The width is clamped to at least 1 so a tiny window still yields a valid scissor box and
        // a finite aspect. The scissor keeps the clear inside the stage.
        int stageW = Math.max(1, (int) (width * 0.55f));
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(0, 0, stageW, height);
        GlUtil.begin3D(stageW, height);
        GL11.glClearColor(0.03f, 0.09f, 0.18f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

        float aspect = (float) stageW / Math.max(1, height);
        proj.identity().perspective((float) Math.toRadians(42), aspect, 0.05f, 40f);
        // The camera circles the origin at radius 4.2 at 0.55 rad/s, bobbing 0.12 around height
        // 1.55 and aiming at (0, 0.95, 0).
        float orbit = time * 0.55f;
        float dist = 4.2f;
        float camX = (float) Math.sin(orbit) * dist;
        float camZ = (float) Math.cos(orbit) * dist;
        float camY = 1.55f + (float) Math.sin(time * 0.4f) * 0.12f;
        view.identity().lookAt(camX, camY, camZ, 0f, 0.95f, 0f, 0f, 1f, 0f);

        voxelShader.use();
        voxelShader.setVec3("uLightDir", 0.55f, -1f, 0.35f);
        // The pedestal uses an identity model, while the avatar below also spins at 0.35 rad/s on
        // top of the camera orbit.
        model.identity();
        mvp.set(proj).mul(view).mul(model);
        voxelShader.setMat4("uMVP", mvp);
        // Face culling is off only for these two meshes and restored right after.
        GL11.glDisable(GL11.GL_CULL_FACE);
        pedestalMesh.draw();
        model.identity().rotateY(time * 0.35f);
        mvp.set(proj).mul(view).mul(model);
        voxelShader.setMat4("uMVP", mvp);
        avatarMesh.draw();
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        // Restores the full-window viewport for the 2D panel pass after the stage pass.
        GL11.glViewport(0, 0, width, height);

        float panelX = width * 0.55f;
        ui.begin();
        ui.quad(panelX, 0, width - panelX, height, Theme.COBALT[0], Theme.COBALT[1], Theme.COBALT[2], 1f);
        ui.quad(panelX, 0, 3, height, Theme.CYAN[0], Theme.CYAN[1], Theme.CYAN[2], 0.85f);
        ui.text("Locker Room", panelX + 20, 28, 2.4f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
        ui.text("Live voxel showroom  ·  A/D cycle  ·  W/S select", panelX + 20, 64, 1.05f,
            Theme.CHALK_DIM[0], Theme.CHALK_DIM[1], Theme.CHALK_DIM[2], 1f);

        for (int i = 0; i < SLOTS.length; i++) {
            float y = 110 + i * 52;
            // A row is highlighted when it is either selected or hovered, so two rows can light up
            // at once.
            boolean sel = i == selectedSlot || hover == i;
            float[] bg = sel ? Theme.GRAPHITE_LIGHT : Theme.GRAPHITE;
            ui.quad(panelX + 16, y, width * 0.42f, 44, bg[0], bg[1], bg[2], 0.95f);
            if (sel) {
                ui.quad(panelX + 16, y, 5, 44, Theme.LIME[0], Theme.LIME[1], Theme.LIME[2], 1f);
            }
            ui.text(SLOT_LABELS[i], panelX + 30, y + 14, 1.2f, Theme.CYAN[0], Theme.CYAN[1], Theme.CYAN[2], 1f);
            String value = "callsign".equals(SLOTS[i]) ? appearance.callsign() : appearance.label(SLOTS[i]);
            ui.text("<  " + value + "  >", panelX + 150, y + 14, 1.15f,
                Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
        }
        drawButton(panelX + 16, 500, 150, 48, "Save", hover == 100);
        drawButton(panelX + 180, 500, 150, 48, "Back", hover == 101);
        ui.flush(width, height);
    }

    private void drawButton(float x, float y, float w, float h, String label, boolean hovered) {
        float[] fill = hovered ? Theme.CYAN : Theme.GRAPHITE_LIGHT;
        float[] text = hovered ? Theme.COBALT_DEEP : Theme.CHALK;
        ui.quad(x, y, w, h, fill[0], fill[1], fill[2], 1f);
        float tw = ui.textWidth(label, 1.5f);
        // Centres the label: with a width of 150 and a text width of 50, it starts 50 px in.
        ui.text(label, x + (w - tw) / 2f, y + 15, 1.5f, text[0], text[1], text[2], 1f);
    }

    /**
     * Edges are inclusive on all four sides.
     */
    private static boolean hit(float mx, float my, float x, float y, float w, float h) {
        return mx >= x && my >= y && mx <= x + w && my <= y + h;
    }
}
