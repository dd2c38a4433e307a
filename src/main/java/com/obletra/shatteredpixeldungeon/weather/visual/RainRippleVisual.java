/*
 * Draws rain splashes as small pixel-art ripples and bouncing droplets on visible, walkable ground
 * and on water tiles. setIntensity feeds two values: a raw level that sets how often splashes
 * spawn, and a floored level that shapes ripple size and how many droplets bounce. Each update
 * ages every ripple in a fixed pool, moves its droplets under gravity, and then spawns new ripples
 * at random points in the camera view that pass tile and field-of-view checks. draw turns each
 * live ripple into one-pixel quads whose ring grows with age and fades out, and sends them to
 * SnowScript in one batch. Ripples keep aging after the intensity drops, so existing splashes
 * finish rather than vanish.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurfaces;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RainRippleVisual extends Visual {

    /**
     * One pooled splash. x and y are whole-pixel world coordinates, and up to two droplets
     * (bounce1, bounce2) each carry a position and velocity.
     */
    public static class Ripple {
        public boolean active = false;
        public float x, y;
        public float age = 0f;
        public float life = 0.28f;
        public float maxRadius = 3.2f;
        public boolean isWater = false;
        public int bounceCount = 0;
        public float bounce1X, bounce1Y;
        public float bounce1Vx, bounce1Vy;
        public float bounce2X, bounce2Y;
        public float bounce2Vx, bounce2Vy;
    }

    private static final int MAX_RIPPLES = 160;
    private static final int STRIDE = 8;
    /**
     * Quad budget allows an average of 10 pixels per ripple. A ripple at full size with two
     * droplets needs 14, so a crowded frame can run out and lose pixels.
     */
    private static final int MAX_QUADS = MAX_RIPPLES * 10;

    private final Ripple[] ripples = new Ripple[MAX_RIPPLES];
    private FloatBuffer vertices;
    private int quadCount = 0;
    private int nextRippleIndex = 0;
    private float intensity = 0.5f;
    private final float[] quadData = new float[MAX_QUADS * 4 * STRIDE];

    public RainRippleVisual() {
        super(0, 0, 0, 0);

        ByteBuffer vbb = ByteBuffer.allocateDirect(MAX_QUADS * 4 * STRIDE * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertices = vbb.asFloatBuffer();

        for (int i = 0; i < MAX_RIPPLES; i++) {
            ripples[i] = new Ripple();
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
     * Seconds of spawn time owed but not yet turned into ripples.
     */
    private float spawnTimer = 0f;
    private float rawIntensity = 0.5f;

    /**
     * rawIntensity (0–1) drives the spawn rate. intensity is floored at 0.1, so ripples spawned at
     * very low rain still get minimum size and bounce odds.
     */
    public void setIntensity(float val) {
        rawIntensity = Math.max(0f, Math.min(1f, val));
        intensity = Math.max(0.1f, Math.min(1f, val));
    }

    /**
     * Appends a 1×1 quad at the given pixel, tinted by the inherited colour multipliers. Calls
     * past MAX_QUADS are ignored, so the overflow is silently dropped.
     */
    private void addPixelQuad(float px, float py,
                              float r, float g, float b, float alpha) {
        if (quadCount >= MAX_QUADS) return;

        float ax = px;       float ay = py;
        float bx = px + 1f;  float by = py;
        float cx = px + 1f;  float cy = py + 1f;
        float dx = px;       float dy = py + 1f;

        r *= rm;
        g *= gm;
        b *= bm;
        alpha *= am;

        int base = quadCount * 4 * STRIDE;
        quadData[base+ 0] = ax; quadData[base+ 1] = ay; quadData[base+ 2] = 0f; quadData[base+ 3] = 0f; quadData[base+ 4] = r; quadData[base+ 5] = g; quadData[base+ 6] = b; quadData[base+ 7] = alpha;
        quadData[base+ 8] = bx; quadData[base+ 9] = by; quadData[base+10] = 1f; quadData[base+11] = 0f; quadData[base+12] = r; quadData[base+13] = g; quadData[base+14] = b; quadData[base+15] = alpha;
        quadData[base+16] = cx; quadData[base+17] = cy; quadData[base+18] = 1f; quadData[base+19] = 1f; quadData[base+20] = r; quadData[base+21] = g; quadData[base+22] = b; quadData[base+23] = alpha;
        quadData[base+24] = dx; quadData[base+25] = dy; quadData[base+26] = 0f; quadData[base+27] = 1f; quadData[base+28] = r; quadData[base+29] = g; quadData[base+30] = b; quadData[base+31] = alpha;
        quadCount++;
    }

    /**
     * Searches the pool as a ring starting after the last slot used, so slots are reused roughly
     * in order. If all 160 are active, the spawn is dropped.
     */
    private void spawnRipple(float wx, float wy, boolean isWater) {
        for (int i = 0; i < MAX_RIPPLES; i++) {
            int idx = (nextRippleIndex + i) % MAX_RIPPLES;
            Ripple r = ripples[idx];
            if (!r.active) {
                nextRippleIndex = (idx + 1) % MAX_RIPPLES;
                r.active = true;
                // Truncating to whole pixels keeps the ring pixels aligned to the pixel grid.
                r.x = (int)wx;
                r.y = (int)wy;
                r.age = 0f;
                r.isWater = isWater;
                r.life = Random.Float(0.2f, 0.3f);
                // Final radius ranges from 2.2 to 2.2 + 2.2*intensity. At intensity 1 it can reach
                // 4.4 and so reach the largest ring stage.
                r.maxRadius = Random.Float(2.2f, 2.2f + intensity * 2.2f);

                if (isWater) {
                    // On water, at most one droplet bounces. The chance is 0.06 + 0.16*intensity,
                    // which is 14% at intensity 0.5.
                    r.bounceCount = (Random.Float() < (0.06f + intensity * 0.16f)) ? 1 : 0;
                } else {
                    // On ground, the chances at intensity 1 are: two droplets when bc < 0.55
                    // (55%), one when bc < 0.9 (35%) and none otherwise (10%). Below 0.65
                    // intensity, two droplets never occur.
                    float bc = Random.Float();
                    if (intensity >= 0.65f && bc < 0.55f) {
                        r.bounceCount = 2;
                    } else if (bc < 0.25f + intensity * 0.65f) {
                        r.bounceCount = 1;
                    } else {
                        r.bounceCount = 0;
                    }
                }

                if (r.bounceCount >= 1) {
                    r.bounce1X = r.x;
                    r.bounce1Y = r.y;
                    // Droplets launch upward, since y grows downward, with a random sideways
                    // drift. The second droplet is allowed a wider, higher launch.
                    r.bounce1Vx = Random.Float(-18f, 18f);
                    r.bounce1Vy = Random.Float(-28f, -52f);
                }
                if (r.bounceCount >= 2) {
                    r.bounce2X = r.x;
                    r.bounce2Y = r.y;
                    r.bounce2Vx = Random.Float(-26f, 26f);
                    r.bounce2Vy = Random.Float(-34f, -62f);
                }
                break;
            }
        }
    }

    @Override
    public void update() {
        super.update();

        float dt = Game.elapsed;
        if (dt <= 0f) return;

        Level level = Dungeon.level;
        if (level == null) return;

        // Aging runs before the low-intensity early return, so live ripples always play out to the
        // end of their life.
        for (int i = 0; i < MAX_RIPPLES; i++) {
            Ripple r = ripples[i];
            if (!r.active) continue;

            r.age += dt;
            if (r.age >= r.life) {
                r.active = false;
                continue;
            }

            if (r.bounceCount >= 1) {
                r.bounce1X += r.bounce1Vx * dt;
                // Gravity of 140 px/s² pulls each droplet back down after its launch.
                r.bounce1Vy += 140f * dt;
                r.bounce1Y += r.bounce1Vy * dt;
            }
            if (r.bounceCount >= 2) {
                r.bounce2X += r.bounce2Vx * dt;
                r.bounce2Vy += 140f * dt;
                r.bounce2Y += r.bounce2Vy * dt;
            }
        }

        if (rawIntensity <= 0.02f) {
            // Clearing the owed time also stops any backlog from being spent when rain resumes.
            spawnTimer = 0f; // Reset timer so it doesn't burst instantly on wake
            return;
        }

        // Spawn rate grows faster than linearly. At raw 1 it is 230 per second; at 0.5 it is 230 *
        // 0.5^1.75 ≈ 68 per second, an interval of about 0.015s.
        float spawnRate = (float) Math.pow(rawIntensity, 1.75) * 230f;
        spawnTimer += dt;
        float interval = 1f / spawnRate;

        Camera cam = camera();
        if (cam == null) return;

        int mapWidth = level.width();
        int mapHeight = level.height();

        // At most 12 spawns happen per frame, so a long frame cannot flood the pool.
        int spawnsNeeded = Math.min(12, (int)(spawnTimer / interval));
        if (spawnsNeeded > 0) {
            spawnTimer -= spawnsNeeded * interval;
            // Cap spawnTimer at one interval to prevent a large burst of spawns
            spawnTimer = Math.min(spawnTimer, interval);

            // Mask of cells that count as ground under some other tile. It is fetched once per
            // frame, only when something will spawn.
            boolean[] underMask = WeatherSurfaces.groundUnderMask(level);

            // Each spawn tries up to 3 random points in the view. If none lands on a suitable
            // visible cell, that spawn is skipped and its time is not refunded.
            for (int i = 0; i < spawnsNeeded; i++) {
                for (int attempt = 0; attempt < 3; attempt++) {
                    float rx = cam.scroll.x + Random.Float(cam.width);
                    float ry = cam.scroll.y + Random.Float(cam.height);

                    int tx = (int)(rx / DungeonTilemap.SIZE);
                    int ty = (int)(ry / DungeonTilemap.SIZE);

                    // Converts a pixel point to its tile cell, row-major. Points outside the map
                    // are rejected before indexing.
                    if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
                        int cell = ty * mapWidth + tx;

                        // A missing FOV array counts as fully visible.
                        if (level.heroFOV == null || level.heroFOV[cell]) {
                            int terrain = level.map[cell];
                            boolean isWater = (terrain == Terrain.WATER || (level.water != null && level.water[cell]));
                            // A cell qualifies if its terrain flags are passable, if it is water,
                            // or if the under-mask marks it. The explicit CHASM and WALL checks
                            // then exclude those tiles even when another clause matched.
                            boolean isTilePassable =
                                    (terrain < Terrain.flags.length && ((Terrain.flags[terrain] & Terrain.PASSABLE) != 0)) ||
                                            isWater ||
                                            (underMask != null && cell < underMask.length && underMask[cell]);

                            boolean isRipple = isTilePassable &&
                                    terrain != Terrain.CHASM &&
                                    terrain != Terrain.WALL;

                            if (isRipple) {
                                spawnRipple(rx, ry, isWater);
                                break;
                            }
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
        if (cam == null) return;

        // Level may be null here. Visibility culling is then skipped, but ripples still draw.
        Level level = Dungeon.level;

        SnowScript script = SnowScript.get();
        script.camera(cam);
        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);
        script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

        Blending.enable();
        Blending.setNormalMode();
        vertices.clear();
        // The quad batch is rebuilt from scratch each frame.
        quadCount = 0;

        // 8px padding covers the largest ring, which reaches 4 pixels from the centre.
        float pad = 8f;
        float minX = cam.scroll.x - pad;
        float maxX = cam.scroll.x + cam.width + pad;
        float minY = cam.scroll.y - pad;
        float maxY = cam.scroll.y + cam.height + pad;

        int mapWidth = level != null ? level.width() : 0;
        int totalCells = level != null ? level.length() : 0;

        float baseR = 0.76f;
        float baseG = 0.88f;
        float baseB = 0.96f;

        for (int i = 0; i < MAX_RIPPLES; i++) {
            Ripple r = ripples[i];
            if (!r.active) continue;
            if (r.x < minX || r.x > maxX || r.y < minY || r.y > maxY) continue;

            // Hides ripples whose cell has left the hero's view since they spawned. Out-of-range
            // cells are not culled.
            if (level != null && level.heroFOV != null && mapWidth > 0) {
                int cx = (int)(r.x / DungeonTilemap.SIZE);
                int cy = (int)(r.y / DungeonTilemap.SIZE);
                int cell = cy * mapWidth + cx;
                if (cell >= 0 && cell < totalCells && !level.heroFOV[cell]) continue;
            }

            float lifeT = r.age / r.life;
            // Opacity falls linearly from 0.7 to 0. Ripples past about 97% of their life are
            // skipped entirely.
            float alpha = (1f - lifeT) * 0.70f;
            if (alpha <= 0.02f) continue;

            float cx = r.x;
            float cy = r.y;
            // Radius grows linearly with age. For example, maxRadius 3.0, life 0.25 and age 0.1
            // give lifeT 0.4, radius 1.2 (the second stage) and alpha 0.42.
            float currRadius = lifeT * r.maxRadius;

            // Earliest stage: a bright centre pixel plus a plus-sign of four dimmer neighbours.
            if (currRadius < 1.1f) {
                float brightAlpha = Math.min(1f, (1f - lifeT) * 0.95f);
                addPixelQuad(cx, cy, 0.92f, 0.96f, 1f, brightAlpha);
                addPixelQuad(cx - 1f, cy, baseR, baseG, baseB, alpha * 0.75f);
                addPixelQuad(cx + 1f, cy, baseR, baseG, baseB, alpha * 0.75f);
                addPixelQuad(cx, cy - 1f, baseR, baseG, baseB, alpha * 0.75f);
                addPixelQuad(cx, cy + 1f, baseR, baseG, baseB, alpha * 0.75f);
            } else if (currRadius < 2.2f) {
                // Radius-2 ring: four axis pixels and four diagonal pixels at slightly lower
                // opacity.
                int r2 = 2;
                addPixelQuad(cx - r2, cy, baseR, baseG, baseB, alpha);
                addPixelQuad(cx + r2, cy, baseR, baseG, baseB, alpha);
                addPixelQuad(cx, cy - r2, baseR, baseG, baseB, alpha);
                addPixelQuad(cx, cy + r2, baseR, baseG, baseB, alpha);
                addPixelQuad(cx - 1f, cy - 1f, baseR, baseG, baseB, alpha * 0.85f);
                addPixelQuad(cx + 1f, cy - 1f, baseR, baseG, baseB, alpha * 0.85f);
                addPixelQuad(cx - 1f, cy + 1f, baseR, baseG, baseB, alpha * 0.85f);
                addPixelQuad(cx + 1f, cy + 1f, baseR, baseG, baseB, alpha * 0.85f);
            } else if (currRadius < 3.3f) {
                // Radius-3 ring: four axis pixels plus eight off-axis pixels that round out the
                // circle.
                int r3 = 3;
                addPixelQuad(cx - r3, cy, baseR, baseG, baseB, alpha);
                addPixelQuad(cx + r3, cy, baseR, baseG, baseB, alpha);
                addPixelQuad(cx, cy - r3, baseR, baseG, baseB, alpha);
                addPixelQuad(cx, cy + r3, baseR, baseG, baseB, alpha);
                addPixelQuad(cx - 2f, cy - 1f, baseR, baseG, baseB, alpha * 0.75f);
                addPixelQuad(cx + 2f, cy - 1f, baseR, baseG, baseB, alpha * 0.75f);
                addPixelQuad(cx - 2f, cy + 1f, baseR, baseG, baseB, alpha * 0.75f);
                addPixelQuad(cx + 2f, cy + 1f, baseR, baseG, baseB, alpha * 0.75f);
                addPixelQuad(cx - 1f, cy - 2f, baseR, baseG, baseB, alpha * 0.75f);
                addPixelQuad(cx + 1f, cy - 2f, baseR, baseG, baseB, alpha * 0.75f);
                addPixelQuad(cx - 1f, cy + 2f, baseR, baseG, baseB, alpha * 0.75f);
                addPixelQuad(cx + 1f, cy + 2f, baseR, baseG, baseB, alpha * 0.75f);
            } else {
                // Largest ring, at radius 4, drawn fainter because it appears last.
                int r4 = 4;
                addPixelQuad(cx - r4, cy, baseR, baseG, baseB, alpha * 0.65f);
                addPixelQuad(cx + r4, cy, baseR, baseG, baseB, alpha * 0.65f);
                addPixelQuad(cx, cy - r4, baseR, baseG, baseB, alpha * 0.65f);
                addPixelQuad(cx, cy + r4, baseR, baseG, baseB, alpha * 0.65f);
                addPixelQuad(cx - 3f, cy - 1f, baseR, baseG, baseB, alpha * 0.55f);
                addPixelQuad(cx + 3f, cy - 1f, baseR, baseG, baseB, alpha * 0.55f);
                addPixelQuad(cx - 3f, cy + 1f, baseR, baseG, baseB, alpha * 0.55f);
                addPixelQuad(cx + 3f, cy + 1f, baseR, baseG, baseB, alpha * 0.55f);
                addPixelQuad(cx - 1f, cy - 3f, baseR, baseG, baseB, alpha * 0.55f);
                addPixelQuad(cx + 1f, cy - 3f, baseR, baseG, baseB, alpha * 0.55f);
                addPixelQuad(cx - 1f, cy + 3f, baseR, baseG, baseB, alpha * 0.55f);
                addPixelQuad(cx + 1f, cy + 3f, baseR, baseG, baseB, alpha * 0.55f);
            }

            if (r.bounceCount >= 1) {
                // Droplets are drawn as single bright pixels at truncated positions and fade with
                // the ripple's age.
                float bAlpha = (1f - lifeT) * 0.95f;
                addPixelQuad((int)(r.bounce1X), (int)(r.bounce1Y), 0.90f, 0.95f, 1f, bAlpha);
            }
            if (r.bounceCount >= 2) {
                float bAlpha = (1f - lifeT) * 0.90f;
                addPixelQuad((int)(r.bounce2X), (int)(r.bounce2Y), 0.88f, 0.94f, 1f, bAlpha);
            }
        }

        if (quadCount > 0) {
            script.drawQuadSet(quadData, vertices, quadCount);
        }
    }

    /**
     * Identity model matrix, so ripple coordinates are used directly as world positions.
     */
    private final float[] matrix = new float[16];

    @Override
    public void destroy() {
        super.destroy();
        vertices = null;
        // Resets the batch count along with dropping the vertex buffer reference.
        quadCount = 0;
    }
}
