/*
 * Draws decorative jungle effects in two independent Visual layers. One puts glints and expanding
 * ripple rings on visible water tiles; the other puts hovering fireflies and falling leaves over
 * visible non-solid tiles. Each layer keeps fixed-size slot arrays that update() advances with a
 * frame time capped at 0.1 s. Then draw() rebuilds a quad list from scratch, eight floats per
 * vertex, and submits it in one SnowScript call. Both layers read Dungeon.level and the main
 * camera on every frame and skip work when the level or its hero FOV is absent. The water layer
 * also skips work when the water map is absent.
 */
package com.obletra.shatteredpixeldungeon.levels.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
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
 * Presentation-only jungle ambience (water ripples, tree canopy particles).
 */
public final class JungleAtmosphereVisual {

    /**
     * Never instantiated; the outer class only groups the two layers and the shared tile hash.
     */
    private JungleAtmosphereVisual() {
    }
    /**
     * Floats per vertex as addQuad writes them: x, y, u, v, r, g, b, a, so one four-vertex quad
     * takes 32 floats.
     */
    private static final int STRIDE = 8;

    /**
     * Subtle ripple sparkle on Level.water tiles in hero FOV (decorative).
     */
    public static final class WaterLayer extends Visual {

        /**
         * Number of ripple slots; when every slot is active, spawn attempts return without doing
         * anything.
         */
        private static final int MAX_RIPPLES = 24;
        /**
         * Quads past this cap are silently dropped by addQuad, so a wide view with many water
         * tiles can lose its last glints or ripples.
         */
        private static final int MAX_QUADS = 1200;

        /**
         * Parallel arrays indexed by ripple slot: centre in world pixels, then age and lifetime in
         * seconds.
         */
        private final float[] rx = new float[MAX_RIPPLES];
        private final float[] ry = new float[MAX_RIPPLES];
        private final float[] rAge = new float[MAX_RIPPLES];
        private final float[] rLife = new float[MAX_RIPPLES];
        private final boolean[] rActive = new boolean[MAX_RIPPLES];

        /**
         * Direct buffer that destroy() sets to null; after that, draw() and addQuad return at
         * once.
         */
        private FloatBuffer vertices;
        /**
         * Staging array filled by addQuad and passed together with vertices to drawQuadSet.
         */
        private final float[] quadData = new float[MAX_QUADS * 4 * STRIDE];
        private final float[] matrix = new float[16];

        /**
         * quadCount is reset on every draw, time accumulates capped frame time to drive the wave
         * phases, and rippleSpawnAcc counts up to the 0.35 s spawn interval.
         */
        private int quadCount;
        private float time;
        private float rippleSpawnAcc;

        public WaterLayer() {
            // Zero bounds; draw() emits world-pixel coordinates itself rather than using this
            // Visual's position or size.
            super(0f, 0f, 0f, 0f);
            // Four bytes per float: 1200 quads * 4 vertices * 8 floats * 4 = 153600 bytes.
            ByteBuffer vbb = ByteBuffer.allocateDirect(MAX_QUADS * 4 * STRIDE * 4);
            vbb.order(ByteOrder.nativeOrder());
            vertices = vbb.asFloatBuffer();
        }

        /**
         * Uses the main camera when it exists so quads line up with the tilemap; otherwise falls
         * back to the Visual's own camera.
         */
        @Override
        public Camera camera() {
            Camera main = Camera.main;
            return main != null ? main : super.camera();
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void update() {
            super.update();
            // Capping at 0.1 s keeps a long stall from ageing ripples or jumping wave phases by a
            // large step in one frame.
            float dt = Math.min(Game.elapsed, 0.1f);
            time += dt;

            // Ageing runs before the level checks, so ripples still expire while no level or water
            // map is available.
            for (int i = 0; i < MAX_RIPPLES; i++) {
                if (rActive[i]) {
                    rAge[i] += dt;
                    if (rAge[i] >= rLife[i]) {
                        rActive[i] = false;
                    }
                }
            }

            Level level = Dungeon.level;
            Camera cam = camera();
            if (level == null || cam == null){
                return;
            }
            if (level.water == null || level.heroFOV == null){
                return;
            }

            // At most one spawn attempt per 0.35 s; the accumulator resets to zero rather than
            // subtracting, so leftover time is dropped.
            rippleSpawnAcc += dt;
            if (rippleSpawnAcc < 0.35f){
                return;
            }
            rippleSpawnAcc = 0f;
            // The timer has already been reset, so a failed attempt waits a full interval before
            // the next try.
            trySpawnWaterRipple(level, cam);
        }

        private void trySpawnWaterRipple(Level level, Camera cam) {
            // Takes the first free slot; freed slots are reused lowest index first.
            int slot = -1;
            for (int i = 0; i < MAX_RIPPLES; i++) {
                if (!rActive[i]) {
                    slot = i;
                    break;
                }
            }
            if (slot == -1){
                return;
            }

            int mw = level.width();
            int mh = level.height();
            // Tiles covering the camera view, with floor and ceil so partly visible tiles count,
            // clamped to 1..width-2 so the outer border ring is never picked. With a tile size of
            // 16, scroll.x 40 and width 200 give tx0 = floor(2.5) = 2 and tx1 = ceil(15) = 15.
            int tx0 = Math.max(1, (int) Math.floor(cam.scroll.x / DungeonTilemap.SIZE));
            int ty0 = Math.max(1, (int) Math.floor(cam.scroll.y / DungeonTilemap.SIZE));
            int tx1 = Math.min(mw - 2, (int) Math.ceil((cam.scroll.x + cam.width) / DungeonTilemap.SIZE));
            int ty1 = Math.min(mh - 2, (int) Math.ceil((cam.scroll.y + cam.height) / DungeonTilemap.SIZE));
            // The range is empty when the view lies beyond the clamped map area, for example when
            // the map is too narrow.
            if (tx1 < tx0 || ty1 < ty0){
                return;
            }

            FloorWeather fw = level.weather();
            // Samples up to ten random tiles; if none qualifies, nothing spawns this tick and the
            // slot stays free.
            for (int tries = 0; tries < 10; tries++) {
                int tx = Random.IntRange(tx0, tx1);
                int ty = Random.IntRange(ty0, ty1);
                int cell = tx + ty * mw;
                if (cell < 0 || cell >= level.length()){
                    continue;
                }
                if (!level.water[cell] || !level.heroFOV[cell]){
                    continue;
                }
                // Flooded cells get no ripples; draw() gives them their own faster, dimmer glint
                // instead.
                if (fw != null && fw.isCellFlooded(cell)){
                    continue;
                }

                rActive[slot] = true;
                // A pixel offset of 4 to 11 inside the tile keeps the ring centre away from the
                // tile edges.
                rx[slot] = tx * DungeonTilemap.SIZE + Random.IntRange(4, 11);
                ry[slot] = ty * DungeonTilemap.SIZE + Random.IntRange(4, 11);
                rAge[slot] = 0f;
                rLife[slot] = Random.Float(1.1f, 1.8f);
                return;
            }
        }

        /**
         * Appends one axis-aligned rectangle as four vertices (top-left, top-right, bottom-right,
         * bottom-left) with UV corners 0..1 and one flat colour.
         */
        private void addQuad(float x, float y, float w, float h,
                             float r, float g, float b, float a) {
            if (quadCount >= MAX_QUADS || vertices == null){
                return;
            }

            // Start index of this quad's 32 floats; for example, quad 3 starts at 3 * 4 * 8 = 96.
            int o = quadCount * 4 * STRIDE;
            float[] d = quadData;
            float x1 = x + w;
            float y1 = y + h;

            d[o]     = x;  d[o + 1]  = y;  d[o + 2]  = 0f; d[o + 3]  = 0f; d[o + 4]  = r; d[o + 5]  = g; d[o + 6]  = b; d[o + 7]  = a;
            d[o + 8] = x1; d[o + 9]  = y;  d[o + 10] = 1f; d[o + 11] = 0f; d[o + 12] = r; d[o + 13] = g; d[o + 14] = b; d[o + 15] = a;
            d[o + 16]= x1; d[o + 17] = y1; d[o + 18] = 1f; d[o + 19] = 1f; d[o + 20] = r; d[o + 21] = g; d[o + 22] = b; d[o + 23] = a;
            d[o + 24]= x;  d[o + 25] = y1; d[o + 26] = 0f; d[o + 27] = 1f; d[o + 28] = r; d[o + 29] = g; d[o + 30] = b; d[o + 31] = a;

            quadCount++;
        }

        /**
         * Rebuilds the whole quad list on every frame: glints for each visible water tile first,
         * then ripple rings, then a single draw call.
         */
        @Override
        public void draw() {
            if (!visible || vertices == null){
                return;
            }
            Camera cam = camera();
            Level level = Dungeon.level;
            if (cam == null || level == null){
                return;
            }
            if (level.water == null || level.heroFOV == null){
                return;
            }

            SnowScript script = SnowScript.get();
            script.camera(cam);
            // Identity model matrix, so vertex positions are taken as world pixels under the
            // camera's projection.
            Matrix.setIdentity(matrix);
            script.uModel.valueM4(matrix);
            script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);
            Blending.enable();
            Blending.setNormalMode();

            // Discards the previous frame's quads; nothing carries over between draws.
            vertices.clear();
            quadCount = 0;

            int mw = level.width();
            int mh = level.height();
            // Unlike the spawn range, this covers border tiles too and is clamped to 0..width-1,
            // which keeps every cell index inside the arrays. If the view is past the map, the
            // start exceeds the end and the loops do not run.
            int tx0 = Math.max(0, (int) Math.floor(cam.scroll.x / DungeonTilemap.SIZE));
            int ty0 = Math.max(0, (int) Math.floor(cam.scroll.y / DungeonTilemap.SIZE));
            int tx1 = Math.min(mw - 1, (int) Math.ceil((cam.scroll.x + cam.width) / DungeonTilemap.SIZE));
            int ty1 = Math.min(mh - 1, (int) Math.ceil((cam.scroll.y + cam.height) / DungeonTilemap.SIZE));

            FloorWeather fw = level.weather();
            // Raises glint alpha by 35% of the clear-weather intensity; for example, intensity 0.5
            // gives 1.175.
            float sunBoost = 1f + 0.35f * WeatherManager.intensityOf(WeatherType.CLEAR);

            for (int ty = ty0; ty <= ty1; ty++) {
                int row = ty * mw;
                for (int tx = tx0; tx <= tx1; tx++) {
                    int cell = row + tx;
                    if (!level.water[cell] || !level.heroFOV[cell]){
                        continue;
                    }
                    boolean flooded = fw != null && fw.isCellFlooded(cell);
                    // The hash is fixed per tile, so glints keep their offsets from frame to
                    // frame. Its low byte gives a phase of 0 to 6.2475 rad, almost a full cycle,
                    // so neighbouring tiles flicker out of step.
                    int h = hash(tx, ty);
                    float phase = (h & 255) * 0.0245f;
                    // Flooded tiles oscillate faster (2.4 rad/s against 1.7).
                    float wave = (float) Math.sin(time * (flooded ? 2.4f : 1.7f) + phase);
                    // A glint shows only while the wave is above 0.35, and its alpha rises from
                    // zero at that threshold. At the peak on unflooded water with sunBoost 1,
                    // alpha is 0.65 * 0.34 = 0.221.
                    if (wave > 0.35f) {
                        float a = (wave - 0.35f) * (flooded ? 0.24f : 0.34f) * sunBoost;
                        // The unsigned shift keeps the value non-negative, so modulo gives 0..9
                        // and the offsets fall between 2 and 12 pixels.
                        int ox = 2 + ((h >>> 8) % 10);
                        int oy = 3 + ((h >>> 12) % 10);
                        // Horizontal sway of -1, 0 or 1 pixel.
                        int drift = (int)Math.round(Math.sin(time * 0.8f + phase));
                        // The streak is 3 pixels long near the crest and 2 otherwise.
                        int len = wave > 0.78f ? 3 : 2;
                        // Flooded water gets a greyer colour and a lower alpha factor (0.24
                        // against 0.34).
                        if (flooded) {
                            addQuad(tx * DungeonTilemap.SIZE + ox + drift, ty * DungeonTilemap.SIZE + oy,
                                    len, 1f,
                                    0.72f, 0.84f, 0.84f, a);
                        } else {
                            addQuad(tx * DungeonTilemap.SIZE + ox + drift, ty * DungeonTilemap.SIZE + oy,
                                    len, 1f,
                                    0.56f, 0.88f, 0.82f, a);
                        }
                    }

                    // A second, independent single-pixel sparkle that appears only on unflooded
                    // water. Its threshold is 0.62, so at the peak its alpha is 0.38 * 0.55 =
                    // 0.209 times sunBoost.
                    float wave2 = (float) Math.sin(time * 1.35f + phase * 1.9f + 2.1f);
                    if (!flooded && wave2 > 0.62f) {
                        float a2 = (wave2 - 0.62f) * 0.55f * sunBoost;
                        int ox2 = 3 + ((h >>> 16) % 9);
                        int oy2 = 3 + ((h >>> 20) % 9);
                        addQuad(tx * DungeonTilemap.SIZE + ox2, ty * DungeonTilemap.SIZE + oy2,
                                1f, 1f,
                                0.80f, 0.96f, 0.90f, a2);
                    }
                }
            }

            // Each ripple's tile is derived again from its pixel centre. A ripple whose tile is no
            // longer water or in view is hidden but keeps ageing.
            for (int i = 0; i < MAX_RIPPLES; i++) {
                if (!rActive[i]){
                    continue;
                }
                int cell = ((int)(ry[i] / DungeonTilemap.SIZE)) * mw + ((int)(rx[i] / DungeonTilemap.SIZE));
                if (cell < 0 || cell >= level.length()){
                    continue;
                }
                if (!level.water[cell] || !level.heroFOV[cell]){
                    continue;
                }

                // Progress p goes from 0 to 1 over the ripple's life, and sin(p * pi) makes alpha
                // peak at 0.36 at mid-life. Near either end alpha falls to 0.02 or below and the
                // ripple is skipped.
                float p = rAge[i] / rLife[i];
                float fade = (float) Math.sin(p * Math.PI);
                float alpha = fade * 0.36f;
                if (alpha <= 0.02f){
                    continue;
                }
                // The radius grows from 1.5 to 6 pixels. At p = 0.5, rad = 3.75, so ir = 4 and iry
                // = round(1.875) = 2, a ring flattened to half height.
                float rad = 1.5f + p * 4.5f;
                float cx = rx[i];
                float cy = ry[i];
                int ir = Math.round(rad);
                int iry = Math.max(1, Math.round(rad * 0.5f));

                addQuad(cx - ir, cy, 1f, 1f, 0.58f, 0.86f, 0.82f, alpha);
                addQuad(cx + ir, cy, 1f, 1f, 0.58f, 0.86f, 0.82f, alpha);
                addQuad(cx, cy - iry, 1f, 1f, 0.58f, 0.86f, 0.82f, alpha * 0.8f);
                addQuad(cx, cy + iry, 1f, 1f, 0.58f, 0.86f, 0.82f, alpha * 0.8f);
                // Diagonal points are added once the rounded radius reaches 3, which happens from
                // about p = 0.22 on.
                if (ir >= 3) {
                    int dx = ir - 1;
                    addQuad(cx - dx, cy - iry, 1f, 1f, 0.58f, 0.86f, 0.82f, alpha * 0.65f);
                    addQuad(cx + dx, cy - iry, 1f, 1f, 0.58f, 0.86f, 0.82f, alpha * 0.65f);
                    addQuad(cx - dx, cy + iry, 1f, 1f, 0.58f, 0.86f, 0.82f, alpha * 0.65f);
                    addQuad(cx + dx, cy + iry, 1f, 1f, 0.58f, 0.86f, 0.82f, alpha * 0.65f);
                }
            }

            // One draw call for all quads; it is skipped when nothing was emitted.
            if (quadCount > 0) {
                script.drawQuadSet(quadData, vertices, quadCount);
            }
        }

        @Override
        public void destroy() {
            super.destroy();
            vertices = null;
            quadCount = 0;
        }
    }

    /**
     * Tiny drifting forest life in visible jungle areas.
     */
    public static final class CanopyLayer extends Visual {

        /**
         * The worst case is 12 leaves * 2 quads + 22 flies * 3 quads = 90 quads, below this cap.
         */
        private static final int MAX_FLIES = 22;
        private static final int MAX_LEAVES = 12;
        private static final int MAX_QUADS = 168;

        /**
         * Fly slots hold an anchor in world pixels plus a phase and a speed multiplier; the anchor
         * itself never moves.
         */
        private final float[] fx = new float[MAX_FLIES];
        private final float[] fy = new float[MAX_FLIES];
        private final float[] fPhase = new float[MAX_FLIES];
        private final float[] fSpeed = new float[MAX_FLIES];
        private final boolean[] fActive = new boolean[MAX_FLIES];

        /**
         * Leaf slots hold position, age and lifetime in seconds, a sway phase, and a tone from 0
         * to 2 that selects one of three colours.
         */
        private final float[] lx = new float[MAX_LEAVES];
        private final float[] ly = new float[MAX_LEAVES];
        private final float[] lAge = new float[MAX_LEAVES];
        private final float[] lLife = new float[MAX_LEAVES];
        private final float[] lPhase = new float[MAX_LEAVES];
        private final int[] lTone = new int[MAX_LEAVES];
        private final boolean[] lActive = new boolean[MAX_LEAVES];

        private FloatBuffer vertices;
        private final float[] quadData = new float[MAX_QUADS * 4 * STRIDE];
        private final float[] matrix = new float[16];

        private int quadCount;
        private float time;
        private float leafAcc;
        /**
         * Set on the first update that has a level, camera and FOV, so every fly slot is filled
         * once before per-slot refresh takes over.
         */
        private boolean seeded;

        public CanopyLayer() {
            super(0f, 0f, 0f, 0f);
            ByteBuffer vbb = ByteBuffer.allocateDirect(MAX_QUADS * 4 * STRIDE * 4);
            vbb.order(ByteOrder.nativeOrder());
            vertices = vbb.asFloatBuffer();
        }

        @Override
        public Camera camera() {
            Camera main = Camera.main;
            return main != null ? main : super.camera();
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void update() {
            super.update();
            float dt = Math.min(Game.elapsed, 0.1f);
            time += dt;

            Level level = Dungeon.level;
            Camera cam = camera();
            // Without this FOV check, respawnFly and the draw loops could index a null heroFOV.
            if (level == null || cam == null || level.heroFOV == null){
                return;
            }

            if (!seeded) {
                seeded = true;
                for (int i = 0; i < MAX_FLIES; i++){
                    respawnFly(i, level, cam);
                }
            }

            // A 24-pixel margin around the view. Since anchors are fixed, flies leave it only when
            // the camera scrolls, and are then respawned inside the view.
            float minX = cam.scroll.x - 24f;
            float maxX = cam.scroll.x + cam.width  + 24f;
            float minY = cam.scroll.y - 24f;
            float maxY = cam.scroll.y + cam.height + 24f;

            for (int i = 0; i < MAX_FLIES; i++) {
                // Inactive slots are retried here on every update, so flies that failed to spawn
                // fill in once suitable tiles come into view.
                if (!fActive[i] || fx[i] < minX || fx[i] > maxX || fy[i] < minY || fy[i] > maxY){
                    respawnFly(i, level, cam);
                }
            }

            for (int i = 0; i < MAX_LEAVES; i++) {
                if (!lActive[i]){
                    continue;
                }
                lAge[i] += dt;
                // Leaves fall at 7.5 px/s and sway sideways at up to 8.5 px/s, swinging about
                // every 2.9 s.
                ly[i] += 7.5f * dt;
                lx[i] += (float) Math.sin((lAge[i] * 2.2f) + lPhase[i]) * 8.5f * dt;
                if (lAge[i] >= lLife[i]){
                    lActive[i] = false;
                }
            }

            leafAcc += dt;
            // One leaf attempt every 0.65 s; as with ripples, a failed attempt still resets the
            // timer.
            if (leafAcc >= 0.65f) {
                leafAcc = 0f;
                trySpawnLeaf(level, cam);
            }
        }

        /**
         * Places a fly on a random non-solid, visible tile in view, clamped off the border, with
         * up to ten tries. If all tries fail the slot is deactivated, and update() retries it next
         * frame.
         */
        private void respawnFly(int idx, Level level, Camera cam) {
            int mw = level.width();
            int mh = level.height();
            int tx0 = Math.max(1, (int) Math.floor(cam.scroll.x / DungeonTilemap.SIZE));
            int ty0 = Math.max(1, (int) Math.floor(cam.scroll.y / DungeonTilemap.SIZE));
            int tx1 = Math.min(mw - 2, (int) Math.ceil((cam.scroll.x + cam.width) / DungeonTilemap.SIZE));
            int ty1 = Math.min(mh - 2, (int) Math.ceil((cam.scroll.y + cam.height) / DungeonTilemap.SIZE));
            if (tx1 < tx0 || ty1 < ty0){
                return;
            }

            for (int tries = 0; tries < 10; tries++) {
                int tx = Random.IntRange(tx0, tx1);
                int ty = Random.IntRange(ty0, ty1);
                int cell = tx + ty * mw;
                if (cell < 0 || cell >= level.length() || level.solid[cell] || !level.heroFOV[cell]){
                    continue;
                }
                fActive[idx] = true;
                // A random offset of 2 to 14 pixels within the tile.
                fx[idx] = tx * DungeonTilemap.SIZE + Random.Float(2f, 14f);
                fy[idx] = ty * DungeonTilemap.SIZE + Random.Float(2f, 14f);
                fPhase[idx] = Random.Float(0f, 6.283f);
                fSpeed[idx] = Random.Float(0.65f, 1.35f);
                return;
            }
            fActive[idx] = false;
        }

        /**
         * Like respawnFly, but with eight tries and only into the first free leaf slot; if every
         * slot is busy, nothing happens.
         */
        private void trySpawnLeaf(Level level, Camera cam) {
            int slot = -1;
            for (int i = 0; i < MAX_LEAVES; i++) {
                if (!lActive[i]){
                    slot = i;
                    break;
                }
            }
            if (slot == -1){
                return;
            }

            int mw = level.width();
            int mh = level.height();
            int tx0 = Math.max(1, (int) Math.floor(cam.scroll.x / DungeonTilemap.SIZE));
            int ty0 = Math.max(1, (int) Math.floor(cam.scroll.y / DungeonTilemap.SIZE));
            int tx1 = Math.min(mw - 2, (int) Math.ceil((cam.scroll.x + cam.width) / DungeonTilemap.SIZE));
            int ty1 = Math.min(mh - 2, (int) Math.ceil((cam.scroll.y + cam.height) / DungeonTilemap.SIZE));
            if (tx1 < tx0 || ty1 < ty0){
                return;
            }

            for (int tries = 0; tries < 8; tries++) {
                int tx = Random.IntRange(tx0, tx1);
                int ty = Random.IntRange(ty0, ty1);
                int cell = tx + ty * mw;
                if (cell < 0 || cell >= level.length() || level.solid[cell] || !level.heroFOV[cell]){
                    continue;
                }

                lActive[slot] = true;
                lx[slot] = tx * DungeonTilemap.SIZE + Random.Float(2f, 14f);
                // Starts 2 to 8 pixels above the tile's top edge, so the leaf appears to drop in
                // from above.
                ly[slot] = ty * DungeonTilemap.SIZE - Random.Float(2f, 8f);
                lAge[slot] = 0f;
                // At 7.5 px/s, a life of 3.2 to 5.2 s means a fall of about 24 to 39 pixels.
                lLife[slot] = Random.Float(3.2f, 5.2f);
                lPhase[slot] = Random.Float(0f, 6.283f);
                lTone[slot] = Random.Int(3);
                return;
            }
        }

        /**
         * Same vertex layout as the water layer's addQuad, capped at this layer's MAX_QUADS.
         */
        private void addQuad(float x, float y, float w, float h,
                             float r, float g, float b, float a) {
            if (quadCount >= MAX_QUADS || vertices == null){
                return;
            }

            int o = quadCount * 4 * STRIDE;
            float[] d = quadData;
            float x1 = x + w;
            float y1 = y + h;

            d[o]     = x;  d[o + 1]  = y;  d[o + 2]  = 0f; d[o + 3]  = 0f; d[o + 4]  = r; d[o + 5]  = g; d[o + 6]  = b; d[o + 7]  = a;
            d[o + 8] = x1; d[o + 9]  = y;  d[o + 10] = 1f; d[o + 11] = 0f; d[o + 12] = r; d[o + 13] = g; d[o + 14] = b; d[o + 15] = a;
            d[o + 16]= x1; d[o + 17] = y1; d[o + 18] = 1f; d[o + 19] = 1f; d[o + 20] = r; d[o + 21] = g; d[o + 22] = b; d[o + 23] = a;
            d[o + 24]= x;  d[o + 25] = y1; d[o + 26] = 0f; d[o + 27] = 1f; d[o + 28] = r; d[o + 29] = g; d[o + 30] = b; d[o + 31] = a;

            quadCount++;
        }

        /**
         * Emits leaves first and fireflies second, so fireflies are drawn over leaves in the
         * single draw call.
         */
        @Override
        public void draw() {
            if (!visible || vertices == null){
                return;
            }
            Camera cam = camera();
            Level level = Dungeon.level;
            if (cam == null || level == null || level.heroFOV == null){
                return;
            }

            SnowScript script = SnowScript.get();
            script.camera(cam);
            Matrix.setIdentity(matrix);
            script.uModel.valueM4(matrix);
            script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);
            Blending.enable();
            Blending.setNormalMode();

            vertices.clear();
            quadCount = 0;
            int mw = level.width();
            int mh = level.height();
            float rain = WeatherManager.rainIntensity();
            // Rain dims the fireflies; rain intensity 1 gives 1 - 0.55 = 0.45, and the result is
            // never lower than 0.35.
            float flyStrength = Math.max(0.35f, 1f - rain * 0.55f);

            for (int i = 0; i < MAX_LEAVES; i++) {
                if (!lActive[i]){
                    continue;
                }
                // A leaf is hidden while its current tile is outside the map or the hero's view,
                // but it still ages in update().
                int tx = (int)(lx[i] / DungeonTilemap.SIZE);
                int ty = (int)(ly[i] / DungeonTilemap.SIZE);
                if (tx < 0 || ty < 0 || tx >= mw || ty >= mh || !level.heroFOV[tx + ty * mw]){
                    continue;
                }

                float p = lAge[i] / lLife[i];
                // Fades in over the first quarter of life and out over the last third; for
                // example, p = 0.1 gives 0.4, and p = 0.5 gives 1.
                float fade = Math.min(1f, p * 4f) * Math.min(1f, (1f - p) * 3f);
                if (fade <= 0.03f){
                    continue;
                }

                // Positions are snapped to whole pixels so the sprite does not blur between
                // pixels.
                float px = (int)Math.floor(lx[i]);
                float py = (int)Math.floor(ly[i]);
                // Toggles between 0 and 1 every 0.2 s of age, shifting the darker lower pixel to
                // suggest the leaf tumbling.
                int flip = ((int)(lAge[i] * 5f)) & 1;
                float r, g, b;
                if (lTone[i] == 0) {
                    r = 0.42f; g = 0.64f; b = 0.28f;
                } else if (lTone[i] == 1) {
                    r = 0.64f; g = 0.60f; b = 0.26f;
                } else {
                    r = 0.72f; g = 0.48f; b = 0.22f;
                }

                // A 2x1 leaf body with a darker pixel below it.
                addQuad(px, py, 2f, 1f, r, g, b, fade * 0.85f);
                addQuad(px + flip, py + 1f, 1f, 1f, r * 0.7f, g * 0.7f, b * 0.7f, fade * 0.75f);
            }

            for (int i = 0; i < MAX_FLIES; i++) {
                if (!fActive[i]){
                    continue;
                }
                // Each fly orbits its fixed anchor within 10 pixels horizontally and 5 vertically,
                // at rates scaled by its speed.
                float x = fx[i] + (float) Math.sin(time * 0.65f * fSpeed[i] + fPhase[i]) * 10f;
                float y = fy[i] + (float) Math.sin(time * 0.92f * fSpeed[i] + fPhase[i] * 1.7f) * 5f;
                int tx = (int)(x / DungeonTilemap.SIZE);
                int ty = (int)(y / DungeonTilemap.SIZE);
                if (tx < 0 || ty < 0 || tx >= mw || ty >= mh || !level.heroFOV[tx + ty * mw]){
                    continue;
                }

                // Glow runs from 0 to 1; below 0.18 the fly is skipped, so each one blinks off for
                // part of every cycle.
                float glow = (float)(0.5 + 0.5 * Math.sin(time * 2.1f * fSpeed[i] + fPhase[i] * 3f));
                if (glow < 0.18f){
                    continue;
                }
                float a = glow * 0.72f * flyStrength;
                float px = (int)Math.floor(x);
                float py = (int)Math.floor(y);
                // Flies whose index is a multiple of three get a cooler green halo; the rest are
                // warm yellow.
                boolean warm = (i % 3) != 0;
                float hr = warm ? 0.92f : 0.64f;
                float hg = warm ? 0.88f : 0.96f;
                float hb = warm ? 0.42f : 0.52f;
                // A faint plus-shaped halo three pixels across each way, with a brighter core
                // whose alpha is capped at 1.
                addQuad(px - 1f, py, 3f, 1f, hr, hg, hb, a * 0.28f);
                addQuad(px, py - 1f, 1f, 3f, hr, hg, hb, a * 0.28f);
                addQuad(px, py, 1f, 1f, 1f, 0.98f, 0.78f, Math.min(1f, a * 1.15f));
            }

            if (quadCount > 0) {
                script.drawQuadSet(quadData, vertices, quadCount);
            }
        }

        /**
         * After destroy, draw() returns early because vertices is null.
         */
        @Override
        public void destroy() {
            super.destroy();
            vertices = null;
            quadCount = 0;
        }
    }

    /**
     * Mixes tile coordinates into a well-spread int. Java int multiplication wraps on overflow,
     * which scrambles the bits here, and the result may be negative, so callers use & and >>>
     * before taking parts of it.
     */
    private static int hash(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return h ^ (h >>> 16);
    }
}
