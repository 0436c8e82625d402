/*
 * Rasterizes strings in one base font with Java2D into padded ARGB images and uploads each as an
 * OpenGL texture. The textures are cached by size, text and color, so repeated draws of the same
 * label reuse one texture. width measures text with the same font and pixelSize mapping but
 * creates no texture. destroy deletes every cached texture.
 */
package com.rennoria.bimc.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/** Antialiased text rasterized via Java2D and uploaded as OpenGL textures. */
final class UiFont {
    private static final Font BASE = new Font("Segoe UI", Font.PLAIN, 48);
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    /**
     * Textures stay cached until destroy; nothing evicts them.
     */
    private final Map<String, Glyph> cache = new HashMap<>();

    record Glyph(int textureId, int width, int height) {
    }

    Glyph glyph(String text, int pixelSize, float r, float g, float b, float a) {
        // The NUL separators keep keys distinct, for example size 12 with text "3a" versus size
        // 123 with text "a". Color components are truncated to 0-255, so colors that truncate to
        // the same values share one texture.
        String key = pixelSize + "\0" + text + "\0" + (int) (r * 255) + "," + (int) (g * 255) + ","
                + (int) (b * 255) + "," + (int) (a * 255);
        Glyph hit = cache.get(key);
        if (hit != null) {
            return hit;
        }
        Glyph created = rasterize(text, pixelSize, r, g, b, a);
        cache.put(key, created);
        return created;
    }

    float width(String text, float scale) {
        int px = pixelSize(scale);
        Font font = BASE.deriveFont(Font.PLAIN, px);
        return (float) font.getStringBounds(text, FRC).getWidth();
    }

    /**
     * Gives 15 pixels per unit of scale, never below 11. Scale 1 gives 15 and 2 gives 30, while
     * 0.5 rounds to 8 and is raised to 11.
     */
    static int pixelSize(float scale) {
        return Math.max(11, Math.round(15f * scale));
    }

    private static Glyph rasterize(String text, int pixelSize, float red, float green, float blue, float alpha) {
        Font font = BASE.deriveFont(Font.PLAIN, pixelSize);
        Rectangle2D bounds = font.getStringBounds(text, FRC);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
                .getFontMetrics(font);
        // The measured bounds are padded by 8 px across and 6 px down. Text starts at x 4, with
        // its baseline 2 px below the ascent. The returned size therefore describes the padded
        // texture, not the bare width that width() reports.
        int w = Math.max(1, (int) Math.ceil(bounds.getWidth()) + 8);
        int h = Math.max(1, (int) Math.ceil(bounds.getHeight()) + 6);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2.setFont(font);
        g2.setColor(new Color(red, green, blue, alpha));
        int baseline = fm.getAscent() + 2;
        g2.drawString(text, 4, baseline);
        g2.dispose();

        ByteBuffer pixels = MemoryUtil.memAlloc(w * h * 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                pixels.put((byte) ((argb >> 16) & 0xff));
                pixels.put((byte) ((argb >> 8) & 0xff));
                pixels.put((byte) (argb & 0xff));
                // Unlike the atlas, this keeps the alpha byte, so antialiased edges stay
                // translucent.
                pixels.put((byte) ((argb >> 24) & 0xff));
            }
        }
        pixels.flip();

        int tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        MemoryUtil.memFree(pixels);
        // Unbinds so the upload does not leave this texture bound on the active unit.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        return new Glyph(tex, w, h);
    }

    void destroy() {
        // After the cache is cleared, later glyph calls rasterize fresh textures.
        for (Glyph g : cache.values()) {
            GL11.glDeleteTextures(g.textureId());
        }
        cache.clear();
    }
}
