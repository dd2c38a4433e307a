/*
 * Builds and draws a ground layer of hail ice as many small coloured quads laid over the
 * ice-bearing cells of the current level. Each tile is split into a 16 by 16 grid of sub-pixels;
 * SnowGroundVisual's shared noise decides which sub-pixels hold ice or frost, a neighbour count
 * removes isolated specks, and equal neighbouring sub-pixels in a row merge into one quad.
 * rebuildLevelMesh builds the mesh at once, while scheduleRebuild followed by repeated
 * stepIncrementalRebuild calls fills a second buffer row by row and swaps it in. draw chooses
 * between the two paths, then submits only the quads of tile rows the camera can see.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurfaces;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** 地面冰雹层，覆盖范围随强度增加。 */
public class HailGroundVisual extends Visual {

    /**
     * Sub-pixels per tile side; the noise cache is indexed at this resolution, so a map of W by H
     * tiles is sampled as W*16 by H*16 points.
     */
    public static final int SUB_GRID = 16;
    /**
     * World size of one sub-pixel, so a tile's quads span 16 units and every quad is one unit
     * tall.
     */
    public static final float SUB_PIXEL_SIZE = 1f;

    // 每个顶点的 float 数：x, y, u, v, r, g, b, a。
    private static final int STRIDE = 8;
    /**
     * Starting capacity: 16384 quads * 4 vertices * 8 floats * 4 bytes = 2,097,152 bytes per
     * buffer.
     */
    private static final int INITIAL_MAX_QUADS = 16384;

    /**
     * Live vertex data that draw uploads; after a build its position is 0 and its limit is the
     * written float count, so it must be cleared before refilling.
     */
    private FloatBuffer vertices;
    /**
     * Created by draw from vertices, refreshed through updateVertices after each finished build,
     * and deleted in destroy.
     */
    private Vertexbuffer vbo;
    private int quadCount = 0;
    /**
     * Capacity of vertices in quads; it is swapped with stagingMaxQuads together with the buffers
     * so each count keeps matching its buffer.
     */
    private int maxQuads = INITIAL_MAX_QUADS;

    /**
     * Second buffer filled by the incremental rebuild while vertices keeps being drawn; after the
     * swap it holds the old live buffer and is reused by the next schedule.
     */
    private FloatBuffer stagingVertices;
    private int stagingQuadCount = 0;
    private int stagingMaxQuads = INITIAL_MAX_QUADS;
    /**
     * Per-row quad ranges of the staging buffer; they become rowStartQuad and rowEndQuad when the
     * buffers are swapped.
     */
    private int[] stagingRowStart;
    private int[] stagingRowEnd;

    /**
     * Describes the running incremental build; stepIncrementalRebuild drops the build when the
     * current level or its size no longer matches these fields.
     */
    private boolean stagingInProgress = false;
    private int stagingNextRow = 0;
    private Level stagingLevel = null;
    private int stagingWidth = 0;
    private int stagingHeight = 0;
    private float stagingIntensity = 0f;

    /** 重建时是否写入暂存缓冲区的标志 */
    private boolean writingStaging = false;

    /**
     * Intensity draw should show; draw starts an incremental rebuild whenever it differs from
     * builtIntensity.
     */
    public float targetIntensity = 0.5f;
    /**
     * Multiplier on the drawn alpha; at 0.005 or less draw submits nothing.
     */
    public float fade = 1f;

    /**
     * Parameters the live mesh was built for; draw compares them with the current level and
     * targetIntensity to decide whether to rebuild.
     */
    private float builtIntensity = -1f;
    private int builtWidth = 0;
    private int builtHeight = 0;
    private Level builtLevel = null;

    /**
     * Volatile so a markDirty call from another thread is seen by the next draw; cleared whenever
     * a rebuild is started.
     */
    private volatile boolean dirty = true;

    /**
     * Model matrix set to identity in draw, since vertex positions are already in world units.
     */
    private final float[] matrix = new float[16];
    /**
     * Per-tile scratch grids reused for every cell: the raw noise test, the result after removing
     * isolated pixels, and the wider frost test.
     */
    private final boolean[][] rawIce = new boolean[SUB_GRID][SUB_GRID];
    private final boolean[][] cleanIce = new boolean[SUB_GRID][SUB_GRID];
    private final boolean[][] frostIce = new boolean[SUB_GRID][SUB_GRID];

    // ---- 地面场状态：每次重建前按层级刷新。 ----
    // groundField 中 1.0=可积冰地面，0.0=其他。
    private float[] groundField;
    // 运行期缓存（复用）：避免每次重建反复分配。
    private float[] cachedGroundField;
    /**
     * Per-cell result of isHailGroundFast; buildRow skips every cell marked false.
     */
    private boolean[] cachedHailGround;
    /** 每个地块行的 quad 范围，便于按视口裁剪提交区段。 */
    private int[] rowStartQuad;
    /**
     * Quads are written row by row, so the quads of tile rows a..b lie contiguously from
     * rowStartQuad[a] to rowEndQuad[b].
     */
    private int[] rowEndQuad;
    /**
     * Dimensions of groundField in tiles, used to clamp lookups at the map edge.
     */
    private int groundW;
    private int groundH;
    /**
     * Ice cover fraction for this build: 0.22 + clamp(intensity, 0.1, 1) * 0.14, e.g. 0.29 at
     * intensity 0.5.
     */
    private float baseCover;
    // 全覆盖像素使用的预算阈值。
    private float curIceThreshold;
    /**
     * Frost threshold is derived from a cover 0.06 higher than the ice one.
     */
    private float curFrostThreshold;
    /**
     * Noise cache of curNoiseW by curNoiseH sub-pixels; when null, samples are computed directly.
     */
    private float[] curNoise;
    private int curNoiseW;
    private int curNoiseH;
    // buildRow 当前地块是否“全覆盖 + 周边全覆盖”，可跳过逐像素地面因子计算。
    private boolean fastCell;

    // ---- 地面场查询：双线性插值 + smoothstep 软化边界。 ----

    private float bilinear(float[] field, float px, float py) {
        // Shifting by half a tile places each field value at its tile's centre: px = 8 gives fx =
        // 0 and returns tile 0 exactly, while px = 16, a tile border, gives fx = 0.5 and blends
        // tiles 0 and 1 equally.
        float fx = px * (1f / SUB_GRID) - 0.5f;
        float fy = py * (1f / SUB_GRID) - 0.5f;
        int x0 = (int) fx;
        // Rounds toward negative infinity; for px = 0, fx = -0.5 casts to 0 and is corrected to
        // -1, then clamping makes both x0 and x1 zero.
        if (fx < x0) x0--;
        int y0 = (int) fy;
        if (fy < y0) y0--;
        float tx = fx - x0;
        float ty = fy - y0;
        int x1 = x0 + 1, y1 = y0 + 1;
        // Clamping repeats the border tiles outward, so sub-pixels beyond the map edge read the
        // edge value.
        if (x0 < 0) x0 = 0; else if (x0 >= groundW) x0 = groundW - 1;
        if (x1 < 0) x1 = 0; else if (x1 >= groundW) x1 = groundW - 1;
        if (y0 < 0) y0 = 0; else if (y0 >= groundH) y0 = groundH - 1;
        if (y1 < 0) y1 = 0; else if (y1 >= groundH) y1 = groundH - 1;
        int row0 = y0 * groundW, row1 = y1 * groundW;
        float a = field[row0 + x0], b = field[row0 + x1];
        float c = field[row1 + x0], d = field[row1 + x1];
        return (a + (b - a) * tx) * (1f - ty) + (c + (d - c) * tx) * ty;
    }

    /** 3×3 邻域地块都是完整地面（≥1）时，该地块可用快路径。 */
    private boolean isSimpleNeighbourhood(int cx, int cy) {
        // fieldAt clamps, so for a border cell the neighbours outside the map are read as the
        // nearest border cells, including the cell itself.
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (fieldAt(groundField, cx + dx, cy + dy) < 1f) return false;
            }
        }
        return true;
    }

    /** 快路径噪声采样：优先读共用噪声缓存，越界时直接计算。 */
    private float sampleNoiseFast(int ix, int iy) {
        // One entry per sub-pixel at iy * width + ix; coordinates outside the cache, which
        // smoothing produces at the map edge, fall through to SnowGroundVisual.sampleSnowNoise.
        if (curNoise != null && ix >= 0 && ix < curNoiseW && iy >= 0 && iy < curNoiseH) {
            return curNoise[iy * curNoiseW + ix];
        }
        return SnowGroundVisual.sampleSnowNoise(ix, iy);
    }

    private float fieldAt(float[] field, int cx, int cy) {
        if (cx < 0)
            cx = 0;
        else if (cx >= groundW)
            cx = groundW - 1;
        if (cy < 0)
            cy = 0;
        else if (cy >= groundH)
            cy = groundH - 1;
        return field[cy * groundW + cx];
    }

    /**
     * 子像素 (px,py) 的地面因子：双线性插值 + smoothstep 软化边界。
     * 完整地面返回 1，地面外返回 0，界面处平滑过渡。
     */
    private float groundFactor(float px, float py) {
        // Without a prepared field every sub-pixel counts as full ground.
        if (groundField == null)
            return 1f;
        float g = bilinear(groundField, px, py);
        // Values at or above 0.999 are returned as exactly 1, so buildRow's g >= 1 test can use
        // the precomputed thresholds.
        if (g >= 0.999f)
            return 1f;
        // Values at or below 0.15 map to 0 and the rest are rescaled to 0..1 before smoothstep; g
        // = 0.5 gives t ≈ 0.412 and a factor of about 0.369.
        float t = Math.max(0f, Math.min(1f, (g - 0.15f) / 0.85f));
        return t * t * (3f - 2f * t);
    }

    /**
     * Public per-cell test for ice-bearing ground; isHailGroundFast repeats the same checks in the
     * same order, so a change here must be mirrored there.
     */
    public static boolean isHailGround(Level level, int cell) {
        // A null level or an out-of-range cell is never ice ground.
        if (level == null || cell < 0 || cell >= level.length())
            return false;
        int tile = level.map[cell];
        // 排除不生成积冰的地块与水体。
        if (tile == Terrain.DOOR || tile == Terrain.OPEN_DOOR || tile == Terrain.LOCKED_DOOR || tile == Terrain.CRYSTAL_DOOR) {
            return false;
        }
        if (tile == Terrain.CHASM || tile == Terrain.EMBERS) {
            return false;
        }
        // A cell is excluded if its tile is WATER or the level's water mask marks it.
        if (tile == Terrain.WATER || (level.water != null && level.water[cell])) {
            return false;
        }
        // 陷阱与楼梯类地块同样积冰。
        boolean isTrap = tile == Terrain.TRAP || tile == Terrain.SECRET_TRAP || tile == Terrain.INACTIVE_TRAP;
        boolean isStairs = tile == Terrain.ENTRANCE || tile == Terrain.ENTRANCE_SP || tile == Terrain.EXIT || tile == Terrain.UNLOCKED_EXIT || tile == Terrain.LOCKED_EXIT;
        if (isTrap || isStairs) {
            return true;
        }
        // 被遮盖的地面（WeatherSurfaces.groundUnder）视为可积冰；
        // 其余按地形标志判定：需有 0x01 标志且不含 0x12 标志位。
        if (WeatherSurfaces.groundUnder(level, cell)) {
            return true;
        }
        // Tiles beyond the flags table are rejected rather than indexing past its end.
        if (tile >= Terrain.flags.length)
            return false;
        int flag = Terrain.flags[tile];
        return (flag & 1) != 0 && (flag & 0x12) == 0;
    }

    /**
     * Ice test for one sub-pixel, used for neighbours in the adjacent tile; it reads the current
     * cell's fastCell flag, so in a fast cell the neighbour is taken as full ground and compared
     * against curIceThreshold. It has no frost test.
     */
    private boolean isIcePixel(float px, float py) {
        float g = fastCell ? 1f : groundFactor(px, py);
        float eff = baseCover * g;
        // With baseCover at least 0.234, this cutoff removes ice where the ground factor is below
        // about 0.043.
        if (eff <= 0.01f)
            return false;
        float threshold = fastCell
                ? curIceThreshold
                : SnowGroundVisual.lowFractionThreshold(eff);
        return sampleNoiseFast((int) px, (int) py) < threshold;
    }

    /**
     * Zero-size visual; the constructor allocates the live buffer as direct native-order memory so
     * it can be handed to OpenGL.
     */
    public HailGroundVisual() {
        super(0, 0, 0, 0);
        ByteBuffer vbb = ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertices = vbb.asFloatBuffer();
    }

    @Override
    public Camera camera() {
        // Draws with the main game camera when one exists, matching the world coordinates of the
        // vertices.
        return Camera.main != null ? Camera.main : super.camera();
    }

    @Override
    public boolean isVisible() {
        // Reports only this visual's own visible flag.
        return visible;
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * Returns true once per markDirty and clears the flag, so only one caller acts on each change.
     */
    public boolean consumeDirty() {
        if (dirty) {
            dirty = false;
            return true;
        }
        return false;
    }

    /**
     * Grows whichever buffer writingStaging selects so that additionalQuads more quads fit,
     * keeping the quads already written.
     */
    private void ensureCapacity(int additionalQuads) {
        // ▼ 根据当前写入目标（暂存或正式）选择扩容对象 ▼
        if (writingStaging) {
            if (stagingVertices == null) {
                // A fresh staging buffer starts at least as large as the live one, so swapping
                // never shrinks capacity.
                stagingMaxQuads = Math.max(INITIAL_MAX_QUADS, maxQuads);
                ByteBuffer vbb = ByteBuffer.allocateDirect(stagingMaxQuads * 4 * STRIDE * 4);
                vbb.order(ByteOrder.nativeOrder());
                stagingVertices = vbb.asFloatBuffer();
            }

            if (stagingQuadCount + additionalQuads > stagingMaxQuads) {
                // Capacity at least doubles: from 16384 quads, adding one gives max(32768, 18433)
                // = 32768.
                stagingMaxQuads = Math.max(stagingMaxQuads * 2, stagingQuadCount + additionalQuads + 2048);
                ByteBuffer vbb = ByteBuffer.allocateDirect(stagingMaxQuads * 4 * STRIDE * 4);
                vbb.order(ByteOrder.nativeOrder());
                FloatBuffer newVertices = vbb.asFloatBuffer();

                stagingVertices.position(0);
                stagingVertices.limit(stagingQuadCount * 4 * STRIDE);
                // Copies exactly the written floats; newVertices' position then sits after them,
                // so addQuad keeps appending where it stopped.
                newVertices.put(stagingVertices);
                stagingVertices = newVertices;
            }
            return;
        }
        
        // 扩容正式顶点缓冲区
        if (quadCount + additionalQuads > maxQuads) {
            maxQuads = Math.max(maxQuads * 2, quadCount + additionalQuads + 2048);
            ByteBuffer vbb = ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * 4);
            vbb.order(ByteOrder.nativeOrder());
            FloatBuffer newVertices = vbb.asFloatBuffer();
            // 防护：旧缓冲区可能已在 destroy() 中被置 null。
            if (vertices != null) {
                vertices.position(0);
                vertices.limit(quadCount * 4 * STRIDE);
                newVertices.put(vertices);
            }
            vertices = newVertices;
        }
    }

    /**
     * Appends one axis-aligned quad as four vertices of 8 floats each, corners (x,y), (x+w,y),
     * (x+w,y+h), (x,y+h), texture coordinates at the corners and one colour on all four.
     */
    private void addQuad(float x, float y, float w, float h, float r, float g, float b, float a) {
        ensureCapacity(1);
        float x0 = x;     float y0 = y;
        float x1 = x + w; float y1 = y;
        float x2 = x + w; float y2 = y + h;
        float x3 = x;     float y3 = y + h;

        // ▼ 选择写入目标：暂存缓冲区或正式缓冲区 ▼
        FloatBuffer target = writingStaging ? stagingVertices : vertices;
        target.put(x0).put(y0).put(0f).put(0f).put(r).put(g).put(b).put(a);
        target.put(x1).put(y1).put(1f).put(0f).put(r).put(g).put(b).put(a);
        target.put(x2).put(y2).put(1f).put(1f).put(r).put(g).put(b).put(a);
        target.put(x3).put(y3).put(0f).put(1f).put(r).put(g).put(b).put(a);

        // Advances the count of the buffer just written, keeping count * 32 equal to that buffer's
        // float position.
        if (writingStaging) {
            stagingQuadCount++;
        } else {
            quadCount++;
        }
    }

    /**
     * Turns one run [startGx, endGx) of equal sub-pixels into a quad one sub-pixel tall; type 0
     * and unknown types emit nothing.
     */
    private void emitRunQuad(float tileOriginX, float py, int startGx, int endGx, int type) {
        if (startGx >= endGx || type == 0) return;

        float px = tileOriginX + startGx * SUB_PIXEL_SIZE;
        float w = (endGx - startGx) * SUB_PIXEL_SIZE;
        float h = 1 * SUB_PIXEL_SIZE;
        float r, g, b, a;
        switch (type) {
            // Type 2, ice with ice above, gets mid blue; type 1, ice with no ice above, the
            // near-white edge colour; type 4, frost, a darker blue at lower alpha.
            case 2:
                r = 0.65f; g = 0.82f; b = 0.95f;
                a = 0.42f;
                break;
            case 1:
                r = 0.92f; g = 0.96f; b = 1.0f;
                a = 0.45f;
                break;
            case 4:
                r = 0.32f; g = 0.48f; b = 0.62f;
                a = 0.22f;
                break;
            default:
                return;
        }

        addQuad(px, py, w, h, r, g, b, a);
    }

    /**
     * Same cover formula as prepareFields turned into a noise threshold: intensity 0.5 gives cover
     * 0.29, anything at or below 0.1 gives 0.234, at or above 1 gives 0.36.
     */
    public static float getHailGroundThreshold(float intensity) {
        float eff = Math.max(0.1f, Math.min(1.0f, intensity));
        float cover = 0.22f + eff * 0.14f;
        return SnowGroundVisual.lowFractionThreshold(cover);
    }

    /** 与 isHailGround 相同的判定，但使用传入的 under 快照。 */
    private static boolean isHailGroundFast(Level level, int cell, boolean[] underMask) {
        // No null or bounds check here; prepareFields only passes cells in 0..length-1.
        int tile = level.map[cell];
        if (tile == Terrain.DOOR || tile == Terrain.OPEN_DOOR || tile == Terrain.LOCKED_DOOR || tile == Terrain.CRYSTAL_DOOR) {
            return false;
        }
        if (tile == Terrain.CHASM || tile == Terrain.EMBERS) {
            return false;
        }
        if (tile == Terrain.WATER || (level.water != null && level.water[cell])) {
            return false;
        }
        boolean isTrap = tile == Terrain.TRAP || tile == Terrain.SECRET_TRAP || tile == Terrain.INACTIVE_TRAP;
        boolean isStairs = tile == Terrain.ENTRANCE || tile == Terrain.ENTRANCE_SP || tile == Terrain.EXIT || tile == Terrain.UNLOCKED_EXIT || tile == Terrain.LOCKED_EXIT;
        if (isTrap || isStairs) {
            return true;
        }
        // 被遮盖的地面同样积冰
        if (underMask != null && cell < underMask.length && underMask[cell]) {
            return true;
        }
        if (tile >= Terrain.flags.length)
            return false;
        int flag = Terrain.flags[tile];
        return (flag & 1) != 0 && (flag & 0x12) == 0;
    }

    /**
     * Sets up the per-build state buildRow reads: the ground field and per-cell flags for the
     * level, cover and thresholds for the intensity, and the shared noise cache. It must run
     * before any buildRow of a build.
     */
    private void prepareFields(Level level, float intensity) {
        SnowGroundVisual.ensureNoiseCache(level);

        int mapW = level.width();
        int mapH = level.height();
        int totalCells = level.length();
        groundW = mapW;
        groundH = mapH;

        // 复用运行期缓存，避免每次重建重新分配数组。
        if (cachedGroundField == null || cachedGroundField.length < totalCells) {
            // These arrays only grow, so after a larger level they are longer than needed; lookups
            // use groundW and groundH, not their length.
            cachedGroundField = new float[totalCells];
            cachedHailGround = new boolean[totalCells];
        }
        groundField = cachedGroundField;

        // 用 under 快照预先算好每格是否可积冰。
        boolean[] underMask = WeatherSurfaces.groundUnderMask(level);
        for (int c = 0; c < totalCells; c++) {
            boolean hg = isHailGroundFast(level, c, underMask);
            cachedHailGround[c] = hg;
            groundField[c] = hg ? 1f : 0f;
        }

        baseCover = 0.22f + Math.max(0.1f, Math.min(1.0f, intensity)) * 0.14f;
        curIceThreshold = SnowGroundVisual.lowFractionThreshold(baseCover);
        curFrostThreshold = SnowGroundVisual.lowFractionThreshold(baseCover + 0.06f);
        // Reference to the cache ensureNoiseCache prepared for this level, sized in sub-pixels.
        curNoise = SnowGroundVisual.noiseCacheRef(level);
        curNoiseW = mapW * SUB_GRID;
        curNoiseH = mapH * SUB_GRID;
    }

    /**
     * Emits the quads of tile row y cell by cell from left to right, so a row's quads are
     * contiguous and callers can record their range. Each cell passes three times over its 16 by
     * 16 grid: ice and frost tests, isolated-pixel removal, then run merging.
     */
    private void buildRow(int y, int mapW) {
        int basePy = y * SUB_GRID;
        float tileOriginY = basePy * SUB_PIXEL_SIZE;
        for (int x = 0; x < mapW; x++) {
            int cell = y * mapW + x;
            if (!cachedHailGround[cell])
                continue;

            int basePx = x * SUB_GRID;
            float tileOriginX = basePx * SUB_PIXEL_SIZE;

            // 判定当前格子是否可用快路径（全覆盖且周边都是完整地面）。
            fastCell = isSimpleNeighbourhood(x, y);

            // A fast cell skips the ground factor entirely; every sub-pixel uses the precomputed
            // ice and frost thresholds.
            if (fastCell) {
                for (int gy = 0; gy < SUB_GRID; gy++) {
                    int pyi = basePy + gy;
                    for (int gx = 0; gx < SUB_GRID; gx++) {
                        float n = sampleNoiseFast(basePx + gx, pyi);
                        rawIce[gy][gx] = n < curIceThreshold;
                        frostIce[gy][gx] = n < curFrostThreshold;
                    }
                }
            } else {
                for (int gy = 0; gy < SUB_GRID; gy++) {
                    int pyi = basePy + gy;
                    float py = tileOriginY + gy * SUB_PIXEL_SIZE;
                    for (int gx = 0; gx < SUB_GRID; gx++) {
                        int pxi = basePx + gx;
                        float px = tileOriginX + gx * SUB_PIXEL_SIZE;
                        // 按像素的地面因子缩放覆盖率；覆盖率过低时不积冰。
                        float g = groundFactor(px, py);
                        float eff = baseCover * g;
                        if (eff <= 0.01f) {
                            rawIce[gy][gx] = false;
                            frostIce[gy][gx] = false;
                        } else {
                            float n = sampleNoiseFast(pxi, pyi);
                            // g≥1 直接用预算阈值；边缘像素按 eff 重算阈值。
                            if (g >= 1f) {
                                rawIce[gy][gx] = n < curIceThreshold;
                                frostIce[gy][gx] = n < curFrostThreshold;
                            } else {
                                // Edge example: baseCover 0.29 and g 0.369 give eff ≈ 0.107 for
                                // ice and a frost cover of 0.107 + 0.022 ≈ 0.129.
                                rawIce[gy][gx] = n < SnowGroundVisual.lowFractionThreshold(eff);
                                frostIce[gy][gx] = n < SnowGroundVisual.lowFractionThreshold(eff + 0.06f * g);
                            }
                        }
                    }
                }
            }

            // 像素级平滑
            for (int gy = 0; gy < SUB_GRID; gy++) {
                float py = tileOriginY + gy * SUB_PIXEL_SIZE;
                for (int gx = 0; gx < SUB_GRID; gx++) {
                    // The neighbour count reads raw ice, not cleaned values, so the result does
                    // not depend on scan order.
                    if (!rawIce[gy][gx]) {
                        cleanIce[gy][gx] = false;
                        continue;
                    }
                    // 数上下左右 4 邻域里积冰像素的个数；<2 视为孤立像素，去掉。
                    // 块内查表；越出本地块时用 isIcePixel 采样相邻像素。
                    int nb = 0;
                    // At the tile's top row the upper neighbour lies in the tile above and is
                    // tested with isIcePixel one unit higher.
                    if ((gy > 0 ? rawIce[gy - 1][gx] : isIcePixel(tileOriginX + gx * SUB_PIXEL_SIZE,
                            py - SUB_PIXEL_SIZE)))
                        nb++;
                    if ((gy < SUB_GRID - 1 ? rawIce[gy + 1][gx] : isIcePixel(
                            tileOriginX + gx * SUB_PIXEL_SIZE,
                            py + SUB_PIXEL_SIZE)))
                        nb++;
                    if ((gx > 0 ? rawIce[gy][gx - 1] : isIcePixel(
                            tileOriginX + (gx - 1) * SUB_PIXEL_SIZE,
                            py)))
                        nb++;
                    if ((gx < SUB_GRID - 1 ? rawIce[gy][gx + 1] : isIcePixel(
                            tileOriginX + (gx + 1) * SUB_PIXEL_SIZE,
                            py)))
                        nb++;
                    // A pixel survives with 2, 3 or 4 icy neighbours; a lone pixel or the tip of a
                    // one-pixel line is removed.
                    cleanIce[gy][gx] = nb >= 2;
                }
            }

            // RLE 合并：同类像素横向合并为连续 quad，减少 addQuad 调用。
            // 0=无 1=上方无冰的冰像素 2=上方有冰的冰像素 4=霜冻
            for (int gy = 0; gy < SUB_GRID; gy++) {
                float py = tileOriginY + gy * SUB_PIXEL_SIZE;
                int runStart = -1;
                int runType = 0;
                for (int gx = 0; gx < SUB_GRID; gx++) {
                    int type = 0;
                    // hasUp reads the cleaned grid inside the tile but the raw isIcePixel test
                    // across the top edge.
                    if (cleanIce[gy][gx]) {
                        boolean hasUp = gy > 0 ? cleanIce[gy - 1][gx] : isIcePixel(
                                tileOriginX + gx * SUB_PIXEL_SIZE, py - SUB_PIXEL_SIZE);
                        type = hasUp ? 2 : 1;
                    } else if (frostIce[gy][gx]) {
                        type = 4;
                    }
                    // A run ends on a change of type and is emitted: types 0,1,1,1,4 yield nothing
                    // for the 0, a three-wide type-1 quad, then the type-4 run closed below.
                    if (runStart == -1 || runType != type) {
                        if (runStart != -1) {
                            emitRunQuad(tileOriginX, py, runStart, gx, runType);
                        }
                        runStart = gx;
                        runType = type;
                    }
                }
                // Closes the last run at the tile's right edge.
                if (runStart != -1) {
                    emitRunQuad(tileOriginX, py, runStart, SUB_GRID, runType);
                }
            }
        }
    }

    /** 增量重建入口：准备暂存缓冲区，由 stepIncrementalRebuild 逐行构建。 */
    public void scheduleRebuild(float intensity) {
        // Only prepares the build; rows are produced by later stepIncrementalRebuild calls while
        // draw keeps showing the previous mesh.
        com.obletra.shatteredpixeldungeon.levels.Level level =
                com.obletra.shatteredpixeldungeon.Dungeon.level;
        if (level == null)
            return;

        // Clearing dirty here means changes marked before this point are covered by this build.
        dirty = false;
        targetIntensity = intensity;

        prepareFields(level, intensity);

        int mapH = level.height();
        if (stagingVertices == null) {
            stagingMaxQuads = Math.max(INITIAL_MAX_QUADS, maxQuads);
            ByteBuffer vbb = ByteBuffer.allocateDirect(stagingMaxQuads * 4 * STRIDE * 4);
            vbb.order(ByteOrder.nativeOrder());
            stagingVertices = vbb.asFloatBuffer();
        }
        // clear() resets position and limit, undoing the limit set when this buffer was last
        // finished.
        stagingVertices.clear();
        stagingQuadCount = 0;

        // Reallocated when null or shorter than the map height; after a swap these are the former
        // live row arrays.
        if (stagingRowStart == null || stagingRowStart.length < mapH) {
            stagingRowStart = new int[mapH];
            stagingRowEnd = new int[mapH];
        }

        stagingLevel = level;
        stagingWidth = level.width();
        stagingHeight = mapH;
        stagingIntensity = intensity;
        stagingNextRow = 0;
        stagingInProgress = true;
    }

    /** 渐进式处理暂存缓冲区：每次调用至少处理 2 行（若剩余足够），之后用完 budgetNanos 即停止。 */
    public void stepIncrementalRebuild(long budgetNanos) {
        // Does nothing unless scheduleRebuild started a build.
        if (!stagingInProgress)
            return;
        com.obletra.shatteredpixeldungeon.levels.Level level =
                com.obletra.shatteredpixeldungeon.Dungeon.level;
        // If the level was replaced or resized since scheduling, the partial build is dropped;
        // draw then sees the mismatch with builtLevel and rebuilds synchronously.
        if (level == null || level != stagingLevel || level.width() != stagingWidth
                || level.height() != stagingHeight) {
            stagingInProgress = false;
            return;
        }

        // ▼ 标记当前操作暂存缓冲区 ▼
        writingStaging = true;
        
        long start = System.nanoTime();
        int rowsDone = 0;
        // try/finally restores writingStaging and fastCell even when buildRow throws, so later
        // writes do not go to the wrong buffer.
        try {
            while (stagingNextRow < stagingHeight) {
                int y = stagingNextRow;
                // Each row's quad range is recorded before and after building it.
                stagingRowStart[y] = stagingQuadCount;
                buildRow(y, stagingWidth);
                stagingRowEnd[y] = stagingQuadCount;
                stagingNextRow++;
                rowsDone++;
                
                // 至少处理 2 行，之后超出预算即停止。
                if (rowsDone >= 2 && System.nanoTime() - start >= budgetNanos) {
                    // Example: with a 1 ms budget and rows taking 0.3 ms each, the loop stops
                    // after the fourth row.
                    break;
                }
            }
        } finally {
            // ▼ 结束暂存写入，恢复正式模式 ▼
            writingStaging = false;
            // ▼ 恢复快路径标记为默认状态 ▼
            fastCell = false;
        }

        // When all rows are done the buffers, their capacities and the row range arrays are
        // swapped together, so the old live buffer becomes the next staging buffer.
        if (stagingNextRow >= stagingHeight) {
            // Limit and position mark exactly the written floats for updateVertices and later
            // draws.
            stagingVertices.limit(stagingQuadCount * 4 * STRIDE);
            stagingVertices.position(0);
            FloatBuffer tmpBuf = vertices;
            vertices = stagingVertices;
            stagingVertices = tmpBuf;
            
            int tmpMax = maxQuads;
            maxQuads = stagingMaxQuads;
            stagingMaxQuads = tmpMax;
            
            int[] tmpStart = rowStartQuad;
            rowStartQuad = stagingRowStart;
            stagingRowStart = tmpStart;
            
            int[] tmpEnd = rowEndQuad;
            rowEndQuad = stagingRowEnd;
            stagingRowEnd = tmpEnd;
            quadCount = stagingQuadCount;
            builtLevel = stagingLevel;
            builtWidth = stagingWidth;
            builtHeight = stagingHeight;
            builtIntensity = stagingIntensity;
            stagingInProgress = false;
            // Per-build state is released; the next build calls prepareFields again.
            groundField = null;
            curNoise = null;
            
            // When vbo does not yet exist, draw creates it from the new vertices.
            if (vbo != null && quadCount > 0) {
                vbo.updateVertices(vertices);
            }
        }
    }

    /**
     * True from scheduleRebuild until the staged build is swapped in or dropped.
     */
    public boolean isRebuildingIncrementally() {
        return stagingInProgress;
    }

    /**
     * Synchronous full build into the live buffer; a staged build in progress is cancelled so it
     * cannot later swap an older result over this one.
     */
    public void rebuildLevelMesh(float intensity) {
        Level level = Dungeon.level;
        if (level == null)
            return;

        stagingInProgress = false;
        dirty = false;

        builtLevel = level;
        builtWidth = level.width();
        builtHeight = level.height();
        builtIntensity = intensity;

        // clear() resets the limit left by the previous build so the new quads fit.
        vertices.clear();
        quadCount = 0;

        prepareFields(level, intensity);

        int mapW = builtWidth;
        int mapH = builtHeight;
        if (rowStartQuad == null || rowStartQuad.length < mapH) {
            rowStartQuad = new int[mapH];
            rowEndQuad = new int[mapH];
        }
        // ▼ 确保正式路径下不处于暂存模式 ▼
        writingStaging = false;
        // Rows are built top to bottom so rowStartQuad and rowEndQuad describe contiguous ranges.
        for (int y = 0; y < mapH; y++) {
            rowStartQuad[y] = quadCount;
            buildRow(y, mapW);
            rowEndQuad[y] = quadCount;
        }

        groundField = null;
        curNoise = null;
        fastCell = false;

        vertices.limit(quadCount * 4 * STRIDE);
        vertices.position(0);
        if (vbo != null && quadCount > 0) {
            vbo.updateVertices(vertices);
        }
    }

    @Override
    public void draw() {
        if (!visible)
            return;
        int curW = Dungeon.level != null ? Dungeon.level.width() : 0;
        int curH = Dungeon.level != null ? Dungeon.level.height() : 0;

        // A different level or size forces a synchronous rebuild, since the old mesh covers other
        // cells; an intensity change or the dirty flag takes the incremental path, and only when
        // no incremental build is running.
        if (builtLevel != Dungeon.level || builtWidth != curW || builtHeight != curH) {
            dirty = false;
            rebuildLevelMesh(targetIntensity);
        } else if ((dirty || builtIntensity != targetIntensity) && !stagingInProgress) {
            dirty = false;
            scheduleRebuild(targetIntensity);
        }

        if (quadCount <= 0 || fade <= 0.005f)
            return;
        // Created once from the current vertices; later builds refresh it through updateVertices.
        if (vbo == null) {
            vbo = new Vertexbuffer(vertices);
        }
        Camera cam = camera();
        if (cam == null)
            return;

        // 按视口裁剪提交区段：仅提交可见地块行覆盖的 quad 范围。
        int minRow = Math.max(0, (int) Math.floor(cam.scroll.y / DungeonTilemap.SIZE) - 1);
        // Rows come from the camera scroll in tile units with one extra row above and below: a
        // view covering rows 6.25 to 17.5 draws rows 5 to 19.
        int maxRow = Math.min(builtHeight - 1, (int) Math.ceil((cam.scroll.y + cam.height) / DungeonTilemap.SIZE) + 1);

        // minRow above maxRow means the view lies past the last built row.
        if (minRow > maxRow || rowStartQuad == null)
            return;
        // Because rows are contiguous in the buffer, one range from the first visible row's start
        // to the last visible row's end covers every visible quad.
        int firstQuad = rowStartQuad[minRow];
        int visibleQuads = rowEndQuad[maxRow] - firstQuad;
        if (visibleQuads <= 0)
            return;

        SnowScript script = SnowScript.get();
        script.camera(cam);
        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);
        // fade only scales the alpha of the visual's colour multipliers.
        script.lighting(rm, gm, bm, am * fade, 0, 0, 0, 0);
        Blending.enable();
        Blending.setNormalMode();
        // Draws visibleQuads quads starting at quad firstQuad of the vertex buffer.
        script.drawQuadSet(vbo, visibleQuads, firstQuad);
    }

    @Override
    public void destroy() {
        // Releases the GPU vertex buffer, stops any staged build and drops both CPU buffers and
        // their counts.
        super.destroy();
        if (vbo != null) {
            vbo.delete();
            vbo = null;
        }
        stagingInProgress = false;
        vertices = null;
        stagingVertices = null;
        quadCount = 0;
        stagingQuadCount = 0;
    }
}
