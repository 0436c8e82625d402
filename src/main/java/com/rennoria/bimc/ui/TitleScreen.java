/*
 * Main menu with five stacked buttons that switch the engine to level select, city select,
 * multiplayer or character setup, or quit. update hit-tests the mouse against the button
 * rectangles into a hover index and acts on clicks and keys; render draws the same rectangles plus
 * an animated header. time accumulates frame deltas and drives every animation: the pulsing accent
 * block, the bobbing title text and the glow on the hovered button.
 */
package com.rennoria.bimc.ui;

import com.rennoria.bimc.app.Engine;
import com.rennoria.bimc.app.Input;
import com.rennoria.bimc.render.UiRenderer;
import com.rennoria.bimc.theme.Theme;

import org.lwjgl.glfw.GLFW;

/** Title screen with entry points to the campaign, cities, multiplayer and character setup. */
public final class TitleScreen implements Screen {
    private final Engine engine;
    private UiRenderer ui;
    private float time;
    /**
     * -1 for none, otherwise the button's index from top to bottom (0 Play, 4 Quit), shared by
     * update and render.
     */
    private int hover = -1;

    public TitleScreen(Engine engine) {
        this.engine = engine;
    }

    @Override
    public void enter() {
        ui = new UiRenderer();
        engine.setCursorCaptured(false);
    }

    @Override
    public void exit() {
        if (ui != null) ui.destroy();
    }

    @Override
    public void update(float dt, Input input) {
        time += dt;
        float w = engine.width();
        float mx = input.mouseX();
        float my = input.mouseY();

        hover = -1;
        // Buttons are 300 wide, centred on the window, 44 tall and 52 apart from y 330, leaving
        // 8-pixel gaps; these rectangles must match the drawButton calls in render.
        if (hit(mx, my, w / 2f - 150, 330, 300, 44)) hover = 0;
        else if (hit(mx, my, w / 2f - 150, 382, 300, 44)) hover = 1;
        else if (hit(mx, my, w / 2f - 150, 434, 300, 44)) hover = 2;
        else if (hit(mx, my, w / 2f - 150, 486, 300, 44)) hover = 3;
        else if (hit(mx, my, w / 2f - 150, 538, 300, 44)) hover = 4;

        // Enter or Space opens level select whatever is hovered, and is checked first, so it takes
        // priority over a click in the same frame.
        if (input.pressed(GLFW.GLFW_KEY_ENTER) || input.pressed(GLFW.GLFW_KEY_SPACE)
                || (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT) && hover == 0)) {
            engine.replace(new LevelSelectScreen(engine));
        } else if (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT) && hover == 1) {
            engine.replace(new CitySelectScreen(engine));
        } else if (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT) && hover == 2) {
            engine.replace(new MultiplayerScreen(engine));
        } else if (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT) && hover == 3) {
            engine.replace(new CharacterScreen(engine));
        } else if (input.pressed(GLFW.GLFW_KEY_ESCAPE) || (input.mouseClicked(GLFW.GLFW_MOUSE_BUTTON_LEFT) && hover == 4)) {
            engine.quit();
        }
    }

    @Override
    public void render(int width, int height) {
        ui.begin();
        ui.quad(0, 0, width, height, Theme.COBALT[0], Theme.COBALT[1], Theme.COBALT[2], 1f);

        // Background accent blocks
        float pulse = 0.5f + 0.5f * (float) Math.sin(time * 1.5);
        ui.quad(width * 0.65f, 40, 220, 220, Theme.LIME[0], Theme.LIME[1], Theme.LIME[2], 0.35f + 0.15f * pulse);
        ui.quad(-40, height - 200, 280, 240, Theme.CYAN[0], Theme.CYAN[1], Theme.CYAN[2], 0.28f);

        // Vertical bob of up to 8 pixels either way, added to every header line and the title
        // underline so they move together.
        float floatY = (float) Math.sin(time * 1.6) * 8f;

        // Studio branding above title
        String company = "Harbor Light Games";
        float companyW = ui.textWidth(company, 1.2f);
        ui.text(company, width / 2f - companyW / 2f, 110 + floatY, 1.2f,
                Theme.CYAN[0], Theme.CYAN[1], Theme.CYAN[2], 1f);

        String title = "BI-Cubes";
        // Each header line is centred at width / 2 - textWidth / 2; the 4-pixel underline uses the
        // title's measured width so it spans exactly the text.
        float titleW = ui.textWidth(title, 2.0f);
        ui.text(title, width / 2f - titleW / 2f, 152 + floatY, 2.0f, Theme.CHALK[0], Theme.CHALK[1], Theme.CHALK[2], 1f);
        ui.quad(width / 2f - titleW / 2f, 206 + floatY, titleW, 4, Theme.LIME[0], Theme.LIME[1], Theme.LIME[2], 1f);

        String tagline = "Connect the modules. Ship the pipeline.";
        float tw = ui.textWidth(tagline, 0.95f);
        ui.text(tagline, width / 2f - tw / 2f, 228 + floatY, 0.95f, Theme.CHALK_DIM[0], Theme.CHALK_DIM[1], Theme.CHALK_DIM[2], 1f);

        String hint = "Campaign stages or build your own savable city";
        ui.text(hint, width / 2f - ui.textWidth(hint, 0.8f) / 2f, 268 + floatY, 0.8f,
                Theme.CHALK_DIM[0], Theme.CHALK_DIM[1], Theme.CHALK_DIM[2], 0.85f);

        drawButton(width / 2f - 150, 330, 300, 44, "Play Game", hover == 0);
        drawButton(width / 2f - 150, 382, 300, 44, "My Cities", hover == 1);
        drawButton(width / 2f - 150, 434, 300, 44, "Multiplayer", hover == 2);
        drawButton(width / 2f - 150, 486, 300, 44, "Character", hover == 3);
        drawButton(width / 2f - 150, 538, 300, 44, "Quit", hover == 4);

        ui.flush(width, height);
    }

    private void drawButton(float x, float y, float w, float h, String label, boolean hovered) {
        float[] fill = hovered ? Theme.CYAN : Theme.GRAPHITE_LIGHT;
        float[] text = hovered ? Theme.COBALT_DEEP : Theme.CHALK;
        ui.quad(x, y, w, h, fill[0], fill[1], fill[2], 1f);
        if (hovered) {
            // The glow is a rectangle 3 pixels larger on each side, drawn after the fill with
            // alpha pulsing from 0.25 to 0.5 at 6 rad/s, so it tints the button before the label
            // is drawn on top.
            float p = 0.5f + 0.5f * (float) Math.sin(time * 6f);
            ui.quad(x - 3, y - 3, w + 6, h + 6, Theme.LIME[0], Theme.LIME[1], Theme.LIME[2], 0.25f + 0.25f * p);
        }
        float tw = ui.textWidth(label, 1.1f);
        ui.text(label, x + (w - tw) / 2f, y + 14, 1.1f, text[0], text[1], text[2], 1f);
    }

    private static boolean hit(float mx, float my, float x, float y, float w, float h) {
        // Inclusive bounds, matching the edges of the drawn buttons.
        return mx >= x && my >= y && mx <= x + w && my <= y + h;
    }
}
