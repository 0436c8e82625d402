/*
 * Paints eight 64-pixel procedural tiles side by side into a 512x64 Java2D image. The image is
 * then copied into an RGBA byte buffer and uploaded as a linearly filtered, edge-clamped OpenGL
 * texture. Each paint method gets its tile's x offset and fills its whole 64x64 area. Most then
 * add lines, dots or outlines. rnd supplies repeatable per-pixel noise, so the atlas comes out the
 * same on every run. create() needs a current GL context, bind selects the texture and destroy
 * frees it.
 */
package com.rennoria.bimc.render;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.*;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/** Procedural texture atlas (8 tiles of 64px). */
public final class TextureAtlas {
    /**
     * The atlas width TILE*TYPES = 512 means tile i spans u from i/8 to (i+1)/8.
     */
    public static final int TILE = 64;
    public static final int TYPES = 8;

    private final int id;

    private TextureAtlas(int id) {
        this.id = id;
    }

    public static TextureAtlas create() {
        int w = TILE * TYPES;
        int h = TILE;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        // The call order sets each tile's index: the painter at offset i*TILE becomes tile i, so
        // reordering these calls changes what any index refers to.
        paintHull(g, 0 * TILE);
        paintQueue(g, 1 * TILE);
        paintLegacy(g, 2 * TILE);
        paintCloud(g, 3 * TILE);
        paintCache(g, 4 * TILE);
        paintApi(g, 5 * TILE);
        paintGoal(g, 6 * TILE);
        paintSpike(g, 7 * TILE);
        g.dispose();

        // getRGB returns packed ARGB. Each pixel becomes R, G and B bytes plus a forced 255 alpha,
        // so the uploaded texture is fully opaque. The native buffer is freed right after the
        // upload copies it.
        ByteBuffer pixels = MemoryUtil.memAlloc(w * h * 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                pixels.put((byte) ((argb >> 16) & 0xff));
                pixels.put((byte) ((argb >> 8) & 0xff));
                pixels.put((byte) (argb & 0xff));
                pixels.put((byte) 0xff);
            }
        }
        // flip resets the position to 0 and sets the limit to the bytes written. LWJGL reads that
        // limit as the upload size.
        pixels.flip();

        // The new texture is left bound to the active unit after create returns.
        int tex = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, tex);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // Clamping stops linear filtering at the outer atlas edges from sampling the opposite
        // side. Neighbouring tiles still blend across their shared border.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        MemoryUtil.memFree(pixels);
        return new TextureAtlas(tex);
    }

    /**
     * The unit must match the one the shader's sampler reads, which is 0 for uAtlas unless
     * bindAtlas changed it.
     */
    public void bind(int unit) {
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GL_TEXTURE_2D, id);
    }

    public void destroy() {
        glDeleteTextures(id);
    }

    /**
     * Takes the fractional part of a scaled sine, giving a value in [0,1). The same x, y and seed
     * always give the same value, and distinct seeds give each tile its own pattern.
     */
    private static float rnd(int x, int y, int s) {
        double n = Math.sin(x * 127.1 + y * 311.7 + s * 74.7) * 43758.5453;
        return (float) (n - Math.floor(n));
    }

    private static void paintHull(Graphics2D g, int ox) {
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < TILE; x++) {
                float r = rnd(x, y, 1);
                // gv ranges from 30 to 57. Pixels on every eighth row or column use the darker
                // formula, forming an 8-pixel grid. For r = 0.5, gv = 44 gives line color (33, 53,
                // 77) and fill (52, 80, 112).
                int gv = (int) (30 + r * 28);
                if (x % 8 == 0 || y % 8 == 0) {
                    g.setColor(new Color(20 + (int) (gv * 0.3), 36 + (int) (gv * 0.4), 55 + (int) (gv * 0.5)));
                } else {
                    g.setColor(new Color(35 + (int) (gv * 0.4), 58 + (int) (gv * 0.5), 88 + (int) (gv * 0.55)));
                }
                g.fillRect(ox + x, y, 1, 1);
            }
        }
        g.setColor(new Color(180, 210, 240, 90));
        // Dots are centred at 4, 20, 36 and 52 on each axis, giving 16 translucent circles.
        for (int gy = 4; gy < TILE; gy += 16) {
            for (int gx = 4; gx < TILE; gx += 16) {
                g.fill(new Ellipse2D.Float(ox + gx - 2.2f, gy - 2.2f, 4.4f, 4.4f));
            }
        }
    }

    private static void paintQueue(Graphics2D g, int ox) {
        for (int y = 0; y < TILE; y++) {
            // band is true for rows 8-15, 24-31, 40-47 and 56-63, which use the lighter base
            // color. Two-pixel lines are then drawn at y = 4, 12, ..., 60.
            boolean band = (y / 8) % 2 == 1;
            for (int x = 0; x < TILE; x++) {
                float n = rnd(x, y, 2);
                int[] base = band ? new int[] {40, 110, 190} : new int[] {25, 70, 135};
                g.setColor(new Color(
                        Math.min(255, (int) (base[0] + n * 40)),
                        Math.min(255, (int) (base[1] + n * 35)),
                        Math.min(255, (int) (base[2] + n * 30))));
                g.fillRect(ox + x, y, 1, 1);
            }
        }
        g.setColor(new Color(220, 240, 255, 100));
        g.setStroke(new BasicStroke(2f));
        for (int y = 4; y < TILE; y += 8) {
            g.drawLine(ox + 4, y, ox + TILE - 4, y);
        }
    }

    private static void paintLegacy(Graphics2D g, int ox) {
        g.setColor(new Color(0x6B5438));
        g.fillRect(ox, 0, TILE, TILE);
        // Each entry is the {x, y} of one 16x8 brick. x alternates between 0 and 16, so rows are
        // staggered, and the rest of each 8-pixel strip keeps the base fill.
        int[][] rows = {{0, 0}, {16, 8}, {0, 16}, {16, 24}, {0, 32}, {16, 40}, {0, 48}, {16, 56}};
        for (int[] r : rows) {
            int by = r[1];
            int bx = r[0];
            for (int dy = 0; dy < 8; dy++) {
                for (int dx = 0; dx < 16; dx++) {
                    float n = rnd(bx + dx, by + dy, 3);
                    g.setColor(new Color(
                            Math.min(255, (int) (120 + n * 70)),
                            Math.min(255, (int) (90 + n * 45)),
                            Math.min(255, (int) (55 + n * 30))));
                    g.fillRect(ox + (bx + dx) % TILE, (by + dy) % TILE, 1, 1);
                }
            }
            g.setColor(new Color(40, 25, 15, 140));
            // drawRect with width 16 and height 8 outlines 17x9 pixels, so each outline reaches
            // one pixel past its brick.
            g.drawRect(ox + bx % TILE, by % TILE, 16, 8);
        }
    }

    private static void paintCloud(Graphics2D g, int ox) {
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < TILE; x++) {
                // n is constant over 6x6 blocks and is averaged with per-pixel noise. v is then
                // remapped to [0.55, 1), which keeps the tile pale.
                float n = rnd(x / 6, y / 6, 4);
                float v = 0.5f * n + 0.5f * rnd(x, y, 5);
                v = 0.55f + 0.45f * v;
                g.setColor(new Color(
                        Math.min(255, (int) (160 + v * 70)),
                        Math.min(255, (int) (195 + v * 50)),
                        Math.min(255, (int) (215 + v * 40))));
                g.fillRect(ox + x, y, 1, 1);
            }
        }
        g.setColor(new Color(255, 255, 255, 115));
        g.setStroke(new BasicStroke(3f));
        g.drawRect(ox + 3, 3, TILE - 6, TILE - 6);
    }

    private static void paintCache(Graphics2D g, int ox) {
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < TILE; x++) {
                // t runs along the diagonal from 0 to 126/128. Green peaks at t = 0.45 (168+72 =
                // 240) and is 175 at t = 0. Red rises from 31 to 91 while blue falls from 122 to
                // 90.
                float t = (x + y) / 128f;
                int r = (int) (31 + 61 * t);
                int gr = (int) (168 + 72 * (1 - Math.abs(t - 0.45f) * 2));
                int b = (int) (122 + -32 * t);
                g.setColor(new Color(Math.min(255, r), Math.min(255, Math.max(0, gr)), Math.min(255, Math.max(0, b))));
                g.fillRect(ox + x, y, 1, 1);
            }
        }
        g.setColor(new Color(255, 255, 255, 55));
        g.setStroke(new BasicStroke(1.5f));
        // Stripes are drawn every 7 pixels. Starting at -TILE lets lines that begin left of the
        // tile still cross its lower-left part.
        for (int i = -TILE; i < TILE * 2; i += 7) {
            g.drawLine(ox + i, 0, ox + i + TILE, TILE);
        }
        g.setColor(new Color(10, 40, 30, 90));
        g.drawRect(ox + 6, 6, TILE - 12, TILE - 12);
        g.drawRect(ox + 16, 16, 32, 32);
    }

    private static void paintApi(Graphics2D g, int ox) {
        g.setColor(new Color(0x0A3D55));
        g.fillRect(ox, 0, TILE, TILE);
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < TILE; x++) {
                // Pixels whose noise exceeds 0.86 get a faint cyan speck over the base fill.
                if (rnd(x, y, 6) > 0.86f) {
                    g.setColor(new Color(61, 220, 255, 65));
                    g.fillRect(ox + x, y, 1, 1);
                }
            }
        }
        g.setColor(new Color(0x3DDCFF));
        g.setStroke(new BasicStroke(2f));
        // Grid lines run at 8, 20, 32, 44 and 56 in both directions. They are followed by 5x5
        // squares centred at 10, 24, 38 and 52.
        for (int i = 8; i < TILE; i += 12) {
            g.drawLine(ox + 4, i, ox + TILE - 4, i);
            g.drawLine(ox + i, 4, ox + i, TILE - 4);
        }
        g.setColor(new Color(0xB8F24A));
        for (int i = 10; i < TILE; i += 14) {
            for (int j = 10; j < TILE; j += 14) {
                g.fillRect(ox + i - 2, j - 2, 5, 5);
            }
        }
    }

    private static void paintGoal(Graphics2D g, int ox) {
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < TILE; x++) {
                float dx = x - TILE / 2f;
                float dy = y - TILE / 2f;
                // d is the distance from the tile centre divided by 36, capped at 1. A corner is
                // about 45 px away, so it gets d = 1 and exactly (77, 122, 18). Below d = 0.4,
                // about 14 px, a separate formula shades the core, and the centre is (244, 255,
                // 154).
                float d = (float) Math.sqrt(dx * dx + dy * dy) / 36f;
                d = Math.min(1f, d);
                int r = (int) (0xF4 + (0x4D - 0xF4) * d);
                int gr = (int) (0xFF + (0x7A - 0xFF) * d);
                int b = (int) (0x9A + (0x12 - 0x9A) * d);
                if (d < 0.4f) {
                    r = (int) (0xF4 - 60 * (d / 0.4f));
                    gr = (int) (0xFF - 15 * (d / 0.4f));
                    b = (int) (0x9A + 30 * (d / 0.4f));
                }
                g.setColor(new Color(clamp(r), clamp(gr), clamp(b)));
                g.fillRect(ox + x, y, 1, 1);
            }
        }
        g.setColor(new Color(7, 21, 38, 115));
        g.setStroke(new BasicStroke(3f));
        // Three-pixel grid lines are drawn every 10 px from 0 to 60 on both axes, then a
        // translucent 20 px disc is centred on the tile.
        for (int i = 0; i <= TILE; i += 10) {
            g.drawLine(ox + i, 0, ox + i, TILE);
            g.drawLine(ox, i, ox + TILE, i);
        }
        g.setColor(new Color(255, 255, 255, 128));
        g.fill(new Ellipse2D.Float(ox + 22, 22, 20, 20));
    }

    private static void paintSpike(Graphics2D g, int ox) {
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < TILE; x++) {
                // Stripes 10 pixels wide alternate by the parity of (x + y) / 10. n adds up to 20
                // to the channels that use it.
                boolean band = ((x + y) / 10) % 2 == 1;
                float n = rnd(x, y, 7) * 20;
                if (band) {
                    g.setColor(new Color(clamp((int) (200 + n)), clamp((int) (40 + n * 0.3)), 40));
                } else {
                    g.setColor(new Color(clamp((int) (30 + n)), 18, 18));
                }
                g.fillRect(ox + x, y, 1, 1);
            }
        }
    }

    /**
     * Keeps a channel inside the 0-255 range that the Color constructor requires; out-of-range
     * values would make it throw.
     */
    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
