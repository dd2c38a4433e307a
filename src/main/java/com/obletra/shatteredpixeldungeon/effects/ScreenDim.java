/*
 * Tints the whole visible view with a colour whose strength is dim times the visual's alpha. It
 * can leave a soft-edged hole around a point or a rectangle. Each frame, draw works out the view
 * bounds in world space and asks ScreenDimShape to cover them with alpha-weighted rectangles.
 * Those are packed into a reusable vertex buffer as four vertices per quad and drawn through
 * SnowScript with normal blending. The shape setters chain, and since the shape is rebuilt on
 * every draw, changes take effect on the next frame.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ScreenDim extends Visual {

    /**
     * Creates the dim and registers it as a GameScene effect.
     */
    public static ScreenDim attach(int rgb) {
        ScreenDim d = new ScreenDim(rgb);
        GameScene.effect(d);
        return d;
    }

    //floats per vertex: position, texture coordinates, color
    private static final int STRIDE = 8;
    /**
     * World units added on every side of the view so that the dimmed area overhangs the screen
     * edges.
     */
    public static final int MARGIN = 24;

    /**
     * Dim strength; 0 disables drawing. It is multiplied by am and clamped to 1 before the shape
     * is built.
     */
    public float dim = 0f;
    public final ScreenDimShape shape = new ScreenDimShape();

    private float cr, cg, cb;

    private FloatBuffer vertices;
    private int maxQuads = 0;
    private final float[] matrix = new float[16];

    public ScreenDim(int rgb) {
        super(0, 0, 0, 0);
        dimColor(rgb);
    }

    public ScreenDim dimColor(int rgb) {
        // Only the RGB bytes are used; any alpha byte in rgb is ignored.
        cr = ((rgb >> 16) & 0xFF) / 255f;
        cg = ((rgb >> 8) & 0xFF) / 255f;
        cb = (rgb & 0xFF) / 255f;
        return this;
    }

    public ScreenDim noHole() {
        shape.noHole();
        return this;
    }

    public ScreenDim ellipse(float cx, float cy, float dirX, float dirY,
                             float acrossScale, float inner, float outer) {
        shape.ellipse(cx, cy, dirX, dirY, acrossScale, inner, outer);
        return this;
    }

    public ScreenDim circle(float cx, float cy, float inner, float outer) {
        shape.ellipse(cx, cy, 1, 0, 1, inner, outer);
        return this;
    }

    public ScreenDim rect(float x, float y, float w, float h,
                          float inner, float outer) {
        shape.rect(x, y, w, h, inner, outer);
        return this;
    }

    @Override
    public Camera camera() {
        // Prefers the main camera, so the dim follows the game view rather than its parent's
        // camera.
        return Camera.main != null ? Camera.main : super.camera();
    }

    @Override
    public boolean isVisible() {
        return visible && camera() != null && (parent == null || parent.isVisible());
    }

    @Override
    public void draw() {
        Camera c = camera();
        // A strength of 0.002 or below, or NaN, draws nothing.
        if (!visible || c == null || !(dim * am > 0.002f)) return;

        // Zoom is guarded against 0 or negative values. For example, scroll.x 100, c.x 0 and zoom
        // 2 give l = 76, and the width covers at least Game.width / 2 plus both margins.
        float z = c.zoom <= 0 ? 1 : c.zoom;
        float l = c.scroll.x - c.x / z - MARGIN;
        float t = c.scroll.y - c.y / z - MARGIN;
        float r = l + Math.max(c.width, Game.width / z) + MARGIN * 2;
        float b = t + Math.max(c.height, Game.height / z) + MARGIN * 2;

        int n = shape.build(l, t, r, b, Math.min(1f, dim * am));
        if (n <= 0) return;

        // The buffer grows to at least 256 quads and at least double its previous size, so small
        // increases do not reallocate every frame.
        if (n > maxQuads) {
            maxQuads = Math.max(n, Math.max(256, maxQuads * 2));
            vertices = ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
        }

        vertices.clear();
        float[] o = shape.out;
        for (int i = 0; i < n; i++) {
            int p = i * ScreenDimShape.STRIDE;
            float x = o[p], y = o[p + 1], w = o[p + 2], h = o[p + 3], a = o[p + 4];
            // Each vertex is x, y, u, v, r, g, b, a, matching STRIDE; all four corners share the
            // quad's alpha.
            vertices.put(x).put(y).put(0).put(0)
                    .put(cr).put(cg).put(cb).put(a);
            vertices.put(x + w).put(y).put(1).put(0)
                    .put(cr).put(cg).put(cb).put(a);
            vertices.put(x + w).put(y + h).put(1).put(1)
                    .put(cr).put(cg).put(cb).put(a);
            vertices.put(x).put(y + h).put(0).put(1)
                    .put(cr).put(cg).put(cb).put(a);
        }
        vertices.position(0);

        SnowScript script = SnowScript.get();
        script.camera(c);
        // An identity model matrix is used because quad coordinates are already in world space.
        // Neutral lighting lets the vertex colours pass through unchanged.
        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);
        script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);
        Blending.enable();
        Blending.setNormalMode();
        script.drawQuadSet(vertices, n);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Dropping the buffer and zeroing maxQuads makes any later draw allocate a fresh buffer.
        vertices = null;
        maxQuads = 0;
    }
}
