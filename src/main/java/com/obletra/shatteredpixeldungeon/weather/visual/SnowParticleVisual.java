/*
 * Simulates and draws up to 220 drifting snowflakes over the main camera view as one batch of
 * textured quads. A fixed pool is allocated once, and its first liveCount entries are the active
 * flakes. A WeatherSpawnBudget grows that count toward targetCount, and expired flakes shrink it
 * by being swapped past the live boundary. Each update reads the camera, respreads flakes on the
 * first frame or after a large jump, and redistributes them when zoom changes. It then smooths
 * their drawn size and moves and wraps them inside a margin around the view. draw culls flakes
 * outside the level, fades them by lifetime and dims them outside the hero's field of view, then
 * packs the rest into one quad upload.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.TrailScript;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget;
import com.watabou.gltextures.SmartTexture;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SnowParticleVisual extends Visual {

    public static final String TEXTURE_PATH = "effects/snowflake.png";
    public static final int PARTICLE_COUNT = 220;

    /**
     * Per-flake state: position and drift velocity in world pixels, drawn size, rotation in
     * degrees, remaining life in seconds, and a sine sway (phase, freq, amp) added to horizontal
     * speed; pattern picks an atlas cell.
     */
    public static class SnowFlake {
        public float x, y, vx, vy;
        public float speed;
        public float baseSize, renderSize, rot, rotSpeed;
        public float lifespan, left;
        public float phase, freq, amp;
        public int pattern;
    }

    /**
     * Only indices below liveCount are moved and drawn, but zoom redistribution and size smoothing
     * loop over all 220 slots.
     */
    private final SnowFlake[] flakes = new SnowFlake[PARTICLE_COUNT];
    private FloatBuffer vertices;
    private static final int STRIDE = 8;
    /**
     * Staging array: draw packs visible quads from index 0 with no gaps, then copies only the used
     * prefix into vertices.
     */
    private final float[] quadData = new float[PARTICLE_COUNT * 4 * STRIDE];

    private float intensity = 0.5f;
    private int liveCount = 0;
    private int targetCount = 0;
    private final WeatherSpawnBudget budget = new WeatherSpawnBudget(90f, 4);

    /**
     * NaN marks that no camera state has been recorded yet, which update treats as the first
     * frame.
     */
    private float prevCamX = Float.NaN;
    private float prevCamY = Float.NaN;
    private float prevViewW = Float.NaN;
    private float prevViewH = Float.NaN;
    private float prevZoom = Float.NaN;
    /**
     * Eases toward the real zoom; its ratio to the real zoom briefly scales flake size after a
     * zoom change.
     */
    private float visualZoom = Float.NaN;

    public SnowParticleVisual() {
        super(0, 0, 0, 0);

        // Sized for the full pool, so draw never has to reallocate; native order is what GL reads
        // from a direct buffer.
        ByteBuffer vbb = ByteBuffer.allocateDirect(PARTICLE_COUNT * 4 * STRIDE * Float.BYTES);
        vbb.order(ByteOrder.nativeOrder());
        vertices = vbb.asFloatBuffer();

        for (int i = 0; i < PARTICLE_COUNT; i++) {
            flakes[i] = new SnowFlake();
            initFlake(flakes[i], true);
        }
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
     * Clamps val to 0..1 and derives the flake goal; for t = 0.5 the base factor is 0.35 + 0.325 =
     * 0.675, giving round(148.5 × envelope(0.5)). Surplus flakes are not removed here, only
     * retired as they expire.
     */
    public void setIntensity(float val) {
        this.intensity = Math.max(0, Math.min(1, val));
        float t = this.intensity;
        targetCount = Math.round(PARTICLE_COUNT
                * (0.35f + 0.65f * t)
                * WeatherSpawnBudget.envelope(t));
    }

    /**
     * retire stops at targetCount, so this can only become true once targetCount is 0 and every
     * remaining flake has expired.
     */
    public boolean isDrained() {
        return liveCount <= 0;
    }

    /**
     * The flake gets a full lifespan, so p is 1 and its fade starts at 0, making it appear
     * gradually.
     */
    private void spawnFlake(SnowFlake f, float viewX, float viewY, float viewW, float viewH) {
        resetFlakeStats(f);
        f.x = viewX + Random.Float(-32f, viewW + 32f);
        f.y = viewY + Random.Float(-32f, viewH + 32f);
    }

    /**
     * Swap-remove: while more flakes are live than wanted, flake i is swapped with the last live
     * flake and liveCount drops; otherwise it returns false and the caller recycles the flake.
     */
    private boolean retire(int i) {
        if (liveCount <= targetCount) return false;
        liveCount--;
        SnowFlake tmp = flakes[i];
        flakes[i] = flakes[liveCount];
        flakes[liveCount] = tmp;
        return true;
    }

    /**
     * Rerolls motion, look and lifetime but leaves x and y untouched; callers set position
     * themselves.
     */
    private void resetFlakeStats(SnowFlake f) {
        f.speed = Random.Float(22f, 40f);

        // Direction is a small angle from the x axis, with slight jitter.
        float angleRad = 0.35f + Random.Float(-0.10f, 0.10f);
        // For speed 30 at angle 0.35 this gives vx ≈ 28.2 and vy ≈ 10.3, so flakes travel mostly
        // along +x and slowly along +y.
        f.vx = (float) Math.cos(angleRad) * f.speed;
        f.vy = (float) Math.sin(angleRad) * f.speed;

        f.pattern = Random.Int(16);

        float scale = Random.Float(0.7f, 1.2f);
        f.baseSize = 6f * scale;
        f.renderSize = f.baseSize;

        f.rot = Random.Float(0, 360);
        f.rotSpeed = Random.Float(-35f, 35f);

        f.lifespan = Random.Float(2.5f, 4.0f);
        f.left = f.lifespan;

        f.phase = Random.Float(0, (float) (Math.PI * 2));
        f.freq = Random.Float(1.2f, 2.4f);
        f.amp = Random.Float(4f, 10f);
    }

    /**
     * initialSpread scatters flakes over the whole view with a random remaining life so they do
     * not fade in unison; otherwise the flake starts 10 to 48 pixels before the view's top edge
     * with full life.
     */
    private void initFlake(SnowFlake f, boolean initialSpread) {
        Camera cam = camera();
        float viewX = cam != null ? cam.scroll.x : 0;
        float viewY = cam != null ? cam.scroll.y : 0;
        float viewW = cam != null ? cam.width : 480;
        float viewH = cam != null ? cam.height : 320;

        resetFlakeStats(f);
        f.x = viewX + Random.Float(-32f, viewW + 32f);
        f.y = initialSpread ? viewY + Random.Float(-32f, viewH + 32f) : viewY + Random.Float(-48f, -10f);

        if (initialSpread) {
            f.left = Random.Float(0.1f, f.lifespan);
        }
    }

    @Override
    public void update() {
        super.update();

        Camera cam = camera();
        float zoom = cam != null ? cam.zoom : 1f;
        float viewX = cam != null ? cam.scroll.x : 0;
        float viewY = cam != null ? cam.scroll.y : 0;
        float viewW = cam != null ? cam.width : 480;
        float viewH = cam != null ? cam.height : 320;
        // A 0.5 s stall advances the simulation only 0.1 s, so a long frame gap cannot teleport
        // flakes or drain their lives at once.
        float dt = Math.min(Game.elapsed, 0.1f);

        // First update records camera state and respreads live flakes, then skips spawning and
        // movement for this frame.
        if (Float.isNaN(prevCamX)) {
            prevCamX = viewX;
            prevCamY = viewY;
            prevViewW = viewW;
            prevViewH = viewH;
            prevZoom = zoom;
            visualZoom = zoom;

            for (int i = 0; i < liveCount; i++) {
                initFlake(flakes[i], true);
            }
            return;
        }

        // A move of more than 1.5 view sizes, e.g. over 720 px on a 480-wide view, is treated as a
        // teleport: flakes are respread rather than wrapped.
        if (Math.abs(viewX - prevCamX) > viewW * 1.5f || Math.abs(viewY - prevCamY) > viewH * 1.5f) {
            for (int i = 0; i < liveCount; i++) {
                initFlake(flakes[i], true);
            }
            prevCamX = viewX;
            prevCamY = viewY;
            prevViewW = viewW;
            prevViewH = viewH;
            prevZoom = zoom;
            visualZoom = zoom;
            return;
        }

        // Flakes live in the view grown by 32 px per side, so spanX is viewW + 64 and wrapping
        // happens off-screen.
        float margin = 32f;
        float minX = viewX - margin;
        float maxX = viewX + viewW + margin;
        float minY = viewY - margin;
        float maxY = viewY + viewH + margin;
        float spanX = maxX - minX;
        float spanY = maxY - minY;

        if (!Float.isNaN(prevZoom) && Math.abs(zoom - prevZoom) > 0.005f) {
            float oldMinX = prevCamX - margin;
            float oldMaxX = prevCamX + prevViewW + margin;
            float oldMinY = prevCamY - margin;
            float oldMaxY = prevCamY + prevViewH + margin;
            float oldW = Math.max(1f, oldMaxX - oldMinX);
            float oldH = Math.max(1f, oldMaxY - oldMinY);
            float newW = Math.max(1f, maxX - minX);
            float newH = Math.max(1f, maxY - minY);

            // Zooming out enlarges the box, so flakes are thinned from the old area to keep
            // density even; for a 100×100 old box inside a 200×200 new one, keepRatio is 0.25 and
            // about 75% of flakes inside the old box move out.
            if (zoom < prevZoom - 0.005f) {
                float oldArea = oldW * oldH;
                float newArea = newW * newH;
                float keepRatio = Math.min(1f, oldArea / newArea);

                float leftW = Math.max(0f, oldMinX - minX);
                float rightW = Math.max(0f, maxX - oldMaxX);
                float topH = Math.max(0f, oldMinY - minY);
                float botH = Math.max(0f, maxY - oldMaxY);

                // Left and right strips span the full new height while top and bottom span only
                // the old width, so corner regions are counted once.
                float aLeft = leftW * newH;
                float aRight = rightW * newH;
                float aTop = topH * oldW;
                float aBot = botH * oldW;
                float totalOuter = aLeft + aRight + aTop + aBot;

                if (totalOuter > 0f) {
                    for (SnowFlake f : flakes) {
                        boolean inOld = f.x >= oldMinX && f.x <= oldMaxX && f.y >= oldMinY && f.y <= oldMaxY;
                        // Flakes already outside the old box stay; each one inside moves with
                        // probability 1 − keepRatio.
                        if (!inOld || Random.Float() <= keepRatio) continue;

                        float r = Random.Float(0f, totalOuter);
                        if (r < aLeft) {
                            f.x = minX + Random.Float(0f, leftW);
                            f.y = minY + Random.Float(0f, newH);
                        } else if (r < aLeft + aRight) {
                            f.x = oldMaxX + Random.Float(0f, rightW);
                            f.y = minY + Random.Float(0f, newH);
                        } else if (r < aLeft + aRight + aTop) {
                            f.x = oldMinX + Random.Float(0f, oldW);
                            f.y = minY + Random.Float(0f, topH);
                        } else {
                            f.x = oldMinX + Random.Float(0f, oldW);
                            f.y = oldMaxY + Random.Float(0f, botH);
                        }
                        f.left = Random.Float(0.1f, f.lifespan);
                    }
                }
            } else if (zoom > prevZoom + 0.005f) {
                // On zoom-in, move out-of-view flakes into the newly smaller view.
                for (SnowFlake f : flakes) {
                    boolean offView = f.x < minX || f.x >= maxX || f.y < minY || f.y >= maxY;
                    if (!offView) continue;
                    f.x = minX + Random.Float(0f, spanX);
                    f.y = minY + Random.Float(0f, spanY);
                    f.left = Random.Float(0.1f, f.lifespan);
                }
            }
        }

        {
            // The factor 1 − e^(−10·dt) is frame-rate independent; at dt = 0.016 it closes about
            // 15% of the gap per frame.
            float zoomAnimSpeed = 10f;
            if (Float.isNaN(visualZoom)) visualZoom = zoom;
            visualZoom += (zoom - visualZoom) * (1f - (float) Math.exp(-zoomAnimSpeed * dt));
            // After zooming from 2 to 1 the ratio starts near 2, so flakes keep roughly their old
            // on-screen size and shrink back as visualZoom catches up; the max guards against
            // dividing by zero.
            float targetRatio = visualZoom / Math.max(0.001f, zoom);
            float sizeLerpRate = 1f - (float) Math.exp(-12f * dt);
            for (SnowFlake f : flakes) {
                float targetWorldSize = f.baseSize * targetRatio;
                f.renderSize += (targetWorldSize - f.renderSize) * sizeLerpRate;
            }
        }

        // New flakes take the idle slots just past liveCount, keeping the live prefix contiguous.
        int spawn = budget.take(dt, liveCount, targetCount);
        for (int k = 0; k < spawn; k++) {
            spawnFlake(flakes[liveCount++], viewX, viewY, viewW, viewH);
        }

        for (int i = 0; i < liveCount; i++) {
            SnowFlake f = flakes[i];
            f.left -= dt;
            if (f.left <= 0) {
                // A retired flake is swapped with the last live one, so revisit this index.
                if (retire(i)) {
                    i--;
                } else {
                    // With no surplus, the expired flake restarts in place with fresh stats and
                    // full life, fading back in where it was.
                    resetFlakeStats(f);
                }
                continue;
            }

            // With amp 10, the sway shifts horizontal speed by up to ±10 px/s.
            f.phase += f.freq * dt;
            float sway = (float) Math.sin(f.phase) * f.amp;

            f.x += (f.vx + sway) * dt;
            f.y += f.vy * dt;
            f.rot += f.rotSpeed * dt;

            // Crossing the top or bottom edge wraps by one box height with a new x and new stats;
            // a horizontal wrap below keeps stats and only rerolls y.
            if (f.y >= maxY) {
                f.y -= spanY;
                f.x = viewX + Random.Float(-margin, viewW + margin);
                resetFlakeStats(f);
            } else if (f.y < minY) {
                f.y += spanY;
                f.x = viewX + Random.Float(-margin, viewW + margin);
                resetFlakeStats(f);
            }

            if (f.x >= maxX) {
                f.x -= spanX;
                f.y = viewY + Random.Float(-margin, viewH + margin);
            } else if (f.x < minX) {
                f.x += spanX;
                f.y = viewY + Random.Float(-margin, viewH + margin);
            }
        }

        // visualZoom is not reset here, so it keeps easing across frames.
        prevCamX = viewX;
        prevCamY = viewY;
        prevViewW = viewW;
        prevViewH = viewH;
        prevZoom = zoom;
    }

    @Override
    public void draw() {
        if (!visible) return;

        Camera cam = camera();
        TrailScript script = TrailScript.get();
        script.camera(cam);

        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);
        script.lighting(1, 1, 1, 1, 0, 0, 0, 0);

        Blending.enable();
        Blending.setNormalMode();

        vertices.clear();
        int activeCount = 0;
        if (liveCount <= 0) {
            return;
        }

        // Without a level the bounds are 0, which disables level culling and treats every flake as
        // outside the field of view.
        int mapW = Dungeon.level != null ? Dungeon.level.width() : 0;
        int mapH = Dungeon.level != null ? Dungeon.level.height() : 0;
        boolean[] fov = Dungeon.level != null ? Dungeon.level.heroFOV : null;

        for (int i = 0; i < liveCount; i++) {
            SnowFlake f = flakes[i];

            if (mapW > 0 && mapH > 0) {
                if (f.x < 0 || f.x >= mapW * DungeonTilemap.SIZE || f.y < 0 || f.y >= mapH * DungeonTilemap.SIZE) {
                    continue;
                }
            }

            int cell = -1;
            if (mapW > 0 && mapH > 0) {
                // Row-major cell index: with mapW 32, tile (5, 3) is cell 5 + 3×32 = 101.
                int tx = (int) (f.x / DungeonTilemap.SIZE);
                int ty = (int) (f.y / DungeonTilemap.SIZE);
                if (tx >= 0 && tx < mapW && ty >= 0 && ty < mapH) {
                    cell = tx + ty * mapW;
                }
            }

            boolean inFOV = fov != null && cell >= 0 && cell < fov.length && fov[cell];

            // p runs from 1 at spawn to 0 at expiry, so fade ramps up over the first 20% of life
            // and down over the last 20%; with lifespan 3 and left 2.7, p = 0.9 and fade = min(1,
            // 4.5, 0.5) = 0.5.
            float p = f.left / f.lifespan;
            float fade = Math.min(1f, Math.min(p * 5f, (1f - p) * 5f));
            float maxAlpha = inFOV ? 0.85f : 0.50f;

            // am, rm, gm and bm are the Visual's own tint and alpha multipliers, applied to every
            // flake.
            float a = fade * maxAlpha * am;
            if (a <= 0.02f) continue;

            float r = 0.94f * rm;
            float g = 0.98f * gm;
            float b = 1.0f * bm;

            float flutter = 1.0f + 0.05f * (float) Math.sin(f.phase * 0.8f);
            float hs = f.renderSize * flutter * 0.5f;
            float rad = (float) Math.toRadians(f.rot);
            float cosH = (float) Math.cos(rad) * hs;
            float sinH = (float) Math.sin(rad) * hs;

            float cx = f.x, cy = f.y;
            // Corners are (−hs,−hs), (hs,−hs), (hs,hs), (−hs,hs) rotated by rot about the centre,
            // in the same order as the u0v0, u1v0, u1v1, u0v1 texture corners written below.
            float x0 = cx - cosH + sinH, y0 = cy - sinH - cosH;
            float x1 = cx + cosH + sinH, y1 = cy + sinH - cosH;
            float x2 = cx + cosH - sinH, y2 = cy + sinH + cosH;
            float x3 = cx - cosH - sinH, y3 = cy - sinH + cosH;

            SnowFlakeAtlas.UVRect uv = SnowFlakeAtlas.getUV(f.pattern);

            int o = activeCount * 4 * STRIDE;
            float[] d = quadData;
            d[o] = x0; d[o + 1] = y0; d[o + 2] = uv.u0; d[o + 3] = uv.v0; d[o + 4] = r; d[o + 5] = g; d[o + 6] = b; d[o + 7] = a;
            d[o + 8] = x1; d[o + 9] = y1; d[o + 10] = uv.u1; d[o + 11] = uv.v0; d[o + 12] = r; d[o + 13] = g; d[o + 14] = b; d[o + 15] = a;
            d[o + 16] = x2; d[o + 17] = y2; d[o + 18] = uv.u1; d[o + 19] = uv.v1; d[o + 20] = r; d[o + 21] = g; d[o + 22] = b; d[o + 23] = a;
            d[o + 24] = x3; d[o + 25] = y3; d[o + 26] = uv.u0; d[o + 27] = uv.v1; d[o + 28] = r; d[o + 29] = g; d[o + 30] = b; d[o + 31] = a;

            activeCount++;
        }

        if (activeCount <= 0) {
            return;
        }

        SmartTexture curTex = SnowFlakeAtlas.getTexture();
        if (curTex == null) return;

        curTex.bind();
        vertices.clear();
        // Only the packed prefix is copied, and position returns to 0 so drawing reads from the
        // start.
        vertices.put(quadData, 0, activeCount * 4 * STRIDE);
        vertices.position(0);

        script.drawQuadSet(vertices, activeCount);
    }
}
