package com.rennoria.bimc.render;

import org.lwjgl.opengl.GL11;

public final class GlUtil {
    private GlUtil() {}

    /** Set the viewport and restore 3D depth/cull state, with scissor test off. */
    public static void begin3D(int width, int height) {
        GL11.glViewport(0, 0, width, height);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(true);
        GL11.glDepthFunc(GL11.GL_LESS);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glCullFace(GL11.GL_BACK);
        GL11.glFrontFace(GL11.GL_CCW);
    }
}
