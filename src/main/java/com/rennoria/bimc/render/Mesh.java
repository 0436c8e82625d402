/*
 * Holds indexed triangle geometry on the GPU in two slots, each with its own vertex buffer, index
 * buffer and one VAO per vertex layout. upload writes into the slot not being drawn, wires that
 * slot's VAO for the layout, then makes it the read slot, so draw keeps using the previous
 * complete slot until the new one is ready. An empty upload turns drawing off instead of freeing
 * anything. The constructor, upload, draw and destroy all issue GL calls and need a current
 * context, and destroy frees all eight GL objects.
 */
package com.rennoria.bimc.render;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/** Double-buffered indexed mesh (ping-pong VAO/buffer slots). */
public final class Mesh {
    private static final int SLOTS = 2;

    public enum Layout {
        /**
         * COLOR is three vec3 attributes at locations 0..2; TEXTURED adds a vec2 at location 3 and
         * a float at location 4.
         */
        COLOR(9),
        TEXTURED(12);

        final int floatsPerVert;

        Layout(int floatsPerVert) {
            this.floatsPerVert = floatsPerVert;
        }
    }

    private final int[] colorVaos = new int[SLOTS];
    private final int[] texturedVaos = new int[SLOTS];
    private final int[] vbos = new int[SLOTS];
    private final int[] ebos = new int[SLOTS];
    private final int[] slotIndexCounts = new int[SLOTS];
    private final boolean[] slotReady = new boolean[SLOTS];
    /**
     * The slot draw reads from; upload switches it between 0 and 1 only after a complete write.
     */
    private int readSlot;
    /**
     * Zero means nothing to draw, so an empty upload can disable drawing without touching the
     * slot's stored count.
     */
    private int indexCount;
    private Layout layout = Layout.COLOR;

    public Mesh() {
        for (int i = 0; i < SLOTS; i++) {
            colorVaos[i] = GL30.glGenVertexArrays();
            texturedVaos[i] = GL30.glGenVertexArrays();
            vbos[i] = GL30.glGenBuffers();
            ebos[i] = GL30.glGenBuffers();
        }
    }

    public void upload(float[] vertices, int[] indices) {
        upload(vertices, indices, Layout.COLOR);
    }

    public void uploadTextured(float[] vertices, int[] indices) {
        upload(vertices, indices, Layout.TEXTURED);
    }

    private void upload(float[] vertices, int[] indices, Layout layout) {
        // Empty input marks the current read slot not ready so draw skips it; both slots keep
        // their GL objects for the next upload.
        if (vertices.length == 0 || indices.length == 0) {
            indexCount = 0;
            slotReady[readSlot] = false;
            return;
        }

        // E.g. 90 floats in COLOR layout is 10 vertices; 91 fails the modulo check below.
        int vertCount = vertices.length / layout.floatsPerVert;
        if (vertices.length % layout.floatsPerVert != 0) {
            throw new IllegalArgumentException("Vertex data length mismatch for " + layout);
        }
        // Every index is checked before any GL call, so bad data throws and leaves both slots and
        // readSlot unchanged.
        for (int idx : indices) {
            if (idx < 0 || idx >= vertCount) {
                throw new IllegalArgumentException("Index out of range: " + idx + " (verts=" + vertCount + ")");
            }
        }

        // The other of the two slots: 0 becomes 1 and 1 becomes 0.
        int writeSlot = 1 - readSlot;
        FloatBuffer vb = MemoryUtil.memAllocFloat(vertices.length);
        IntBuffer ib = MemoryUtil.memAllocInt(indices.length);
        try {
            vb.put(vertices).flip();
            ib.put(indices).flip();
            GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, vbos[writeSlot]);
            GL30.glBufferData(GL30.GL_ARRAY_BUFFER, vb, GL30.GL_STATIC_DRAW);
            GL30.glBindBuffer(GL30.GL_ELEMENT_ARRAY_BUFFER, ebos[writeSlot]);
            GL30.glBufferData(GL30.GL_ELEMENT_ARRAY_BUFFER, ib, GL30.GL_STATIC_DRAW);
        } finally {
            // The native copies are freed even if a GL call throws; glBufferData has already
            // copied them to the GPU.
            MemoryUtil.memFree(vb);
            MemoryUtil.memFree(ib);
        }

        // Only the VAO for the new layout is rewired; draw picks the VAO by the same layout, so
        // the other one is not used.
        configureVao(layout == Layout.COLOR ? colorVaos[writeSlot] : texturedVaos[writeSlot], writeSlot, layout);
        slotIndexCounts[writeSlot] = indices.length;
        slotReady[writeSlot] = true;
        // readSlot, layout and indexCount change together, after the buffers and VAO are complete.
        readSlot = writeSlot;
        this.layout = layout;
        indexCount = indices.length;
        // The VAO is unbound first because unbinding GL_ELEMENT_ARRAY_BUFFER while it is bound
        // would clear its recorded index buffer.
        GL30.glBindVertexArray(0);
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, 0);
        GL30.glBindBuffer(GL30.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    private void configureVao(int vao, int slot, Layout layout) {
        GL30.glBindVertexArray(vao);
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, vbos[slot]);
        GL30.glBindBuffer(GL30.GL_ELEMENT_ARRAY_BUFFER, ebos[slot]);

        // Byte stride is 36 for COLOR and 48 for TEXTURED; the first three attributes sit at
        // offsets 0, 12 and 24 bytes.
        int stride = layout.floatsPerVert * Float.BYTES;
        GL30.glEnableVertexAttribArray(0);
        GL30.glVertexAttribPointer(0, 3, GL30.GL_FLOAT, false, stride, 0);
        GL30.glEnableVertexAttribArray(1);
        GL30.glVertexAttribPointer(1, 3, GL30.GL_FLOAT, false, stride, 3 * Float.BYTES);
        GL30.glEnableVertexAttribArray(2);
        GL30.glVertexAttribPointer(2, 3, GL30.GL_FLOAT, false, stride, 6 * Float.BYTES);
        if (layout == Layout.TEXTURED) {
            GL30.glEnableVertexAttribArray(3);
            GL30.glVertexAttribPointer(3, 2, GL30.GL_FLOAT, false, stride, 9 * Float.BYTES);
            GL30.glEnableVertexAttribArray(4);
            GL30.glVertexAttribPointer(4, 1, GL30.GL_FLOAT, false, stride, 11 * Float.BYTES);
        } else {
            // Keeps the colour VAO reading only the three attributes in its 36-byte stride.
            GL30.glDisableVertexAttribArray(3);
            GL30.glDisableVertexAttribArray(4);
        }
    }

    public void draw() {
        if (indexCount == 0 || !slotReady[readSlot]) {
            return;
        }
        int vao = layout == Layout.TEXTURED ? texturedVaos[readSlot] : colorVaos[readSlot];
        GL30.glBindVertexArray(vao);
        GL30.glBindBuffer(GL30.GL_ELEMENT_ARRAY_BUFFER, ebos[readSlot]);
        // Draws with the count stored for the read slot, whose layout matches the VAO chosen
        // above.
        GL30.glDrawElements(GL30.GL_TRIANGLES, slotIndexCounts[readSlot], GL30.GL_UNSIGNED_INT, 0);
        GL30.glBindVertexArray(0);
        GL30.glBindBuffer(GL30.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void destroy() {
        for (int i = 0; i < SLOTS; i++) {
            GL30.glDeleteBuffers(vbos[i]);
            GL30.glDeleteBuffers(ebos[i]);
            GL30.glDeleteVertexArrays(colorVaos[i]);
            GL30.glDeleteVertexArrays(texturedVaos[i]);
        }
    }
}
