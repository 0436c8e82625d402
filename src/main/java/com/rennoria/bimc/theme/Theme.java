/*
 * Holds shared branding strings, the 1280×720 window size and the colour palette as RGB float
 * triples in the 0–1 range. `rgb` splits a packed 0xRRGGBB integer into red, green and blue bytes
 * and divides each by 255. For example, 0x80FF00 becomes {128/255, 1, 0}.
 */
package com.rennoria.bimc.theme;

/** Brand palette — cobalt, voltage cyan, lime. */
public final class Theme {
    public static final String APP_NAME = "BI-Cubes";
    public static final String COMPANY = "Example Works";
    public static final String TAGLINE = "Connect the modules. Ship the pipeline.";

    public static final float[] COBALT = rgb(0x0B1F3A);
    public static final float[] COBALT_DEEP = rgb(0x071526);
    public static final float[] CYAN = rgb(0x3DDCFF);
    public static final float[] LIME = rgb(0xB8F24A);
    public static final float[] CHALK = rgb(0xF2F0E8);
    public static final float[] CHALK_DIM = rgb(0xC8C5B8);
    public static final float[] GRAPHITE = rgb(0x1A2433);
    public static final float[] GRAPHITE_LIGHT = rgb(0x243044);
    public static final float[] DANGER = rgb(0xFF5C5C);

    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    private Theme() {
    }

    public static float[] rgb(int hex) {
        return new float[] {
            ((hex >> 16) & 0xFF) / 255f,
            ((hex >> 8) & 0xFF) / 255f,
            (hex & 0xFF) / 255f
        };
    }
}
