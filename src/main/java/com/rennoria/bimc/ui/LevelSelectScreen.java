/*
 * Shows the campaign stages as a grid of cards with three per row, read from the level catalog and
 * coloured by the engine's unlock and completion progress. update turns the mouse position into a
 * hover value and starts a play screen for an unlocked stage, either from a click or from a number
 * key. render draws the cards and the Back button from the same grid arithmetic, so the hit areas
 * and the drawn cards stay aligned.
 */
package com.rennoria.bimc.ui;

import com.rennoria.bimc.app.Engine;
import com.rennoria.bimc.app.Input;
import com.rennoria.bimc.render.UiRenderer;
import com.rennoria.bimc.theme.Theme;
import com.rennoria.bimc.world.LevelCatalog;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_1;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT;

/** Campaign hub — pipeline stages. */
public final class LevelSelectScreen implements Screen {
    private final Engine engine;
    private UiRenderer ui;
    private float time;
    /**
     * Stores -1 for nothing, 0 for Back, or the 1-based stage index of the card under the mouse.
     */
    private int hover = -1;

    public LevelSelectScreen(Engine engine) { this.engine = engine; }

    @Override public void enter() { ui = new UiRenderer(); engine.setCursorCaptured(false); }
    @Override public void exit() { if (ui != null) ui.destroy(); }

    @Override
    public void update(float dt, Input input) {
        time += dt;
        hover = -1;
        float mx = input.mouseX(), my = input.mouseY();
        for (int i = 0; i < LevelCatalog.count(); i++) {
            // Cards are 270×140 on a 300×170 pitch. The fifth stage (i=4) sits in column 1, row 1,
            // at x=360, y=310.
            float cx = 60 + (i % 3) * 300, cy = 140 + (i / 3) * 170;
            if (hit(mx, my, cx, cy, 270, 140)) hover = i + 1;
        }
        // Back is tested after the cards, so it wins wherever the two overlap.
        if (hit(mx, my, 40, engine.height() - 70, 160, 42)) hover = 0;
        if (input.pressed(GLFW_KEY_ESCAPE) || (input.mouseClicked(GLFW_MOUSE_BUTTON_LEFT) && hover == 0)) {
            engine.replace(new TitleScreen(engine));
            return;
        }
        // Clicking a locked card does nothing, because only unlocked stages start a play screen.
        if (input.mouseClicked(GLFW_MOUSE_BUTTON_LEFT) && hover > 0 && engine.progress().isUnlocked(hover)) {
            engine.replace(new PlayScreen(engine, hover));
        }
        for (int i = 1; i <= LevelCatalog.count(); i++) {
            // GLFW gives the digit keys consecutive codes, so GLFW_KEY_1 + i - 1 is the digit key
            // for stage i. This key shortcut also checks the unlock state.
            if (input.pressed(GLFW_KEY_1 + i - 1) && engine.progress().isUnlocked(i)) {
                engine.replace(new PlayScreen(engine, i));
            }
        }
    }

    @Override
    public void render(int width, int height) {
        ui.begin();
        ui.quad(0, 0, width, height, Theme.COBALT_DEEP[0], Theme.COBALT_DEEP[1], Theme.COBALT_DEEP[2], 1f);
        ui.text("Pipeline Stages", 60, 50, 2.8f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
        ui.text("Corvex Freight delivery route", 62, 95, 1.3f, Theme.CYAN[0], Theme.CYAN[1], Theme.CYAN[2], 1f);

        for (int i = 0; i < LevelCatalog.count(); i++) {
            LevelCatalog.LevelInfo lv = LevelCatalog.get(i + 1);
            float cx = 60 + (i % 3) * 300, cy = 140 + (i / 3) * 170;
            boolean unlocked = engine.progress().isUnlocked(lv.index());
            boolean done = engine.progress().isCompleted(lv.index());
            boolean hov = hover == lv.index();

            // Locked cards use a darker fixed fill in place of the theme graphite.
            float[] bg = unlocked ? Theme.GRAPHITE : new float[]{0.08f, 0.11f, 0.16f};
            ui.quad(cx, cy, 270, 140, bg[0], bg[1], bg[2], 0.95f);
            if (hov && unlocked) {
                float p = 0.5f + 0.5f * (float) Math.sin(time * 6);
                ui.quad(cx - 2, cy - 2, 274, 144, Theme.CYAN[0], Theme.CYAN[1], Theme.CYAN[2], 0.35f + 0.25f * p);
            }

            // Completion takes priority: a completed stage is lime, an unlocked one is cyan, and a
            // locked one is dim.
            float[] stripe = done ? Theme.LIME : (unlocked ? Theme.CYAN : Theme.CHALK_DIM);
            ui.text("STAGE 0" + lv.index(), cx + 18, cy + 18, 1.2f, stripe[0], stripe[1], stripe[2], 1f);
            ui.text(lv.title(), cx + 18, cy + 48, 1.6f, unlocked ? Theme.CHALK[0] : Theme.CHALK_DIM[0],
                unlocked ? Theme.CHALK[1] : Theme.CHALK_DIM[1], unlocked ? Theme.CHALK[2] : Theme.CHALK_DIM[2], 1f);
            String sub = unlocked ? lv.subtitle() : "Locked — complete prior stage";
            ui.text(trim(sub, 34), cx + 18, cy + 85, 1.1f, Theme.CHALK_DIM[0], Theme.CHALK_DIM[1], Theme.CHALK_DIM[2], 1f);
            if (done) ui.text("SHIPPED", cx + 180, cy + 18, 1.1f, Theme.LIME[0], Theme.LIME[1], Theme.LIME[2], 1f);
        }

        ui.quad(40, height - 70, 160, 42, Theme.GRAPHITE_LIGHT[0], Theme.GRAPHITE_LIGHT[1], Theme.GRAPHITE_LIGHT[2], 1f);
        ui.text("Back", 95, height - 56, 1.4f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
        ui.flush(width, height);
    }

    /**
     * Strings longer than max are cut to max-1 characters plus an ellipsis, so a 40-character
     * subtitle with max 34 becomes 33 characters and "…". max must be at least 1.
     */
    private static String trim(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    private static boolean hit(float mx, float my, float x, float y, float w, float h) {
        // The edges are inclusive on all four sides, matching the hit test in the city screen.
        return mx >= x && my >= y && mx <= x + w && my <= y + h;
    }
}
