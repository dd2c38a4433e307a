/*
 * Draws hailstones falling through the air over the camera view from a pool of 180 particles; only
 * the first activeCount entries are live. setIntensity sets a target count. Each update asks the
 * spawn budget how many idle stones to activate, moves every live stone and fades new ones in. A
 * stone that leaves the view is either retired by swapping it past the live range or re-rolled at
 * the top edge. draw builds one quad buffer shaped by each stone's type and submits it in a single
 * call.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Air-only hail particle visual.
 * Hailstones fall diagonally across the camera view and wrap back to the top
 * once they leave it (or are dropped when the target count shrinks).
 *
 * Types: rounded stone, pointed stone, large flake, streak.
 */
public class HailParticleVisual extends Visual {

    /**
     * Pool size, also the scale for targetCount.
     */
    public static final int MAX_PARTICLES = 180;
    private static final int STRIDE = 8;
    // Quad budget: 6 quads per particle on average; quads beyond it are dropped.
    private static final int MAX_QUADS = 1080;

    /**
     * Pooled particle; initHailstone overwrites its position, speed, type and alpha each time it
     * is reused.
     */
    public static class Hailstone {
        public float x, y;
        public float vx, vy;
        public int type; // 0=rounded, 1=pointed, 2=large flake, 3=streak/shaft
        public float length; // streak only
        public float alpha;
        public float fade; // spawn fade-in 0..1
    }

    private final Hailstone[] particles = new Hailstone[MAX_PARTICLES];
    private FloatBuffer vertices;
    private int quadCount = 0;

    private float intensity = 0.5f;

    /**
     * particles[0..activeCount) are live; every slot past it is idle.
     */
    private int activeCount = 0;
    private int targetCount = 0;
    /**
     * Decides per frame how many idle stones to bring in, from elapsed time, live count and
     * target.
     */
    private final com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget budget =
        new com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget(160f, 5);
    private static final float FADE_IN = 0.12f;
    /**
     * Set per stone in draw and applied inside addQuad, so all quads of one stone share its fade.
     */
    private float curFade = 1f; // per-particle alpha multiplier during draw

    private final float[] matrix = new float[16];

    public HailParticleVisual() {
        super(0,0,0,0);

        ByteBuffer vbb = ByteBuffer.allocateDirect(4 * STRIDE * MAX_QUADS * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertices = vbb.asFloatBuffer();

        for (int i = 0; i < MAX_PARTICLES; i++) {
            particles[i] = new Hailstone();
            // Stones get positions now, but none are live until update activates them.
            initHailstone(particles[i], true);
        }

        // Derives targetCount from the default intensity.
        setIntensity(intensity);
    }

    @Override public Camera camera() { return com.watabou.noosa.Camera.main != null ? com.watabou.noosa.Camera.main : super.camera(); }
    @Override public boolean isVisible() { return visible; }

    public void setIntensity(float val) {
        // Example: intensity 1 gives 180 × 1.0 before the envelope, and 0.5 gives 180 × 0.625 =
        // 112.5, rounded after the envelope factor. The envelope receives the unclamped value.
        intensity = Math.max(0.1f, Math.min(1.0f, val));
        // 25% floor plus up to 75% more with intensity, scaled by the spawn envelope.
        targetCount = Math.round(MAX_PARTICLES * (0.25f + 0.75f * intensity)
            * com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget.envelope(val));
    }

    private void initHailstone(Hailstone h, boolean randomY) {
        Camera cam = camera();
        // Without a camera, a 400×400 view at the origin is assumed.
        float camX = cam != null ? cam.scroll.x : 0;
        float camY = cam != null ? cam.scroll.y : 0;
        float camW = cam != null ? cam.width : 400;
        float camH = cam != null ? cam.height : 400;
        float margin = 40;

        h.x = camX + Random.Float(-margin, camW + margin);
        // randomY scatters the stone over the whole view plus a 40px margin; otherwise it starts
        // on the margin row above the view.
        h.y = randomY ? camY + Random.Float(-margin, camH + margin) : (camY - margin);

        h.vy = Random.Float(280f, 380f);
        // Velocity points down and left: 280–380 px/s down and 60–110 px/s left.
        h.vx = Random.Float(-60f, -110f);

        float roll = Random.Float();
        // Roll bands: below 0.22 gives a streak (22%), then rounded (43%), then pointed (25%). The
        // top 10% become large flakes only at intensity 0.6 or more, and pointed otherwise.
        if (roll < 0.22f) {
            // Streak: shaft of ice cutting diagonally.
            h.type = 3;
            h.length = Random.Float(14f, 20f);
            h.alpha = Random.Float(0.24f, 0.40f);
        } else if (roll < 0.65f) {
            h.type = 0;
            h.alpha = Random.Float(0.85f, 1.0f);
        } else if (roll < 0.90f || intensity < 0.6f) {
            h.type = 1;
            h.alpha = Random.Float(0.90f, 1.0f);
        } else {
            h.type = 2;
            h.alpha = 1.0f;
            // Large flakes fall faster than the other types.
            h.vy = Random.Float(340f, 440f);
        }
    }

    private void addQuad(float x, float y, float w, float h, float r, float g, float b, float a) {
        if (quadCount >= MAX_QUADS) return;

        float x0 = x,     y0 = y;
        float x1 = x + w, y1 = y;
        float x2 = x + w, y2 = y + h;
        float x3 = x,     y3 = y + h;

        r *= rm; g *= gm; b *= bm; a *= am * curFade;

        vertices.put(x0); vertices.put(y0); vertices.put(0f); vertices.put(0f); vertices.put(r); vertices.put(g); vertices.put(b); vertices.put(a);
        vertices.put(x1); vertices.put(y1); vertices.put(1f); vertices.put(0f); vertices.put(r); vertices.put(g); vertices.put(b); vertices.put(a);
        vertices.put(x2); vertices.put(y2); vertices.put(1f); vertices.put(1f); vertices.put(r); vertices.put(g); vertices.put(b); vertices.put(a);
        vertices.put(x3); vertices.put(y3); vertices.put(0f); vertices.put(1f); vertices.put(r); vertices.put(g); vertices.put(b); vertices.put(a);

        quadCount += 1;
    }

    @Override
    public void update() {
        super.update();

        float elapsed = Game.elapsed;
        if (elapsed <= 0) return;

        Camera cam = camera();
        float camX = cam != null ? cam.scroll.x : 0;
        float camY = cam != null ? cam.scroll.y : 0;
        float camW = cam != null ? cam.width : 400;
        float camH = cam != null ? cam.height : 400;
        float margin = 40;
        float minX = camX - margin;
        float maxX = camX + camW + margin;
        float minY = camY - margin;
        float maxY = camY + camH + margin;

        // spawn budget for this frame
        int spawn = budget.take(elapsed, activeCount, targetCount);
        for (int k = 0; k < spawn; k++) {
            // Each new stone takes the first idle slot, which extends the live range by one.
            Hailstone n = particles[activeCount++];
            initHailstone(n, true);
            // Starts transparent and reaches full fade after FADE_IN seconds.
            n.fade = 0f;
        }

        // At 60 fps each frame adds about 0.14, so a fade-in takes about 8 frames.
        float fadeStep = elapsed / FADE_IN;
        for (int i = 0; i < activeCount; i++) {
            Hailstone h = particles[i];
            h.x += h.vx * elapsed;
            h.y += h.vy * elapsed;
            if (h.fade < 1f) h.fade = Math.min(1f, h.fade + fadeStep);

            // drop or wrap particles that leave the view
            boolean offscreen = h.y > maxY || h.x < minX || h.x > maxX;
            if (offscreen) {
                // Over target, this stone swaps with the last live one and the range shrinks. i--
                // makes the swapped-in stone, not yet moved this frame, get processed at this
                // index.
                if (activeCount > targetCount) {
                    int last = --activeCount;
                    particles[i] = particles[last];
                    particles[last] = h;
                    i--;
                } else {
                    h.y = minY;
                    h.x = camX + Random.Float(0, camW + margin);
                    // Re-rolls type, speed and position on the row above the view; fade is kept,
                    // so a recycled stone reappears at its current opacity.
                    initHailstone(h, false);
                }
            }
        }
    }

    @Override
    public void draw() {
        // Nothing is drawn while no stone is live.
        if (!visible || activeCount <= 0) return;

        Camera cam = camera();
        SnowScript script = SnowScript.get();
        script.camera(cam);

        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);
        script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

        com.watabou.glwrap.Blending.enable();
        com.watabou.glwrap.Blending.setNormalMode();

        vertices.clear();
        quadCount = 0;

        for (int i = 0; i < activeCount; i++) {
            Hailstone h = particles[i];
            curFade = h.fade;

            int ix = (int)h.x;
            int iy = (int)h.y;

            if (h.type == 0) {
                // Rounded 1px hailstone with a cold highlight shoulder.
                addQuad(ix, iy, 1f, 1f, 0.95f, 0.98f, 1f, h.alpha);
                addQuad(ix + 1, iy - 1, 1f, 1f, 0.75f, 0.90f, 0.98f, h.alpha * 0.40f);
            } else if (h.type == 1) {
                // Pointed/fractured hailstone: 2x2 body + highlight quad + faint tip.
                addQuad(ix, iy, 2f, 2f, 0.88f, 0.96f, 1f, h.alpha);
                addQuad(ix, iy, 1f, 1f, 1f, 1f, 1f, h.alpha);
                addQuad(ix + 1, iy - 2, 1f, 1f, 0.70f, 0.88f, 0.98f, h.alpha * 0.45f);
            } else if (h.type == 2) {
                float a = h.alpha;
                // 5-quad plus-shaped flake: top, horizontal bar, bottom, white core, faint trail.
                addQuad(ix+1,iy,  1,1, 0.82f,0.94f,1f, a);        // top
                addQuad(ix,  iy+1,3,1, 0.85f,0.95f,1f, a);        // horizontal
                addQuad(ix+1,iy+2,1,1, 0.82f,0.94f,1f, a);        // bottom
                // The core ignores the stone's alpha but still takes curFade.
                addQuad(ix+1,iy+1,1,1, 1f,1f,1f, 1f);             // white core bright
                // faint trail above-right
                addQuad(ix+2,iy-2,1,2, 0.65f,0.85f,0.98f, a*0.45f);
            } else {
                // Streak pixel chain (type 3): ice spear tapering in alpha along its length.
                float len = h.length;
                float dx = -0.32f;
                float dy = 0.95f;
                // Example: length 16 draws 16 pixels, each step 0.95 down and 0.32 left; the last
                // has alpha factor 1 - 15/16 × 0.65 ≈ 0.39.
                for (int s = 0; s < (int)len; s++) {
                    float px = ix + dx * s;
                    float py = iy + dy * s;
                    float fade = 1f - (float)s / len * 0.65f;
                    addQuad((int)px, (int)py, 1f, 1f, 0.72f, 0.86f, 0.96f, h.alpha * fade);
                }
            }
        }
        // Restores the neutral multiplier after the loop.
        curFade = 1f;

        if (quadCount > 0) {
            vertices.position(0);
            script.drawQuadSet(vertices, quadCount);
        }
    }

    /**
     * True before the first spawn and again once the swap-removal path has retired every stone.
     */
    public boolean isDrained() { return activeCount <= 0; }

    @Override
    public void destroy() {
        super.destroy();
        vertices = null;
        quadCount = 0;
    }
}
