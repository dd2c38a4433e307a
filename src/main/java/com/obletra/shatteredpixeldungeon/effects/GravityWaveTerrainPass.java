/*
 * Distorts the already-drawn dungeon background with a short-lived wave centred on a chest point.
 * The background is first drawn into an off-screen framebuffer, then a full-screen shader pass
 * resamples it with displacement, shading and glint read from an 8x8 frame atlas. activate, update
 * and setManualTime drive a timer that picks the atlas frame and the shader's time curves, and the
 * setters feed position, box size and glint colour straight into uniforms. Per-level damping comes
 * from a mask texture built by a flood fill over the level's solid cells. Each render captures GL
 * state first and restores it in a finally block, and dispose frees the GL objects created lazily
 * on first render.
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
import com.badlogic.gdx.utils.Disposable;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.glscripts.Script;
import com.watabou.glwrap.Quad;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public class GravityWaveTerrainPass implements Disposable {

    /**
     * Passes the quad's corners through unchanged, so the mesh must already be in clip space; its
     * texture coordinates become the screen UVs used by the fragment stage.
     */
    private static final String VERTEX_SHADER =
        "attribute vec4 a_position;\n" +
        "attribute vec2 a_texCoord0;\n" +
        "varying vec2 vTexCoord;\n" +
        "void main() {\n" +
        "    vTexCoord = a_texCoord0;\n" +
        "    gl_Position = a_position;\n" +
        "}\n";

    /**
     * For each fragment the shader first discards pixels outside the camera's viewport and inverts
     * the camera matrix to get a world position. Inside the box around the chest, it reads
     * displacement (r,g), relief (b) and glint strength (a) from two blended atlas frames. It
     * damps these near walls and shortens any displacement that would sample a wall tile. It then
     * resamples the scene, darkens a well around the chest and adds a glint that grows until time
     * 0.70 and decays afterwards. Time and frame index both come from Java; the shader never
     * advances them.
     */
    private static final String FRAGMENT_SHADER =
        "#ifdef GL_ES\n" +
        "precision highp float;\n" +
        "#endif\n" +
        "\n" +
        "varying vec2 vTexCoord;\n" +
        "\n" +
        "uniform sampler2D uScreenTex;\n" +
        "uniform sampler2D uMapMaskTex;\n" +
        "uniform sampler2D uSimAtlasTex;\n" +
        "\n" +
        "uniform vec2 uHeroChest;\n" +
        "uniform float uHalfBox;\n" +
        "uniform vec3 uGlintColor;\n" +
        "uniform mat4 uCameraMatrix;\n" +
        "uniform vec4 uCameraRect;\n" +
        "uniform vec2 uGameSize;\n" +
        "uniform vec2 uMapTiles;\n" +
        "uniform vec2 uMapWorldSize;\n" +
        "\n" +
        "uniform float uTime;\n" +
        "uniform float uFrameIndex;\n" +
        "uniform int uUseFixtureDamping;\n" +
        "\n" +
        "const float PI = 3.14159265358979323846;\n" +
        "\n" +
        "float smooth_step(float e0, float e1, float x) {\n" +
        "    float t = clamp((x - e0) / (e1 - e0), 0.0, 1.0);\n" +
        "    return t * t * (3.0 - 2.0 * t);\n" +
        "}\n" +
        "\n" +
        "void main() {\n" +
        "    vec2 screenUV = vTexCoord;\n" +
        "    vec2 ndc = screenUV * 2.0 - 1.0;\n" +
        "\n" +
        "    float invW2 = 2.0 / uGameSize.x;\n" +
        "    float invH2 = 2.0 / uGameSize.y;\n" +
        "    float camXMin = -1.0 + uCameraRect.x * invW2;\n" +
        "    float camXMax = camXMin + uCameraRect.z * invW2;\n" +
        "    float camYMax = 1.0 - uCameraRect.y * invH2;\n" +
        "    float camYMin = camYMax - uCameraRect.w * invH2;\n" +
        "\n" +
        "    if (ndc.x < camXMin || ndc.x > camXMax || ndc.y < camYMin || ndc.y > camYMax) {\n" +
        "        discard;\n" +
        "    }\n" +
        "\n" +
        "    vec2 worldPos;\n" +
        "    worldPos.x = (ndc.x - uCameraMatrix[3][0]) / uCameraMatrix[0][0];\n" +
        "    worldPos.y = (ndc.y - uCameraMatrix[3][1]) / uCameraMatrix[1][1];\n" +
        "\n" +
        "    float dx = worldPos.x - uHeroChest.x;\n" +
        "    float dy = worldPos.y - uHeroChest.y;\n" +
        "    float r_dist = sqrt(dx * dx + dy * dy) + 1e-5;\n" +
        "\n" +
        "    float fieldUx = 0.0;\n" +
        "    float fieldUy = 0.0;\n" +
        "    float hillShading = 0.0;\n" +
        "    float Tact = 0.0;\n" +
        "\n" +
        "    float halfBox = uHalfBox > 0.0 ? uHalfBox : 72.0;\n" +
        "    float fullBox = halfBox * 2.0;\n" +
        "    if (abs(dx) < halfBox && abs(dy) < halfBox) {\n" +
        "        vec2 boxUV = vec2((dx + halfBox) / fullBox, (dy + halfBox) / fullBox);\n" +
        "        vec2 clampedBoxUV = clamp(boxUV, vec2(0.5 / 144.0), vec2(1.0 - 0.5 / 144.0));\n" +
        "        float fIdx = clamp(uFrameIndex, 0.0, 59.0);\n" +
        "        float f0 = floor(fIdx);\n" +
        "        float f1 = min(59.0, f0 + 1.0);\n" +
        "        float fBlend = fract(fIdx);\n" +
        "\n" +
        "        float col0 = mod(f0, 8.0);\n" +
        "        float row0 = floor(f0 / 8.0);\n" +
        "        vec2 uv0 = (vec2(col0, row0) + clampedBoxUV) / 8.0;\n" +
        "\n" +
        "        float col1 = mod(f1, 8.0);\n" +
        "        float row1 = floor(f1 / 8.0);\n" +
        "        vec2 uv1 = (vec2(col1, row1) + clampedBoxUV) / 8.0;\n" +
        "\n" +
        "        vec4 s0 = texture2D(uSimAtlasTex, uv0);\n" +
        "        vec4 s1 = texture2D(uSimAtlasTex, uv1);\n" +
        "        vec4 s = mix(s0, s1, fBlend);\n" +
        "\n" +
        "        fieldUx = (s.r * 255.0 - 128.0) * (8.0 / 127.0);\n" +
        "        fieldUy = (s.g * 255.0 - 128.0) * (8.0 / 127.0);\n" +
        "        hillShading = (s.b * 255.0 - 128.0) * (0.5 / 127.0);\n" +
        "        Tact = s.a;\n" +
        "    }\n" +
        "\n" +
        "    float wall_damp = 1.0;\n" +
        "    float wall_crest_damp = 1.0;\n" +
        "    if (uUseFixtureDamping == 1) {\n" +
        "        float dt = smooth_step(16.0, 32.0, worldPos.y);\n" +
        "        float db = smooth_step(144.0, 128.0, worldPos.y);\n" +
        "        float dl = smooth_step(16.0, 32.0, worldPos.x);\n" +
        "        float dr = smooth_step(224.0, 208.0, worldPos.x);\n" +
        "        wall_damp = dt * db * dl * dr;\n" +
        "        wall_crest_damp = 0.5 + 0.5 * dt;\n" +
        "    } else {\n" +
        "        vec2 maskUV = clamp(worldPos / uMapWorldSize, 0.0, 1.0);\n" +
        "        vec4 maskData = texture2D(uMapMaskTex, maskUV);\n" +
        "        wall_damp = maskData.r;\n" +
        "        wall_crest_damp = 0.5 + 0.5 * wall_damp;\n" +
        "    }\n" +
        "\n" +
        "    float Dx = fieldUx * wall_damp;\n" +
        "    float Dy = fieldUy * wall_damp;\n" +
        "\n" +
        "    if (wall_damp <= 0.001) {\n" +
        "        gl_FragColor = texture2D(uScreenTex, screenUV);\n" +
        "        return;\n" +
        "    }\n" +
        "\n" +
        "    if (uUseFixtureDamping == 0) {\n" +
        "        vec2 D = vec2(Dx, Dy);\n" +
        "        vec2 srcPos = worldPos + D;\n" +
        "        bool isWall = false;\n" +
        "        if (srcPos.x < 0.0 || srcPos.y < 0.0 || srcPos.x >= uMapWorldSize.x || srcPos.y >= uMapWorldSize.y) {\n" +
        "            isWall = true;\n" +
        "        } else {\n" +
        "            vec2 srcUV = (floor(srcPos / 16.0) + 0.5) / uMapTiles;\n" +
        "            vec4 srcMask = texture2D(uMapMaskTex, srcUV);\n" +
        "            if (srcMask.r < 0.001 || srcMask.g < 0.5 || srcMask.b < 0.5) {\n" +
        "                isWall = true;\n" +
        "            }\n" +
        "        }\n" +
        "        if (isWall) {\n" +
        "            float lo = 0.0; float hi = 1.0;\n" +
        "            for (int step = 0; step < 4; step++) {\n" +
        "                float mid = (lo + hi) * 0.5;\n" +
        "                vec2 midPos = worldPos + D * mid;\n" +
        "                bool midWall = false;\n" +
        "                if (midPos.x < 0.0 || midPos.y < 0.0 || midPos.x >= uMapWorldSize.x || midPos.y >= uMapWorldSize.y) {\n" +
        "                    midWall = true;\n" +
        "                } else {\n" +
        "                    vec2 midUV = (floor(midPos / 16.0) + 0.5) / uMapTiles;\n" +
        "                    vec4 midMask = texture2D(uMapMaskTex, midUV);\n" +
        "                    if (midMask.r < 0.001 || midMask.g < 0.5 || midMask.b < 0.5) {\n" +
        "                        midWall = true;\n" +
        "                    }\n" +
        "                }\n" +
        "                if (midWall) hi = mid; else lo = mid;\n" +
        "            }\n" +
        "            Dx = D.x * (lo * 0.90);\n" +
        "            Dy = D.y * (lo * 0.90);\n" +
        "        }\n" +
        "    }\n" +
        "\n" +
        "    vec2 dNdc = vec2(Dx * uCameraMatrix[0][0], Dy * uCameraMatrix[1][1]);\n" +
        "    vec2 dUV = dNdc * 0.5;\n" +
        "    vec2 sampleUV = clamp(screenUV + dUV, 0.0005, 0.9995);\n" +
        "\n" +
        "    vec4 color = texture2D(uScreenTex, sampleUV);\n" +
        "\n" +
        "    float well_depth_t = (uTime <= 0.70) ? (0.35 * 0.5 * (1.0 - cos(PI * uTime / 0.70))) : (0.35 * exp(-22.0 * max(0.0, uTime - 0.70)));\n" +
        "    float well_spatial = pow(clamp(1.0 - (r_dist / (halfBox * 0.30)), 0.0, 1.0), 1.5);\n" +
        "    float well_dim = 1.0 - well_depth_t * well_spatial;\n" +
        "\n" +
        "    float relief = clamp(1.0 + 3.6 * hillShading, 0.75, 1.50);\n" +
        "    color.rgb *= (relief * well_dim);\n" +
        "\n" +
        "    vec3 glint_col = (uGlintColor.r > 0.0 || uGlintColor.g > 0.0 || uGlintColor.b > 0.0)\n" +
        "            ? uGlintColor\n" +
        "            : vec3(170.0 / 255.0, 215.0 / 255.0, 255.0 / 255.0);\n" +
        "    if (uTime <= 0.70) {\n" +
        "        float c_in = 0.5 * (1.0 - cos(PI * uTime / 0.70));\n" +
        "        float emission = Tact * pow(c_in, 1.5) * 0.20 * wall_crest_damp;\n" +
        "        color.rgb += emission * glint_col * 0.75;\n" +
        "    } else {\n" +
        "        float tau = uTime - 0.70;\n" +
        "        float decay = exp(-4.2 * tau);\n" +
        "        float stone_luma = dot(color.rgb, vec3(0.299, 0.587, 0.114)) * 255.0;\n" +
        "        float crack_mask = clamp((stone_luma - 26.0) / 24.0, 0.0, 1.0);\n" +
        "        float facet_shine = clamp(0.4 + 2.4 * max(0.0, hillShading), 0.0, 2.0);\n" +
        "        float emission = Tact * crack_mask * facet_shine * pow(decay, 0.6) * 0.36 * wall_crest_damp;\n" +
        "        color.rgb += emission * glint_col;\n" +
        "    }\n" +
        "\n" +
        "    gl_FragColor = vec4(clamp(color.rgb, 0.0, 1.0), 1.0);\n" +
        "}\n";

    /**
     * Created on first render by ensureGlResources and kept until dispose; null means not yet
     * created.
     */
    private ShaderProgram shader;
    private Mesh fullScreenQuad;
    /**
     * Off-screen copy of the background, sized to the back buffer by ensureFbo and recreated
     * whenever that size changes.
     */
    private FrameBuffer sceneFbo;
    
    /**
     * Per-tile mask rebuilt on every render that uses level damping: red is wall damping, green is
     * mapped or visited, blue is in hero view. maskPixmap is its CPU copy, and the tile dimensions
     * record the size it was built for, so a level of another size triggers reallocation.
     */
    private Texture maskTexture;
    private Pixmap maskPixmap;
    private int maskWidthTiles = 0;
    private int maskHeightTiles = 0;
    
    // Fallback 1x1 white mask texture, used when no level mask applies
    private Texture defaultWhiteMask;
    /**
     * The white texture's managed data is built from this pixmap without disposing it, so the
     * pixmap must outlive the texture; dispose frees both.
     */
    private Pixmap defaultWhitePixmap;
    
    // The precomputed 8x8 atlas texture (gravity_wave_field.png)
    private Texture simAtlasTexture;
    /**
     * Bound instead of simAtlasTexture when the atlas file is absent or loading it throws.
     */
    private Texture defaultNeutralAtlas;

    // Reusable buffers for the distance-to-wall flood fill
    private int[] distBuffer;
    /**
     * Sized to the level's tile count. queueBuffer cannot overflow because a cell is enqueued only
     * when its distance strictly drops, which with unit steps from distance-0 sources happens at
     * most once per cell.
     */
    private int[] queueBuffer;
    
    /**
     * Cleared by update once the timer passes 2.0; render does not check it, and isActive exposes
     * it.
     */
    private boolean active = false;
    private float heroChestX = 0f;
    private float heroChestY = 0f;
    /**
     * Half the side, in world units, of the square around the chest that maps onto one atlas
     * frame; the shader substitutes 72 when this is zero or negative.
     */
    private float halfBox = 72.0f;
    /**
     * All three at zero make the shader fall back to its built-in pale blue glint.
     */
    private float glintR = 0f, glintG = 0f, glintB = 0f;
    
    private double currentTime = 0;
    /**
     * Once setManualTime turns this on it stays on, because activate does not clear it; update
     * then never advances or expires the timer.
     */
    private boolean manualTimeMode = false;
    
    /**
     * Reused each render to copy the camera matrix into the uniform without allocating.
     */
    private final Matrix4 camM4 = new Matrix4();
    private final GLState glState = new GLState();

    /**
     * Snapshot of each GL binding and flag the pass changes: framebuffer, viewport, scissor,
     * blend, clear colour, program, texture units 0 to 2 and both buffer bindings. A render
     * therefore leaves them as it found them.
     */
    static class GLState {
        int prevFbo;
        final int[] viewport = new int[4];
        boolean scissorEnabled;
        final int[] scissorBox = new int[4];
        boolean blendEnabled;
        int blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha;
        int blendEqRgb, blendEqAlpha;
        final float[] clearColor = new float[4];
        int prevProgram;
        int prevActiveTex;
        int prevTex0, prevTex1, prevTex2; // Captured for units 0, 1, and 2
        int prevArrayBuffer;
        int prevElementArrayBuffer;

        /**
         * Direct, native-order buffers as the GL query calls require; 64 bytes hold 16 values,
         * enough for the four-value viewport, scissor box and clear colour queries.
         */
        private final IntBuffer ib = ByteBuffer.allocateDirect(64)
                .order(ByteOrder.nativeOrder()).asIntBuffer();
        private final FloatBuffer fb = ByteBuffer.allocateDirect(64)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        /**
         * Reading each unit's texture binding requires switching the active unit, so the unit that
         * was active on entry is reselected right after the three reads.
         */
        void capture() {
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_FRAMEBUFFER_BINDING, ib); prevFbo = ib.get(0);
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_VIEWPORT, ib); ib.get(viewport);
            scissorEnabled = Gdx.gl.glIsEnabled(GL20.GL_SCISSOR_TEST);
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_SCISSOR_BOX, ib); ib.get(scissorBox);
            blendEnabled = Gdx.gl.glIsEnabled(GL20.GL_BLEND);
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_BLEND_SRC_RGB, ib); blendSrcRgb = ib.get(0);
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_BLEND_DST_RGB, ib); blendDstRgb = ib.get(0);
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_BLEND_SRC_ALPHA, ib); blendSrcAlpha = ib.get(0);
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_BLEND_DST_ALPHA, ib); blendDstAlpha = ib.get(0);
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_BLEND_EQUATION_RGB, ib); blendEqRgb = ib.get(0);
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_BLEND_EQUATION_ALPHA, ib); blendEqAlpha = ib.get(0);
            fb.position(0); Gdx.gl.glGetFloatv(GL20.GL_COLOR_CLEAR_VALUE, fb); fb.get(clearColor);
            
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_CURRENT_PROGRAM, ib); prevProgram = ib.get(0);
            
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_ACTIVE_TEXTURE, ib); prevActiveTex = ib.get(0);
            
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_TEXTURE_BINDING_2D, ib); prevTex0 = ib.get(0);
            
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_TEXTURE_BINDING_2D, ib); prevTex1 = ib.get(0);
            
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_TEXTURE_BINDING_2D, ib); prevTex2 = ib.get(0);
            
            Gdx.gl.glActiveTexture(prevActiveTex); // Restore active texture unit immediately
            
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_ARRAY_BUFFER_BINDING, ib); prevArrayBuffer = ib.get(0);
            ib.position(0); Gdx.gl.glGetIntegerv(GL20.GL_ELEMENT_ARRAY_BUFFER_BINDING, ib); prevElementArrayBuffer = ib.get(0);
        }

        /**
         * Texture units are rebound from 2 down to 0, and only then is the saved active unit
         * reselected, so the caller's unit ends up current. Buffer bindings are restored after the
         * program and framebuffer.
         */
        void restore() {
            Gdx.gl.glUseProgram(prevProgram);
            Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, prevFbo);
            Gdx.gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            
            if (scissorEnabled) {
                Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
                Gdx.gl.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            } else {
                Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            }
            
            if (blendEnabled) {
                Gdx.gl.glEnable(GL20.GL_BLEND);
            } else {
                Gdx.gl.glDisable(GL20.GL_BLEND);
            }
            Gdx.gl.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
            Gdx.gl.glBlendEquationSeparate(blendEqRgb, blendEqAlpha);
            Gdx.gl.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);

            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, prevTex2);
            
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, prevTex1);

            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, prevTex0);
            
            Gdx.gl.glActiveTexture(prevActiveTex);
            
            Gdx.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, prevArrayBuffer);
            Gdx.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, prevElementArrayBuffer);
            
            // After the raw GL restore, noosa's Script and Texture helpers are reset as well, so
            // they do not rely on bindings this pass changed.
            Script.unuse();
            com.watabou.glwrap.Texture.clear();
        }
    }

    /**
     * Lazily creates each GL object that is still missing; every block checks its own field, so
     * after a failure only what is still null is retried. A shader that fails to compile throws
     * with the GL log, and renderInternal's finally still restores state.
     */
    private void ensureGlResources() {
        if (shader == null) {
            shader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            if (!shader.isCompiled()) {
                throw new RuntimeException("GravityWaveTerrainPass shader compilation failed:\n" + shader.getLog());
            }
        }
        
        if (fullScreenQuad == null) {
            // Five floats per vertex: clip-space x, y, z, then u, v. Corner (-1,-1) maps to UV
            // (0,0) and (1,1) to (1,1), so screen UV spans the same area as clip space.
            float[] verts = {
                -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
                 1.0f, -1.0f, 0.0f, 1.0f, 0.0f,
                 1.0f,  1.0f, 0.0f, 1.0f, 1.0f,
                -1.0f,  1.0f, 0.0f, 0.0f, 1.0f
            };
            short[] indices = {
                0, 1, 2,
                0, 2, 3
            };
            // Static mesh of four vertices and six indices forming two triangles; the attribute
            // names match the vertex shader's inputs.
            fullScreenQuad = new Mesh(true, 4, 6,
                    new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                    new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0"));
            fullScreenQuad.setVertices(verts);
            fullScreenQuad.setIndices(indices);
        }
        
        if (defaultWhiteMask == null) {
            defaultWhitePixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            defaultWhitePixmap.setColor(1f, 1f, 1f, 1f);
            defaultWhitePixmap.fill();
            // Managed texture data built from the pixmap without disposing it, which is why the
            // pixmap is kept in a field.
            PixmapTextureData td = new PixmapTextureData(defaultWhitePixmap, Pixmap.Format.RGBA8888, false, false, true);
            defaultWhiteMask = new Texture(td);
            defaultWhiteMask.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
        
        if (simAtlasTexture == null) {
            try {
                // Loaded only if the internal file exists. Any throwable during the check or load
                // is swallowed, leaving simAtlasTexture null so the neutral texture is made below.
                // Linear filtering lets the shader blend texels, and clamping keeps edge samples
                // inside the atlas.
                if (Gdx.files != null && Gdx.files.internal("effects/gravity_wave_field.png").exists()) {
                    simAtlasTexture = new Texture(Gdx.files.internal("effects/gravity_wave_field.png"));
                    simAtlasTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                    simAtlasTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                }
            } catch (Throwable ignored) {}
            
            // Reached only while the atlas is null and no neutral texture exists yet; once made,
            // the neutral texture stays until dispose.
            if (simAtlasTexture == null && defaultNeutralAtlas == null) {
                Pixmap neutralPix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
                // Mid-grey (128) in RGB decodes to zero displacement and shading, alpha 0 gives no glint
                neutralPix.drawPixel(0, 0, 0x80808000);
                defaultNeutralAtlas = new Texture(neutralPix);
                defaultNeutralAtlas.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                neutralPix.dispose();
            }
        }
    }

    /**
     * Starts a new wave: time goes back to zero and update resumes counting, unless manual time
     * mode was set earlier.
     */
    public void activate(float heroChestX, float heroChestY) {
        this.heroChestX = heroChestX;
        this.heroChestY = heroChestY;
        this.currentTime = 0;
        this.active = true;
    }

    /**
     * Sets the time directly; from then on update leaves currentTime alone and never deactivates
     * the pass.
     */
    public void setManualTime(double time) {
        this.currentTime = time;
        this.manualTimeMode = true;
    }

    /**
     * Advances only while active and not in manual mode. Example: at 60 frames per second, with
     * delta about 0.0167, the call that pushes the total past 2.0 (about the 121st) also clears
     * active.
     */
    public void update(float delta) {
        if (!active) return;
        if (!manualTimeMode) {
            currentTime += delta;
            if (currentTime > 2.0) {
                active = false;
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setHeroChest(float x, float y) {
        this.heroChestX = x;
        this.heroChestY = y;
    }

    public void setHalfBox(float halfBox) {
        this.halfBox = halfBox;
    }

    public void setGlintColor(float r, float g, float b) {
        this.glintR = r;
        this.glintG = g;
        this.glintB = b;
    }

    public void render(Camera camera) {
        render(camera, null);
    }

    /**
     * Uses the stored chest point, time and level mask, and a null camera falls back to
     * Camera.main. drawBackground runs inside the off-screen framebuffer; if it is null, the
     * captured scene stays plain black.
     */
    public void render(Camera camera, Runnable drawBackground) {
        if (camera == null) camera = Camera.main;
        
        renderInternal(camera, heroChestX, heroChestY, currentTime, false, null, maskWidthTiles, maskHeightTiles, drawBackground);
    }

    /**
     * Draws with every input given explicitly instead of the stored chest point and time: fixture
     * damping, a caller-supplied mask and explicit tile counts. The stored halfBox and glint
     * colour still apply.
     */
    public void renderReview(Camera camera, float chestX, float chestY, double time, boolean useFixtureDamping, Texture customMaskTex, int mapWTiles, int mapHTiles, Runnable drawBackground) {
        renderInternal(camera, chestX, chestY, time, useFixtureDamping, customMaskTex, mapWTiles, mapHTiles, drawBackground);
    }

    /**
     * A zero-sized back buffer returns before any state is captured. Otherwise it captures state,
     * creates resources, refreshes the level mask when neither fixture damping nor a custom mask
     * is used, and draws the background into sceneFbo. It then returns to the caller's framebuffer
     * and viewport and draws the shader quad; the finally restore runs even if a step throws.
     */
    private void renderInternal(Camera camera, float chestX, float chestY, double time, boolean useFixtureDamping, Texture customMaskTex, int mapWTiles, int mapHTiles, Runnable drawBackground) {
        int screenW = Gdx.graphics.getBackBufferWidth();
        int screenH = Gdx.graphics.getBackBufferHeight();
        if (screenW <= 0 || screenH <= 0) return;

        glState.capture();
        try {
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0); // Work on unit 0 while creating and updating textures

            ensureGlResources();
            
            // Only here do the level mask dimensions replace the passed tile counts. With a custom
            // mask the caller's counts are used, and zero counts fall back below to the level size
            // or 15x10.
            if (!useFixtureDamping && customMaskTex == null) {
                updateMapMaskFromLevel();
                mapWTiles = maskWidthTiles;
                mapHTiles = maskHeightTiles;
            }

            ensureFbo(screenW, screenH);
            
            // Before binding sceneFbo, reset active texture to unit 0 and rebind the previously bound EBO
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            Gdx.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, glState.prevElementArrayBuffer);
            Script.unuse();

            com.watabou.glwrap.Texture.clear();
            
            // Render current background to off-screen Scene FBO
            sceneFbo.begin();
            // Scissor is turned off so the clear covers the whole framebuffer; with an opaque
            // black clear, areas drawBackground leaves empty read as black in the shader.
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            
            if (drawBackground != null) {
                drawBackground.run();
            }
            
            sceneFbo.end();

            // Restore the framebuffer and viewport captured on entry
            Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, glState.prevFbo);
            Gdx.gl.glViewport(glState.viewport[0], glState.viewport[1], glState.viewport[2], glState.viewport[3]);

            // Calculate floating frame index from physical time
            float frameIdx = (float) GravityWaveModel.getFrameIndex(time);

            // Render Gravity Wave background shader pass
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            // Blending is off, so the quad replaces screen pixels outright. The shader writes
            // alpha 1 and discards fragments outside the camera rectangle, which leaves those
            // pixels untouched.
            Gdx.gl.glDisable(GL20.GL_BLEND);

            shader.bind();

            // Bind sceneFbo background (Unit 0)
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            // Because ensureFbo sets nearest filtering, a zero displacement returns the scene's
            // own pixel unchanged.
            sceneFbo.getColorBufferTexture().bind();
            shader.setUniformi("uScreenTex", 0);

            // Bind actual tile dungeon mask texture (Unit 1)
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
            // Priority is the caller's mask, then the level mask unless fixture damping is on,
            // then the white texture. With fixture damping the shader never samples this unit.
            if (customMaskTex != null) {
                customMaskTex.bind();
            } else if (maskTexture != null && !useFixtureDamping) {
                maskTexture.bind();
            } else {
                defaultWhiteMask.bind();
            }
            shader.setUniformi("uMapMaskTex", 1);

            // Bind simAtlasTex (Unit 2)
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
            // The white fallback is reached only if neither atlas exists; white decodes to the
            // largest positive displacement and full glint strength.
            if (simAtlasTexture != null) {
                simAtlasTexture.bind();
            } else if (defaultNeutralAtlas != null) {
                defaultNeutralAtlas.bind();
            } else {
                defaultWhiteMask.bind();
            }
            shader.setUniformi("uSimAtlasTex", 2);

            // Camera and window custom matrices for correct mapping
            camM4.set(camera.matrix);
            // The shader inverts only this matrix's diagonal scale and translation column, for
            // example worldX = (ndcX - m[3][0]) / m[0][0]. It turns a world displacement back into
            // UV by multiplying by the same scale and halving, since NDC spans 2 units where UV
            // spans 1.
            shader.setUniformMatrix("uCameraMatrix", camM4);
            // The shader turns this rectangle in game pixels into an NDC window. With Game.width
            // 240, camera.x 0 and width 240, the window is -1 to 1; a camera at x 60 with width
            // 120 keeps ndc.x from -0.5 to 0.5 and discards the rest.
            shader.setUniformf("uCameraRect", camera.x, camera.y, camera.screenWidth(), camera.screenHeight());
            shader.setUniformf("uGameSize", Game.width, Game.height);

            // Fragments within halfBox of this world point on both axes read the atlas; all others
            // get zero displacement, shading and glint.
            shader.setUniformf("uHeroChest", chestX, chestY);
            // With the default 72 the box spans 144 world units. The shader clamps box UV half of
            // 1/144 in from each edge, which keeps every lookup inside its own atlas cell.
            shader.setUniformf("uHalfBox", halfBox);
            shader.setUniformf("uGlintColor", glintR, glintG, glintB);
            // Drives two curves. The well deepens as 0.175*(1 - cos(pi*t/0.7)), reaching 0.35 at t
            // = 0.70, then falls as 0.35*exp(-22*(t - 0.70)), about 0.039 at t = 0.80. The glint
            // rises on the same cosine until 0.70 and afterwards decays as exp(-4.2*(t - 0.70))
            // raised to 0.6.
            shader.setUniformf("uTime", (float)time);
            // The shader clamps this to 0..59 and finds frame f at column f mod 8, row floor(f/8).
            // Frame 13.25 mixes 75 percent of column 5, row 1 with 25 percent of column 6, row 1.
            // Bytes decode as (v - 128) * 8/127, so 255 gives +8 world units of displacement.
            shader.setUniformf("uFrameIndex", frameIdx);
            // With 1, a fixed world rectangle replaces the mask and the wall-hit search is
            // skipped. Damping ramps 0 to 1 as x goes 16 to 32 or 224 down to 208, and as y goes
            // 16 to 32 or 144 down to 128. With 0, the mask's red channel is used instead.
            shader.setUniformi("uUseFixtureDamping", useFixtureDamping ? 1 : 0);
            
            // The 15 by 10 fallback applies only when no size was passed or built and no level is
            // loaded.
            float tilesW = mapWTiles > 0 ? mapWTiles : (Dungeon.level != null ? Dungeon.level.width() : 15);
            float tilesH = mapHTiles > 0 ? mapHTiles : (Dungeon.level != null ? Dungeon.level.height() : 10);
            // A displacement whose source is off the map or on a wall, unmapped or out-of-view
            // tile triggers a four-step bisection. The result keeps 90 percent of the last clear
            // fraction: if 0.5 and 0.4375 hit walls but 0.25 and 0.375 are clear, the displacement
            // becomes 0.3375 of its full length.
            shader.setUniformf("uMapTiles", tilesW, tilesH);
            shader.setUniformf("uMapWorldSize", tilesW * DungeonTilemap.SIZE, tilesH * DungeonTilemap.SIZE);

            // Draw a full-screen quad using the Mesh
            fullScreenQuad.render(shader, GL20.GL_TRIANGLES);

        } finally {
            glState.restore();
        }
    }

    /**
     * Reallocates only when the back buffer size changes, disposing the old framebuffer first; the
     * new one has no depth attachment.
     */
    private void ensureFbo(int width, int height) {
        if (sceneFbo == null || sceneFbo.getWidth() != width || sceneFbo.getHeight() != height) {
            if (sceneFbo != null) {
                sceneFbo.dispose();
            }
            sceneFbo = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
            sceneFbo.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            sceneFbo.getColorBufferTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        }
    }

    /**
     * With no level loaded it returns without touching the mask, so render binds whatever mask was
     * built for the previous level, or white if none exists.
     */
    private void updateMapMaskFromLevel() {
        if (Dungeon.level == null) return;
        int width = Dungeon.level.width();
        int height = Dungeon.level.height();
        int total = width * height;

        // Initialize texture and pixmap dynamically
        if (maskTexture == null || maskWidthTiles != width || maskHeightTiles != height) {
            // The old GPU and CPU copies are freed before the new size is recorded, and the
            // flood-fill buffers are resized with them, so all four always match width*height.
            if (maskTexture != null) {
                maskTexture.dispose();
                maskPixmap.dispose();
            }
            maskWidthTiles = width;
            maskHeightTiles = height;
            maskPixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
            PixmapTextureData td = new PixmapTextureData(maskPixmap, Pixmap.Format.RGBA8888, false, false, true);
            maskTexture = new Texture(td);
            maskTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            maskTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            
            distBuffer = new int[total];
            queueBuffer = new int[total];
        }

        // Compute a distance-to-wall field in tiles using a multi-source BFS
        final int INF = 999999;
        Arrays.fill(distBuffer, INF);
        int head = 0, tail = 0;

        int[] map = Dungeon.level.map;
        boolean[] solid = Dungeon.level.solid;
        boolean[] visited = Dungeon.level.visited;
        boolean[] mapped = Dungeon.level.mapped;
        boolean[] heroFOV = Dungeon.level.heroFOV;

        // 1. Enqueue all solid wall sources (including anchor tiles and solid props) as distance 0
        for (int i = 0; i < total; i++) {
            // A null or short array counts as not solid with tile type -1, rather than throwing.
            int t = (map != null && i < map.length) ? map[i] : -1;
            boolean isSolid = (solid != null && i < solid.length) && solid[i];
            boolean isProp = Dungeon.level.isSolidPropCell(i);
            
            if (isSolid || MagneticFieldPass.isAnchorTile(t) || isProp) {
                distBuffer[i] = 0;
                queueBuffer[tail++] = i;
            }
        }

        // 2. Run 4-neighborhood BFS Flood Fill
        int[] dxy = {-1, 1, -width, width};
        while (head < tail) {
            int curr = queueBuffer[head++];
            int cd = distBuffer[curr];
            int cx = curr % width;
            int cy = curr / width;

            for (int d : dxy) {
                int next = curr + d;
                // The range test alone is not enough, because a step of -1 or +1 at a row edge
                // lands on the neighbouring row. With width 10, cell 9 (x 9, y 0) plus 1 is cell
                // 10 (x 0, y 1), a Manhattan distance of 10, which the check below rejects.
                if (next < 0 || next >= total) continue;
                int nx = next % width;
                int ny = next / width;
                // Ensure strictly 4-neighbor positional continuity
                if (Math.abs(nx - cx) + Math.abs(ny - cy) == 1) {
                    // Cells leave the queue in order of distance, so the first assignment is final
                    // and each cell is enqueued at most once.
                    if (distBuffer[next] > cd + 1) {
                        distBuffer[next] = cd + 1;
                        queueBuffer[tail++] = next;
                    }
                }
            }
        }

        // 3. Build damping mask and state properties from computed distances
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;
                float d = distBuffer[idx];
                
                // Fully damped on walls, ramping up to full wave strength two tiles away
                float wallDamp = Math.min(1.0f, Math.max(0.0f, (d - 0.5f) / 1.5f));
                
                boolean isMappedOrVisited = (mapped != null && mapped[idx]) || (visited != null && visited[idx]);
                boolean isVisible = (heroFOV != null && heroFOV[idx]);
                
                // Tile distance d maps to (d - 0.5)/1.5 clamped to 0..1: walls get 0, adjacent
                // tiles get 1/3, stored as 85, and tiles two or more away get 1, stored as 255.
                int r = (int)(wallDamp * 255f + 0.5f);
                int g = isMappedOrVisited ? 255 : 0;
                int b = isVisible ? 255 : 0;
                int a = 255;
                
                // Red sits in the high byte, matching the RGBA8888 int layout drawPixel takes, so
                // the shader reads these values as r, g and b.
                int pixel = (r << 24) | (g << 16) | (b << 8) | a;
                maskPixmap.drawPixel(x, y, pixel);
            }
        }
        
        // Upload the mask to the GPU
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, maskTexture.getTextureObjectHandle());
        Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, width, height, maskPixmap.getGLFormat(), maskPixmap.getGLType(), maskPixmap.getPixels());
    }

    /**
     * Frees every GL object and pixmap and nulls each field, so a later render rebuilds them
     * through ensureGlResources, ensureFbo and the mask code. The timer and the chest, box and
     * glint settings are left as they were.
     */
    @Override
    public void dispose() {
        if (sceneFbo != null) {
            sceneFbo.dispose(); sceneFbo = null;
        }
        if (shader != null) {
            shader.dispose(); shader = null;
        }
        if (fullScreenQuad != null) {
            fullScreenQuad.dispose(); fullScreenQuad = null;
        }
        if (maskTexture != null) {
            maskTexture.dispose(); maskTexture = null;
        }
        if (maskPixmap != null) {
            maskPixmap.dispose(); maskPixmap = null;
        }
        if (defaultWhiteMask != null) {
            defaultWhiteMask.dispose(); defaultWhiteMask = null;
        }
        if (defaultWhitePixmap != null) {
            defaultWhitePixmap.dispose(); defaultWhitePixmap = null;
        }
        if (simAtlasTexture != null) {
            simAtlasTexture.dispose(); simAtlasTexture = null;
        }
        if (defaultNeutralAtlas != null) {
            defaultNeutralAtlas.dispose(); defaultNeutralAtlas = null;
        }
        
        // Reset the shared noosa GL state
        Quad.bindIndices();
        Script.unuse();
        com.watabou.glwrap.Texture.clear();
    }
}
