/*
 * Draws the current level's snow footprints as coloured quads in one batch per frame. draw reads
 * the list from SnowFootprintManager.getFootprints under its lock and skips prints on cells that
 * are neither in view nor visited. It fades each print by its remaining turns. putQuad then writes
 * four quads per print into a preallocated direct buffer that is handed to SnowScript.drawQuadSet:
 * a light rim and a darker inner quad for the sole, and the same pair for the heel.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class SnowFootprintVisual extends Visual {

    /**
     * Buffer capacity in footprints, equal to the cap the manager applies on each add.
     */
    private static final int MAX_FOOTPRINTS    = 240;
    // 每个足迹 4 个 quad（前掌与脚跟各一个外缘 + 一个内凹）
    private static final int QUADS_PER_FOOTPRINT = 4;
    /**
     * Floats per vertex (x, y, u, v, r, g, b, a), in the order putQuad writes them.
     */
    private static final int STRIDE = 8;


    private FloatBuffer vertices;

    public SnowFootprintVisual() {
        super(0, 0, 0, 0);
        // 240 prints × 4 quads × 4 vertices × 8 floats gives 30720 floats, or 122880 bytes, in
        // native byte order.
        ByteBuffer vbb = ByteBuffer.allocateDirect(
                MAX_FOOTPRINTS * QUADS_PER_FOOTPRINT * 4 * STRIDE * Float.BYTES);
        vbb.order(ByteOrder.nativeOrder());
        vertices = vbb.asFloatBuffer();
    }

    @Override
    public Camera camera() {
        // Falls back to the inherited camera when no main camera is set.
        return Camera.main != null ? Camera.main : super.camera();
    }

    @Override
    public boolean isVisible() { return visible; }

    /**
     * Writes vertices back-left, back-right, front-right, front-left along dir, with half-widths
     * wBack and wFront across perp. frontCurve slides both front corners the same distance along
     * perp, so the toe edge shifts sideways without changing width. UVs span 0 to 1 over the quad.
     */
    private void putQuad(java.nio.FloatBuffer vertices,
                         float cx, float cy,
                         float dirX, float dirY,
                         float perpX, float perpY,
                         float dBack, float dFront,
                         float wBack, float wFront,
                         float frontCurve,
                         float r, float g, float b, float a) {

        float x0 = cx + dirX * dBack - perpX * wBack;
        float y0 = cy + dirY * dBack - perpY * wBack;

        float x1 = cx + dirX * dBack + perpX * wBack;
        float y1 = cy + dirY * dBack + perpY * wBack;

        float x2 = cx + dirX * dFront + perpX * (wFront + frontCurve);
        float y2 = cy + dirY * dFront + perpY * (wFront + frontCurve);

        float x3 = cx + dirX * dFront - perpX * (wFront - frontCurve);
        float y3 = cy + dirY * dFront - perpY * (wFront - frontCurve);

        vertices.put(x0).put(y0).put(0f).put(0f).put(r).put(g).put(b).put(a);
        vertices.put(x1).put(y1).put(1f).put(0f).put(r).put(g).put(b).put(a);
        vertices.put(x2).put(y2).put(1f).put(1f).put(r).put(g).put(b).put(a);
        vertices.put(x3).put(y3).put(0f).put(1f).put(r).put(g).put(b).put(a);
    }

    @Override
    public void draw() {
        if (!visible) return;

        Level level = Dungeon.level;
        if (level == null) return;

        ArrayList<SnowFootprintManager.Footprint> list =
                SnowFootprintManager.getFootprints(level);
        if (list == null || list.isEmpty()) return;

        Camera cam = camera();
        SnowScript script = SnowScript.get();
        script.camera(cam);

        // Uses an identity model matrix because footprint x and y are already level pixel
        // coordinates.
        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);

        script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

        Blending.enable();
        Blending.setNormalMode();

        // Resets the write position so each frame rebuilds the buffer from the start.
        vertices.clear();
        int quadCount = 0;

        boolean[] fov = level.heroFOV;
        boolean[] visited = level.visited;

        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                SnowFootprintManager.Footprint fp = list.get(i);
                if (fp == null || fp.turnsLeft <= 0f) continue;

                int cell = fp.cell;
                boolean inFOV = (fov != null && cell >= 0 && cell < fov.length && fov[cell]);
                boolean isVisited = (visited != null && cell >= 0 && cell < visited.length && visited[cell]);
                if (!inFOV && !isVisited) continue;

                // Prints in view are drawn at up to 0.90 alpha, remembered ones at 0.35.
                float maxAlpha = inFOV ? 0.90f : 0.35f;

                float progress = Math.max(0f, Math.min(1f, fp.turnsLeft / fp.initialTurns));
                // Stays at full strength while at least two thirds of the life remains, then falls
                // linearly. With initialTurns 5 and turnsLeft 2, progress is 0.4, fade 0.6 and a =
                // 0.54 × am in view.
                float fade = Math.min(1f, progress * 1.5f);
                float a = fade * maxAlpha * am;
                // Near-invisible prints are skipped rather than written. For example, a print
                // outside view with fade 0.05 gets a = 0.0175 × am, which is at most 0.0175 when
                // am is at most 1.
                if (a <= 0.02f) continue;

                float s = fp.isLarge ? 1.55f : 1.0f;

                float lateral = fp.isLeft ? -1f : 1f;

                // Jitter comes from sin and cos of the cell and angle rather than a random source,
                // so each print keeps the same shape every frame. jW and jL stay within ±0.12 × s.
                float seed = (float) Math.sin(fp.cell * 17.13f + fp.angle * 0.31f);
                float jW = seed * 0.12f * s;
                float jL = (float) Math.cos(fp.cell * 29.71f) * 0.12f * s;

                float rad = (float) Math.toRadians(fp.angle);
                float dirX = (float) Math.cos(rad);
                float dirY = (float) Math.sin(rad);
                float perpX = -dirY;
                float perpY = dirX;

                float cx = fp.x;
                float cy = fp.y;

                float inR = 0.40f * rm;
                float inG = 0.46f * gm;
                float inB = 0.58f * bm;
                float inA = a * 0.78f;

                float rimR = 0.98f * rm;
                float rimG = 0.99f * gm;
                float rimB = 1.00f * bm;
                float rimA = a * 0.38f;


                // The sole runs from about 0.1 to 2.25 px ahead of the print centre, narrowing
                // from a 1.1 to a 0.75 px half-width, all scaled by s. toeCurve shifts the toe
                // toward the side the print was offset to in onCharStep.
                float soleBackD  = (0.10f + jL * 0.5f) * s;
                float soleFrontD = (2.25f + jL) * s;
                float soleBackW  = (1.10f + jW) * s;
                float soleFrontW = (0.75f + jW * 0.5f) * s;
                float toeCurve   = lateral * 0.20f * s;

                // The rim is wider and longer than the inner quad so that a lighter border shows
                // around it.
                float rSoleBackW  = soleBackW  + 0.60f;
                float rSoleFrontW = soleFrontW + 0.50f;
                float rSoleBackD  = soleBackD  - 0.40f;
                float rSoleFrontD = soleFrontD + 0.40f;

                // The rim is written before the inner quad, so in buffer order the darker inner
                // shape comes after it. The inner quad is also nudged 0.25 px along y.
                putQuad(vertices, cx, cy, dirX, dirY, perpX, perpY,
                        rSoleBackD, rSoleFrontD, rSoleBackW, rSoleFrontW, toeCurve,
                        rimR, rimG, rimB, rimA);
                quadCount++;

                putQuad(vertices, cx, cy + 0.25f, dirX, dirY, perpX, perpY,
                        soleBackD, soleFrontD, soleBackW, soleFrontW, toeCurve,
                        inR, inG, inB, inA);
                quadCount++;


                // The heel lies behind the centre, from about -1.85 to -0.55 px along dir, with no
                // toe curve.
                float heelFrontD = (-0.55f + jL * 0.5f) * s;
                float heelBackD  = (-1.85f + jL) * s;
                float heelFrontW = (0.85f + jW) * s;
                float heelBackW  = (0.70f + jW * 0.5f) * s;

                float rHeelFrontW = heelFrontW + 0.50f;
                float rHeelBackW  = heelBackW  + 0.50f;
                float rHeelFrontD = heelFrontD + 0.35f;
                float rHeelBackD  = heelBackD  - 0.40f;

                putQuad(vertices, cx, cy, dirX, dirY, perpX, perpY,
                        rHeelBackD, rHeelFrontD, rHeelBackW, rHeelFrontW, 0f,
                        rimR, rimG, rimB, rimA);
                quadCount++;

                putQuad(vertices, cx, cy + 0.25f, dirX, dirY, perpX, perpY,
                        heelBackD, heelFrontD, heelBackW, heelFrontW, 0f,
                        inR, inG, inB, inA);
                quadCount++;
            }
        }

        // Nothing is drawn when every print was skipped. position(0) makes the draw read from the
        // first vertex.
        if (quadCount > 0) {
            vertices.position(0);
            script.drawQuadSet(vertices, quadCount);
        }
    }
}
