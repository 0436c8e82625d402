/*
 * Wraps one OpenGL 2D texture holding a lightmap sized width by depth in map cells. Every loader
 * ends in fromPixels, which copies RGBA bytes into native memory, uploads them with linear
 * filtering and edge clamping, then frees the native copy. The image loaders first turn a decoded
 * image into fully opaque RGBA. Resource and path loaders return null for missing input, an
 * IOException or undecodable data instead of throwing, and destroy deletes the texture.
 */
package com.rennoria.bimc.render;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.system.MemoryUtil;

/** Top-down lightmap texture uploaded to OpenGL. */
public final class LightmapTexture {
    private final int id;
    private final int width;
    private final int depth;

    private LightmapTexture(int id, int width, int depth) {
        this.id = id;
        this.width = width;
        this.depth = depth;
    }

    public static LightmapTexture fromPixels(int width, int depth, byte[] rgba) {
        // Four bytes per texel in row-major order; e.g. a 64x48 map needs 12288 bytes.
        if (rgba.length != width * depth * 4) {
            throw new IllegalArgumentException("RGBA size mismatch");
        }
        ByteBuffer buf = MemoryUtil.memAlloc(rgba.length);
        // flip resets the position to 0 so GL reads from the start of the copied bytes.
        buf.put(rgba).flip();
        int tex = GL11.glGenTextures();
        // Leaves this texture bound on the active texture unit after returning.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        // Pixel (x, z) at byte (z * width + x) * 4 becomes texel x of row z.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, depth, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // glTexImage2D has copied the data by the time it returns, so the native buffer can be
        // freed here.
        MemoryUtil.memFree(buf);
        return new LightmapTexture(tex, width, depth);
    }

    public static LightmapTexture loadResource(String resourcePath) {
        // Class-relative lookup: a path starting with '/' is resolved from the classpath root.
        try (InputStream in = LightmapTexture.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                return null;
            }
            return fromImage(ImageIO.read(in));
        } catch (IOException e) {
            return null;
        }
    }

    public static LightmapTexture loadPath(Path path) {
        // A missing path or one that isn't a regular file returns null without being opened.
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(path)) {
            return fromImage(ImageIO.read(in));
        } catch (IOException e) {
            return null;
        }
    }

    private static LightmapTexture fromImage(BufferedImage img) {
        // ImageIO returns null for unreadable image data
        if (img == null) {
            return null;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        byte[] rgba = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // getRGB returns packed ARGB; alpha is dropped and each texel is written fully
                // opaque.
                int argb = img.getRGB(x, y);
                int i = (y * w + x) * 4;
                rgba[i] = (byte) ((argb >> 16) & 255);     // R
                rgba[i + 1] = (byte) ((argb >> 8) & 255); // G
                rgba[i + 2] = (byte) (argb & 255);        // B
                rgba[i + 3] = (byte) 0xFF;
            }
        }
        return fromPixels(w, h, rgba);
    }

    public int width() {
        return width;
    }

    public int depth() {
        return depth;
    }

    /**
     * unit is an offset from GL_TEXTURE0, so unit 1 selects GL_TEXTURE1, which stays the active
     * unit afterwards.
     */
    public void bind(int unit) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
    }

    public void destroy() {
        GL11.glDeleteTextures(id);
    }
}
