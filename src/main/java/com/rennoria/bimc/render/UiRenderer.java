/*
 * Collects 2D shapes and text for one frame, then draws them in pixel coordinates over the scene.
 * quad(), tri() and text() only append to two in-memory lists. flush() builds an ortho projection
 * from the window size, draws all colored triangles in one call, then draws each text sprite as
 * its own textured quad. Both begin() and flush() clear the lists. flush() turns depth testing and
 * culling off for the UI and turns them back on, with blending off, before it returns.
 */
package com.rennoria.bimc.render;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Immediate-mode 2D UI renderer: batches colored triangles and text sprites,
 * drawn in pixels and projected with an ortho matrix for the real window size.
 *
 * Lifecycle per frame: begin() → quad()/tri()/text() → flush(width, height).
 */
public final class UiRenderer {

    private final ShaderProgram shader;
    private final ShaderProgram textShader;
    private final int vao;
    private final int vbo;
    private final int textVao;
    private final int textVbo;
    private final UiFont font = new UiFont();
    /**
     * Flat vertex stream of six floats per vertex (x, y, r, g, b, a), matching the layout set up
     * on vao, with three vertices per triangle.
     */
    private final List<Float> batch = new ArrayList<>();
    private final List<TextSprite> textSprites = new ArrayList<>();

    private record TextSprite(int textureId, float x, float y, float w, float h) {}

    public UiRenderer() {
        this.shader = ShaderProgram.createUiShader();
        this.textShader = ShaderProgram.createUiTextShader();
        this.vao = GL30.glGenVertexArrays();
        this.vbo = GL30.glGenBuffers();
        this.textVao = GL30.glGenVertexArrays();
        this.textVbo = GL30.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, vbo);
        // Preallocates 262144 bytes: at 24 bytes per vertex that is about 10922 vertices, roughly
        // 1820 quads at six vertices each.
        GL30.glBufferData(GL30.GL_ARRAY_BUFFER, 262144L, GL30.GL_DYNAMIC_DRAW);
        GL30.glEnableVertexAttribArray(0);
        GL30.glVertexAttribPointer(0, 2, GL30.GL_FLOAT, false, 6 * 4, 0);
        GL30.glEnableVertexAttribArray(1);
        GL30.glVertexAttribPointer(1, 4, GL30.GL_FLOAT, false, 6 * 4, 2 * 4);
        GL30.glDisableVertexAttribArray(2);
        GL30.glDisableVertexAttribArray(3);
        GL30.glDisableVertexAttribArray(4);

        GL30.glBindVertexArray(textVao);
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, textVbo);
        // One text quad needs 6 vertices of 16 bytes, 96 bytes, which fits easily because flush()
        // rewrites this buffer for every sprite.
        GL30.glBufferData(GL30.GL_ARRAY_BUFFER, 4096 * 16, GL30.GL_DYNAMIC_DRAW);
        GL30.glEnableVertexAttribArray(0);
        GL30.glVertexAttribPointer(0, 2, GL30.GL_FLOAT, false, 4 * 4, 0);
        GL30.glEnableVertexAttribArray(1);
        // Attribute 1 here is a texture coordinate (u, v), not a color, so a text vertex is x, y,
        // u, v.
        GL30.glVertexAttribPointer(1, 2, GL30.GL_FLOAT, false, 4 * 4, 2 * 4);
        GL30.glDisableVertexAttribArray(2);
        GL30.glDisableVertexAttribArray(3);
        GL30.glDisableVertexAttribArray(4);
        GL30.glBindVertexArray(0);
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, 0);
    }

    public void begin() {
        batch.clear();
        textSprites.clear();
    }

    /**
     * Splits the rectangle along its (x, y) to (x + w, y + h) diagonal. With y growing downward,
     * (x, y) is the top-left corner when w and h are positive.
     */
    public void quad(float x, float y, float w, float h, float r, float g, float b, float a) {
        tri(x, y, x + w, y, x + w, y + h, r, g, b, a);
        tri(x, y, x + w, y + h, x, y + h, r, g, b, a);
    }

    public void tri(float x1, float y1, float x2, float y2, float x3, float y3,
                    float r, float g, float b, float a) {
        vert(x1, y1, r, g, b, a);
        vert(x2, y2, r, g, b, a);
        vert(x3, y3, r, g, b, a);
    }

    private void vert(float x, float y, float r, float g, float b, float a) {
        batch.add(x);
        batch.add(y);
        batch.add(r);
        batch.add(g);
        batch.add(b);
        batch.add(a);
    }

    /**
     * Null or empty strings queue nothing. The color goes to the font when the glyph is made, and
     * flush() sets no color uniform for text.
     */
    public void text(String text, float x, float y, float scale,
                     float r, float g, float b, float a) {
        if (text == null || text.isEmpty()) return;
        int px = UiFont.pixelSize(scale);
        UiFont.Glyph glyph = font.glyph(text, px, r, g, b, a);
        textSprites.add(new TextSprite(glyph.textureId(), x, y, glyph.width(), glyph.height()));
    }

    public float textWidth(String text, float scale) {
        return font.width(text, scale);
    }

    public void flush(int width, int height) {
        // Maps x from 0..width and y from height..0 to clip space, which puts the origin at the
        // top-left: pixel (0, 0) lands at (-1, 1) and (width, height) at (1, -1).
        Matrix4f proj = new Matrix4f().ortho(0, width, height, 0, -1, 1);
        GL30.glDisable(GL30.GL_DEPTH_TEST);
        GL30.glDisable(GL30.GL_CULL_FACE);
        GL30.glEnable(GL30.GL_BLEND);
        GL30.glBlendFunc(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA);

        // Shapes are drawn before any text, so text sits above every shape queued in the same
        // frame, whatever the call order.
        if (!batch.isEmpty()) {
            shader.use();
            shader.setMat4("uProj", proj);
            GL30.glBindVertexArray(vao);
            GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, vbo);
            uploadFloats(vbo, batch);
            GL30.glDrawArrays(GL30.GL_TRIANGLES, 0, batch.size() / 6);
        }

        if (!textSprites.isEmpty()) {
            textShader.use();
            textShader.setMat4("uProj", proj);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            textShader.setInt("uTex", 0);
            for (TextSprite sprite : textSprites) {
                float x = sprite.x();
                float y = sprite.y();
                float w = sprite.w();
                float h = sprite.h();
                // Two triangles with UV (0, 0) at (x, y) and (1, 1) at (x + w, y + h).
                float[] verts = {
                        x, y, 0, 0,
                        x + w, y, 1, 0,
                        x + w, y + h, 1, 1,
                        x, y, 0, 0,
                        x + w, y + h, 1, 1,
                        x, y + h, 0, 1
                };
                GL30.glBindVertexArray(textVao);
                GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, textVbo);
                FloatBuffer fb = MemoryUtil.memAllocFloat(verts.length);
                try {
                    fb.put(verts).flip();
                    GL30.glBufferSubData(GL30.GL_ARRAY_BUFFER, 0, fb);
                } finally {
                    MemoryUtil.memFree(fb);
                }
                GL30.glBindTexture(GL30.GL_TEXTURE_2D, sprite.textureId());
                GL30.glDrawArrays(GL30.GL_TRIANGLES, 0, 6);
            }
        }

        // Leaves no vertex array, buffer or texture bound, and resets blending, depth test and
        // culling to fixed values.
        GL30.glBindVertexArray(0);
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, 0);
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, 0);
        GL30.glDisable(GL30.GL_BLEND);
        GL30.glEnable(GL30.GL_DEPTH_TEST);
        GL30.glEnable(GL30.GL_CULL_FACE);
        batch.clear();
        textSprites.clear();
    }

    /**
     * Writes to whatever buffer is bound to GL_ARRAY_BUFFER, so flush() binds vbo right before
     * calling this.
     */
    private static void uploadFloats(int buffer, List<Float> data) {
        FloatBuffer fb = MemoryUtil.memAllocFloat(data.size());
        try {
            for (float f : data) {
                fb.put(f);
            }
            fb.flip();
            // Reallocate when the batch outgrows the initial buffer size.
            if (data.size() * 4 > 262144) {
                GL30.glBufferData(GL30.GL_ARRAY_BUFFER, fb, GL30.GL_DYNAMIC_DRAW);
            } else {
                // Overwrites from offset 0. Stale bytes past the new data are never read, because
                // the draw count covers only the new vertices.
                GL30.glBufferSubData(GL30.GL_ARRAY_BUFFER, 0, fb);
            }
        } finally {
            MemoryUtil.memFree(fb);
        }
    }

    public void destroy() {
        font.destroy();
        shader.destroy();
        textShader.destroy();
        GL30.glDeleteBuffers(vbo);
        GL30.glDeleteBuffers(textVbo);
        GL30.glDeleteVertexArrays(vao);
        GL30.glDeleteVertexArrays(textVao);
    }
}
