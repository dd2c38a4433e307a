/*
 * Keeps a synchronized list of active MagneticFieldEffect objects and one shared compositor
 * instance that warps the rendered scene around them. render copies up to MAX_FIELDS fields into
 * uniform arrays under the class lock and draws the scene through the supplied Runnable into an
 * offscreen framebuffer. It then draws a fullscreen quad whose shader displaces and tints that
 * image per field. The shader reads a per-tile mask built by updateMask from a breadth-first
 * distance pass, so displacement fades near anchor cells and is shortened when it would land in
 * one. GL state is captured before compositing and restored afterwards, even on failure.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.glscripts.Script;
import com.watabou.glwrap.Quad;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;

import java.util.ArrayList;
import java.util.Arrays;

/** 磁场的全屏合成：先把场景画进 FBO，再用着色器按每个活动的 {@link MagneticFieldEffect}
 *  做径向牵引/外推与螺旋角位移并着色（重力偏冷压暗，斥力染红）。
 *  位移受地图掩码约束：墙边衰减，落点在墙内时收缩位移。
 *  最多同时处理 {@link #MAX_FIELDS} 个场，场数变化只改 uniform，不重编着色器。
 */
public final class MagneticFieldPass {

    /** 着色器中的场槽数。 */
    public static final int MAX_FIELDS = 6;

    /** 当前活动场（同步访问）。 */
    private static final ArrayList<MagneticFieldEffect> FIELDS = new ArrayList<>();

    /**
     * Shared compositor, created by the first register call and released only by clearAll;
     * unregister never disposes it, so it survives an empty list, and get simply returns null
     * until a field is registered again.
     */
    private static MagneticFieldPass instance;

    /** 注册一场进队列；首场懒创建合成路实例。 */
    static synchronized void register(MagneticFieldEffect fx) {
        // The contains check keeps duplicates out, so one effect never fills two uniform slots and
        // never counts twice toward MAX_FIELDS.
        if (!FIELDS.contains(fx)) FIELDS.add(fx);
        if (instance == null) instance = new MagneticFieldPass();
    }

    /** 从队列移除。 */
    static synchronized void unregister(MagneticFieldEffect fx) {
        FIELDS.remove(fx);
    }

    /** 当前有无场可绘。 */
    public static synchronized boolean hasFields() {
        return !FIELDS.isEmpty();
    }

    /** 取合成路实例（队列空时不启用，返回 null）。 */
    public static synchronized MagneticFieldPass get() {
        return FIELDS.isEmpty() ? null : instance;
    }

    /**
     * Kills and drops every field, then frees the GL resources; a later register builds a fresh
     * instance lazily.
     */
    public static synchronized void clearAll() {
        // The loop runs over a copy, so it is unaffected if killImmediately changes FIELDS while
        // it runs; FIELDS is cleared afterwards in any case.
        for (MagneticFieldEffect fx : new ArrayList<>(FIELDS)) fx.killImmediately();
        FIELDS.clear();
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }

    /** 绘制全部场的场内粒子（在队列快照上进行）。 */
    public static void drawParticles() {
        // The list is copied under the lock and drawn outside it, so particle drawing never holds
        // the class monitor that register and unregister need.
        final ArrayList<MagneticFieldEffect> copy;
        synchronized (MagneticFieldPass.class) {
            if (FIELDS.isEmpty()) return;
            copy = new ArrayList<>(FIELDS);
        }
        for (MagneticFieldEffect fx : copy) fx.drawParticles();
    }

    // ===================== GL 合成 =====================

    private ShaderProgram shader;
    /**
     * Fullscreen quad in normalized device coordinates, built once in ensureGl.
     */
    private Mesh quad;
    /**
     * Offscreen copy of the scene, kept at the back-buffer size by ensureFbo.
     */
    private FrameBuffer sceneFbo;
    private Texture noiseTex;

    // 位移场掩码（每格一像素，每 0.5s 或地图变化时重建）：
    // R=离最近锚格的距离（0 / 0.7 / 1），G=该格已探索。
    private Texture maskTexture;
    /**
     * The pixmap stays alive after the texture is made from it, so each rebuild can draw into it
     * and re-upload it in place.
     */
    private Pixmap  maskPixmap;
    private int maskW, maskH;
    /**
     * Both arrays hold one int per map cell and are reallocated only when the map size changes.
     */
    private int[] distBuffer, queueBuffer;     // 每格离最近锚格的步数（BFS）及其队列
    /**
     * The -1 start value forces a rebuild on the first call; lastMaskLevel is compared by object
     * identity.
     */
    private float lastMaskTime = -1f;
    private Object lastMaskLevel;

    /**
     * Reused each frame, so the camera matrix is copied without a new allocation.
     */
    private final Matrix4 camM4     = new Matrix4();
    /**
     * Holds the framebuffer, viewport and buffer bindings saved before compositing, so they can be
     * put back afterwards.
     */
    private final GravityWaveTerrainPass.GLState glState = new GravityWaveTerrainPass.GLState();

    /** 每槽 4 float：xy=场心世界坐标 / z=种类（0 重力、1 斥力）w=尺度。 */
    private final float[] fieldU = new float[MAX_FIELDS * 4];
    /** 每槽 4 float：x=振幅 y=循环相位 z=strongAmp。 */
    private final float[] ampU   = new float[MAX_FIELDS * 4];

    // 全屏四边形顶点着色器与位移合成片元着色器。
    private static final String VERTEX_SHADER =
            "attribute vec4 a_position;\n" +
                    "attribute vec2 a_texCoord0;\n" +
                    "varying vec2 vTexCoord;\n" +
                    "void main() {\n" +
                    "    vTexCoord = a_texCoord0;\n" +
                    "    gl_Position = a_position;\n" +
                    "}\n";

    /**
     * Each fragment becomes a world position through the camera matrix's scale and translation.
     * For each field, the fragment samples from a source point whose radius is scaled by pull and
     * whose angle is turned by phi. A pull above 1 samples farther out, so gravity pulls content
     * inward; repulsion samples nearer the centre and pushes content out. Example: for gravity at
     * r=35, pull=1+0.38·e^-1≈1.14. The radius is divided by the field scale, so a larger w widens
     * the effect. If the summed shift lands in a wall, four bisection steps shrink it. With the
     * wall at 60% of D, lo ends at 0.5625, so D scales to 0.506.
     */
    private static final String FRAGMENT_SHADER =
            "#ifdef GL_ES\n" +
                    "precision highp float;\n" +
                    "#endif\n" +
                    "varying vec2 vTexCoord;\n" +
                    "uniform sampler2D uScreenTex;\n" +
                    "uniform sampler2D uMapMaskTex;\n" +
                    "uniform sampler2D uNoiseTex;\n" +
                    "uniform mat4 uCameraMatrix;\n" +
                    "uniform vec4 uCameraRect;\n" +
                    "uniform vec2 uGameSize;\n" +
                    "uniform vec2 uMapWorldSize;\n" +
                    "uniform int uCount;\n" +
                    "uniform vec4 uField[" + MAX_FIELDS + "];\n" +       // xy=场心 / z=种类 w=尺度
                    "uniform vec4 uFieldAmp[" + MAX_FIELDS + "];\n" +    // x=amp y=phase z=strongAmp
                    "const float PI = 3.14159265358979;\n" +
                    "float noiseAt(vec2 texel) { return texture2D(uNoiseTex, (texel + 0.5) / 128.0).r; }\n" +  // 128 周期噪声采样
                    "float turb(float r, float th, float phase) {\n" + // 两层噪声湍流，随相位平移
                    "    float w = 2.0 * PI * phase;\n" +
                    "    float cu = 22.0 * cos(w); float cv = 22.0 * sin(w);\n" +
                    "    float U = th * 128.0 / PI; float V = r * 2.2;\n" +
                    "    float n1 = noiseAt(vec2(U + cu, V + cv)) - 0.5;\n" +
                    "    float n2 = noiseAt(vec2(U * 2.3 + 40.0 - cv * 1.4, V * 1.7 + 17.0 + cu * 1.4)) - 0.5;\n" +
                    "    return 0.65 * n1 + 0.35 * n2;\n" +
                    "}\n" +
                    "float wallDampAt(vec2 world) {\n" +  // 墙边与未探索区的位移衰减
                    "    vec2 uv = clamp(world / uMapWorldSize, 0.0, 1.0);\n" +
                    "    vec4 m = texture2D(uMapMaskTex, uv);\n" +
                    "    float damp = smoothstep(0.20, 0.55, m.r);\n" +
                    "    return damp * smoothstep(0.2, 0.6, m.g);\n" +
                    "}\n" +
                    "bool isWallAt(vec2 pos) {\n" +  // 越界、锚格或未探索即视为墙
                    "    if (pos.x < 0.0 || pos.y < 0.0 || pos.x >= uMapWorldSize.x || pos.y >= uMapWorldSize.y) return true;\n" +
                    "    vec2 tileUV = (floor(pos / 16.0) + 0.5) / (uMapWorldSize / 16.0);\n" +
                    "    vec4 m = texture2D(uMapMaskTex, tileUV);\n" +
                    "    return m.r < 0.1 || m.g < 0.5;\n" +
                    "}\n" +
                    "float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)) * 255.0; }\n" +
                    "void main() {\n" +
                    "    vec2 screenUV = vTexCoord;\n" +
                    "    vec2 ndc = screenUV * 2.0 - 1.0;\n" +
                    "    float invW2 = 2.0 / uGameSize.x; float invH2 = 2.0 / uGameSize.y;\n" +
                    "    float camXMin = -1.0 + uCameraRect.x * invW2; float camXMax = camXMin + uCameraRect.z * invW2;\n" +
                    "    float camYMax = 1.0 - uCameraRect.y * invH2; float camYMin = camYMax - uCameraRect.w * invH2;\n" +
                    "    if (ndc.x < camXMin || ndc.x > camXMax || ndc.y < camYMin || ndc.y > camYMax) discard;\n" +
                    "    vec2 world;\n" +
                    "    world.x = (ndc.x - uCameraMatrix[3][0]) / uCameraMatrix[0][0];\n" +
                    "    world.y = (ndc.y - uCameraMatrix[3][1]) / uCameraMatrix[1][1];\n" +
                    "    float damp = wallDampAt(world);\n" +
                    "    if (damp <= 0.001) {\n" +
                    "        gl_FragColor = texture2D(uScreenTex, screenUV);\n" +
                    "        return;\n" +
                    "    }\n" +
                    // — 逐场累加位移 —
                    "    vec2 D = vec2(0.0);\n" +
                    "    float nArr[" + MAX_FIELDS + "];\n" +            // 缓存湍流值供着色段复用
                    "    for (int i = 0; i < " + MAX_FIELDS + "; i++) {\n" +
                    "        nArr[i] = 0.0;\n" +
                    "        if (i >= uCount) continue;\n" +
                    "        vec2 d = world - uField[i].xy; float r0 = length(d) + 1e-4; float k = uField[i].w;\n" +
                    "        float r = r0 / k;\n" +
                    "        float maxR = 80.0;\n" +
                    "        if (r >= maxR) continue;\n" +
                    "        float rFalloff = smoothstep(maxR, 45.0, r);\n" + // 远边平滑衰减
                    "        float th = atan(d.y, d.x);\n" +
                    "        float n = turb(r, th, uFieldAmp[i].y); nArr[i] = n;\n" +
                    "        float pull; float phi;\n" +
                    "        if (uField[i].z < 0.5) {\n" +                     // 重力：径向牵引 + 螺旋角
                    "            pull = 1.0 + 0.38 * exp(-r / 35.0);\n" +
                    "            phi = 0.90 * exp(-r / 22.0) + 0.48 * exp(-r / 28.0) * n * 2.0;\n" +
                    "        } else {\n" +                                     // 斥力：外推 + 反向螺旋角
                    "            pull = 1.0 - 0.34 * exp(-r / 28.0) * clamp(r / 6.0, 0.0, 1.0);\n" +
                    "            phi = -0.32 * exp(-r / 24.0) + 0.42 * exp(-r / 28.0) * n * 2.0;\n" +
                    "        }\n" +
                    "        float rs = r0 * pull * (1.0 + 0.08 * exp(-r / 36.0) * n * 2.0);\n" + // 径向湍流扰动
                    "        float ths = th - phi;\n" +
                    "        vec2 src = uField[i].xy + rs * vec2(cos(ths), sin(ths));\n" +
                    "        vec2 fieldD = (src - world) * (uFieldAmp[i].x * rFalloff);\n" +
                    "        float lenD = length(fieldD);\n" +
                    "        if (lenD > 20.0) fieldD *= 20.0 / lenD;\n" + // 单场位移上限
                    "        D += fieldD;\n" +
                    "    }\n" +
                    "    D *= damp;\n" +
                    "    if (isWallAt(world + D)) {\n" +                   // 落点在墙内时二分收缩位移
                    "        float lo = 0.0; float hi = 1.0;\n" +
                    "        for (int step = 0; step < 4; step++) {\n" +
                    "            float mid = (lo + hi) * 0.5;\n" +
                    "            if (isWallAt(world + D * mid)) hi = mid; else lo = mid;\n" +
                    "        }\n" +
                    "        D *= (lo * 0.90);\n" +
                    "    }\n" +
                    "    vec2 dUV = vec2(D.x * uCameraMatrix[0][0], D.y * uCameraMatrix[1][1]) * 0.5;\n" +
                    "    vec2 uv = clamp(screenUV + dUV, 0.0005, 0.9995);\n" +
                    "    vec4 color = texture2D(uScreenTex, uv);\n" +
                    "    vec2 px = vec2(abs(uCameraMatrix[0][0]), abs(uCameraMatrix[1][1])) * 0.5;\n" + // 一个世界像素的 UV 步长
                    // — 逐场着色：重力压暗偏冷 / 斥力染红，强场叠加色带 —
                    "    for (int i = 0; i < " + MAX_FIELDS + "; i++) {\n" +
                    "        if (i >= uCount) continue;\n" +
                    "        float amp = uFieldAmp[i].x;\n" +
                    "        vec2 d = world - uField[i].xy; float r = length(d) / uField[i].w;\n" +
                    "        if (r > 80.0 || amp <= 0.0) continue;\n" +
                    "        bool grav = uField[i].z < 0.5;\n" +
                    "        if (grav) {\n" +                              // 重力：中心压暗最重
                    "            float ws = 0.34 * pow(clamp(1.0 - r / 40.0, 0.0, 1.0), 1.3) * amp * damp;\n" +
                    "            color.rgb *= 1.0 - ws * vec3(1.0, 0.9, 0.5);\n" +
                    "        } else {\n" +                                 // 斥力：中心染红最重
                    "            float ws = 0.22 * pow(clamp(1.0 - r / 36.0, 0.0, 1.0), 1.3) * amp * damp;\n" +
                    "            color.rgb = color.rgb * (1.0 - ws * 0.5) + ws * vec3(120.0, 25.0, 30.0) / 255.0;\n" +
                    "        }\n" +
                    "        float sAmp = uFieldAmp[i].z;\n" +
                    "        if (sAmp > 0.001) {\n" +                     // 强场色带
                    "            float n = nArr[i];\n" +                   // 复用位移段的湍流值
                    "            float l0 = luma(color.rgb);\n" +
                    "            float lm = 0.25 * (luma(texture2D(uScreenTex, uv + vec2(px.x, 0.0)).rgb) + luma(texture2D(uScreenTex, uv - vec2(px.x, 0.0)).rgb)\n" +
                    "                     + luma(texture2D(uScreenTex, uv + vec2(0.0, px.y)).rgb) + luma(texture2D(uScreenTex, uv - vec2(0.0, px.y)).rgb));\n" +
                    "            float lc = luma(texture2D(uScreenTex, uv).rgb);\n" +
                    "            float seam = clamp((lm - lc - 3.0) / 8.0, 0.0, 1.0);\n" + // 邻域比中心亮处视为接缝
                    "            float f = pow(clamp(1.0 - r / (46.0 * (1.0 + 0.44 * n)), 0.0, 1.0), 1.4);\n" + // 外缘随湍流起伏，平滑收边
                    "            float q = seam * f * (0.8 + 1.2 * n) * 2.0 * amp * sAmp * smoothstep(0.10, 0.45, damp);\n" +
                    "            vec3 p0 = grav ? vec3(25.0, 45.0, 120.0) / 255.0 : vec3(105.0, 15.0, 25.0) / 255.0;\n" + // 重力深蓝 / 斥力深红
                    "            vec3 p1 = grav ? vec3(55.0, 105.0, 225.0) / 255.0 : vec3(215.0, 45.0, 45.0) / 255.0;\n" + // 正蓝 / 亮红
                    "            vec3 p2 = grav ? vec3(175.0, 212.0, 255.0) / 255.0 : vec3(255.0, 165.0, 130.0) / 255.0;\n" + // 天青 / 浅橙粉
                    "            if (q > 0.55) color.rgb = color.rgb * 0.5 + p0 * 0.5;\n" +
                    "            if (q > 0.95) color.rgb = color.rgb * 0.3 + p1 * 0.7;\n" +
                    "            if (q > 1.45) color.rgb = p2;\n" +
                    "        }\n" +
                    "    }\n" +
                    "    gl_FragColor = color;\n" +
                    "}\n";

    /** 把场景画进 FBO 后做磁场合成；无场或无法合成时直接绘制背景。 */
    public void render(Camera camera, Runnable drawBackground) {
        // A null camera falls back to the main camera, so callers may pass null.
        if (camera == null) camera = Camera.main;
        // The back-buffer size, not the game's logical size, sizes the FBO so the scene copy
        // matches real pixels.
        final int screenW = Gdx.graphics.getBackBufferWidth(), screenH = Gdx.graphics.getBackBufferHeight();
        // Without a level there is no map to build the mask from, so the scene is drawn unwarped.
        if (screenW <= 0 || screenH <= 0 || Dungeon.level == null) {
            drawBackground.run();
            return;
        }
        // n counts the filled slots. Slots past n keep stale values from earlier frames, and the
        // shader ignores them through uCount.
        int n = 0;
        synchronized (MagneticFieldPass.class) {
            for (MagneticFieldEffect fx : FIELDS) {
                // Fields beyond MAX_FIELDS are skipped for this frame; only the first six in list
                // order are drawn.
                if (n >= MAX_FIELDS) break;
                fieldU[n * 4]     = fx.centerX();
                fieldU[n * 4 + 1] = fx.centerY();
                // The kind becomes 0 or 1 to match the shader's z<0.5 test for gravity.
                fieldU[n * 4 + 2] = fx.model().kind == MagneticFieldModel.Kind.GRAVITY ? 0f : 1f;
                fieldU[n * 4 + 3] = fx.scale();
                ampU[n * 4]     = fx.amplitude();
                ampU[n * 4 + 1] = fx.loopPhase();
                ampU[n * 4 + 2] = fx.strongAmp();
                // The w component is unused padding that keeps each slot a vec4.
                ampU[n * 4 + 3] = 0f;
                n++;
            }
        }
        // The list can be emptied between get and render, so an empty snapshot falls back to a
        // plain draw instead of compositing nothing.
        if (n == 0) {
            drawBackground.run();
            return;
        }
        // State is captured before any GL call here, and the finally block restores it even if
        // shader compilation or mask building throws.
        glState.capture();
        try {
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            ensureGl();
            updateMask();
            ensureFbo(screenW, screenH);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            // Rebinds the element array buffer saved in glState before the scene is drawn into the
            // FBO.
            Gdx.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, glState.prevElementArrayBuffer);
            Script.unuse();
            com.watabou.glwrap.Texture.clear();

            // 场景先画进 FBO
            sceneFbo.begin();
            // Scissor is off so the clear covers the whole FBO, and the opaque black clear gives a
            // defined colour wherever the scene draws nothing.
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            drawBackground.run();
            sceneFbo.end();

            // 回到原帧缓冲，全屏合成
            Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, glState.prevFbo);
            Gdx.gl.glViewport(glState.viewport[0], glState.viewport[1], glState.viewport[2], glState.viewport[3]);
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glDisable(GL20.GL_BLEND);
            shader.bind();
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            // Texture units 0, 1 and 2 must match the sampler numbers set right after each bind.
            sceneFbo.getColorBufferTexture().bind();
            shader.setUniformi("uScreenTex", 0);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
            maskTexture.bind();
            shader.setUniformi("uMapMaskTex", 1);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
            noiseTex.bind();
            shader.setUniformi("uNoiseTex", 2);
            camM4.set(camera.matrix);
            shader.setUniformMatrix("uCameraMatrix", camM4);
            shader.setUniformf("uCameraRect", camera.x, camera.y, camera.screenWidth(), camera.screenHeight());
            shader.setUniformf("uGameSize", Game.width, Game.height);
            // The mask has one pixel per tile, so the world size is the tile count times the tile
            // size in world units.
            shader.setUniformf("uMapWorldSize", maskW * DungeonTilemap.SIZE, maskH * DungeonTilemap.SIZE);
            shader.setUniformi("uCount", n);
            // All MAX_FIELDS slots are uploaded every frame; uCount alone limits which ones the
            // shader reads.
            shader.setUniform4fv("uField", fieldU, 0, MAX_FIELDS * 4);
            shader.setUniform4fv("uFieldAmp", ampU, 0, MAX_FIELDS * 4);
            quad.render(shader, GL20.GL_TRIANGLES);
        } finally {
            glState.restore();
        }
    }

    /**
     * Creates the shader, quad and noise texture on first use. A compile failure throws with the
     * shader log, and render's finally block still restores GL state.
     */
    private void ensureGl() {
        if (shader == null) {
            shader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            if (!shader.isCompiled()) {
                throw new RuntimeException("MagneticFieldPass shader compilation failed:\n" +
                        shader.getLog());
            }
        }
        if (quad == null) {
            float[] verts = {
                    -1, -1, 0, 0, 0,
                    1, -1, 0, 1, 0,
                    1, 1, 0, 1, 1,
                    -1, 1, 0, 0, 1
            };
            // Static mesh with four vertices and six indices, forming two triangles. Positions are
            // already in clip space, so the vertex shader applies no matrix. Texture v is 0 at the
            // bottom, matching the FBO colour texture.
            quad = new Mesh(true, 4, 6,
                    new VertexAttribute(VertexAttributes.Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE),
                    new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0"));
            quad.setVertices(verts);
            quad.setIndices(new short[]{0, 1, 2, 0, 2, 3});
        }
        if (noiseTex == null) { // 128 周期噪声纹理（wrap=Repeat）
            noiseTex = new Texture(Gdx.files.internal("effects/magnetic_field_noise.png"));
            // Linear filtering lets the fractional coordinates built in the shader's turb function
            // blend smoothly between noise texels.
            noiseTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            noiseTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        }
    }

    /**
     * The FBO is recreated only when the back-buffer size changes, and it has no depth buffer.
     */
    private void ensureFbo(int w, int h) {
        if (sceneFbo == null || sceneFbo.getWidth() != w || sceneFbo.getHeight() != h) {
            if (sceneFbo != null) sceneFbo.dispose();
            sceneFbo = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, false);
            // Nearest filtering makes undisplaced pixels copy exactly, and clamping keeps edge
            // samples from wrapping to the opposite side.
            sceneFbo.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            sceneFbo.getColorBufferTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        }
    }

    /** 位移锚点格：越界、带 0x10 地形标志或列出的地形编号。 */
    public static boolean isAnchorTile(int tile) {
        // Any id outside the flag table counts as an anchor, including the -1 that updateMask uses
        // when a map entry is missing.
        if (tile < 0 || tile >= Terrain.flags.length) return true;
        if ((Terrain.flags[tile] & Terrain.SOLID) != 0) return true;
        // Listed ids, including the bare numeric cases as they stand, are anchors even when they
        // are not solid.
        switch (tile) {
            case Terrain.CHASM:
            case Terrain.EMPTY_WELL:
            case Terrain.DOOR:
            case Terrain.OPEN_DOOR:
            case Terrain.ENTRANCE:
            case Terrain.EXIT:
            case Terrain.LOCKED_DOOR:
            case Terrain.PEDESTAL:
            case Terrain.BARRICADE:
            case Terrain.HIGH_GRASS:
            case Terrain.LOCKED_EXIT:
            case Terrain.UNLOCKED_EXIT:
            case 23:
            case Terrain.WELL:
            case Terrain.STATUE:
            case Terrain.STATUE_SP:
            case Terrain.BOOKSHELF:
            case Terrain.ALCHEMY:
            case Terrain.FURROWED_GRASS:
            case Terrain.CRYSTAL_DOOR:
            case Terrain.REGION_DECO:
            case Terrain.REGION_DECO_ALT:
            case Terrain.CUSTOM_DECO:
            case 36:
            case Terrain.ENTRANCE_SP:
            case 99:
            case 100:
                return true;
            default:
                return false;
        }
    }

    /** 掩码每 0.5s（或关卡/尺寸变化时）重建：实心格、锚点格与实体道具格为源，
     *  BFS 求各格离源的步数写入 R，已探索写入 G。 */
    private void updateMask() {
        // Reads the current level's size; total is the cell count used to size the BFS arrays and
        // loops.
        final int w = Dungeon.level.width(), h = Dungeon.level.height(), total = w * h;
        final boolean resized = maskTexture == null || maskW != w || maskH != h;
        // Skips the rebuild when the size and level object are unchanged, less than 0.5s has
        // passed, and the clock has not gone backwards. Example: built at 10.0, skipped at 10.3,
        // rebuilt at 10.5 or after any reset of Game.timeTotal below 10.0.
        if (!resized && lastMaskLevel == Dungeon.level && lastMaskTime >= 0f
                && Game.timeTotal - lastMaskTime < 0.5f && Game.timeTotal >= lastMaskTime) return;
        lastMaskLevel = Dungeon.level; lastMaskTime = Game.timeTotal;
        if (resized) {
            // Texture and pixmap are replaced together, because the texture data wraps this exact
            // pixmap.
            if (maskTexture != null) { maskTexture.dispose(); maskPixmap.dispose(); }
            maskW = w; maskH = h;
            maskPixmap = new Pixmap(w, h, Pixmap.Format.RGBA8888);
            // The flags turn off mipmaps, keep the pixmap alive rather than disposing it, and mark
            // the texture managed.
            maskTexture = new Texture(new PixmapTextureData(maskPixmap, Pixmap.Format.RGBA8888, false, false, true));
            // Linear filtering lets wallDampAt get a gradient between tile centres, while isWallAt
            // samples exact tile centres.
            maskTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            maskTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            distBuffer = new int[total];
            queueBuffer = new int[total];
        }
        // Half of the max value acts as infinity, and adding 1 to it cannot overflow.
        Arrays.fill(distBuffer, Integer.MAX_VALUE / 2);
        int qHead = 0, qTail = 0;
        final boolean[] solid = Dungeon.level.solid, vis = Dungeon.level.visited;
        final boolean[] mapped = Dungeon.level.mapped;
        final int[] map = Dungeon.level.map;
        // BFS 源：solid + anchor + 实体道具格
        for (int i = 0; i < total; i++) {
            // A missing map entry becomes -1, which isAnchorTile treats as an anchor.
            int t = map != null && i < map.length ? map[i] : -1;
            boolean s = solid != null && i < solid.length && solid[i];
            boolean prop = Dungeon.level.isSolidPropCell(i);
            if (s || isAnchorTile(t) || prop) {
                distBuffer[i] = 0;
                queueBuffer[qTail++] = i;
            }
        }
        // Every step costs 1, so a cell's first assigned distance is final. Each cell enters the
        // queue at most once, which keeps qTail within total.
        while (qHead < qTail) {
            int cur = queueBuffer[qHead++], cx = cur % w, cy = cur / w;
            // Four-way neighbours; -1 marks a side that would leave the grid or wrap to the next
            // row.
            final int[] nb = {
                    cx > 0     ? cur - 1 : -1, cx < w - 1 ? cur + 1 : -1,
                    cy > 0     ? cur - w : -1, cy < h - 1 ? cur + w : -1
            };
            for (int nc : nb) {
                if (nc < 0) continue;
                if (distBuffer[nc] > distBuffer[cur] + 1) { distBuffer[nc] = distBuffer[cur] + 1; queueBuffer[qTail++] = nc; }
            }
        }
        for (int i = 0; i < total; i++) {
            // Distance is clamped to three levels: an anchor is 0, one step is 0.7, and anything
            // farther is 1. Example: 0.7·255+0.5 gives an R of 178.
            float d = distBuffer[i] == 0 ? 0f : (distBuffer[i] == 1 ? 0.7f : 1.0f);
            // Mapped or visited cells count as explored, and unexplored cells get G=0, which the
            // shader treats as wall.
            boolean seen = (mapped != null && mapped[i]) || (vis != null && vis[i]);
            int r = (int)(d * 255f + 0.5f);
            // RGBA8888 packing puts R in the top byte and G in the next, leaves B at 0 and sets
            // alpha to 255.
            maskPixmap.drawPixel(i % w, i / w, (r << 24) | ((seen ? 255 : 0) << 16) | 0xFF);
        }
        // Re-uploads the pixmap into the existing texture storage instead of allocating a new
        // texture each rebuild.
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, maskTexture.getTextureObjectHandle());
        Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, w, h,
                maskPixmap.getGLFormat(), maskPixmap.getGLType(), maskPixmap.getPixels());
    }

    /**
     * Frees every GL object and nulls its field, so ensureGl, ensureFbo and updateMask would
     * rebuild them on the next render.
     */
    public void dispose() {
        if (sceneFbo != null)  { sceneFbo.dispose();  sceneFbo = null; }
        if (shader != null)    { shader.dispose();    shader = null; }
        if (quad != null)      { quad.dispose();      quad = null; }
        if (noiseTex != null)  { noiseTex.dispose();  noiseTex = null; }
        if (maskTexture != null) { maskTexture.dispose(); maskTexture = null; }
        if (maskPixmap != null)  { maskPixmap.dispose();  maskPixmap = null; }
        Quad.bindIndices();    // 复位 noosa 侧的 GL 绑定
        Script.unuse();
        com.watabou.glwrap.Texture.clear();
    }
}
