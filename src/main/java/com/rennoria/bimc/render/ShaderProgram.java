/*
 * Compiles a vertex and fragment source pair into a linked OpenGL program and points its optional
 * uAtlas and uLightMap samplers at texture units 0 and 1. It also writes uniforms by name. Static
 * factories supply the GLSL for lit voxels, textured warehouse blocks, flat UI quads and textured
 * UI quads, and each returns a new program. The setters and bindAtlas write to whatever program is
 * current, so callers bind with use() first. Every call needs a current GL context.
 */
package com.rennoria.bimc.render;

import static org.lwjgl.opengl.GL20.*;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;

/** A linked GLSL program with uniform helpers and built-in warehouse shaders. */
public final class ShaderProgram {
    private final int id;
    /**
     * Sampler locations are cached at link time. A value of -1 means the linked program has no
     * active uniform of that name, and the constructor then skips setting that sampler.
     */
    private int atlasSamplerLoc = -1;
    private int lightMapSamplerLoc = -1;

    public ShaderProgram(String vertexSrc, String fragmentSrc) {
        int vs = compile(GL_VERTEX_SHADER, vertexSrc);
        int fs = compile(GL_FRAGMENT_SHADER, fragmentSrc);
        id = glCreateProgram();
        glAttachShader(id, vs);
        glAttachShader(id, fs);
        glLinkProgram(id);
        if (glGetProgrami(id, GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("Shader link failed: " + glGetProgramInfoLog(id));
        }
        // Once linked, the program no longer needs the stage objects, so they are flagged for
        // deletion. GL frees them when they are detached or the program is deleted.
        glDeleteShader(vs);
        glDeleteShader(fs);
        atlasSamplerLoc = glGetUniformLocation(id, "uAtlas");
        lightMapSamplerLoc = glGetUniformLocation(id, "uLightMap");
        // glUniform1i writes to the current program, so use() comes first. The sampler values are
        // fixed here: the atlas is read from unit 0 and the light map from unit 1, unless
        // bindAtlas later changes the first. If either sampler exists, the new program is left
        // bound afterwards.
        if (atlasSamplerLoc >= 0) {
            use();
            glUniform1i(atlasSamplerLoc, 0);
        }
        if (lightMapSamplerLoc >= 0) {
            use();
            glUniform1i(lightMapSamplerLoc, 1);
        }
    }

    /**
     * Creates and compiles one shader stage of the given GL type and returns its handle. A compile
     * status of 0 throws, with the driver's info log in the message.
     */
    private static int compile(int type, String src) {
        int shader = glCreateShader(type);
        glShaderSource(shader, src);
        glCompileShader(shader);
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException("Shader compile failed: " + glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public void use() {
        glUseProgram(id);
    }

    /**
     * JOML writes the matrix in column-major order into a 16-float buffer on the LWJGL thread
     * stack. The buffer is popped when the try block ends. Transpose stays false because the data
     * is already column-major.
     */
    public void setMat4(String name, Matrix4f matrix) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buf = stack.mallocFloat(16);
            matrix.get(buf);
            glUniformMatrix4fv(glGetUniformLocation(id, name), false, buf);
        }
    }

    /**
     * These setters look up the location on every call. An unknown or inactive name yields -1,
     * which GL silently ignores, so a misspelled name leaves the uniform unchanged instead of
     * failing.
     */
    public void setVec3(String name, float x, float y, float z) {
        glUniform3f(glGetUniformLocation(id, name), x, y, z);
    }

    public void setVec2(String name, float x, float y) {
        glUniform2f(glGetUniformLocation(id, name), x, y);
    }

    public void setFloat(String name, float value) {
        glUniform1f(glGetUniformLocation(id, name), value);
    }

    public void setInt(String name, int value) {
        glUniform1i(glGetUniformLocation(id, name), value);
    }

    /**
     * Points uAtlas at another texture unit in the current program. It does nothing when the
     * program has no uAtlas sampler.
     */
    public void bindAtlas(int unit) {
        if (atlasSamplerLoc >= 0) {
            glUniform1i(atlasSamplerLoc, unit);
        }
    }

    public void destroy() {
        glDeleteProgram(id);
    }

    /** Voxel shader with directional lighting (no texture). */
    public static ShaderProgram createColorShader() {
        return createVoxelShader();
    }

    /** Lit voxel shader. */
    public static ShaderProgram createVoxelShader() {
        // Attributes 0 to 2 are position, normal and color. Only the position is transformed by
        // uMVP; the normal reaches the fragment stage unchanged.
        String vs = """
            #version 330 core
            layout(location = 0) in vec3 aPos;
            layout(location = 1) in vec3 aNormal;
            layout(location = 2) in vec3 aColor;
            uniform mat4 uMVP;
            out vec3 vNormal;
            out vec3 vColor;
            void main() {
                vNormal = aNormal;
                vColor = aColor;
                gl_Position = uMVP * vec4(aPos, 1.0);
            }
            """;
        // A Lambert term against the reversed uLightDir is lifted by an ambient floor. A face
        // turned away gets 0.35 of its vertex color, and a face pointing straight at the light
        // gets the full color.
        String fs = """
            #version 330 core
            in vec3 vNormal;
            in vec3 vColor;
            out vec4 fragColor;
            uniform vec3 uLightDir;
            void main() {
                float ndl = max(dot(normalize(vNormal), normalize(-uLightDir)), 0.0);
                float light = 0.35 + 0.65 * ndl;
                fragColor = vec4(vColor * light, 1.0);
            }
            """;
        return new ShaderProgram(vs, fs);
    }

    public static ShaderProgram createWarehouseShader() {
        // The layout extends the voxel one with a UV at location 3 and a per-vertex face value at
        // location 4. The untransformed position is passed on so the fragment stage can work per
        // block cell.
        String vs = """
            #version 330 core
            layout(location = 0) in vec3 aPos;
            layout(location = 1) in vec3 aNormal;
            layout(location = 2) in vec3 aColor;
            layout(location = 3) in vec2 aUV;
            layout(location = 4) in float aFace;
            uniform mat4 uMVP;
            out vec3 vN;
            out vec3 vC;
            out vec2 vUV;
            out vec3 vPos;
            out float vFace;
            void main() {
                vN = aNormal;
                vC = aColor;
                vUV = aUV;
                vPos = aPos;
                vFace = aFace;
                gl_Position = uMVP * vec4(aPos, 1.0);
            }
            """;
        // Light is a Lambert term with a 0.28 floor, times faceShade, times per-cell grit. For
        // example, a top face gets faceShade 1.0, a bottom face 0.55, and a +x side
        // (0.55+0.25)*0.82 = 0.656. fract(vUV.x*8) gives the position inside one of the atlas's 8
        // tiles, and rim darkens to 0.72 within 0.08 of a tile edge. Fog grows with cell distance
        // from the origin: it is 0 up to 8 and reaches its 0.35 cap at 22. In city mode it starts
        // at 24 and caps at 0.42 near 74.
        String fs = """
            #version 330 core
            in vec3 vN;
            in vec3 vC;
            in vec2 vUV;
            in vec3 vPos;
            in float vFace;
            out vec4 fragColor;
            uniform vec3 uLight;
            uniform sampler2D uAtlas;
            uniform sampler2D uLightMap;
            uniform float uTime;
            uniform float uUseLightMap;
            uniform vec2 uMapSize;
            uniform float uCityMode;

            float hash(vec2 p) {
                return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
            }
            float noise(vec2 p) {
                vec2 i = floor(p);
                vec2 f = fract(p);
                float a = hash(i);
                float b = hash(i + vec2(1.0, 0.0));
                float c = hash(i + vec2(0.0, 1.0));
                float d = hash(i + vec2(1.0, 1.0));
                vec2 u = f * f * (3.0 - 2.0 * f);
                return mix(a, b, u.x) + (c - a) * u.y * (1.0 - u.x) + (d - b) * u.x * u.y;
            }

            void main() {
                vec3 n = normalize(vN);
                float ndl = max(dot(n, normalize(-uLight)), 0.0);
                float faceShade = 0.55 + 0.45 * abs(n.y) + 0.25 * max(n.x, 0.0) + 0.12 * max(n.z, 0.0);
                if (n.y < -0.5) faceShade *= 0.55;
                else if (abs(n.y) < 0.5) faceShade *= 0.82;

                vec4 tex = texture(uAtlas, vUV);
                vec3 cell = floor(vPos + 0.0001);
                float grit = noise(cell.xz * 0.35 + cell.y * 0.25) * 0.10 + 0.94;
                float grain = noise(cell.xy * 0.45 + cell.z * 0.35) * 0.05;
                vec2 local = fract(vec2(vUV.x * 8.0, vUV.y));
                float border = smoothstep(0.0, 0.08, min(min(local.x, local.y), min(1.0 - local.x, 1.0 - local.y)));
                float rim = 0.72 + 0.28 * border;

                float pulse = 1.0;
                if (vFace > 5.5) {
                    pulse = 0.85 + 0.15 * sin(uTime * 4.0 + vPos.x + vPos.z);
                }

                float light = (0.28 + 0.72 * ndl) * faceShade * grit;
                vec3 albedo = vC * tex.rgb * rim;
                albedo += grain * 0.08;
                albedo *= pulse;
                float blockNoise = hash(cell.xz + cell.y * 0.01) * 0.06 - 0.03;
                albedo += blockNoise;

                vec3 sky = mix(vec3(0.04, 0.10, 0.18), vec3(0.52, 0.74, 0.96), uCityMode);
                if (uUseLightMap > 0.5) {
                    vec2 lmUV = (cell.xz + 0.5) / uMapSize;
                    vec3 bake = texture(uLightMap, lmUV).rgb;
                    light *= dot(bake, vec3(0.45, 0.35, 0.20)) + 0.35;
                    albedo *= mix(vec3(0.78, 0.80, 0.86), vec3(1.14, 1.06, 0.90), bake.g);
                    if (n.y > 0.45) {
                        albedo += vec3(0.08, 0.07, 0.04) * bake.g * bake.r;
                    }
                    sky = vec3(0.58, 0.78, 0.98);
                }

                float fog = clamp((length(cell + 0.5) - 8.0) / 40.0, 0.0, 0.35);
                if (uCityMode > 0.5) {
                    fog = clamp((length(cell + 0.5) - 24.0) / 120.0, 0.0, 0.42);
                }
                fragColor = vec4(mix(clamp(albedo * light, 0.0, 1.0), sky, fog), 1.0);
            }
            """;
        // After use(), callers set uLight, uTime, uUseLightMap, uMapSize and uCityMode. The light
        // map is sampled at each cell's texel centre (cell.xz+0.5)/uMapSize only when uUseLightMap
        // exceeds 0.5. Fragments whose face value exceeds 5.5 pulse between 0.70 and 1.00 of their
        // albedo over uTime.
        return new ShaderProgram(vs, fs);
    }

    /** 2D UI shader with per-vertex color. */
    public static ShaderProgram createUiShader() {
        String vs = """
            #version 330 core
            layout(location = 0) in vec2 aPos;
            layout(location = 1) in vec4 aColor;
            uniform mat4 uProj;
            out vec4 vColor;
            void main() {
                vColor = aColor;
                gl_Position = uProj * vec4(aPos, 0.0, 1.0);
            }
            """;
        // The vertex RGBA is written unchanged, so its alpha only has an effect if blending is
        // enabled.
        String fs = """
            #version 330 core
            in vec4 vColor;
            out vec4 fragColor;
            void main() {
                fragColor = vColor;
            }
            """;
        return new ShaderProgram(vs, fs);
    }

    /** Textured quad shader. */
    public static ShaderProgram createUiTextShader() {
        String vs = """
            #version 330 core
            layout(location = 0) in vec2 aPos;
            layout(location = 1) in vec2 aUV;
            uniform mat4 uProj;
            out vec2 vUV;
            void main() {
                vUV = aUV;
                gl_Position = uProj * vec4(aPos, 0.0, 1.0);
            }
            """;
        // uTex is not set by the constructor, so it samples unit 0, the default sampler value,
        // unless setInt assigns another unit.
        String fs = """
            #version 330 core
            in vec2 vUV;
            out vec4 fragColor;
            uniform sampler2D uTex;
            void main() {
                fragColor = texture(uTex, vUV);
            }
            """;
        return new ShaderProgram(vs, fs);
    }
}
