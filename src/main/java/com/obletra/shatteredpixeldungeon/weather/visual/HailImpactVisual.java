/*
 * Draws short-lived hail landings on floor and water tiles, with no effect on gameplay. Each
 * update ages and moves the live entries of a fixed pool of 160 impacts. It then turns elapsed
 * time into new impacts at random on-screen cells that are passable or water. Each draw rebuilds
 * one vertex buffer of coloured pixel quads from the live impacts and submits it through
 * SnowScript in a single call. setIntensity drives the spawn rate, the odds of 2px stones and the
 * sound gate.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Ground effects for hail (visual only):
 * - Floor (non-water): a small stone lands, tiny chips kick up, it bounces once, rests briefly and fades.
 * - Water: small droplet splash + expanding ripple; fades.
 *
 * This visual never affects gameplay (no damage/collision).
 */
public class HailImpactVisual extends Visual {

    /**
     * Size of the impact pool; when every slot is active, a new impact is not created.
     */
    private static final int MAX_IMPACTS = 160;

    // vec2 pos + vec2 uv + rgba = 8 floats
    private static final int STRIDE = 8;

    // Room for 12 quads per impact.
    private static final int MAX_QUADS = 1920;
    
    /**
     * Pooled impact reused in place: spawnImpact resets the fields its water or ground branch
     * reads. The shard arrays hold more entries than the one or two chips spawned.
     */
    public static class Impact {
        public boolean active = false;
        /**
         * Whole-pixel landing point; the moving stone is tracked separately in bx and by, so it
         * can return to this ground row.
         */
        public float x, y;
        public float age = 0f;
        /**
         * Seconds until the slot is freed; age divided by life drives every fade in draw.
         */
        public float life = 0.85f;

        public boolean isWater = false;
        public int size = 1; // 1px or 2px stone

        // bounce physics state (non-water)
        public float bx, by;
        /**
         * Pixels per second; negative bvy moves the stone up the screen, and gravity in update
         * pulls it back.
         */
        public float bvx, bvy;

        public int bounceCount = 0;
        /**
         * Set on the second ground contact; after that update no longer moves the stone body.
         */
        public boolean resting = false;

        // chips (non-water)
        public int shardCount = 0;
        public float[] shardX = new float[4];
        public float[] shardY = new float[4];
        public float[] shardVx = new float[4];
        public float[] shardVy = new float[4];

        // water splash
        public float splashVy = 0f;
        /**
         * Starts at the impact row; the droplet is drawn only while it is above that row.
         */
        public float splashY = 0f;

        // ripple (water)
        public float rippleRadius = 0f; // in pixels
    }

    private final Impact[] impacts = new Impact[MAX_IMPACTS];

    private FloatBuffer vertices;
    /**
     * Quads written in the current draw; reset at the start of every draw.
     */
    private int quadCount = 0;

    /**
     * Where the free-slot search starts, so reuse rotates through the pool instead of always
     * taking the lowest free index.
     */
    private int nextIndex = 0;
    private float intensity = 0.5f;
    /**
     * Seconds not yet turned into spawns, carrying part of an interval from frame to frame.
     */
    private float spawnTimer = 0f;

    private float rawIntensity = 0.5f;
    /**
     * Seconds before another impact sound may play; counts down in update and can go below zero.
     */
    private float soundCooldown = 0f;

    /**
     * Scratch model matrix, reset to identity each draw because impact positions are already world
     * coordinates.
     */
    private final float[] matrix = new float[16];

    public HailImpactVisual() {
        super(0, 0, 0, 0);

        // 4 verts * STRIDE * MAX_QUADS
        ByteBuffer vbb = ByteBuffer.allocateDirect(4 * STRIDE * MAX_QUADS * 4);
        // Direct buffer in native byte order, sized with 4 bytes per float so it holds exactly the
        // quad cap.
        vbb.order(ByteOrder.nativeOrder());
        vertices = vbb.asFloatBuffer();

        // The pool is filled up front, so update and draw never meet a null slot.
        for (int i = 0; i < MAX_IMPACTS; i++) {
            impacts[i] = new Impact();
        }
    }

    @Override
    public Camera camera() {
        // Uses the main game camera when one exists, so world-space positions line up with the
        // map; otherwise uses the Visual's own camera.
        return com.watabou.noosa.Camera.main != null ? com.watabou.noosa.Camera.main : super.camera();
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    public void setIntensity(float val) {
        // Keep a raw copy so the spawn envelope can fade impacts in/out smoothly.
        rawIntensity = Math.max(0f, Math.min(1f, val));
        // Example: setIntensity(0.05) stores rawIntensity 0.05 but intensity 0.1;
        // setIntensity(1.4) stores 1 in both.
        intensity = Math.max(0.1f, Math.min(1f, val));
    }

    private void addPixelQuad(float px, float py, float w, float h, float r, float g, float b, float a) {
        // Quads past the 1920 cap are dropped silently; the buffer has room for exactly that many.
        if (quadCount >= MAX_QUADS) return;

        float x0 = px, y0 = py;
        float x1 = px + w, y1 = py;
        float x2 = px + w, y2 = py + h;
        float x3 = px, y3 = py + h;

        r *= rm;
        g *= gm;
        b *= bm;
        a *= am;

        // vec2 pos + vec2 uv + rgba
        vertices.put(x0).put(y0).put(0f).put(0f).put(r).put(g).put(b).put(a);
        vertices.put(x1).put(y1).put(1f).put(0f).put(r).put(g).put(b).put(a);
        vertices.put(x2).put(y2).put(1f).put(1f).put(r).put(g).put(b).put(a);
        vertices.put(x3).put(y3).put(0f).put(1f).put(r).put(g).put(b).put(a);

        quadCount++;
    }

    private void spawnImpact(float wx, float wy, boolean isWater) {
        // find a free slot in a rotating ring-buffer
        for (int i = 0; i < MAX_IMPACTS; i++) {
            // The scan wraps modulo 160; if every slot is active the loop ends and this impact is
            // discarded.
            int idx = (nextIndex + i) % MAX_IMPACTS;
            Impact imp = impacts[idx];
            if (imp.active) continue;

            // The next search begins just past the slot taken.
            nextIndex = (idx + 1) % MAX_IMPACTS;

            imp.active = true;
            // Snap to whole pixels.
            imp.x = (int) wx;
            imp.y = (int) wy;
            // The stone body starts at the landing point, so its first motion is the upward
            // bounce.
            imp.bx = imp.x;
            imp.by = imp.y;
            imp.age = 0f;
            imp.isWater = isWater;

            // Big stones become more common with intensity.
            boolean isBigHailstone = (intensity >= 0.5f) && (Random.Float() < (0.25f + intensity * 0.35f));
            // Example: at intensity 1 the 2px chance is 0.25 + 0.35 = 0.6; at 0.5 it is 0.425;
            // below 0.5 every stone is 1px.
            imp.size = isBigHailstone ? 2 : 1;

            // Random lifetime
            imp.life = Random.Float(0.55f, 0.95f);

            imp.resting = false;
            imp.bounceCount = 0;

            if (isWater) {
                imp.splashY = imp.y;
                // With 160 px/s² gravity in update, a -65 px/s droplet returns to the water row
                // after about 0.81 s.
                imp.splashVy = Random.Float(-50f, -80f);  // Small upward splash
                // Starts inside the smallest ring band used by draw, which covers radii below 1.8.
                imp.rippleRadius = 0.5f;
                imp.shardCount = 0;
            } else {
                // Gentle bounce
                imp.bvx = Random.Float(-25f, 25f);
                // Example: bvy -60 under 220 px/s² gravity lands again after about 0.55 s, moving
                // down at +60 px/s.
                imp.bvy = Random.Float(-42f, -75f);

                // Spawn 1–2 tiny chips at impact
                imp.shardCount = Random.Int(1, 3);
                for (int k = 0; k < imp.shardCount; k++) {
                    imp.shardX[k] = imp.x;
                    imp.shardY[k] = imp.y;
                    imp.shardVx[k] = Random.Float(-45f, 45f);
                    imp.shardVy[k] = Random.Float(-35f, -65f);
                }
            }

            // Low-volume "clink" occasionally at high intensity (kept quiet).
            if (soundCooldown <= 0f && intensity >= 0.7f && !isWater) {
                // Only ground impacts at intensity 0.7 or more can play a sound, 8% of the time,
                // and each play blocks sounds for 0.25 s.
                if (Random.Float() < 0.08f) {
                    Sample.INSTANCE.play("sounds/sturdy.mp3", 0.15f);
                    soundCooldown = 0.25f;
                }
            }

            // Only the first free slot found is used.
            return;
        }
    }
    
    @Override
    public void update() {
        super.update();

        float elapsed = Game.elapsed;
        // Paused or zero-length frames change nothing, so impacts freeze rather than age.
        if (elapsed <= 0) return;

        Level level = Dungeon.level;
        // With no level there are no tiles to test, so neither aging nor spawning runs.
        if (level == null) return;

        if (soundCooldown > 0f) soundCooldown -= elapsed;

        // Update existing impacts
        for (int i = 0; i < MAX_IMPACTS; i++) {
            Impact imp = impacts[i];
            if (!imp.active) continue;

            imp.age += elapsed;
            // An expired impact frees its slot at once and is not moved this frame.
            if (imp.age >= imp.life) {
                imp.active = false;
                continue;
            }

            if (imp.isWater) {
                // Simple water splash physics

                // Droplet rises then falls back into water

                imp.splashVy += 160f * elapsed;
                // Gravity of 160 px/s² turns the upward splash back toward the water.
                imp.splashY += imp.splashVy * elapsed;

                // Ripple expands at a steady rate
                imp.rippleRadius += 8f * elapsed;
            } else {
                // Chips fly outward briefly

                for (int k = 0; k < imp.shardCount; k++) {
                    imp.shardX[k] += imp.shardVx[k] * elapsed;

                    imp.shardVy[k] += 160f * elapsed;
                    imp.shardY[k] += imp.shardVy[k] * elapsed;
                }

                // Bounce body

                if (!imp.resting) {
                    imp.bx += imp.bvx * elapsed;

                    imp.bvy += 220f * elapsed;
                    imp.by += imp.bvy * elapsed;

                    // Screen y grows downward, so reaching imp.y means the stone is back on its
                    // landing row.
                    if (imp.by >= imp.y) {
                        imp.by = imp.y;
                        imp.bounceCount++;

                        if (imp.bounceCount == 1) {
                            // One light bounce
                            imp.bvy = -imp.bvy * 0.4f;
                            imp.bvx *= 0.6f;
                        } else {
                            // Rest — it sits here until fade
                            imp.resting = true;
                            imp.bvx = 0;
                            imp.bvy = 0;
                        }
                    }
                }
            }
        }

        // --- envelope-driven spawn ---
        float env = com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget.envelope(rawIntensity);
        // A near-zero envelope halts spawning and drops leftover time, so spawning resumes without
        // a burst.
        if (env <= 0.005f) { spawnTimer = 0f; return; }

        // Base rate plus an intensity curve, scaled by the envelope
        float baseRate = 18f;
        // Example: intensity 1 with envelope 1 gives 18 + 190 = 208 impacts per second. Intensity
        // 0.5 gives 18 + 0.287 × 190 ≈ 72.6.
        float spawnRate = (baseRate + (float)Math.pow(intensity, 1.8f) * 190f) * env;

        spawnTimer += elapsed;
        // spawnRate is positive here because env is above 0.005, so the interval is finite.
        float interval = 1f / spawnRate;

        Camera cam = camera();
        if (cam == null) return;

        int mapW = level.width();
        int mapH = level.height();

        // At 208 per second and a 1/60 s frame this yields 3 spawns; the cap of 8 limits bursts
        // after long frames.
        int spawns = Math.min(8, (int)(spawnTimer / interval));
        if (spawns > 0) {
            spawnTimer -= spawns * interval;
            // Leftover time is capped at one interval, so a long frame cannot bank spawns for
            // later frames.
            spawnTimer = Math.min(spawnTimer, interval);

            for (int s = 0; s < spawns; s++) {
                // Up to three random on-screen points are tried per spawn; if all of them miss,
                // that spawn is lost.
                for (int tries = 0; tries < 3; tries++) {
                    float rx = cam.scroll.x + Random.Float(cam.width);
                    float ry = cam.scroll.y + Random.Float(cam.height);

                    // World pixels become tile coordinates by dividing by the tile size; points
                    // off the map are retried.
                    int tx = (int)(rx / DungeonTilemap.SIZE);
                    int ty = (int)(ry / DungeonTilemap.SIZE);
                    if (tx < 0 || tx >= mapW || ty < 0 || ty >= mapH) continue;

                    int cell = ty * mapW + tx;
                    int tile = level.map[cell];

                    // Water means the WATER tile or any cell marked in the level's water array.
                    boolean isWater = (tile == Terrain.WATER) || (level.water != null && level.water[cell]);
                    // The bounds check keeps unknown tile ids from indexing past the flags table;
                    // water counts as floor even when it is not passable.
                    boolean isFloor = (tile < Terrain.flags.length && (Terrain.flags[tile] & Terrain.PASSABLE) != 0) || isWater;

                    // skip chasms and walls
                    if (tile != Terrain.CHASM && tile != Terrain.WALL) {
                        if (isFloor) {
                            spawnImpact(rx, ry, isWater);
                            break;
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void draw() {
        if (!visible) return;

        Camera cam = camera();

        // The shared shader uses the same camera as spawning, so world coordinates map onto the
        // screen.
        SnowScript script = SnowScript.get();
        script.camera(cam);

        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);

        // Default lighting
        script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

        Blending.enable();
        Blending.setNormalMode();

        // The buffer is rebuilt from scratch every frame, so nothing remains on screen once an
        // impact expires.
        vertices.clear();
        quadCount = 0;

        for (int i = 0; i < MAX_IMPACTS; i++) {
            Impact imp = impacts[i];
            if (!imp.active) continue;
            // NOTE: Impact positions are in world space; the camera transform handles scrolling.

            if (imp.isWater) {
                // Water impact: ripple + droplet
                // Fade overall
                float lifeT = imp.age / imp.life;
                float fade = (1f - lifeT);
                float alpha = 0.75f * fade;
                // Very faint splashes are skipped entirely, and so is their droplet.
                if (alpha <= 0.02f) continue;

                // Small expanding ripple (pixel rings)
                float r = imp.rippleRadius;
                float ax = imp.x;
                float ay = imp.y;

                // Compact ripple rings
                if (r < 1.8f) {
                    // A radius starting at 0.5 and growing 8 px/s stays below 1.8 for about 0.16 s
                    // and below 3.2 until about 0.34 s. The widest ring is used after that.
                    addPixelQuad(ax, ay, 1, 1, 0.90f, 0.96f, 1.0f, alpha);
                    addPixelQuad(ax - 1, ay, 1, 1, 0.75f, 0.88f, 0.96f, alpha * 0.7f);
                    addPixelQuad(ax + 1, ay, 1, 1, 0.75f, 0.88f, 0.96f, alpha * 0.7f);
                } else if (r < 3.2f) {
                    addPixelQuad(ax - 2, ay, 1, 1, 0.75f, 0.88f, 0.96f, alpha);
                    addPixelQuad(ax + 2, ay, 1, 1, 0.75f, 0.88f, 0.96f, alpha);
                    addPixelQuad(ax, ay - 1, 1, 1, 0.75f, 0.88f, 0.96f, alpha);
                    addPixelQuad(ax, ay + 1, 1, 1, 0.75f, 0.88f, 0.96f, alpha);
                } else {
                    addPixelQuad(ax - 3, ay, 1, 1, 0.75f, 0.88f, 0.96f, alpha * 0.6f);
                    addPixelQuad(ax + 3, ay, 1, 1, 0.75f, 0.88f, 0.96f, alpha * 0.6f);
                    addPixelQuad(ax, ay - 2, 1, 1, 0.75f, 0.88f, 0.96f, alpha * 0.6f);
                    addPixelQuad(ax, ay + 2, 1, 1, 0.75f, 0.88f, 0.96f, alpha * 0.6f);
                }

                // Droplet pixel
                if (imp.splashY < imp.y) {
                    // The droplet fades with the same life fraction as the ripple.
                    float dAlpha = 0.9f * (1f - lifeT);
                    addPixelQuad((int)ax, (int)imp.splashY, 1, 1, 0.92f, 0.96f, 1.0f, dAlpha);
                }
            } else {
                // Ground impact: chips + small stone

                // Stones stay solid through most of their life, then fade quickly at the end.
                float lifeT = imp.age / imp.life; // 0..1
                float pebbleAlpha;
                // Example: at 80% of life the stone alpha is 1 - 0.15/0.35 ≈ 0.57; before 65% it
                // stays fully opaque.
                if (lifeT < 0.65f) pebbleAlpha = 1.0f;
                else {
                    float t = (lifeT - 0.65f) / 0.35f;
                    pebbleAlpha = 1.0f - t;
                }

                // Brief pixel flash on impact
                if (imp.age < 0.05f) {
                    // A 3×1 and a 1×3 white bar form a plus centred on the landing pixel for the
                    // first 0.05 s.
                    addPixelQuad(imp.x - 1, imp.y, 3, 1, 1.0f, 1.0f, 1.0f, 0.95f);
                    addPixelQuad(imp.x, imp.y - 1, 1, 3, 1.0f, 1.0f, 1.0f, 0.95f);
                }

                // Chips (brief)
                if (imp.age < 0.25f) {
                    // Chips fade linearly to zero over their first 0.25 s, whatever the impact's
                    // life.
                    float chipFade = (1f - (imp.age / 0.25f));
                    float ca = 0.95f * chipFade;
                    for (int k = 0; k < imp.shardCount; k++) {
                        // Pixel-aligned chips
                        addPixelQuad((int)imp.shardX[k], (int)imp.shardY[k], 1, 1, 0.92f, 0.97f, 1.0f, ca);
                    }
                }

                // Hail body: bouncing hailstone.
                // size=1: tiny 1px stone
                // size=2: a 2x2 stone with a bright highlight pixel
                int px = (int)imp.bx;
                // Truncating to int keeps the moving stone on whole pixels.
                int py = (int)imp.by;
                if (imp.size == 1) {
                    addPixelQuad(px, py, 1, 1, 0.96f, 0.98f, 1.0f, pebbleAlpha);
                } else {
                    // Bigger hailstone: a dimmer 2x2 base + a bright 1px highlight.
                    addPixelQuad(px, py, 2, 2, 0.82f, 0.94f, 1.0f, pebbleAlpha * 0.85f);
                    // The highlight covers the top-left pixel of the 2×2 base.
                    addPixelQuad(px, py, 1, 1, 1.0f, 1.0f, 1.0f, pebbleAlpha);
                }
            }
        }

        if (quadCount > 0) {
            // Rewinds after writing, so the draw call reads from the first vertex.
            vertices.position(0);
            script.drawQuadSet(vertices, quadCount);
        }
    }
    
    @Override
    public void destroy() {
        super.destroy();
        // Drops the reference to the direct vertex buffer.
        vertices = null;
        quadCount = 0;
    }
}
