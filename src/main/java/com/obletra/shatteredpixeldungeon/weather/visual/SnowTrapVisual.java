/*
 * Builds and draws a snow overlay for trap cells of the current level: cells whose terrain is TRAP
 * or INACTIVE_TRAP, or whose trap object is visible. rebuildLevelMesh walks the map row by row and
 * tests each of a cell's 16×16 one-unit sub-pixels against SnowGroundVisual's noise and coverage
 * threshold. It writes the surviving sub-pixels as coloured quads into a direct float buffer and
 * records, for each row, the range of quads that row produced. draw rebuilds when anything the
 * mesh depends on has changed, creates the Vertexbuffer on first use, and then draws only the
 * quads of the rows the camera can see. Snow is sparser and fainter near the tile centre, and
 * sparsest there on active traps.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SnowTrapVisual extends Visual {

    public static final int   SUB_GRID        = 16;
    public static final float SUB_PIXEL_SIZE  = 1f;
    /**
     * Floats per vertex, in the order addQuad writes them: x, y, u, v, r, g, b, a.
     */
    private static final int STRIDE      = 8;
    /**
     * Caps the mesh at 4096 × 4 vertices × 8 floats × 4 bytes = 524,288 bytes of direct buffer;
     * the build stops as soon as this many quads exist.
     */
    private static final int MAX_QUADS   = 4096;

    private FloatBuffer     vertices;
    private Vertexbuffer    vbo;
    private int             quadCount    = 0;

    /**
     * Public so callers can change it; draw compares it with builtAccumulation and rebuilds on the
     * next frame when they differ.
     */
    public float targetAccumulation = 0.65f;

    /**
     * Starts at -1 so the first draw always sees a mismatch with targetAccumulation and builds the
     * mesh.
     */
    private float builtAccumulation = -1f;
    private int   builtWidth        = 0;
    private int   builtHeight       = 0;
    private Level builtLevel        = null;
    private volatile boolean dirty  = false;

    public void markDirty() { dirty = true; }

    /**
     * For each map row, the half-open range [start, end) of quads built from that row. Quads are
     * appended in row order, so any run of rows maps to one contiguous slice of the buffer.
     */
    private int[] rowStartQuad;
    private int[] rowEndQuad;

    public SnowTrapVisual() {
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
     * Records the level, its size and the accumulation in the built* fields, which draw compares
     * against to decide when to call this again.
     */
    public void rebuildLevelMesh( float accumulation) {
        if (Dungeon.level == null) return;
        dirty = false;
        targetAccumulation = accumulation;

        Level level = Dungeon.level;
        int mapW = level.width();
        int mapH = level.height();
        int tileSize = SUB_GRID;

        this.x = 0;
        this.y = 0;
        this.width  = mapW * tileSize;
        this.height = mapH * tileSize;

        builtWidth = mapW;
        builtHeight = mapH;
        builtAccumulation = accumulation;
        builtLevel = level;

        // Near-zero accumulation yields an empty mesh; the row tables are left stale, but draw
        // returns on quadCount 0 before reading them.
        if (accumulation <= 0.01f) {
            quadCount = 0;
            return;
        }

        vertices.clear();
        quadCount = 0;
        float baseThreshold = SnowGroundVisual.coverageThreshold(accumulation);

        SnowGroundVisual.BoundaryFlags flags = new SnowGroundVisual.BoundaryFlags();
        // Centre of the 0..15 sub-grid is 7.5, so dist runs from about 0.71 (gx = gy = 7) to about
        // 10.6 (a corner).
        float cx = (SUB_GRID - 1) / 2f;
        float cy = (SUB_GRID - 1) / 2f;

        // The arrays only grow; on a smaller map the old ones are reused and only the first mapH
        // entries are read.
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

                boolean isTrap = (tile == Terrain.TRAP || tile == Terrain.INACTIVE_TRAP);
                boolean hasVisibleTrap = isTrap || (level.traps != null && level.traps.get(cell) != null && level.traps.get(cell).visible);

                if (!hasVisibleTrap) continue;

                boolean activeTrap = (tile == Terrain.TRAP) || (level.traps != null && level.traps.get(cell) != null && level.traps.get(cell).active);

                // Must run once per cell before computePenalty, which reads the boundary state
                // prepared here.
                flags.init(level, cell, x, y, mapW, mapH);

                float tileOriginX = x * tileSize;
                float tileOriginY = y * tileSize;

                for (int gy = 0; gy < SUB_GRID; gy++) {
                    float py = tileOriginY + gy * SUB_PIXEL_SIZE;
                    float dy = gy - cy;
                    int gapNeeded = 0;

                    for (int gx = 0; gx < SUB_GRID; gx++) {
                        // A full buffer ends the whole build; the block after the loops closes the
                        // interrupted row.
                        if (quadCount >= MAX_QUADS) break outer;
                        if (gapNeeded > 0) { gapNeeded--; continue; }

                        float px = tileOriginX + gx * SUB_PIXEL_SIZE;
                        float dx = gx - cx;
                        float dist = (float) Math.hypot(dx, dy);

                        float penalty = flags.computePenalty(gx, gy, px, py);
                        float pixelThreshold = baseThreshold + penalty;

                        float n =  SnowGroundVisual.sampleSnowNoise(px, py);
                        if (n < pixelThreshold) {
                            continue;
                        }

                        float driftBias = (dx + dy) * 0.04f;
                        float effectiveNoise = n + driftBias;

                        // A deterministic hash of sub-pixel position and cell, so every rebuild
                        // gives the same pattern; masking the sign bit keeps hash in 0..99.
                        long seed = (long)(px * 1.664525e6f + py * 1.0139042e9f + (x * 43 + y * 29));
                        seed ^= 0x5DEECE66DL;
                        int h = (int)(seed);
                        h = (h ^ (h >>> 16)) * 0x45d9f3b;
                        h &= 0x7FFFFFFF;
                        int hash = h % 100;

                        boolean skip = false;
                        // On an active trap within 4 units of centre, a sub-pixel survives only if
                        // hash % 4 == 0 and the drift-biased noise clears the threshold by 0.3.
                        // Otherwise, within 6 units, about a third is dropped (hash % 3 == 0).
                        // This second rule also covers inactive-trap centres and active traps
                        // between 4 and 6 units.
                        if (activeTrap && dist < 4.0f) {
                            if (effectiveNoise < pixelThreshold + 0.3f) {
                                skip = true;
                            }
                            if (hash % 4 != 0) skip = true;
                        }
                        else if (dist < 6.0f) {
                            if (hash % 3 == 0) skip = true;
                        }

                        if (skip) continue;

                        float w = 1f, h2 = 1f;
                        // Double-width quads appear only at dist ≥ 5; the extra gx++ together with
                        // the loop increment skips the neighbour the quad now covers.
                        if (gx + 1 < SUB_GRID && (hash % 4 == 0) && dist >= 5.0f) {
                            w = 2f;
                            gx++;
                        }

                        float r, g, b, a;
                        r = 0.96f;
                        g = 0.98f;
                        b = 1.0f;
                        // Alpha rises with accumulation up to a cap per ring. At 0.65 the rings
                        // give 0.4825, 0.602 and 0.775; the caps are reached at accumulation 0.92,
                        // about 0.93 and 1.0.
                        if (dist < 4.0f) {
                            a = Math.min(0.55f, 0.32f + accumulation * 0.25f);
                        } else if (dist < 6.0f) {
                            a = Math.min(0.68f, 0.42f + accumulation * 0.28f);
                        } else {
                            a = Math.min(0.88f, 0.58f + accumulation * 0.30f);
                        }

                        addQuad(px, py, w, h2, r, g, b, a);
                        // Inside 5.8 units the next sub-pixel is always skipped, thinning the
                        // inner area further.
                        gapNeeded = dist < 5.8f ? 1 : 0;
                    }
                }
            }
            rowEndQuad[y] = quadCount;
        }

        // Closes the row interrupted by a full buffer and gives every unreached row an empty
        // range, so draw's lookups stay valid.
        if (lastRow >= 0) {
            rowEndQuad[lastRow] = quadCount;
            for (int r = lastRow + 1; r < mapH; r++) {
                rowStartQuad[r] = quadCount;
                rowEndQuad[r]   = quadCount;
            }
        }

        vertices.limit(quadCount * 4 * STRIDE);
        vertices.position(0);

        // Before the first draw there is no vbo; draw then creates it from the buffer already
        // filled here.
        if (vbo != null && quadCount > 0)
            vbo.updateVertices(vertices);
    }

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

        // Without a level both sizes are 0, and rebuildLevelMesh returns at once without building.
        int curW = Dungeon.level != null ? Dungeon.level.width() : 0;
        int curH = Dungeon.level != null ? Dungeon.level.height() : 0;

        // 检查是否需要重建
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

        // Falls back to the visual's own camera when there is no main camera.
        Camera cam = Camera.main != null ? Camera.main : camera();
        if (cam == null) return;

        // One extra row of margin on each side, clamped to the map. Example: scroll.y 40, height
        // 100 gives floor(2.5) - 1 = 1 and ceil(8.75) + 1 = 10.
        int minRow = Math.max(0, (int) Math.floor(cam.scroll.y / SUB_GRID) - 1);
        int maxRow = Math.min(builtHeight - 1, (int) Math.ceil((cam.scroll.y + cam.height) / SUB_GRID) + 1);
        if (minRow > maxRow || rowStartQuad == null) return;

        int firstQuad = rowStartQuad[minRow];
        int visibleQuads = rowEndQuad[maxRow] - firstQuad;
        if (visibleQuads <= 0) return;

        SnowScript script = SnowScript.get();

        script.camera(cam);
        // Identity model matrix, because the vertices are already in level pixel coordinates (tile
        // × 16).
        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);
        // Passes the Visual's colour multipliers, with no additive tint.
        script.lighting(rm, gm, bm, am, 0f, 0f, 0f, 0f);

        Blending.enable();
        Blending.setNormalMode();

        // 只绘制可视行范围
        script.drawQuadSet(vbo, visibleQuads, firstQuad);
    }

    @Override
    public void destroy() {
        // Releases the GL buffer and drops the vertex data; quadCount 0 makes draw draw nothing.
        super.destroy();
        if (vbo != null) {
            vbo.delete();
            vbo = null;
        }
        vertices = null;
        quadCount = 0;
    }
}
