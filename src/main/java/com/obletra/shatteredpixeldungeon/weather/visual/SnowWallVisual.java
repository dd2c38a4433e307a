/*
 * Builds one static snow mesh for the level's decor cells. For each cell it chooses at most one of
 * three shape routines: grass or plants get a speckled cap over sub-rows 1 to 11, listed prop
 * tiles get a thin strip along the top three sub-rows, and a non-wall cell above REGION_DECO(_ALT)
 * gets a small patch in mid-tile. Each routine keeps sub-pixels whose SnowGroundVisual noise
 * clears the threshold and whose position hash passes a routine-specific cut, then appends them
 * through addQuad. Doors, traps, wall-stitchable tiles and statues are skipped. Build triggers,
 * per-row quad ranges and culled drawing follow the same rules in both classes.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTileSheet;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Snow for HIGH_GRASS and plant cells, a set of prop tiles, and cells above REGION_DECO(_ALT). Walls, traps
 * and some other tiles get none. The build and row-range drawing match SnowTrapVisual.
 */
public class SnowWallVisual extends Visual {

    public static final int SUB_GRID = 16;
    public static final float SUB_PIXEL_SIZE = 1f;
    private static final int STRIDE = 8;
    /**
     * 16384 quads × 4 vertices × 8 floats × 4 bytes = 2,097,152 bytes of direct buffer.
     */
    private static final int MAX_QUADS = 16384;

    private FloatBuffer vertices;
    private Vertexbuffer vbo;
    private int quadCount = 0;

    public float targetAccumulation = 0.65f;

    private float builtAccumulation = -1f;
    private int builtWidth = 0;
    private int builtHeight = 0;
    private Level builtLevel = null;
    /**
     * volatile so a markDirty call from another thread is seen by the next draw.
     */
    private volatile boolean dirty = false;

    public void markDirty() { dirty = true; }

    /**
     * Per-row [start, end) quad ranges used by draw to cull rows outside the camera.
     */
    private int[] rowStartQuad;
    private int[] rowEndQuad;

    public SnowWallVisual() {
        super(0, 0, 0, 0);
        ByteBuffer vbb = ByteBuffer.allocateDirect(MAX_QUADS * 4 * STRIDE * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertices = vbb.asFloatBuffer();
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Same flow as the trap mesh: record the built* state, return empty on near-zero accumulation,
     * then fill rows in order while tracking row ranges.
     */
    public void rebuildLevelMesh(float accumulation) {
        if (Dungeon.level == null) return;
        dirty = false;
        targetAccumulation = accumulation;

        Level level = Dungeon.level;
        int mapW = level.width();
        int mapH = level.height();
        int tileSize = SUB_GRID;

        this.x = 0;
        this.y = 0;
        this.width = mapW * tileSize;
        this.height = mapH * tileSize;

        builtWidth = mapW;
        builtHeight = mapH;
        builtAccumulation = accumulation;
        builtLevel = level;

        if (accumulation <= 0.01f) {
            quadCount = 0;
            return;
        }

        vertices.clear();
        quadCount = 0;
        float threshold = SnowGroundVisual.coverageThreshold(accumulation);

        if (rowStartQuad == null || rowStartQuad.length < mapH) {
            rowStartQuad = new int[mapH];
            rowEndQuad   = new int[mapH];
        }
        int lastRow = -1;

        outer:
        for (int y = 0; y < mapH; y++) {
            rowStartQuad[y] = quadCount;
            lastRow = y;
            for (int x = 0; x < mapW; x++) {
                int cell = x + y * mapW;
                int tile = level.map[cell];

                // Doors are tested first, so a door cell gets no snow even when it holds a plant.
                if (tile == Terrain.DOOR || tile == Terrain.LOCKED_DOOR ||
                        tile == Terrain.CRYSTAL_DOOR  || tile == Terrain.OPEN_DOOR) {
                    continue;
                }

                // Branch order decides overlaps: HIGH_GRASS or a plant beats a trap on the same cell,
                // and prop tiles are matched before the cell below is checked.
                if (tile == Terrain.HIGH_GRASS || (level.plants != null && level.plants.get(cell) != null)) {
                    renderGrassSnow(x, y, tileSize, threshold, accumulation);
                    // Each routine returns early when the buffer fills; this break then stops the
                    // whole map walk.
                    if(quadCount >= MAX_QUADS)break outer;
                }

                else if (tile == Terrain.TRAP || tile == Terrain.INACTIVE_TRAP ||
                        (level.traps != null && level.traps.get(cell) != null)) {
                    // SnowTrapVisual builds its own snow on TRAP/INACTIVE_TRAP and visible traps.
                    continue;
                }

                else if (tile == Terrain.BOOKSHELF || tile == 99 ||
                        tile == 100 || tile == Terrain.BARRICADE ||
                        tile == Terrain.ALCHEMY || tile == Terrain.REGION_DECO ||
                        tile == Terrain.REGION_DECO_ALT || tile == Terrain.CUSTOM_DECO || tile == 36) {
                    renderPropSnow(x, y, tileSize, threshold, accumulation);
                    if(quadCount >= MAX_QUADS)break outer;
                }

                else if (y < mapH - 1 && (level.map[cell + mapW] == Terrain.REGION_DECO ||
                        level.map[cell + mapW] == Terrain.REGION_DECO_ALT)) {
                    // 只在非墙体格子上渲染
                    if (!DungeonTileSheet.wallStitcheable(tile)) {
                        // Reached only when the cell below is REGION_DECO(_ALT). y < mapH - 1 keeps cell +
                        // mapW inside the map.
                        renderBarrelLidSnow(x, y, tileSize, threshold, accumulation);
                        if(quadCount >= MAX_QUADS)break outer;
                    }
                }

                else if (DungeonTileSheet.wallStitcheable(tile)) {
                    continue;
                }

                else if (tile == Terrain.STATUE || tile == Terrain.STATUE_SP) {
                    continue;
                }

                else if (tile == Terrain.PEDESTAL) {

                }
            }
            // Records where this row's quads end; rows whose cells add nothing get an empty range.
            rowEndQuad[y] = quadCount;
        }
        // Closes a row cut short by a full buffer and gives the rows never reached empty ranges.
        if (lastRow >= 0) {
            rowEndQuad[lastRow] = quadCount;
            for (int r = lastRow + 1; r < mapH; r++) {
                rowStartQuad[r] = quadCount;
                rowEndQuad[r]   = quadCount;
            }
        }
        // Limit to the floats actually written: 4 vertices × 8 floats per quad.
        vertices.limit(quadCount * 4 * STRIDE);
        vertices.position(0);

        // Before the first draw no vbo exists; draw then builds it from this buffer.
        if (vbo != null && quadCount > 0)
            vbo.updateVertices(vertices);
    }

    /**
     * Grass cap: sub-rows 1 to 11 across the full width, densest at the top.
     */
    private void renderGrassSnow(int x, int y, int tileSize, float threshold, float accumulation) {
        float tileOriginX = x * tileSize;
        float tileOriginY = y * tileSize;

        for (int gy = 1; gy <= 11; gy++) {
            float py = tileOriginY + gy * SUB_PIXEL_SIZE;

            // 高度系数
            float heightFactor;
            // Sub-rows 1–4 keep full density, 5–8 keep 65% and 9–11 keep 30%.
            if (gy <= 4) {
                heightFactor = 1.0f;
            } else if (gy <= 8) {
                heightFactor = 0.65f;
            } else {
                heightFactor = 0.30f;
            }

            int gapNeeded = 0;
            for (int gx = 0; gx < SUB_GRID; gx++) {
                // Returning stops this cell only; the caller checks the count and ends the build.
                if (quadCount >= MAX_QUADS) return;
                if (gapNeeded > 0) { gapNeeded--; continue; }

                float px = tileOriginX + gx * SUB_PIXEL_SIZE;

                float n = SnowGroundVisual.sampleSnowNoise(px, py);
                if (n < threshold){
                    continue;
                }

                // 基础覆盖强度
                float snowIntensity = (n - threshold) / Math.max(0.01f, 1.0f - threshold);

                // This mix adds a second h >>> 16 fold before masking; hashVal lands in 0..99.
                long hash = (long)(px * 1.664525e6f + py * 1.0139042e9f + (x * 7919 + y * 6271));
                hash ^= 0x5DEECE66DL;
                int h = (int)(hash);
                h = (h ^ (h >>> 16)) * 0x45d9f3b;
                h ^= (h >>> 16);
                h &= 0x7FFFFFFF;
                int hashVal = h % 100; // 0-99

                // Percent chance of keeping the sub-pixel, capped at 60. With intensity 0.6 on a
                // top sub-row, 0.6 × 1.0 × 70 = 42, so hashVal 0..41 is kept.
                float targetCoverage = Math.min(60, snowIntensity * heightFactor * 70);

                if (!(hashVal < targetCoverage)){
                    continue;
                }

                float w = 1f, h2 = SUB_PIXEL_SIZE;
                // hashVal 为 3 的倍数时合并为双宽
                if (gx + 1 < SUB_GRID && (hashVal % 3 == 0)) {
                    w = 2f;
                    gx++;
                }

                float r, g, b, a;
                // The top three sub-rows are whiter and more opaque than the rest.
                if (gy <= 3) {
                    r = 0.98f; g = 1.0f; b = 1.0f;
                    a = Math.min(0.92f, 0.65f + accumulation * 0.30f);
                } else {
                    r = 0.93f; g = 0.96f; b = 1.0f;
                    a = Math.min(0.80f, 0.45f + accumulation * 0.35f);
                }

                // 白色高光点 (约 1/7 概率)
                if (hashVal % 7 == 0) {
                    r = g = b = 1.0f;
                    a = 0.95f;
                }

                addQuad(px, py, w, h2, r, g, b, a);
                // Skips one or two sub-pixels after each quad, set by the hash's parity.
                gapNeeded = 1 + (hashVal % 2);
            }
        }
    }

    // 道具雪渲染（更平、更少覆盖）
    private void renderPropSnow(int x, int y, int tileSize, float threshold, float accumulation) {
        // Prop strip: sub-rows 0 to 2 and columns 2 to 13, a flat cap along the tile top.
        float tileOriginX = x * tileSize;
        float tileOriginY = y * tileSize;

        for (int gy = 0; gy <= 2; gy++) {
            float py = tileOriginY + gy * SUB_PIXEL_SIZE;
            int gapNeeded = 0;
            for (int gx = 2; gx <= 13; gx++) {
                if (quadCount >= MAX_QUADS) return;
                if (gapNeeded > 0) { gapNeeded--; continue; }

                float px = tileOriginX + gx * SUB_PIXEL_SIZE;
                float n =  SnowGroundVisual.sampleSnowNoise(px, py);
                // The threshold is relaxed by 5%, so slightly more noise values pass than on
                // grass.
                if (n < threshold * 0.95f) continue;

                long hash = (long)(px * 1.664525e6f + py * 1.0139042e9f + (x * 31 + y * 47));
                hash ^= 0x5DEECE66DL;
                int h = (int)(hash);
                h = (h ^ (h >>> 16)) * 0x45d9f3b;
                h &= 0x7FFFFFFF;
                int hash2 = h % 100;

                // Keep rate falls by row: hash2 below 45 on sub-row 0, 35 on sub-row 1 and 25 on
                // sub-row 2.
                if (hash2 < 45 - gy * 10) {
                    float w = 1f, h2 = SUB_PIXEL_SIZE;
                    // Widening stays inside column 13, so the strip never spills past its right
                    // edge.
                    if (gx + 1 <= 13 && hash2 % 3 == 0) {
                        w = 2f; gx++;
                    }
                    float r = 0.96f, g = 0.98f, b = 1.0f;
                    float a = Math.min(0.75f, 0.45f + accumulation * 0.28f);

                    addQuad(px, py, w, h2, r, g, b, a);
                    gapNeeded = 1 + (hash2 % 2);
                }
            }
        }
    }

    // 木桶盖雪渲染
    private void renderBarrelLidSnow(int x, int y, int tileSize, float threshold, float accumulation) {
        // Patch on sub-rows 7 to 9 and columns 4 to 11 of the cell above a REGION_DECO(_ALT) tile.
        float tileOriginX = x * tileSize;
        float tileOriginY = y * tileSize;

        for (int gy = 7; gy <= 9; gy++) {
            float py = tileOriginY + gy * SUB_PIXEL_SIZE;
            int gapNeeded = 0;
            for (int gx = 4; gx <= 11; gx++) {
                if (quadCount >= MAX_QUADS) return;
                if (gapNeeded > 0) { gapNeeded--; continue; }

                float px = tileOriginX + gx * SUB_PIXEL_SIZE;
                float n = SnowGroundVisual.sampleSnowNoise(px, py);
                if (n < threshold * 0.95f) continue;

                long hash = (long)(px * 1.664525e6f + py * 1.0139042e9f + (x * 37 + y * 53));
                hash ^= 0x5DEECE66DL;
                int h = (int)(hash);
                h = (h ^ (h >>> 16)) * 0x45d9f3b;
                h &= 0x7FFFFFFF;
                int hash2 = h % 100;

                // About 35% of the sub-pixels that clear the noise test are kept, with no change
                // by row.
                if (hash2 < 35) {
                    float w = 1f, h2 = SUB_PIXEL_SIZE;
                    if (gx + 1 <= 11 && hash2 % 3 == 0) {
                        w = 2f; gx++;
                    }
                    float r = 0.96f, g = 0.98f, b = 1.0f;
                    float a = Math.min(0.75f, 0.45f + accumulation * 0.28f);

                    addQuad(px, py, w, h2, r, g, b, a);
                    gapNeeded = 1 + (hash2 % 2);
                }
            }
        }
    }

    /**
     * Writes four corners (top-left, top-right, bottom-right, bottom-left), each with full 0..1
     * UVs and one shared colour.
     */
    private void addQuad(float x, float y, float w, float h,
                         float r, float g, float b, float a) {
        float x0 = x,       y0 = y;
        float x1 = x + w,   y1 = y;
        float x2 = x + w,   y2 = y + h;
        float x3 = x,       y3 = y + h;

        float u0 = 0f, v0 = 0f;
        float u1 = 1f, v1 = 1f;

        vertices.put(x0).put(y0).put(u0).put(v0).put(r).put(g).put(b).put(a);
        vertices.put(x1).put(y1).put(u1).put(v0).put(r).put(g).put(b).put(a);
        vertices.put(x2).put(y2).put(u1).put(v1).put(r).put(g).put(b).put(a);
        vertices.put(x3).put(y3).put(u0).put(v1).put(r).put(g).put(b).put(a);

        quadCount++;
    }

    @Override
    public void draw() {
        if (!visible) return;

        int curW = Dungeon.level != null ? Dungeon.level.width() : 0;
        int curH = Dungeon.level != null ? Dungeon.level.height() : 0;

        // Rebuilds on markDirty, a new level object, a resized map, or a changed
        // targetAccumulation.
        if (dirty || builtLevel != Dungeon.level
                || builtWidth != curW || builtHeight != curH
                || builtAccumulation != targetAccumulation) {
            dirty = false;
            rebuildLevelMesh(targetAccumulation);
        }
        if (quadCount <= 0) return;

        if (vbo == null) {
            vbo = new Vertexbuffer(vertices);
        }

        // Uses the main camera when there is one, otherwise the visual's own.
        Camera cam = Camera.main != null ? Camera.main : camera();
        if (cam == null) return;

        // Visible rows with one row of margin each side. Example: scroll.y 40, height 100 gives
        // rows 1 to 10 before clamping to the map.
        int minRow = Math.max(0, (int) Math.floor(cam.scroll.y / SUB_GRID) - 1);
        int maxRow = Math.min(builtHeight - 1, (int) Math.ceil((cam.scroll.y + cam.height) / SUB_GRID) + 1);
        if (minRow > maxRow || rowStartQuad == null) return;

        int firstQuad = rowStartQuad[minRow];
        int visibleQuads = rowEndQuad[maxRow] - firstQuad;
        if (visibleQuads <= 0) return;

        SnowScript script = SnowScript.get();
        script.camera(cam);
        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);
        script.lighting(rm, gm, bm, am, 0f, 0f, 0f, 0f);
        Blending.enable();
        Blending.setNormalMode();

        // Draws only the contiguous slice of quads for rows minRow..maxRow, starting at firstQuad.
        script.drawQuadSet(vbo, visibleQuads, firstQuad);
    }

    @Override
    public void destroy() {
        // Releases the GL buffer; with quadCount 0, draw draws nothing afterwards.
        super.destroy();
        if (vbo != null) {
            vbo.delete();
            vbo = null;
        }
        vertices = null;
        quadCount = 0;
    }
}
