/*
 * Shader program for quads given as interleaved [x, y, u, v, r, g, b, a] floats, 8 per vertex and
 * 4 vertices per quad. The fragment colour comes only from the per-vertex colour, multiplied by
 * uColorM, offset by uColorA and blended toward grey by uDesaturate; UV data is bound but the
 * shader samples no texture. Draws can point attributes either at client memory or at a
 * Vertexbuffer. Both split large counts into batches over the shared quad indices from
 * Quad.bindIndices.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.watabou.glscripts.Script;
import com.watabou.glwrap.Attribute;
import com.watabou.glwrap.Quad;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Shader script drawing interleaved position/UV/colour quads in batches.
 */
public class SnowScript extends NoosaScript {

    /**
     * Per-vertex RGBA, read from floats 4 to 7 of each vertex.
     */
    public Attribute aColor = attribute("aColor");

    public static SnowScript get() {
        return Script.use(SnowScript.class);
    }

    @Override
    public void use() {
        super.use();
        // An attribute the GL compiler dropped reports a negative location, so only attributes
        // that exist are enabled.
        if (aXY != null && aXY.location() >= 0) aXY.enable();
        if (aUV != null && aUV.location() >= 0) aUV.enable();
        if (aColor != null && aColor.location() >= 0) aColor.enable();
    }

    @Override
    public void camera(Camera camera) {
        // A null camera falls back to Camera.main; uCamera is only uploaded when the resulting
        // camera has a matrix.
        if (camera == null) camera = Camera.main;
        super.camera(camera);
        if (camera != null && camera.matrix != null) uCamera.valueM4(camera.matrix);
        uDesaturate.value1f(getCameraDesaturation(camera));
    }

    // Convenience helper to draw a contiguous slice from a float[] quadData buffer.
    // Data must be interleaved as [x,y,u,v,r,g,b,a] (8 floats per vertex), 4 verts per quad.
    public void drawQuadSet(float[] quadData, FloatBuffer scratchVertices, int quadCount) {
        // Copies quadCount quads from the front of quadData into the scratch buffer, which must
        // hold at least quadCount × 32 floats, then draws from it.
        if (quadCount <= 0 || quadData == null || scratchVertices == null) return;

        final int STRIDE = 8; // 4 pos/uv + 4 color
        scratchVertices.clear();
        scratchVertices.put(quadData, 0, quadCount * 4 * STRIDE);
        scratchVertices.position(0);

        drawQuadSet(scratchVertices, quadCount);
    }

    @Override
    public void drawQuadSet(FloatBuffer vertices, int quadCount) {
        if (quadCount <= 0 || vertices == null) return;

        final int STRIDE = 8; // 4 pos/uv + 4 color
        final int MAX_QUADS_PER_DRAW = 4096;

        // We will bypass a specific data buffer; unbind any global ARRAY_BUFFER
        // because glVertexAttribPointer will use it if present.
        Gdx.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
        // Every batch uses these shared quad indices, which is why drawElements can ignore its own
        // index buffer.
        Quad.bindIndices();

        if (aXY != null && aXY.location() >= 0) aXY.enable();
        if (aUV != null && aUV.location() >= 0) aUV.enable();
        if (aColor != null && aColor.location() >= 0) aColor.enable();

        // 10000 quads become batches of 4096, 4096 and 1808; each batch re-points the attributes
        // at its first vertex, so its indices always start at 0.
        int remaining = quadCount;
        int offsetQuads = 0;

        while (remaining > 0) {
            int n = Math.min(remaining, MAX_QUADS_PER_DRAW);

            if (aXY != null && aXY.location() >= 0) {
                // The buffer position picks each attribute's first float: XY at 0, UV at 2, colour
                // at 4 within the 8-float vertex.
                vertices.position(offsetQuads * 4 * STRIDE + 0);
                aXY.vertexPointer(2, STRIDE, vertices);
            }
            if (aUV != null && aUV.location() >= 0) {
                vertices.position(offsetQuads * 4 * STRIDE + 2);
                aUV.vertexPointer(2, STRIDE, vertices);
            }
            if (aColor != null && aColor.location() >= 0) {
                vertices.position(offsetQuads * 4 * STRIDE + 4);
                aColor.vertexPointer(4, STRIDE, vertices);
            }

            Gdx.gl20.glDrawElements(GL20.GL_TRIANGLES, Quad.SIZE * n, GL20.GL_UNSIGNED_SHORT, 0);

            offsetQuads += n;
            remaining -= n;
        }

        if (aColor != null && aColor.location() >= 0) aColor.disable();
        // aXY/aUV are left enabled.
    }

    public void drawQuadSet(Vertexbuffer buffer, int quadCount) {
        drawQuadSet(buffer, quadCount, 0);
    }

    @Override
    public void drawQuadSet(Vertexbuffer buffer, int quadCount, int offset) {
        if (quadCount <= 0 || buffer == null) return;

        final int STRIDE = 8; // 4 pos/uv + 4 color
        final int MAX_QUADS_PER_DRAW = 8192;

        // Uploads pending data and binds the GPU buffer, so the vertexBuffer offsets below refer
        // to it rather than client memory.
        buffer.updateGLData();
        buffer.bind();
        Quad.bindIndices();

        if (aXY != null && aXY.location() >= 0) aXY.enable();
        if (aUV != null && aUV.location() >= 0) aUV.enable();
        if (aColor != null && aColor.location() >= 0) aColor.enable();

        int remaining = quadCount;
        int currentQuadOffset = offset;

        while (remaining > 0) {
            int n = Math.min(remaining, MAX_QUADS_PER_DRAW);
            // offset counts quads, so starting at quad 10 gives float index 10 × 4 × 8 = 320.
            int vertexOffset = currentQuadOffset * 4 * STRIDE;

            if (aXY != null && aXY.location() >= 0) {
                aXY.vertexBuffer(2, STRIDE, vertexOffset + 0);
            }
            if (aUV != null && aUV.location() >= 0) {
                aUV.vertexBuffer(2, STRIDE, vertexOffset + 2);
            }
            if (aColor != null && aColor.location() >= 0) {
                aColor.vertexBuffer(4, STRIDE, vertexOffset + 4);
            }

            Gdx.gl20.glDrawElements(GL20.GL_TRIANGLES, Quad.SIZE * n, GL20.GL_UNSIGNED_SHORT, 0);

            currentQuadOffset += n;
            remaining -= n;
        }

        buffer.release();
        if (aColor != null && aColor.location() >= 0) aColor.disable();
    }

    // Keep drawElements pointing to the same implementation as drawQuadSet.
    @Override
    public void drawElements(FloatBuffer vertices, ShortBuffer indices, int size) {
        // size is index count (6 per quad)
        drawQuadSet(vertices, size / 6);
    }

    /**
     * The vertex stage transforms position by camera and model matrices and passes colour through;
     * the line holding only // separates it from the fragment stage. The grey weights are the
     * common luma coefficients, and mix keeps alpha, so uDesaturate 0 leaves colour unchanged and
     * 1 gives full grey.
     */
    private static final String SHADER =
            "uniform mat4 uCamera;\n" +
                    "uniform mat4 uModel;\n" +

                    "attribute vec4 aXYZW;\n" +
                    "attribute vec2 aUV;\n" +
                    "attribute vec4 aColor;\n" +

                    "varying vec4 vColor;\n" +

                    "void main() {\n" +
                    "  gl_Position = uCamera * uModel * aXYZW;\n" +
                    "  vColor = aColor;\n" +
                    "}\n" +

                    "//\n" +

                    "#ifdef GL_ES\n" +
                    "  precision mediump float;\n" +
                    "#endif\n" +

                    "varying vec4 vColor;\n" +

                    "uniform vec4 uColorM;\n" +
                    "uniform vec4 uColorA;\n" +
                    "uniform float uDesaturate;\n" +

                    "void main() {\n" +
                    "  vec4 color = vColor * uColorM + uColorA;\n" +
                    "  float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
                    "  gl_FragColor = mix(color, vec4(gray, gray, gray, color.a), uDesaturate);\n" +
                    "}\n";

    @Override
    protected String shader() {
        return SHADER;
    }
}
