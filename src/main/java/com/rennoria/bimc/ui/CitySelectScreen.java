/*
 * Runs the city browser: the right-hand panel lists saved cities from the world store, and the
 * left part of the window shows a slowly orbiting 3D preview of one of them. Each frame, update
 * works out which button or row the mouse is over, stores that in hover, and then calls
 * syncPreview so the preview follows that row. The preview's world, mesh and lightmap are loaded
 * together and cleared together. render reads this shared state to draw the scissored 3D view
 * first and the 2D panel on top. enter must run before update or render, because it creates the
 * renderers and the first city list.
 */
package com.rennoria.bimc.ui;

import com.rennoria.bimc.app.Engine;
import com.rennoria.bimc.app.Input;
import com.rennoria.bimc.data.WorldStore;
import com.rennoria.bimc.render.GlUtil;
import com.rennoria.bimc.render.LightmapGenerator;
import com.rennoria.bimc.render.LightmapTexture;
import com.rennoria.bimc.render.Mesh;
import com.rennoria.bimc.render.ShaderProgram;
import com.rennoria.bimc.render.TextureAtlas;
import com.rennoria.bimc.render.UiRenderer;
import com.rennoria.bimc.render.VoxelMesher;
import com.rennoria.bimc.render.WarehouseLighting;
import com.rennoria.bimc.theme.Theme;
import com.rennoria.bimc.world.VoxelWorld;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.joml.Matrix4f;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_N;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT;
import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_SCISSOR_TEST;
import static org.lwjgl.opengl.GL11.glClear;
import static org.lwjgl.opengl.GL11.glClearColor;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glScissor;
import static org.lwjgl.opengl.GL11.glViewport;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.glActiveTexture;

/** City browser with 3D preview of the selected / hovered city. */
public final class CitySelectScreen implements Screen {
    private final Engine engine;
    private UiRenderer ui;
    private WorldStore store;
    private List<WorldStore.CityInfo> cities;
    private Mesh previewMesh;
    private ShaderProgram warehouseShader;
    private TextureAtlas atlas;
    private LightmapTexture previewLightmap;
    private VoxelWorld previewWorld;
    private Path previewPath;
    private float time;
    /**
     * Encodes what the mouse is over: -1 is nothing, 0 is Back, 999 is New City, and
     * 1..cities.size() is list row hover-1.
     */
    private int hover = -1;
    /**
     * A one-line message drawn in lime above the buttons. It stays until it is overwritten, and
     * null draws nothing.
     */
    private String status;
    /**
     * These three matrices are reused and overwritten every frame, so rendering the preview does
     * not allocate new ones.
     */
    private final Matrix4f proj = new Matrix4f();
    private final Matrix4f view = new Matrix4f();
    private final Matrix4f mvp = new Matrix4f();

    public CitySelectScreen(Engine engine) { this.engine = engine; }

    @Override
    public void enter() {
        ui = new UiRenderer();
        store = engine.worlds();
        previewMesh = new Mesh();
        warehouseShader = ShaderProgram.createWarehouseShader();
        atlas = TextureAtlas.create();
        // Clearing previewPath makes the first syncPreview call load a city, because no path
        // matches null.
        previewPath = null;
        try {
            // The count of example cities that were newly added. Zero means they were already
            // present, and then the status is left unset.
            int added = store.installExamplesIfMissing();
            if (added > 0) status = "Installed " + added + " example cities.";
        } catch (IOException e) {
            status = "Could not install examples.";
        }
        refresh();
        engine.setCursorCaptured(false);
    }

    /**
     * Re-reads the city list and drops the current preview world and lightmap. The mesh keeps its
     * old geometry, but render skips it while previewWorld is null, and the next syncPreview
     * rebuilds it.
     */
    private void refresh() {
        cities = store.list();
        previewPath = null;
        previewWorld = null;
        if (previewLightmap != null) { previewLightmap.destroy(); previewLightmap = null; }
    }

    @Override
    public void exit() {
        if (previewMesh != null) previewMesh.destroy();
        if (warehouseShader != null) warehouseShader.destroy();
        if (atlas != null) atlas.destroy();
        if (previewLightmap != null) previewLightmap.destroy();
        if (ui != null) ui.destroy();
    }

    /**
     * Makes the preview show the hovered row, or the first city when no row is hovered. It reloads
     * only when the chosen path differs from previewPath. On any failure it clears the path, world
     * and lightmap together, so render draws nothing rather than a half-loaded city.
     */
    private void syncPreview() {
        if (cities.isEmpty()) { previewPath = null; return; }
        // With three cities, hover 2 selects index 1. Hover values of -1, 0 and 999 all fall back
        // to index 0.
        int index = hover > 0 && hover <= cities.size() ? hover - 1 : 0;
        Path path = cities.get(index).path();
        // Skipping an unchanged path stops the store load, mesh rebuild and lightmap generation
        // from running on every frame.
        if (path.equals(previewPath)) return;
        try {
            VoxelWorld world = store.load(path);
            VoxelMesher.rebuild(world, previewMesh);
            previewPath = path;
            previewWorld = world;
            // The previous lightmap is released and dropped before its replacement is made, so a
            // failure there leaves the catch nothing to release twice.
            if (previewLightmap != null) { previewLightmap.destroy(); previewLightmap = null; }
            previewLightmap = LightmapGenerator.forCity(world, path);
        } catch (Exception e) {
            previewPath = null;
            previewWorld = null;
            if (previewLightmap != null) { previewLightmap.destroy(); previewLightmap = null; }
            status = "Preview load failed.";
        }
    }

    @Override
    public void update(float dt, Input input) {
        time += dt;
        hover = -1;
        float mx = input.mouseX(), my = input.mouseY();
        int width = engine.width(), height = engine.height();
        float panelX = width * 0.52f;

        // The buttons are tested before the rows, so a row that overlaps a button takes the hover
        // value, because the loop below runs later.
        if (hit(mx, my, panelX + 20, height - 70, 160, 42)) hover = 0;
        else if (hit(mx, my, width - 220, height - 70, 180, 42)) hover = 999;

        float listTop = 130;
        for (int i = 0; i < cities.size(); i++) {
            // Rows are 48 px tall on a 56 px pitch starting at y=130. With a 1280 px window,
            // panelX is 665.6 and each row is 1280-665.6-32 = 582.4 px wide.
            float rowY = listTop + i * 56;
            if (hit(mx, my, panelX + 16, rowY, width - panelX - 32, 48)) hover = i + 1;
        }

        // This runs after hover is computed, so the preview switches in the same frame the mouse
        // moves onto a row.
        syncPreview();

        if (input.pressed(GLFW_KEY_ESCAPE) || (input.mouseClicked(GLFW_MOUSE_BUTTON_LEFT) && hover == 0)) {
            engine.replace(new TitleScreen(engine));
            return;
        }
        if (input.pressed(GLFW_KEY_N) || (input.mouseClicked(GLFW_MOUSE_BUTTON_LEFT) && hover == 999)) {
            try {
                // The name comes from the current count, so with two cities listed the new one is
                // called "City 3".
                String name = "City " + (cities.size() + 1);
                Path path = store.createNew(name);
                // Refreshing drops the preview lightmap before the screen is replaced.
                refresh();
                engine.replace(new PlayScreen(engine, path));
            } catch (Exception e) {
                status = "Could not create city.";
            }
            return;
        }
        if (hover > 0 && hover <= cities.size()) {
            WorldStore.CityInfo city = cities.get(hover - 1);
            if (input.mouseClicked(GLFW_MOUSE_BUTTON_LEFT)) {
                engine.replace(new PlayScreen(engine, city.path()));
            } else if (input.mouseClicked(GLFW_MOUSE_BUTTON_RIGHT) || input.pressed(GLFW_KEY_DELETE)) {
                try {
                    store.delete(city.path());
                    status = "Deleted " + city.name();
                    // refresh clears previewPath, so the syncPreview call that follows always
                    // loads again. If hover now points past the shortened list, it falls back to
                    // the first city.
                    refresh();
                    syncPreview();
                } catch (Exception e) {
                    status = "Delete failed.";
                }
            }
        }
    }

    @Override
    public void render(int width, int height) {
        // The preview takes the left 52% of the width, with a minimum of 1 px so the scissor and
        // the 3D setup always get a non-empty width.
        int previewW = Math.max(1, (int) (width * 0.52f));
        float panelX = width * 0.52f;

        // The scissor limits the sky-colour clear and the 3D draw to the preview strip, leaving
        // the panel area untouched.
        glEnable(GL_SCISSOR_TEST);
        glScissor(0, 0, previewW, height);
        GlUtil.begin3D(previewW, height);
        glClearColor(0.45f, 0.68f, 0.92f, 1f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        if (previewPath != null && previewWorld != null) {
            float cx = previewWorld.width() / 2f;
            float cz = previewWorld.depth() / 2f;
            // The camera aims at the world's centre horizontally and at 35% of its height, capped
            // at 8. A 16-high world aims at y=5.6, and a 40-high world aims at y=8.
            float cy = Math.min(8f, previewWorld.height() * 0.35f);
            float orbit = time * 0.45f;
            float span = Math.max(previewWorld.width(), previewWorld.depth());
            // For a 64-wide world the camera orbits at 35.2 units. Small worlds are held at 22, so
            // the camera stays outside them. At 0.45 rad/s, one full orbit takes about 14 seconds.
            float dist = Math.max(22f, span * 0.55f);
            float camX = cx + (float) Math.sin(orbit) * dist;
            float camZ = cz + (float) Math.cos(orbit) * dist;
            // The height grows with the world's span and bobs by ±2 units on a slower sine than
            // the orbit.
            float camY = span * 0.28f + (float) Math.sin(time * 0.35f) * 2f;
            float aspect = (float) previewW / height;
            proj.identity().perspective((float) Math.toRadians(50), aspect, 0.05f, 400f);
            view.identity().lookAt(camX, camY, camZ, cx, cy, cz, 0, 1, 0);
            mvp.set(proj).mul(view);
            glActiveTexture(GL_TEXTURE0);
            warehouseShader.use();
            warehouseShader.setMat4("uMVP", mvp);
            WarehouseLighting.apply(warehouseShader, previewWorld, previewLightmap, time, true);
            atlas.bind(0);
            warehouseShader.bindAtlas(0);
            previewMesh.draw();
        }
        glDisable(GL_SCISSOR_TEST);
        // The viewport is reset to the whole window so the 2D panel below can cover it.
        glViewport(0, 0, width, height);

        ui.begin();
        ui.quad(panelX, 0, width - panelX, height, Theme.COBALT_DEEP[0], Theme.COBALT_DEEP[1], Theme.COBALT_DEEP[2], 1f);
        ui.quad(panelX, 0, 3, height, Theme.CYAN[0], Theme.CYAN[1], Theme.CYAN[2], 0.85f);
        ui.text("My Cities", panelX + 20, 44, 2.0f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
        ui.text("Warehouse preview (left) · click to play", panelX + 20, 82, 0.9f, Theme.CYAN[0], Theme.CYAN[1], Theme.CYAN[2], 1f);
        ui.text("S save in-game  ·  right-click delete", panelX + 20, 102, 0.85f, Theme.CHALK_DIM[0], Theme.CHALK_DIM[1], Theme.CHALK_DIM[2], 1f);

        float listTop = 130;
        if (cities.isEmpty()) {
            ui.text("No cities yet — click New City.", panelX + 20, listTop + 8, 1.05f, Theme.CHALK_DIM[0], Theme.CHALK_DIM[1], Theme.CHALK_DIM[2], 1f);
        }
        for (int i = 0; i < cities.size(); i++) {
            WorldStore.CityInfo city = cities.get(i);
            float rowY = listTop + i * 56;
            boolean isHover = hover == i + 1;
            float[] bg = isHover ? Theme.GRAPHITE_LIGHT : Theme.GRAPHITE;
            ui.quad(panelX + 16, rowY, width - panelX - 32, 48, bg[0], bg[1], bg[2], 0.95f);
            if (isHover) {
                float p = 0.5f + 0.5f * (float) Math.sin(time * 6);
                ui.quad(panelX + 12, rowY - 2, width - panelX - 24, 52, Theme.CYAN[0], Theme.CYAN[1], Theme.CYAN[2], 0.2f + 0.2f * p);
            }
            ui.text(city.name(), panelX + 28, rowY + 8, 1.15f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
            // Only files whose name starts with "example_" get the starter label in front of their
            // modified text.
            String sub = city.path().getFileName().toString().startsWith("example_")
                ? "Example starter  ·  " + city.modified() : city.modified();
            ui.text(sub, panelX + 28, rowY + 30, 0.82f, Theme.CHALK_DIM[0], Theme.CHALK_DIM[1], Theme.CHALK_DIM[2], 1f);
        }

        if (status != null) {
            ui.text(status, panelX + 20, height - 110, 0.95f, Theme.LIME[0], Theme.LIME[1], Theme.LIME[2], 1f);
        }
        ui.quad(panelX + 20, height - 70, 160, 42, Theme.GRAPHITE_LIGHT[0], Theme.GRAPHITE_LIGHT[1], Theme.GRAPHITE_LIGHT[2], 1f);
        ui.text("Back", panelX + 75, height - 56, 1.1f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
        // The New City button turns cyan on hover and shows lime otherwise.
        float[] newFill = hover == 999 ? Theme.CYAN : Theme.LIME;
        ui.quad(width - 220, height - 70, 180, 42, newFill[0], newFill[1], newFill[2], 1f);
        ui.text("New City", width - 175, height - 56, 1.1f, Theme.COBALT_DEEP[0], Theme.COBALT_DEEP[1], Theme.COBALT_DEEP[2], 1f);
        if (previewPath != null && cities.size() > 0) {
            // This uses the same index rule as syncPreview, so the label names the city being
            // shown.
            int idx = hover > 0 && hover <= cities.size() ? hover - 1 : 0;
            ui.text("Preview: " + cities.get(idx).name(), 16, height - 28, 0.95f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 0.9f);
        }
        ui.flush(width, height);
    }

    private static boolean hit(float mx, float my, float x, float y, float w, float h) {
        // The edges are inclusive, so a point exactly on the right or bottom border still counts
        // as a hit.
        return mx >= x && my >= y && mx <= x + w && my <= y + h;
    }
}
