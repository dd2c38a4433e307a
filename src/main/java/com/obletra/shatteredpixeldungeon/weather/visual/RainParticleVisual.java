/*
 * Animates falling rain as thin, slanted streaks that are drawn as one batch of quads in world
 * space around the main camera. setIntensity turns a 0–1 strength into a target number of live
 * streaks. update adds streaks through a spawn budget, moves and fades them in, and recycles or
 * retires each one that falls below the view. draw writes one quad per visible streak into a
 * shared float array and hands it to SnowScript in a single call. Live streaks always occupy
 * indices 0 to activeCount-1 of the pool, and isDrained reports when none remain after the
 * intensity has dropped.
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

public class RainParticleVisual extends Visual {

    /**
     * Mutable state of one streak; dir is the unit vector of its velocity, and perp is half a unit
     * perpendicular, so each quad is one pixel wide.
     */
    public static class RainStreak {
        public float x;
        public float y;
        public float vx;
        public float vy;
        public float dirX;
        public float dirY;
        public float perpX;
        public float perpY;
        public float length;
        public float alpha;
        public float fade;
        public boolean isForeground;
    }

    /**
     * Size of the preallocated streak pool, which is also the upper bound for targetCount.
     */
    public static final int MAX_PARTICLES = 200;
    /**
     * Floats per vertex: position (2), texture coordinates (2) and RGBA colour (4).
     */
    private static final int STRIDE = 8;

    private final RainStreak[] streaks = new RainStreak[MAX_PARTICLES];
    private FloatBuffer vertices;
    /**
     * CPU-side vertex staging, 4 vertices per streak, reused every frame to avoid allocation.
     */
    private final float[] quadData = new float[MAX_PARTICLES * 4 * STRIDE];
    private float intensity = 0.5f;
    private int activeCount = 0;
    private int targetCount = 0;
    private final WeatherSpawnBudget budget = new WeatherSpawnBudget(180f, 5);
    private static final float FADE_IN = 0.15f;

    public RainParticleVisual() {
        super(0, 0, 0, 0);

        // Direct buffer sized in bytes (4 per float) to hold the whole quadData array, in native
        // order as GL expects.
        ByteBuffer vbb = ByteBuffer.allocateDirect(MAX_PARTICLES * 4 * STRIDE * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertices = vbb.asFloatBuffer();

        // Every pool slot is filled up front, but activeCount starts at 0, so none is live until
        // update spawns it.
        for (int i = 0; i < MAX_PARTICLES; i++) {
            streaks[i] = new RainStreak();
            initStreak(streaks[i], true);
        }

        setIntensity(intensity);
    }

    @Override
    public Camera camera() {
        return Camera.main != null ? Camera.main : super.camera();
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Clamps to 0–1, then maps through a curve weighted toward the square, so low intensities give
     * sparse rain. For example, 0.5 gives 0.25*0.72 + 0.5*0.28 = 0.32, so round(200*0.32) = 64
     * streaks, and 0.1 gives 7.
     */
    public void setIntensity(float val) {
        intensity = Math.max(0f, Math.min(1f, val));
        // Near-zero intensity sets the target to 0, so update retires streaks as they leave the
        // bottom until isDrained becomes true.
        if (intensity <= 0.005f) {
            targetCount = 0;
            return;
        }
        float curved = intensity * intensity * 0.72f + intensity * 0.28f;
        int count = Math.round(MAX_PARTICLES * curved);
        // Any intensity above the cutoff shows at least 6 streaks.
        int minVisible = intensity > 0.008f ? 6 : 0;
        targetCount = Math.max(minVisible, Math.min(MAX_PARTICLES, count));
    }

    /**
     * Places a streak in a 40px margin around the camera view, either anywhere in it (randomY) or
     * just above it, and rolls its speed, length and opacity.
     */
    private void initStreak(RainStreak s, boolean randomY) {
        Camera cam = camera();
        float camX   = cam != null ? cam.scroll.x : 0;
        float camY   = cam != null ? cam.scroll.y : 0;
        float camW   = cam != null ? cam.width    : 400;
        float camH   = cam != null ? cam.height   : 400;
        float margin = 40f;

        s.x = camX + Random.Float(-margin, camW + margin);
        s.y = randomY ? camY + Random.Float(-margin, camH + margin)
                      : camY - margin;

        // About a quarter of the streaks are foreground: faster, longer and more opaque than the
        // rest.
        s.isForeground = Random.Float() < 0.25f;
        if (s.isForeground) {
            s.vy    = Random.Float(240f, 290f);
            // Horizontal speed is negative, so every streak slants and drifts left while falling.
            s.vx    = Random.Float(-60f, -80f);
            s.length = Random.Float(18f, 24f);
            s.alpha  = Random.Float(0.30f, 0.42f);
        } else {
            s.vy    = Random.Float(190f, 240f);
            s.vx    = Random.Float(-45f, -65f);
            s.length = Random.Float(12f, 16f);
            s.alpha  = Random.Float(0.12f, 0.20f);
        }

        float slen = (float) Math.hypot(s.vx, s.vy);
        s.dirX  = s.vx / slen;
        s.dirY  = s.vy / slen;
        s.perpX = -s.dirY * 0.5f;
        s.perpY =  s.dirX * 0.5f;
    }

    @Override
    public void update() {
        super.update();

        float dt = Game.elapsed;
        if (dt <= 0f) return;

        Camera cam = camera();
        float camX   = cam != null ? cam.scroll.x : 0;
        float camY   = cam != null ? cam.scroll.y : 0;
        float camW   = cam != null ? cam.width    : 400;
        float camH   = cam != null ? cam.height   : 400;
        float margin = 40f;
        float top    = camY - margin;
        float bottom = camY + camH + margin;
        float left   = camX - margin;
        float right  = camX + camW + margin;

        // The budget decides how many streaks join this frame. The loop relies on that count
        // keeping activeCount within MAX_PARTICLES.
        int toSpawn = budget.take(dt, activeCount, targetCount);
        for (int i = 0; i < toSpawn; i++) {
            RainStreak s = streaks[activeCount++];
            initStreak(s, true);
            s.fade = 0f;
        }

        // Fade-in lasts FADE_IN seconds; at 60 fps (dt ≈ 0.0167) the step is about 0.11, so a new
        // streak is fully opaque after 9 frames.
        float fadeRate = dt / FADE_IN;

        for (int i = 0; i < activeCount; i++) {
            RainStreak s = streaks[i];
            s.x += s.vx * dt;
            s.y += s.vy * dt;

            if (s.fade < 1f) s.fade = Math.min(1f, s.fade + fadeRate);

            // A streak below the view is retired when there are more live streaks than the target.
            // It is swapped with the last live slot, and i-- reprocesses the streak that moved
            // into slot i. Otherwise it restarts at the top.
            if (s.y > bottom) {
                if (activeCount > targetCount) {
                    int last = --activeCount;
                    streaks[i] = streaks[last];
                    streaks[last] = s;
                    i--;
                } else {
                    s.y = top;
                    s.x = camX + Random.Float(-margin, camW + margin);
                }
            } else if (s.x < left) {
                s.x = right;
            } else if (s.x > right) {
                s.x = left;
            }
        }
    }

    @Override
    public void draw() {
        // The identity model matrix means streak coordinates are used directly as world positions
        // under the camera.
        if (!visible || activeCount <= 0) return;

        Camera cam = camera();
        if (cam == null) return;

        SnowScript script = SnowScript.get();
        script.camera(cam);
        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);
        script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

        Blending.enable();
        Blending.setNormalMode();
        vertices.clear();

        int quadCount = 0;

        // Culls with a 24px margin, which is tighter than the 40px simulation margin, so
        // off-screen streaks still move but are not drawn.
        float camMinX = cam.scroll.x - 24f;
        float camMaxX = cam.scroll.x + cam.width + 24f;
        float camMinY = cam.scroll.y - 24f;
        float camMaxY = cam.scroll.y + cam.height + 24f;

        // Base colour is a pale blue, scaled by the visual's inherited rm/gm/bm multipliers.
        float cr = 0.76f * rm, cg = 0.88f * gm, cb = 0.96f * bm;

        for (int i = 0; i < activeCount; i++) {
            RainStreak s = streaks[i];
            if (s.x < camMinX || s.x > camMaxX) continue;
            if (s.y < camMinY || s.y > camMaxY)  continue;

            float len  = s.length;
            float dx   = s.dirX * len;
            float dy   = s.dirY * len;
            float px   = s.perpX;
            float py   = s.perpY;

            float ax = s.x;       float ay = s.y;
            float cx = s.x + dx;  float cy = s.y + dy;

            // Opacity combines the streak's own alpha, its fade-in and an intensity factor from
            // 0.25 (at 0) to 1, then the inherited am multiplier.
            float snowAlpha = s.alpha * s.fade
                    * Math.min(1f, 0.25f + 0.75f * intensity)
                    * am;

            // Vertices go tail-left, tail-right, head-right, head-left, with UV corners (0,0),
            // (1,0), (1,1), (0,1). The head is offset along dir by the streak length.
            int base = quadCount * 4 * STRIDE;
            quadData[base+ 0] = ax - px;       quadData[base+ 1] = ay - py;
            quadData[base+ 2] = 0f;            quadData[base+ 3] = 0f;
            quadData[base+ 4] = cr;            quadData[base+ 5] = cg;
            quadData[base+ 6] = cb;            quadData[base+ 7] = snowAlpha;

            quadData[base+ 8] = ax + px;       quadData[base+ 9] = ay + py;
            quadData[base+10] = 1f;            quadData[base+11] = 0f;
            quadData[base+12] = cr;            quadData[base+13] = cg;
            quadData[base+14] = cb;            quadData[base+15] = snowAlpha;

            quadData[base+16] = cx + px;       quadData[base+17] = cy + py;
            quadData[base+18] = 1f;            quadData[base+19] = 1f;
            quadData[base+20] = cr;            quadData[base+21] = cg;
            quadData[base+22] = cb;            quadData[base+23] = snowAlpha;

            quadData[base+24] = cx - px;       quadData[base+25] = cy - py;
            quadData[base+26] = 0f;            quadData[base+27] = 1f;
            quadData[base+28] = cr;            quadData[base+29] = cg;
            quadData[base+30] = cb;            quadData[base+31] = snowAlpha;

            quadCount++;
        }

        if (quadCount > 0) {
            script.drawQuadSet(quadData, vertices, quadCount);
        }
    }

    /**
     * True once every streak has been retired, which only happens after the target count drops to
     * 0.
     */
    public boolean isDrained() {
        return activeCount <= 0;
    }

    private final float[] matrix = new float[16];

    @Override
    public void destroy() {
        // Drops the direct vertex buffer reference after the base teardown.
        super.destroy();
        vertices = null;
    }
}
