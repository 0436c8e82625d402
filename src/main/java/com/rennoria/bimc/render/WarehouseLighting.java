/*
 * Sets the shared sun direction, time and city flag on a world shader. When both a lightmap and a
 * world are given, it also binds the lightmap on texture unit 1 at the world's size; otherwise
 * uUseLightMap is 0 and the map size is 1 by 1.
 */
package com.rennoria.bimc.render;

import com.rennoria.bimc.world.VoxelWorld;

/** Shared directional sun + warehouse lightmap bindings for world shaders. */
public final class WarehouseLighting {

    /** Sun direction. */
    public static final float SUN_X = 0.28f;
    /**
     * Negative Y points the sun downward. The vector's length is about 0.997.
     */
    public static final float SUN_Y = -0.94f;
    public static final float SUN_Z = 0.18f;

    private WarehouseLighting() {}

    public static void apply(ShaderProgram shader, VoxelWorld world, LightmapTexture lightmap, float time, boolean cityMode) {
        shader.setVec3("uLight", SUN_X, SUN_Y, SUN_Z);
        shader.setFloat("uTime", time);
        shader.setFloat("uCityMode", cityMode ? 1f : 0f);
        if (lightmap != null && world != null) {
            shader.setFloat("uUseLightMap", 1f);
            shader.setVec2("uMapSize", world.width(), world.depth());
            lightmap.bind(1);
            shader.setInt("uLightMap", 1);
        } else {
            shader.setFloat("uUseLightMap", 0f);
            shader.setVec2("uMapSize", 1f, 1f);
        }
    }
}
