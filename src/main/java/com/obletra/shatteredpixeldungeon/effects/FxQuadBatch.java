/*
 * Draws many solid-color, optionally rotated rectangles in one GPU pass. Callers get FxQuad
 * handles from obtain() and set position, size, angle, color and visibility on them. Each draw()
 * turns every visible quad into four interleaved vertices in a reused float array, copies that
 * into a direct buffer and a vertex buffer, and issues indexed triangle draws with FxQuadScript.
 * Quads are only ever added to the private list, so hiding one means clearing its visible flag.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;
import com.watabou.glscripts.Script;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Quad;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Game;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * Batch of solid-color quads. Each {@link FxQuad} obtained from the batch is
 * written into one interleaved vertex buffer when visible, and all of them are
 * drawn together (chunked to stay under the index limit).
 */
public class FxQuadBatch extends Visual {

    public static class FxQuad {

        /** corner position in world pixels */
        public float x, y;
        /** rotation in degrees */
        public float angle;
        /** if false, this quad is not drawn */
        public boolean visible = false;

        float w = 1;
        float h = 1;

        /**
         * Each channel is split into a multiplier and an addend; draw() uses m + a clamped to
         * 0..1, so tint(0xFF0000, 0.25) gives rm = gm = bm = 0.75 and ra = 0.25, which draws as r
         * = 1, g = b = 0.75.
         */
        float rm = 1, gm = 1, bm = 1, am = 1;
        float ra = 0, ga = 0, ba = 0, aa = 0;

        public void size(float width, float height) {
            w = width;
            h = height;
        }

        public float width() {
            return w;
        }

        public float height() {
            return h;
        }

        /**
         * Clearing aa makes alpha() return exactly the value set here.
         */
        public void alpha(float value) {
            am = value;
            aa = 0;
        }

        public float alpha() {
            return am + aa;
        }

        /**
         * Leaves alpha alone and blends toward the color by strength; strength 0 keeps the current
         * color untouched.
         */
        public void tint(int color, float strength) {
            rm = gm = bm = 1 - strength;
            ra = ((color >> 16) & 0xFF) / 255f * strength;
            ga = ((color >> 8) & 0xFF) / 255f * strength;
            ba = ((color) & 0xFF) / 255f * strength;
        }

        public void tint(int color) {
            // The top byte of an ARGB int acts as the strength, so 0x80FF0000 tints red at
            // 128/255, about 0.5.
            tint(color & 0xFFFFFF, ((color >> 24) & 0xFF) / 255f);
        }

        /**
         * Pure multiply: any additive tint is dropped, so hardlight(1, 0.5, 0.5) halves green and
         * blue.
         */
        public void hardlight(float r, float g, float b) {
            ra = ga = ba = 0;
            rm = r;
            gm = g;
            bm = b;
        }

        public void hardlight(int color) {
            hardlight(((color >> 16) & 0xFF) / 255f,
                    ((color >> 8) & 0xFF) / 255f,
                    ((color) & 0xFF) / 255f);
        }

        public void resetColor() {
            am = rm = gm = bm = 1;
            aa = ra = ga = ba = 0;
        }
    }

    // x,y,r,g,b,a
    private static final int FLOATS_PER_VERTEX = 6;
    /**
     * Four corners of six floats each, so 24 floats per quad.
     */
    private static final int FLOATS_PER_QUAD = FLOATS_PER_VERTEX * 4;
    /**
     * 16384 quads × 4 vertices = 65536 vertices, exactly the range an unsigned short index can
     * address. Each chunk therefore restarts its attribute pointers at its own first vertex.
     */
    private static final int MAX_QUADS_PER_CALL = 16384;

    /**
     * Vertices are already written in world pixels, so the model matrix stays identity.
     */
    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentity(IDENTITY);
    }

    private final ArrayList<FxQuad> quads = new ArrayList<FxQuad>();

    /**
     * Only ever grows, and is sized for all quads (hidden ones included), so it never needs to
     * shrink between frames.
     */
    private float[] vertices = new float[0];
    private FloatBuffer buffer;

    /**
     * Static, so the diagnostic runs once per process across all batches, not once per batch.
     */
    private static boolean diagLogged = false;

    private Vertexbuffer vbo;

    public FxQuadBatch() {
        super(0, 0, 0, 0);
    }

    public FxQuad obtain() {
        FxQuad q = new FxQuad();
        quads.add(q);
        return q;
    }

    public int size() {
        return quads.size();
    }

    @Override
    public boolean isVisible() {
        // A camera is required because draw() passes camera() to the shader.
        return visible && camera() != null
                && (parent == null || parent.isVisible());
    }

    @Override
    public void update() {
    }

    @Override
    public void draw() {

        int visibleQuads = 0;
        int needed = quads.size() * FLOATS_PER_QUAD;
        if (vertices.length < needed) {
            vertices = new float[needed];
        }
        float[] v = vertices;
        int p = 0;

        for (int i = 0, n = quads.size(); i < n; i++) {
            FxQuad q = quads.get(i);
            if (!q.visible) continue;

            // Quads whose clamped alpha is zero or less produce no vertices and are not counted.
            float alpha = clamp(q.am + q.aa);
            if (alpha <= 0) continue;

            float r = clamp(q.rm + q.ra);
            float g = clamp(q.gm + q.ga);
            float b = clamp(q.bm + q.ba);

            // Angle 0 skips the trig calls; cos = 1 and sin = 0 give an axis-aligned box.
            float cos = 1, sin = 0;
            if (q.angle != 0) {
                double rad = q.angle * Math.PI / 180.0;
                cos = (float) Math.cos(rad);
                sin = (float) Math.sin(rad);
            }

            // u axis = w * (cos, sin); v axis = h * (-sin, cos)
            float ux = cos * q.w, uy = sin * q.w;
            // Rotation pivots on the corner (x, y), not the center. At 90° with w = 10 and h = 4,
            // u = (0, 10) and v = (-4, 0), so the corners run (x,y), (x,y+10), (x-4,y+10),
            // (x-4,y).
            float vx = -sin * q.h, vy = cos * q.h;

            // quad order matches the shared index buffer: 0,1,2, 0,2,3
            p = put(v, p, q.x, q.y, r, g, b, alpha);
            p = put(v, p, q.x + ux, q.y + uy, r, g, b, alpha);
            p = put(v, p, q.x + ux + vx, q.y + uy + vy, r, g, b, alpha);
            p = put(v, p, q.x + vx, q.y + vy, r, g, b, alpha);

            visibleQuads++;
        }

        // Returning here leaves all GL state untouched when nothing would be drawn.
        if (visibleQuads == 0) return;

        // Reuse one direct FloatBuffer across draws.
        if (buffer == null || buffer.capacity() < p) {
            // Capacity is at least 1024 quads' worth of floats, times 4 bytes per float, so small
            // batches do not reallocate as they grow.
            buffer = ByteBuffer.allocateDirect(Math.max(p, 1024 * FLOATS_PER_QUAD) * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }
        // clear/put/flip leaves the buffer's limit at p, so only this frame's floats are uploaded.
        buffer.clear();
        buffer.put(v, 0, p);
        buffer.flip();

        if (vbo == null) {
            vbo = new Vertexbuffer(buffer);
        } else {
            vbo.updateVertices(buffer);
        }
        // Pushes the buffer contents to GL before the draw calls below read from it.
        vbo.updateGLData();

        FxQuadScript script = Script.use(FxQuadScript.class);
        script.resetCamera();
        script.camera(camera());
        script.uModel.valueM4(IDENTITY);
        vbo.bind();
        Quad.bindIndices();
        for (int offset = 0; offset < visibleQuads; offset += MAX_QUADS_PER_CALL) {
            int quadCount = Math.min(MAX_QUADS_PER_CALL, visibleQuads - offset);
            // Offset of the chunk's first vertex, counted in floats from the start of the buffer.
            int base = offset * FLOATS_PER_QUAD;
            // x, y, r, g go to the four-component attribute and b, a to the two-component one.
            // This matches how the shader rebuilds the color from aXYZW.zw and aUV.
            script.aXY.vertexBuffer(4, FLOATS_PER_VERTEX, base);
            script.aUV.vertexBuffer(2, FLOATS_PER_VERTEX, base + 4);
            Gdx.gl20.glDrawElements(GL20.GL_TRIANGLES, Quad.SIZE * quadCount,
                    GL20.GL_UNSIGNED_SHORT, 0);
        }
        // Unbinds the vertex buffer so later drawing does not use it by accident.
        vbo.release();

        // one-shot diagnostic: did GL accept the batch?
        if (!diagLogged) {
            // Set before querying, so even a failing first draw is logged and reported only once.
            diagLogged = true;
            int err = Gdx.gl.glGetError();
            Gdx.app.log("FxQuadBatch", "first draw: quads=" + visibleQuads
                    + " glError=0x" + Integer.toHexString(err)
                    + " linked=" + script.linked
                    + " gl=" + Gdx.gl.glGetString(GL20.GL_VERSION));
            if (err != 0 || !script.linked) {
                Game.reportException(new RuntimeException(
                        "FxQuadBatch GL problem: glError=0x" + Integer.toHexString(err)
                                + " linked=" + script.linked));
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (vbo != null) {
            // Nulling vbo means a later draw() would create a fresh buffer instead of using the
            // deleted one.
            vbo.delete();
            vbo = null;
        }
    }

    private static int put(float[] v, int p, float x, float y,
                           float r, float g, float b, float a) {
        // Writes one vertex and returns p + 6, the next write position.
        v[p++] = x;
        v[p++] = y;
        v[p++] = r;
        v[p++] = g;
        v[p++] = b;
        v[p++] = a;
        return p;
    }

    private static float clamp(float c) {
        // Keeps summed channel values inside the 0..1 range the vertex colors expect.
        return c < 0 ? 0 : (c > 1 ? 1 : c);
    }

    /** Solid-color quad shader: aXYZW carries x, y, r, g and aUV carries b, a;
     *  the vertex shader reassembles the RGBA color from both. */
    public static class FxQuadScript extends NoosaScript {

        public final boolean linked;

        public FxQuadScript() {
            super();
            // Record whether the program linked so failures can be reported.
            IntBuffer status = BufferUtils.newIntBuffer(1);
            // The link status is read right after the superclass constructor sets up the program
            // and its handle.
            Gdx.gl.glGetProgramiv(handle(), GL20.GL_LINK_STATUS, status);
            linked = status.get(0) != 0;
            if (!linked) {
                Gdx.app.error("FxQuadBatch", "shader link failed: "
                        + Gdx.gl.glGetProgramInfoLog(handle()));
            }
        }

        @Override
        protected String shader() {
            return SHADER;
        }

        /**
         * The fragment stage mixes toward a luminance-weighted gray (0.299, 0.587, 0.114) by
         * uDesaturate, keeping the original alpha.
         */
        private static final String SHADER =
                "uniform mat4 uCamera;\n" +
                "uniform mat4 uModel;\n" +
                "attribute vec4 aXYZW;\n" +
                "attribute vec2 aUV;\n" +
                "varying vec4 vColor;\n" +
                "void main() {\n" +
                "  gl_Position = uCamera * uModel * vec4(aXYZW.xy, 0.0, 1.0);\n" +
                "  vColor = vec4(aXYZW.zw, aUV);\n}" +
                "\n//\n" +
                "#ifdef GL_ES\n" +
                "  precision mediump float;\n" +
                "#endif\n" +
                "varying vec4 vColor;\n" +
                // uDesaturate: 0 = original color, 1 = flat luminance
                "uniform float uDesaturate;\n" +
                "void main() {\n" +
                "  float gray = dot(vColor.rgb, vec3(0.299, 0.587, 0.114));\n" +
                "  gl_FragColor = mix(vColor, vec4(gray, gray, gray, vColor.a), uDesaturate);\n}\n";
    }
}
