package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Atmospheric sunbeam shafts descending from high left to low right. Each beam
// is a quad-sliced volumetric shape: a trapezoid from a narrow source end (high)
// to a wide foot (ground). Different lengths, widths, and directions per beam.
// Foot lands inside the heroFOV so players can see it in the map.
public class SunbeamVisual extends com.watabou.noosa.Visual {

    public static final int MAX_BEAMS = 12;

    // Each beam is decomposed into NUM_SECTIONS longitudinal cross-sections and
    // NUM_SLICES lateral slices, producing (NUM_SECTIONS) * (NUM_SLICES) quads.
    // This lets us apply a true bell-shaped alpha along the length (bright
    // middle, fading at both ends) plus a soft falloff across the width
    // for a volumetric cone look.
    private static final int NUM_SECTIONS = 8;
    private static final int NUM_SLICES    = 6;
    private static final int STRIDE         = 8;        // x,y,u,v,r,g,b,a
    private static final int MAX_QUADS      = 2048;

    /**
     * One shaft's state. Slots are reused: a successful initBeam sets every field, and active
     * false marks a slot waiting to be re-rolled or retired.
     */
    public static class Beam {
        public boolean active = false;

        // Geometry
        public float originX, originY;   // top source (high up)
        public float targetX, targetY;   // foot (ground, inside FOV)
        public float length;             // cached origin↔foot distance
        public float topWidth;           // width of cross-section at source end
        public float bottomWidth;        // width at foot (broader for volumetric look)

        // Beam direction (unit vector pointing from origin to target) + perpendicular
        public float dirX, dirY;         // toward target from origin
        public float perpX, perpY;       // perpendicular (used for width expansion)

        public float age, life;
        public float maxAlpha;
        public float phase;
        public float shimmerSpeed;
    }

    private final Beam[] beams = new Beam[MAX_BEAMS];
    private java.nio.FloatBuffer vertices;
    private int quadCount = 0;
    private float intensity = 0.5f;

    // Gradual fade-in/fade-out: the actual on-screen beam count chases a
    // target derived from intensity.
    private int activeCount = 0;
    private int targetCount = 0;

    private final com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget budget =
            new com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget(3f, 1);

    private float time = 0;

    private final float[] matrix = new float[16];

    // Per-beam vertex grid, reused for every beam drawn
    private final float[][] vx = new float[NUM_SECTIONS + 1][NUM_SLICES + 1];
    private final float[][] vy = new float[NUM_SECTIONS + 1][NUM_SLICES + 1];
    private final float[][] va = new float[NUM_SECTIONS + 1][NUM_SLICES + 1];
    private final float[][] vr = new float[NUM_SECTIONS + 1][NUM_SLICES + 1];
    private final float[][] vg = new float[NUM_SECTIONS + 1][NUM_SLICES + 1];
    private final float[][] vb = new float[NUM_SECTIONS + 1][NUM_SLICES + 1];

    public SunbeamVisual() {
        super(0, 0, 0, 0);

        // Sized for MAX_QUADS quads of 4 vertices, STRIDE floats each, 4 bytes per float: 2048 * 4
        // * 8 * 4 = 262144 bytes. A full frame needs at most 12 beams * (48 grid quads + 8 pool
        // wedges) = 672 quads.
        ByteBuffer vbb = ByteBuffer.allocateDirect(MAX_QUADS * 4 * STRIDE * 4);
        // Native byte order so the float view can be handed to GL without conversion.
        vbb.order(ByteOrder.nativeOrder());
        vertices = vbb.asFloatBuffer();

        for (int i = 0; i < MAX_BEAMS; i++) {
            beams[i] = new Beam();
            // Random age staggers the initial beams so they do not all fade in and out together.
            initBeam(beams[i], true);
        }

        setIntensity(intensity);
    }

    @Override
    public com.watabou.noosa.Camera camera() {
        return com.watabou.noosa.Camera.main != null ? com.watabou.noosa.Camera.main : super.camera();
    }

    // Visibility depends only on the visible flag.
    @Override
    public boolean isVisible() {
        return visible;
    }

    public void setIntensity(float val) {
        // Intensity is clamped to [0.1, 1]. The envelope below is given the unclamped value.
        intensity = Math.max(0.1f, Math.min(1f, val));
        // Before the envelope, 0.1 gives round(2.45) = 2 beams, 0.5 gives round(4.25) = 4, and 1.0
        // gives round(6.5) = 7. MAX_BEAMS is never reached here.
        targetCount = Math.min(MAX_BEAMS, Math.round(2f + intensity * 4.5f)); // sparse at default, fuller at high
        targetCount = Math.round(targetCount * com.obletra.shatteredpixeldungeon.weather.model.WeatherSpawnBudget.envelope(val));
    }

    // --- Player proximity: only spawn beams that land somewhere the player can
    //                       actually see in the current view. Never spawn behind
    //                       a wall or off-screen.
    private static final int[] SCAN_CANDIDATES = new int[64];

    public static int findVisibleFloorCell(com.obletra.shatteredpixeldungeon.levels.Level level,
                                           com.watabou.noosa.Camera cam) {
        // Returns -1 when there is no level, FOV or hero. Callers treat any negative result as "no
        // spot".
        if (level == null || level.heroFOV == null) return -1;
        int mapW = level.width();
        int mapH = level.height();
        if (com.obletra.shatteredpixeldungeon.Dungeon.hero == null) return -1;
        int hCell = com.obletra.shatteredpixeldungeon.Dungeon.hero.pos;
        // Cells are row-major: index = y * width + x.
        int hx = hCell % mapW;
        int hy = hCell / mapW;

        // First: cheap random probe
        for (int k = 0; k < 32; k++) {
            int dx = com.watabou.utils.Random.IntRange(-7, 7);
            int dy = com.watabou.utils.Random.IntRange(-7, 7);
            int cx = hx + dx;
            int cy = hy + dy;
            // Keeps a two-cell border clear so the foot and its neighbours stay inside the map.
            if (cx < 2 || cx >= mapW - 2 || cy < 2 || cy >= mapH - 2) continue;
            int c = cy * mapW + cx;
            if (!level.heroFOV[c]) continue;
            if (!FogCloudVisual.isMistWalkable(level, c) || level.solid[c]) continue;
            if (cam == null) return c;
            // 16 px per cell. Only the cell's top-left corner is tested against the camera
            // rectangle.
            float wx = cx * DungeonTilemap.SIZE;
            float wy = cy * DungeonTilemap.SIZE;
            if (wx >= cam.scroll.x && wx <= cam.scroll.x + cam.width
                    && wy >= cam.scroll.y && wy <= cam.scroll.y + cam.height) {
                return c;
            }
        }

        // Second: full local scan for a visible, walkable, non-solid floor cell.
        int minX = Math.max(2, hx - 7);
        int maxX = Math.min(mapW - 3, hx + 7);
        int minY = Math.max(2, hy - 7);
        int maxY = Math.min(mapH - 3, hy + 7);
        int candidateCount = 0;
        // Scans the 15x15 window row by row. The candidate array holds 64, so on busy windows
        // later rows are never considered. The array is static and shared by every call.
        for (int cy = minY; cy <= maxY && candidateCount < SCAN_CANDIDATES.length; cy++) {
            for (int cx = minX; cx <= maxX && candidateCount < SCAN_CANDIDATES.length; cx++) {
                int c = cy * mapW + cx;
                if (!level.heroFOV[c]) continue;
                if (!FogCloudVisual.isMistWalkable(level, c) || level.solid[c]) continue;
                if (cam != null) {
                    float wx = cx * DungeonTilemap.SIZE;
                    float wy = cy * DungeonTilemap.SIZE;
                    if (wx < cam.scroll.x || wx > cam.scroll.x + cam.width
                            || wy < cam.scroll.y || wy > cam.scroll.y + cam.height) continue;
                }
                SCAN_CANDIDATES[candidateCount++] = c;
            }
        }
        if (candidateCount > 0) {
            return SCAN_CANDIDATES[com.watabou.utils.Random.Int(candidateCount)];
        }
        return -1;
    }

    private void initBeam(Beam b, boolean randomAge) {
        com.obletra.shatteredpixeldungeon.levels.Level level = Dungeon.level;
        com.watabou.noosa.Camera cam = camera();
        if (level == null || cam == null) { b.active = false; return; }

        int mapW = level.width();
        int mapH = level.height();
        int totalCells = level.length();

        // Pick a foot that lands somewhere the player can actually see
        int targetCell = findVisibleFloorCell(level, cam);
        // With no usable foot, the beam stays inactive and is re-rolled on a later update.
        if (targetCell < 0) { b.active = false; return; }

        int tcx = targetCell % mapW;
        int tcy = targetCell / mapW;

        // Center the foot in the picked cell with a little jitter so beams don't
        // all sink to the same pixel - reads more naturally on the floor.
        float targetX = tcx * DungeonTilemap.SIZE + com.watabou.utils.Random.Float(3f, 13f);
        float targetY = tcy * DungeonTilemap.SIZE + com.watabou.utils.Random.Float(3f, 13f);

        // Unit vector pointing FROM the source TOWARD the foot (down-right),
        // so the source lies high-left of the foot.
        float angleDeg = com.watabou.utils.Random.Float(48f, 56f);
        float angleRad = (float) Math.toRadians(angleDeg);
        // Screen y grows downward, so 48..56 degrees gives positive x and y: down and to the
        // right.
        b.dirX = (float) Math.cos(angleRad);  // unit vector toward foot (low-right)
        b.dirY = (float) Math.sin(angleRad);

        // Perpendicular for width expansion
        b.perpX = -b.dirY;
        b.perpY =  b.dirX;

        // Shorten the beam to the longest segment that stays over discovered,
        // seen or mapped cells, tolerating at most three consecutive solid samples.
        float maxAllowedLength = com.watabou.utils.Random.Float(55f, 95f);
        float actualLength = 0f;
        float stepSize = 4.0f;
        // Marches from the foot back toward the source. For example, a 95 px cap gives 23 steps,
        // so at most 92 px.
        int steps = (int)(maxAllowedLength / stepSize);
        int solidHits = 0;
        for (int s = 1; s <= steps; s++) {
            float dist = s * stepSize;
            float rx = targetX - b.dirX * dist;
            float ry = targetY - b.dirY * dist;

            // Stops one cell short of every map edge.
            if (rx < DungeonTilemap.SIZE || ry < DungeonTilemap.SIZE || rx >= mapW * DungeonTilemap.SIZE - DungeonTilemap.SIZE || ry >= mapH * DungeonTilemap.SIZE - DungeonTilemap.SIZE) {
                break;
            }

            int scx = (int) (rx / DungeonTilemap.SIZE);
            int scy = (int) (ry / DungeonTilemap.SIZE);
            int scell = scy * mapW + scx;

            if (scell < 0 || scell >= totalCells
                    || !level.discoverable[scell]
                    || !(level.heroFOV[scell] || level.visited[scell] || level.mapped[scell])) {
                break;
            }

            // Up to three consecutive solid samples still extend the beam, so it can cross thin
            // walls. The fourth ends the march, and a non-solid sample resets the count.
            if (level.solid[scell]) {
                solidHits++;
                if (solidHits > 3) break;
            } else {
                solidHits = 0;
            }

            actualLength = dist;
        }

        // Anything shorter than seven 4 px steps is too stubby to read as a shaft.
        if (actualLength < 28f) {
            b.active = false;
            return;
        }

        b.targetX = targetX;
        b.targetY = targetY;
        b.length = actualLength;
        b.originX = targetX - b.dirX * b.length;
        b.originY = targetY - b.dirY * b.length;

        // Volumetric widths: narrow at source, wide at ground
        b.topWidth    = com.watabou.utils.Random.Float(8f, 14f);
        // For example, a 10 px top becomes a 22..28 px foot.
        b.bottomWidth = b.topWidth * com.watabou.utils.Random.Float(2.2f, 2.8f);

        b.life = com.watabou.utils.Random.Float(7f, 14f);
        // A fresh spawn starts at age 0 so it fades in from nothing. The peak alpha set next reads
        // intensity as it is now: the factor is 0.695 at 0.1 and 1.1 at 1.0. Later setIntensity
        // calls only reach beams spawned or re-rolled afterward.
        b.age = randomAge ? com.watabou.utils.Random.Float(0f, b.life) : 0f;
        // Peak alpha scales with intensity.
        b.maxAlpha = com.watabou.utils.Random.Float(0.18f, 0.28f) * (0.65f + intensity * 0.45f);
        // The phase spans about one full 2π cycle, so shimmer is out of step between beams.
        b.phase = com.watabou.utils.Random.Float(0f, 6.28f);
        b.shimmerSpeed = com.watabou.utils.Random.Float(0.6f, 1.4f);
        b.active = true;
    }

    /**
     * Add a quad with per-vertex colors/alphas. Used to apply the bell-shape
     * along the beam's length and the soft falloff across its width.
     */
    private void addGradQuad(float x0, float y0, float r0, float g0, float b0, float a0,
                             float x1, float y1, float r1, float g1, float b1, float a1,
                             float x2, float y2, float r2, float g2, float b2, float a2,
                             float x3, float y3, float r3, float g3, float b3, float a3) {
        // Once the buffer is full, further quads are silently dropped for this frame.
        if (quadCount >= MAX_QUADS) return;
        // Apply this visual's colour multipliers
        r0*=rm; g0*=gm; b0*=bm; a0*=am;
        r1*=rm; g1*=gm; b1*=bm; a1*=am;
        r2*=rm; g2*=gm; b2*=bm; a2*=am;
        r3*=rm; g3*=gm; b3*=bm; a3*=am;
        // Vertices go in texture-corner order (0,0), (1,0), (1,1), (0,1).
        vertices.put(x0); vertices.put(y0); vertices.put(0); vertices.put(0);
        vertices.put(r0); vertices.put(g0); vertices.put(b0); vertices.put(a0);
        vertices.put(x1); vertices.put(y1); vertices.put(1); vertices.put(0);
        vertices.put(r1); vertices.put(g1); vertices.put(b1); vertices.put(a1);
        vertices.put(x2); vertices.put(y2); vertices.put(1); vertices.put(1);
        vertices.put(r2); vertices.put(g2); vertices.put(b2); vertices.put(a2);
        vertices.put(x3); vertices.put(y3); vertices.put(0); vertices.put(1);
        vertices.put(r3); vertices.put(g3); vertices.put(b3); vertices.put(a3);
        quadCount++;
    }

    /** Drops one beam from the active range by swapping it past the end (a true retirement, not a reset). */
    private boolean retire(int i) {
        if (activeCount <= targetCount) return false;
        activeCount--;
        Beam last = beams[activeCount];
        beams[activeCount] = beams[i];
        beams[i] = last;
        return true;
    }

    public boolean isDrained() {
        return activeCount <= 0;
    }

    @Override
    public void update() {
        super.update();
        float elapsed = com.watabou.noosa.Game.elapsed;
        // A paused or zero-length frame advances nothing, including spawning.
        if (elapsed <= 0) return;
        time += elapsed;

        com.obletra.shatteredpixeldungeon.levels.Level level = Dungeon.level;
        com.watabou.noosa.Camera cam = camera();
        if (level == null || cam == null) return;

        int mapW = level.width();
        int totalCells = level.length();
        // 30 px of slack around the view, so beams are not replaced the moment their foot touches
        // the screen edge.
        float minX = cam.scroll.x - 30;
        float maxX = cam.scroll.x + cam.width + 30;
        float minY = cam.scroll.y - 30;
        float maxY = cam.scroll.y + cam.height + 30;

        // Ramp the beam count toward the intensity target instead of popping;
        // new beams take the first slot past the active range.
        int spawn = budget.take(elapsed, activeCount, targetCount);
        // beams[activeCount] must exist, so spawning relies on activeCount staying below
        // MAX_BEAMS. A spawned beam that fails initBeam still occupies its slot and is handled by
        // the loop below.
        for (int k = 0; k < spawn; k++) {
            initBeam(beams[activeCount], false);
            activeCount++;
        }

        // Both activeCount and i may shrink inside this loop through retire.
        for (int i = 0; i < activeCount; i++) {
            Beam b = beams[i];
            if (!b.active) {
                // Dead or never used: retire if the envelope wants fewer, else
                // re-roll in place. A retired slot receives an unprocessed beam.
                if (retire(i)) i--;
                else initBeam(b, false);
                continue;
            }

            b.age += elapsed;

            // Foot cell; the beam is replaced once its foot leaves the padded
            // view or the hero's FOV.
            int tx = (int) (b.targetX / DungeonTilemap.SIZE);
            int ty = (int) (b.targetY / DungeonTilemap.SIZE);
            int tCell = ty * mapW + tx;

            // The foot is re-checked every frame because the hero's FOV and the camera move under
            // a beam that is already placed.
            boolean invalid = b.age >= b.life
                    || b.targetX < minX || b.targetX > maxX
                    || b.targetY < minY || b.targetY > maxY
                    || tCell < 0 || tCell >= totalCells
                    || !level.heroFOV[tCell];

            if (invalid) {
                // Only truly retired if the envelope no longer wants this many;
                // otherwise re-roll in place.
                if (retire(i)) i--;
                else initBeam(b, false);
            }
        }
    }

    @Override
    public void draw() {
        // vertices is null after destroy, so this guard also stops drawing a destroyed visual.
        if (!visible || activeCount <= 0 || vertices == null) return;
        com.obletra.shatteredpixeldungeon.levels.Level level = Dungeon.level;
        com.watabou.noosa.Camera cam = camera();
        if (level == null || cam == null) return;

        int mapW = level.width();
        int mapH = level.height();
        int totalCells = level.length();
        float mapWidthPx = mapW * DungeonTilemap.SIZE;
        float mapHeightPx = mapH * DungeonTilemap.SIZE;

        SnowScript script = SnowScript.get();
        script.camera(cam);
        // Vertices are already in world pixels, so the model matrix is identity and the camera
        // supplies the view.
        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);
        // Neutral lighting: unit colour multipliers, no offsets.
        script.lighting(1f, 1f, 1f, 1f,
                0f, 0f, 0f, 0f);

        // Light (additive) blending: sunbeams brighten what lies beneath them.
        Blending.enable();
        Blending.setLightMode();

        // clear() resets position and limit so each frame rebuilds the buffer from the start.
        vertices.clear();
        quadCount = 0;

        for (int i = 0; i < activeCount; i++) {
            Beam b = beams[i];
            if (!b.active) continue;

            // Life fade: 0 at birth and death, 1 in the middle (bell curve).
            float progress = b.age / b.life;
            // update() replaces beams with age >= life, so progress stays below 1 here. For
            // example, age 3.5 of life 7 gives sin(π/2) = 1.
            float lifeAlpha = (float) Math.sin(progress * Math.PI);
            if (lifeAlpha <= 0.01f) continue;

            // Slow shimmer that doesn't fully extinguish
            float shimmer = 0.88f + 0.12f * (float) Math.sin(b.phase + time * b.shimmerSpeed);
            float beamAlpha = b.maxAlpha * lifeAlpha * shimmer;
            if (beamAlpha <= 0.005f) continue;

            // === Compute section cross-sections along the beam's length =====
            //
            // For section s in [0..NUM_SECTIONS]:
            //   t = s / NUM_SECTIONS   (0 = origin, 1 = foot)
            //   centerX = origin + dir * (l * t)     (linear along length)
            //   halfW   = lerp(topWidth, bottomWidth, t) * 0.5
            //              ^ expanding cone
            //   For c in [0..NUM_SLICES]:
            //     u = lerp(-1, 1, c/NUM_SLICES)
            //     point  = centerX + perp * (halfW * u)
            //     lenBand= sin(t * pi) ^ 0.85   (bright middle, dark at ends - bell)
            //     latBand= cos((c/NUM_SLICES - 0.5) * pi) ^ 2   (bright center,
            //              soft edges - bell, squared)
            for (int s = 0; s <= NUM_SECTIONS; s++) {
                float t = s / (float) NUM_SECTIONS;
                // Longitudinal bell: dark at both ends, bright in the middle.
                // The pow < 1 widens the bright middle.
                float longiFactor = (float) Math.pow(Math.sin(t * Math.PI), 0.85);

                // Centre of this section along the beam's length
                float cx = b.originX + b.dirX * (b.length * t);
                float cy = b.originY + b.dirY * (b.length * t);

                // Cross-section half-width interpolates between top and bottom
                float halfW = (b.topWidth + (b.bottomWidth - b.topWidth) * t) * 0.5f;

                for (int c = 0; c <= NUM_SLICES; c++) {
                    float u = -1f + 2f * (c / (float) NUM_SLICES); // u in [-1..1]
                    // Lateral bell: cos(u*pi/2) -> 1 at centre, 0 at edges; squared
                    // for a sharper centre-line highlight.
                    float cosU = (float) Math.cos(u * Math.PI * 0.5f);
                    // At u = ±1 the cosine is about 0, so the outer vertex columns carry near-zero
                    // alpha.
                    float latFactor = cosU * cosU;

                    float px = cx + b.perpX * (halfW * u);
                    float py = cy + b.perpY * (halfW * u);

                    // Positions are stored before any cull so neighbouring quads still have
                    // corners to draw.
                    vx[s][c] = px;
                    vy[s][c] = py;

                    // Map-bounds cull (cheap hard cut underneath)
                    if (px <= 4f || py <= 4f
                            || px >= mapWidthPx - 4f || py >= mapHeightPx - 4f) {
                        // Only points more than 4 px inside the map get past this cut, which keeps
                        // the cell lookup below in range.
                        va[s][c] = 0f;
                        continue;
                    }

                    // Compose: alpha = beamAlpha * longiFactor * latFactor
                    // Plus per-cell visibility gate (heroFOV + discoverability).
                    float totalAlpha = beamAlpha * longiFactor * latFactor;

                    // Fade near map edges (distance from any edge)
                    float edgeDist = Math.min(Math.min(px, py),
                            Math.min(mapWidthPx - px, mapHeightPx - py));
                    // For example, a point 12 px from an edge keeps half its alpha. The 4 px cut
                    // above keeps the factor above 1/6.
                    if (edgeDist < 24f) totalAlpha *= edgeDist / 24f;

                    // Visibility gate - beams shouldn't show over invisible cells
                    int vcx = (int) (px / DungeonTilemap.SIZE);
                    int vcy = (int) (py / DungeonTilemap.SIZE);
                    // Row-major index of the cell under this vertex.
                    int vcell = vcy * mapW + vcx;
                    if (vcell < 0 || vcell >= totalCells) { va[s][c] = 0f; continue; }
                    if (!level.discoverable[vcell]
                            || !(level.heroFOV[vcell] || level.visited[vcell] || level.mapped[vcell])) {
                        va[s][c] = 0f; continue;
                    }
                    // Remembered cells outside the current FOV keep 35% of the alpha when one of
                    // the four orthogonal neighbours is in view. The x and y checks stop the
                    // lookups from wrapping to the next row or leaving the map.
                    if (!level.heroFOV[vcell]) {
                        // Faint through fog if any shown neighbour exists, else gone
                        boolean nearFOV = (vcx > 0 && level.heroFOV[vcell - 1])
                                || (vcx < mapW - 1 && level.heroFOV[vcell + 1])
                                || (vcy > 0 && level.heroFOV[vcell - mapW])
                                || (vcy < mapH - 1 && level.heroFOV[vcell + mapW]);
                        if (nearFOV) totalAlpha *= 0.35f;
                        else totalAlpha = 0f;
                    }

                    // Warm gold colour. Slightly brighter near the centre line;
                    // the additive blend lifts it against light backgrounds.
                    float coreBright = 0.88f + 0.1f * latFactor;
                    // Red is fixed at 1. From edge to centre line, green runs 0.88..0.98 and blue
                    // runs 0.65..0.87.
                    vr[s][c] = 1.0f;
                    vg[s][c] = coreBright;
                    vb[s][c] = 0.65f + 0.22f * latFactor;
                    va[s][c] = totalAlpha;
                }
            }

            // Submit one quad per (section × slice)
            for (int s = 0; s < NUM_SECTIONS; s++) {
                for (int c = 0; c < NUM_SLICES; c++) {
                    // If all 4 corners collapsed, skip
                    float a0 = va[s][c];
                    float a1 = va[s][c + 1];
                    float a2 = va[s + 1][c + 1];
                    float a3 = va[s + 1][c];
                    // Quads whose corners are all faint add nothing visible under additive
                    // blending and would only use buffer space.
                    if (a0 <= 0.002f && a1 <= 0.002f && a2 <= 0.002f && a3 <= 0.002f) continue;

                    addGradQuad(
                            vx[s][c],     vy[s][c],     vr[s][c], vg[s][c], vb[s][c], a0,
                            vx[s][c + 1], vy[s][c + 1], vr[s][c + 1], vg[s][c + 1], vb[s][c + 1], a1,
                            vx[s + 1][c + 1], vy[s + 1][c + 1], vr[s + 1][c + 1], vg[s + 1][c + 1], vb[s + 1][c + 1], a2,
                            vx[s + 1][c],     vy[s + 1][c],     vr[s + 1][c], vg[s + 1][c], vb[s + 1][c], a3);
                }
            }

            // === Soft ground-light cap at the foot ============================
            //
            // A small ellipse of warm light where the beam meets the ground.
            // Modest alpha so it never overpowers the level beneath.
            //
            // Placed slightly up the shaft from the foot.
            float groundT = 0.95f;
            // 95% along the shaft, so the pool sits a little up from the foot.
            float centerX = b.originX + b.dirX * (b.length * groundT);
            float centerY = b.originY + b.dirY * (b.length * groundT);
            int footCell = (int) (centerY / DungeonTilemap.SIZE) * mapW + (int) (centerX / DungeonTilemap.SIZE);
            // The pool is drawn only when its centre cell is in view and not solid, and at least 8
            // px inside the map.
            if (footCell >= 0 && footCell < totalCells
                    && centerX >= 8f && centerY >= 8f
                    && centerX <  mapWidthPx - 8f && centerY <  mapHeightPx - 8f
                    && level.heroFOV[footCell] && !level.solid[footCell]) {
                // Pool slightly wider than the beam's foot.
                float poolRadiusX = b.bottomWidth * 0.5f * 1.15f;
                // For example, bottomWidth 28 gives radii of 16.1 by 8.05 px.
                float poolRadiusY = poolRadiusX * 0.5f;          // elliptical foreshortening
                float poolAlpha   = beamAlpha * 0.45f;
                float pcr = 1.0f, pcg = 0.95f, pcb = 0.80f;

                int poolSegments = 8;
                for (int k = 0; k < poolSegments; k++) {
                    float ang0 = (float)(k * 2.0 * Math.PI / poolSegments);
                    float ang1 = (float)((k + 1) * 2.0 * Math.PI / poolSegments);
                    float px0 = centerX + poolRadiusX * (float)Math.cos(ang0);
                    float py0 = centerY + poolRadiusY * (float)Math.sin(ang0);
                    float px1 = centerX + poolRadiusX * (float)Math.cos(ang1);
                    float py1 = centerY + poolRadiusY * (float)Math.sin(ang1);
                    // A wedge is dropped whole if either rim point lies within 2 px of a map edge.
                    if (px0 <= 2f || py0 <= 2f || px0 >= mapWidthPx - 2f || py0 >= mapHeightPx - 2f
                            || px1 <= 2f || py1 <= 2f || px1 >= mapWidthPx - 2f || py1 >= mapHeightPx - 2f) continue;
                    // Each wedge repeats the centre as its fourth vertex, so the quad degenerates
                    // into a triangle fanning out from the centre.
                    addGradQuad(
                            centerX, centerY, pcr, pcg, pcb, poolAlpha,   // center bright
                            px0,     py0,     pcr, pcg, pcb, 0f,          // edge fades
                            px1,     py1,     pcr, pcg, pcb, 0f,
                            centerX, centerY, pcr, pcg, pcb, poolAlpha);  // center bright
                }
            }
        }

        if (quadCount > 0) {
            // The puts above left the position at the end; drawing reads from index 0.
            vertices.position(0);
            script.drawQuadSet(vertices, quadCount);
        }

        // Restore normal blend mode so we don't mess with anything drawn after us
        Blending.setNormalMode();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Drops the buffer. draw() checks for null and returns early.
        vertices = null;
        quadCount = 0;
    }
}
