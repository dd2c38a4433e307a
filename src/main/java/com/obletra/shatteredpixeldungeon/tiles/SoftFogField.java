/*
 * Turns per-tile fog flags into a smooth per-pixel fog overlay with SUB pixels per tile on each
 * axis. updateTargets sorts each tile, and each half of some wall tiles, into a state on a grid of
 * 2x2 half-cells per tile. It blurs that grid and upsamples it with quadratic B-spline weights
 * into per-pixel target alpha and map-tint values, keeping swept per-pixel memory of what was ever
 * explored or mapped. stepAnimation eases the current values toward those targets inside a dirty
 * rectangle and repacks changed pixels into packedRgba, growing an upload rectangle. The caller
 * reads that rectangle through the getters and then empties it with clearUploadRange. The first
 * updateTargets call snaps every pixel and marks the whole texture for upload.
 */
package com.obletra.shatteredpixeldungeon.tiles;

import java.util.Arrays;

/**
 * Holds all per-level fog buffers, sized once from the map dimensions; a map of another size needs
 * a new instance.
 */
public final class SoftFogField {

    /**
     * Several steps hard-code this value as 4: py >> 2 maps a pixel to its tile, 0.25f turns a
     * pixel centre into tile units and 0.5f into half-cell units, so changing it alone breaks
     * those mappings.
     */
    public static final int SUB = 4;

    /**
     * States are ordered from most to least revealed, so Math.max over two cellFog results picks
     * the darker state.
     */
    private static final int VISIBLE = 0;
    private static final int VISITED = 1;
    private static final int MAPPED = 2;
    private static final int INVISIBLE = 3;

    /**
     * Fog alpha over a fully remembered tile, indexed by brightness 0..2, so a higher brightness
     * leaves remembered areas more see-through.
     */
    private static final float[] VISITED_ALPHA = {0.80f, 0.60f, 0.33333334f};
    /**
     * Tint colour for mapped-only areas, indexed by brightness and scaled by the per-pixel map
     * fraction in packRgba.
     */
    private static final int[] MAPPED_RGB = {0x112244, 0x193366, 0x224488};

    /**
     * Per-second exponential easing rates; each frame uses k = 1 - exp(-rate * dt), so at dt =
     * 1/60 the reveal step closes about 20% of the remaining gap.
     */
    private static final float REVEAL_RATE = 13.5f;
    private static final float SETTLE_RATE = 8.5f;
    private static final float MAP_TINT_RATE = 11.0f;
    /**
     * A pixel whose alpha and tint are both within this of their targets counts as settled and
     * stops animating.
     */
    private static final float EPSILON = 0.002f;

    public final int mapW;
    public final int mapH;
    public final int mapLen;
    /**
     * Half-cell grid, two cells per tile on each axis, used for classification and blurring before
     * upsampling.
     */
    public final int hW;
    public final int hH;
    /**
     * Pixel grid of SUB cells per tile on each axis; all per-pixel arrays are indexed py * pW +
     * px.
     */
    public final int pW;
    public final int pH;

    /**
     * Visibility per half-cell: 1 only for currently VISIBLE halves, possibly dimmed near the
     * hero's sight rim; after the blur passes it holds the smoothed result.
     */
    private final float[] halfVis;
    private final float[] tmpHalfA;
    private final float[] smoothHalfVis;
    /**
     * External explored and mapped channels per half-cell, rebuilt only when hasExternalReveal is
     * set in updateTargets.
     */
    private final float[] halfExtExp;
    private final float[] halfExtMap;
    private final float[] tmpHalfB;
    private final float[] smoothHalfExp;
    private final float[] smoothHalfMap;
    /**
     * Per-tile flag forcing its pixels fully opaque and wiping their swept memory.
     */
    private final boolean[] shieldedUnseen;
    /**
     * Marks tiles whose known state has already been folded into the external channels or picked
     * up by sight near the hero; a visited or mapped tile not yet marked triggers the external
     * pass.
     */
    private final boolean[] syncedKnownCells;
    /**
     * Per-pixel high-water marks of explored and mapped knowledge, so fog that once cleared stays
     * at remembered strength after the tile leaves sight.
     */
    private final float[] sweptExplored;
    private final float[] sweptMapped;

    /**
     * Target and current per-pixel alpha and map fraction; stepAnimation moves cur toward target,
     * and packedRgba mirrors cur in packed form.
     */
    private final float[] targetA;
    private final float[] targetMap;
    private final float[] curA;
    private final float[] curMap;
    private final int[] packedRgba;

    private boolean initialized = false;
    private int lastBrightness = -1;

    /**
     * Animation bounding box in pixels; it is empty whenever max < min, which the initial values 0
     * and -1 already satisfy.
     */
    private int animMinX = 0;
    private int animMaxX = -1;
    private int animMinY = 0;
    private int animMaxY = -1;

    /**
     * Pixel bounding box of packedRgba entries changed since the last clearUploadRange, empty when
     * max < min.
     */
    private int uploadMinX = 0;
    private int uploadMaxX = -1;
    private int uploadMinY = 0;
    private int uploadMaxY = -1;

    /**
     * Dimensions are clamped to at least 1 so the arrays are never empty and the mapW - 1 style
     * clamps stay valid.
     */
    public SoftFogField(int mapW, int mapH) {
        this.mapW = Math.max(1, mapW);
        this.mapH = Math.max(1, mapH);
        this.mapLen = this.mapW * this.mapH;
        this.hW = this.mapW * 2;
        this.hH = this.mapH * 2;
        this.pW = this.mapW * SUB;
        this.pH = this.mapH * SUB;

        int hLen = hW * hH;
        int pLen = pW * pH;

        halfVis = new float[hLen];
        tmpHalfA = new float[hLen];
        smoothHalfVis = new float[hLen];
        halfExtExp = new float[hLen];
        halfExtMap = new float[hLen];
        tmpHalfB = new float[hLen];
        smoothHalfExp = new float[hLen];
        smoothHalfMap = new float[hLen];
        shieldedUnseen = new boolean[mapLen];
        syncedKnownCells = new boolean[mapLen];
        sweptExplored = new float[pLen];
        sweptMapped = new float[pLen];

        targetA = new float[pLen];
        targetMap = new float[pLen];
        curA = new float[pLen];
        curMap = new float[pLen];
        packedRgba = new int[pLen];

        // Starts fully fogged: alpha 1 packs to 0x000000FF, which is opaque black with no tint.
        Arrays.fill(targetA, 1f);
        Arrays.fill(curA, 1f);
        Arrays.fill(packedRgba, 0x000000FF);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * True while some pixel still differs from its target by more than EPSILON, as recorded by the
     * last update or step.
     */
    public boolean isAnimating() {
        return animMaxY >= animMinY && animMaxX >= animMinX;
    }

    public boolean hasPendingUpload() {
        return uploadMaxY >= uploadMinY && uploadMaxX >= uploadMinX;
    }

    public int getUploadMinX() {
        return uploadMinX;
    }

    public int getUploadMaxX() {
        return uploadMaxX;
    }

    public int getUploadMinY() {
        return uploadMinY;
    }

    public int getUploadMaxY() {
        return uploadMaxY;
    }

    /**
     * Empties the upload box by setting min past max; the caller should call it once it has copied
     * the reported region out of packedRgba.
     */
    public void clearUploadRange() {
        uploadMinX = pW;
        uploadMaxX = -1;
        uploadMinY = pH;
        uploadMaxY = -1;
    }

    /**
     * Returns the live internal array, which later update and step calls keep writing into.
     */
    public int[] getPackedRgba() {
        return packedRgba;
    }

    /**
     * No bounds check: px must be in [0, pW) and py in [0, pH).
     */
    public float getCurrentAlpha(int px, int py) {
        return curA[py * pW + px];
    }

    public float getTargetAlpha(int px, int py) {
        return targetA[py * pW + px];
    }

    /**
     * Bilinear read of the current alpha at a point in tile units; the -0.5 aligns samples with
     * pixel centres. For example, tileX = 2.0 gives sx = 7.5, blending pixels 7 and 8 equally
     * across the tile edge. Indices clamp to the grid, so points off the map take edge values.
     */
    public float sampleBilinearAlpha(float tileX, float tileY) {
        float sx = tileX * SUB - 0.5f;
        float sy = tileY * SUB - 0.5f;

        int x0 = (int) Math.floor(sx);
        int y0 = (int) Math.floor(sy);
        float fx = sx - x0;
        float fy = sy - y0;

        int cx0 = clampInt(x0, 0, pW - 1);
        int cx1 = clampInt(x0 + 1, 0, pW - 1);
        int cy0 = clampInt(y0, 0, pH - 1);
        int cy1 = clampInt(y0 + 1, 0, pH - 1);

        float a00 = curA[cy0 * pW + cx0];
        float a10 = curA[cy0 * pW + cx1];
        float a01 = curA[cy1 * pW + cx0];
        float a11 = curA[cy1 * pW + cx1];

        float top = a00 + (a10 - a00) * fx;
        float bot = a01 + (a11 - a01) * fx;
        return top + (bot - top) * fy;
    }

    /**
     * Returns to the uninitialised state, so the next updateTargets rebuilds the whole map, snaps
     * without animation and uploads everything; swept memory is cleared, forgetting explored
     * areas.
     */
    public void reset() {
        initialized = false;
        lastBrightness = -1;
        Arrays.fill(sweptExplored, 0f);
        Arrays.fill(sweptMapped, 0f);
        Arrays.fill(syncedKnownCells, false);
        Arrays.fill(targetA, 1f);
        Arrays.fill(curA, 1f);
        Arrays.fill(targetMap, 0f);
        Arrays.fill(curMap, 0f);
        Arrays.fill(packedRgba, 0x000000FF);
        animMinX = pW;
        animMaxX = -1;
        animMinY = pH;
        animMaxY = -1;
        uploadMinX = pW;
        uploadMaxX = -1;
        uploadMinY = pH;
        uploadMaxY = -1;
    }

    /**
     * Uses one flag array both for wall shape and for blocking line of sight in the open-neighbour
     * tests.
     */
    public void updateTargets(int tileLeft,
                              int tileTop,
                              int tileRight,
                              int tileBottom,
                              boolean[] visible,
                              boolean[] visited,
                              boolean[] mapped,
                              boolean[] discoverable,
                              boolean[] wallFlags,
                              int brightness,
                              boolean hasHero,
                              float heroX,
                              float heroY,
                              float heroRadius,
                              boolean snapImmediate) {
        updateTargets(tileLeft, tileTop, tileRight, tileBottom,
                visible, visited, mapped, discoverable,
                wallFlags, wallFlags, brightness,
                hasHero, heroX, heroY, heroRadius, snapImmediate);
    }

    /**
     * Recomputes targets for the tile rectangle plus margins. Flags are read at three widths:
     * tiles up to 5 beyond the rectangle are classified, half-cells within 4 tiles are blurred,
     * and pixels within 2 tiles are written, so the blur and spline reads near the written edge
     * see fresh inputs. visible, visited and mapped are required; discoverable and the wall arrays
     * may be null.
     */
    public void updateTargets(int tileLeft,
                              int tileTop,
                              int tileRight,
                              int tileBottom,
                              boolean[] visible,
                              boolean[] visited,
                              boolean[] mapped,
                              boolean[] discoverable,
                              boolean[] wallShapeFlags,
                              boolean[] losBlockingFlags,
                              int brightness,
                              boolean hasHero,
                              float heroX,
                              float heroY,
                              float heroRadius,
                              boolean snapImmediate) {

        // A brightness change alters fog alpha and tint everywhere, so it forces a full-map
        // rebuild just as the first call does.
        int b = clampInt(brightness, 0, 2);
        boolean firstInit = !initialized;
        boolean forceFull = firstInit || b != lastBrightness;
        boolean snap = snapImmediate || firstInit;

        if (forceFull) {
            tileLeft = 0;
            tileTop = 0;
            tileRight = mapW;
            tileBottom = mapH;
        }

        lastBrightness = b;

        float visAlpha = VISITED_ALPHA[b];
        int mapRgb = MAPPED_RGB[b];
        int mapR = (mapRgb >> 16) & 0xFF;
        int mapG = (mapRgb >> 8) & 0xFF;
        int mapB = mapRgb & 0xFF;

        int bx0 = clampInt(tileLeft - 5, 0, mapW - 1);
        int by0 = clampInt(tileTop - 5, 0, mapH - 1);
        int bx1 = clampInt(tileRight + 4, 0, mapW - 1);
        int by1 = clampInt(tileBottom + 4, 0, mapH - 1);

        // Sight-rim band around the hero, in tiles. With heroRadius 5: rimInner 3.65, rimOuter
        // 5.38, invRimSpan about 0.578, and tests run only below 6.75 tiles. The external channels
        // skip visible tiles farther than 4.65 from the hero.
        float rimInner = Math.max(0.45f, heroRadius - 1.35f);
        float rimInnerSq = rimInner * rimInner;
        float rimOuter = heroRadius + 0.38f;
        float invRimSpan = 1f / Math.max(0.30f, rimOuter - rimInner);
        float rimCheckMax = heroRadius + 1.75f;
        float rimCheckMaxSq = rimCheckMax * rimCheckMax;
        float extRimCut = Math.max(0.80f, heroRadius - 0.35f);
        float extRimCutSq = extRimCut * extRimCut;
        // The first call always builds the external channels; later calls do so only when a newly
        // known, unsynced tile turns up in the loop.
        boolean hasExternalReveal = firstInit;

        for (int ty = by0; ty <= by1; ty++) {
            int rowCell = ty * mapW;
            int hy0 = ty * 2;
            int hy1 = hy0 + 1;
            for (int tx = bx0; tx <= bx1; tx++) {
                int cell = rowCell + tx;
                // An undiscoverable tile counts as neither visible, visited nor mapped, whatever
                // its flags say.
                boolean disc = discoverable == null || discoverable[cell];
                boolean isWall = wallShapeFlags != null && wallShapeFlags[cell];
                boolean vis = disc && visible[cell];
                boolean vst = disc && visited[cell];
                boolean map = disc && mapped[cell];
                // Unknown tiles stay shielded unless a known, non-blocking neighbour is in their
                // 3x3 block, so soft edges spread only into unknown tiles beside known open
                // ground.
                if (!disc) {
                    shieldedUnseen[cell] = true;
                } else if (vis || vst || map || isWall) {
                    shieldedUnseen[cell] = false;
                } else {
                    shieldedUnseen[cell] = !hasAdjacentOpenKnownTile(tx, ty, visible, visited, mapped, discoverable, losBlockingFlags);
                }

                int leftState;
                int rightState;

                // Wall tiles are split into left and right halves. A wall in the bottom row stays
                // invisible. A wall with a wall below it takes each half from
                // evalInternalWallSide. A wall with open ground below takes the darker of itself
                // and that tile, so a visible wall above a merely visited floor shows as VISITED.
                if (disc && (vis || vst || map)) {
                    if (isWall) {
                        if (cell + mapW >= mapLen) {
                            leftState = INVISIBLE;
                            rightState = INVISIBLE;
                        } else if (wallShapeFlags[cell + mapW]) {
                            leftState = evalInternalWallSide(cell, tx, -1, visible, visited, mapped, discoverable, wallShapeFlags);
                            rightState = evalInternalWallSide(cell, tx, 1, visible, visited, mapped, discoverable, wallShapeFlags);
                        } else {
                            int st = Math.max(cellFog(cell, visible, visited, mapped, discoverable),
                                    cellFog(cell + mapW, visible, visited, mapped, discoverable));
                            leftState = st;
                            rightState = st;
                        }
                    } else {
                        int st = cellFog(cell, visible, visited, mapped, discoverable);
                        leftState = st;
                        rightState = st;
                    }
                } else {
                    leftState = INVISIBLE;
                    rightState = INVISIBLE;
                }

                // Only VISIBLE halves carry visibility here; visited and mapped memory reaches the
                // pixels through the external channels and swept arrays.
                float lVis = leftState == VISIBLE ? 1f : 0f;
                float rVis = rightState == VISIBLE ? 1f : 0f;

                // The negated >= test also treats a NaN radius as no hero, so the rim shaping runs
                // only for a real sight radius of at least one tile.
                if (!hasHero || !(heroRadius >= 1.0f) || (lVis <= 0f && rVis <= 0f)) {
                    int hxL = tx * 2;
                    int hxR = hxL + 1;
                    halfVis[hy0 * hW + hxL] = lVis;
                    halfVis[hy1 * hW + hxL] = lVis;
                    halfVis[hy0 * hW + hxR] = rVis;
                    halfVis[hy1 * hW + hxR] = rVis;
                } else {
                    for (int side = 0; side < 2; side++) {
                        float baseV = side == 0 ? lVis : rVis;
                        int hxIdx = tx * 2 + side;
                        // Half-cell centre in tile units; for example, hxIdx 5 gives 2.75.
                        float uHalf = (hxIdx + 0.5f) * 0.5f;

                        for (int subY = 0; subY < 2; subY++) {
                            int hyIdx = hy0 + subY;
                            float vHalf = (hyIdx + 0.5f) * 0.5f;
                            float outV = baseV;

                            if (outV > 0f) {
                                float dx = uHalf - heroX;
                                float dy = vHalf - heroY;
                                float dSq = dx * dx + dy * dy;
                                // Inside rimInner visibility stays full; across the band the
                                // envelope fades from 1 to 0. It is lifted back toward 1 by how
                                // visible the tiles just past the rim are in the same direction,
                                // so the edge darkens only where sight truly ends.
                                if (dSq > rimInnerSq && dSq < rimCheckMaxSq) {
                                    float d = (float) Math.sqrt(dSq);
                                    float invD = 1f / d;
                                    float extVis = sampleExternalVisibleBeyondRim(heroX, heroY, dx * invD, dy * invD, heroRadius, visible, discoverable);
                                    float env = 1f - smootherstep((d - rimInner) * invRimSpan);
                                    env += (1f - env) * extVis;
                                    outV *= env;
                                }
                            }

                            halfVis[hyIdx * hW + hxIdx] = outV;
                        }
                    }
                }

                // Tiles in sight, or within 1.6 tiles of the hero on both axes, are treated as
                // synced by sight. Any other visited or mapped tile not yet synced means knowledge
                // arrived some other way, so the external channels must be rebuilt.
                if (!firstInit) {
                    if (vis) {
                        syncedKnownCells[cell] = true;
                    } else if (hasHero && Math.abs((tx + 0.5f) - heroX) <= 1.6f && Math.abs((ty + 0.5f) - heroY) <= 1.6f) {
                        syncedKnownCells[cell] = true;
                    } else if (vst || map) {
                        if (!syncedKnownCells[cell]) {
                            hasExternalReveal = true;
                        }
                    }
                }
            }
        }

        // Blur region in half-cells, 4 tiles beyond the rectangle on each side and clamped to the
        // grid; blurSingleChannel clamps at this region's edges, so nothing outside it is read.
        int sx0 = clampInt((tileLeft - 4) * 2, 0, hW - 1);
        int sy0 = clampInt((tileTop - 4) * 2, 0, hH - 1);
        int sx1 = clampInt(((tileRight + 4) * 2) - 1, 0, hW - 1);
        int sy1 = clampInt(((tileBottom + 4) * 2) - 1, 0, hH - 1);

        if (hasExternalReveal) {
            for (int ty = by0; ty <= by1; ty++) {
                int rowCell = ty * mapW;
                int hy0 = ty * 2;
                int hy1 = hy0 + 1;
                for (int tx = bx0; tx <= bx1; tx++) {
                    int cell = rowCell + tx;
                    boolean disc = discoverable == null || discoverable[cell];
                    boolean isWall = wallShapeFlags != null && wallShapeFlags[cell];
                    boolean vis = disc && visible[cell];
                    boolean vst = disc && visited[cell];
                    boolean map = disc && mapped[cell];
                    float hdx = (tx + 0.5f) - heroX;
                    float hdy = (ty + 0.5f) - heroY;
                    // Visible tiles on the outer part of the hero's sight add nothing to the
                    // external channels, leaving their fade to the rim-shaped visibility channel.
                    boolean onHeroCurrentRim = vis && hasHero && (hdx * hdx + hdy * hdy) > extRimCutSq;

                    float eL = 0f;
                    float eR = 0f;
                    float mL = 0f;
                    float mR = 0f;

                    if (disc && !onHeroCurrentRim && (vst || map)) {
                        // An open known tile is weighted by how many orthogonal neighbours are
                        // visited or mapped: 0 or 1 gives 0.25, 2 gives 0.65, 3 or 4 gives 1, so
                        // lone known tiles leave a faint patch. Visited feeds the explored
                        // channel; mapped-only feeds the map channel.
                        if (!isWall) {
                            float wKnown = 1f;
                            if (losBlockingFlags == null || !losBlockingFlags[cell]) {
                                int orthKnown = 0;
                                if (tx > 0 && (visited[cell - 1] || mapped[cell - 1])) orthKnown++;
                                if (tx + 1 < mapW && (visited[cell + 1] || mapped[cell + 1])) orthKnown++;
                                if (ty > 0 && (visited[cell - mapW] || mapped[cell - mapW])) orthKnown++;
                                if (ty + 1 < mapH && (visited[cell + mapW] || mapped[cell + mapW])) orthKnown++;
                                if (orthKnown <= 1) {
                                    wKnown = 0.25f;
                                } else if (orthKnown == 2) {
                                    wKnown = 0.65f;
                                }
                            }
                            eL = vst ? wKnown : 0f;
                            eR = vst ? wKnown : 0f;
                            mL = (!vst && map) ? wKnown : 0f;
                            mR = (!vst && map) ? wKnown : 0f;
                        } else {
                            if (cell + mapW >= mapLen) {
                                eL = eR = mL = mR = 0f;
                            } else if (wallShapeFlags[cell + mapW]) {
                                int stL = evalInternalWallSide(cell, tx, -1, visible, visited, mapped, discoverable, wallShapeFlags);
                                int stR = evalInternalWallSide(cell, tx, 1, visible, visited, mapped, discoverable, wallShapeFlags);
                                eL = (stL == VISIBLE || stL == VISITED) ? 1f : 0f;
                                eR = (stR == VISIBLE || stR == VISITED) ? 1f : 0f;
                                mL = stL == MAPPED ? 1f : 0f;
                                mR = stR == MAPPED ? 1f : 0f;
                            } else {
                                int st = Math.max(cellFog(cell, visible, visited, mapped, discoverable),
                                        cellFog(cell + mapW, visible, visited, mapped, discoverable));
                                eL = eR = (st == VISIBLE || st == VISITED) ? 1f : 0f;
                                mL = mR = st == MAPPED ? 1f : 0f;
                            }
                        }
                    }

                    int hxL = tx * 2;
                    int hxR = hxL + 1;
                    halfExtExp[hy0 * hW + hxL] = eL;
                    halfExtExp[hy1 * hW + hxL] = eL;
                    halfExtExp[hy0 * hW + hxR] = eR;
                    halfExtExp[hy1 * hW + hxR] = eR;
                    halfExtMap[hy0 * hW + hxL] = mL;
                    halfExtMap[hy1 * hW + hxL] = mL;
                    halfExtMap[hy0 * hW + hxR] = mR;
                    halfExtMap[hy1 * hW + hxR] = mR;

                    // Every known tile in range is folded in here, so it will not trigger another
                    // external pass on its own.
                    if (vis || vst || map) {
                        syncedKnownCells[cell] = true;
                    }
                }
            }

            // Three ping-pong passes leave the smoothed explored result in smoothHalfExp; the
            // pixel loop reads it only when this pass ran, so stale contents are otherwise
            // ignored.
            blurSingleChannel(halfExtExp, tmpHalfA, smoothHalfExp, sx0, sy0, sx1, sy1);
            blurSingleChannel(smoothHalfExp, tmpHalfA, halfExtExp, sx0, sy0, sx1, sy1);
            blurSingleChannel(halfExtExp, tmpHalfA, smoothHalfExp, sx0, sy0, sx1, sy1);

            // Same three passes for the mapped channel, using its own temp buffer and leaving the
            // result in smoothHalfMap.
            blurSingleChannel(halfExtMap, tmpHalfB, smoothHalfMap, sx0, sy0, sx1, sy1);
            blurSingleChannel(smoothHalfMap, tmpHalfB, halfExtMap, sx0, sy0, sx1, sy1);
            blurSingleChannel(halfExtMap, tmpHalfB, smoothHalfMap, sx0, sy0, sx1, sy1);
        }

        // Two passes end back in halfVis, which is the array the pixel loop samples.
        blurSingleChannel(halfVis, tmpHalfA, smoothHalfVis, sx0, sy0, sx1, sy1);
        blurSingleChannel(smoothHalfVis, tmpHalfA, halfVis, sx0, sy0, sx1, sy1);

        int px0 = clampInt((tileLeft - 2) * SUB, 0, pW - 1);
        int py0 = clampInt((tileTop - 2) * SUB, 0, pH - 1);
        int px1 = clampInt(((tileRight + 2) * SUB) - 1, 0, pW - 1);
        int py1 = clampInt(((tileBottom + 2) * SUB) - 1, 0, pH - 1);

        for (int py = py0; py <= py1; py++) {
            // Pixel row to tile row, and v is the pixel centre in tile units; both rely on SUB
            // being 4.
            int ty = py >> 2;
            int tileRow = ty * mapW;
            int pRow = py * pW;
            float v = (py + 0.5f) * 0.25f;
            float dy = v - heroY;
            float dySq = dy * dy;
            boolean rowCanTouchRim = hasHero && heroRadius >= 1.0f && dySq < rimCheckMaxSq;

            // Pixel centre in half-cell index space. fy is always ±0.25, and the three quadratic
            // B-spline weights sum to 1. For example, py = 5 gives hv 2.25, iy 2, fy 0.25, and
            // weights 0.03125, 0.6875, 0.28125.
            float hv = (py + 0.5f) * 0.5f - 0.5f;
            int iy = Math.round(hv);
            float fy = hv - iy;
            float wy0 = 0.5f * (0.5f - fy) * (0.5f - fy);
            float wy1 = 0.75f - fy * fy;
            float wy2 = 0.5f * (0.5f + fy) * (0.5f + fy);

            int rY0 = clampInt(iy - 1, 0, hH - 1) * hW;
            int rY1 = clampInt(iy, 0, hH - 1) * hW;
            int rY2 = clampInt(iy + 1, 0, hH - 1) * hW;

            for (int px = px0; px <= px1; px++) {
                int tx = px >> 2;
                int cell = tileRow + tx;
                int idx = pRow + px;

                float tA;
                float tM;

                // Shielded tiles are forced opaque and lose swept memory, so smoothing cannot leak
                // light into sealed unknown areas.
                if (shieldedUnseen[cell]) {
                    sweptExplored[idx] = 0f;
                    sweptMapped[idx] = 0f;
                    tA = 1f;
                    tM = 0f;
                } else {
                    float hu = (px + 0.5f) * 0.5f - 0.5f;
                    int ix = Math.round(hu);
                    float fx = hu - ix;
                    float wx0 = 0.5f * (0.5f - fx) * (0.5f - fx);
                    float wx1 = 0.75f - fx * fx;
                    float wx2 = 0.5f * (0.5f + fx) * (0.5f + fx);

                    int cX0 = clampInt(ix - 1, 0, hW - 1);
                    int cX1 = clampInt(ix, 0, hW - 1);
                    int cX2 = clampInt(ix + 1, 0, hW - 1);

                    float sgt = bspline3x3(halfVis, rY0, rY1, rY2, cX0, cX1, cX2, wx0, wx1, wx2, wy0, wy1, wy2);

                    // The rim envelope is applied again at pixel resolution and lowers the sample
                    // only when it is smaller, sharpening the sight edge that the half-cell blur
                    // softened.
                    if (rowCanTouchRim && sgt > 0.001f) {
                        float u = (px + 0.5f) * 0.25f;
                        float dx = u - heroX;
                        float dSq = dx * dx + dySq;
                        if (dSq > rimInnerSq && dSq < rimCheckMaxSq) {
                            float d = (float) Math.sqrt(dSq);
                            float invD = 1f / d;
                            float extVis = sampleExternalVisibleBeyondRim(heroX, heroY, dx * invD, dy * invD, heroRadius, visible, discoverable);
                            float env = 1f - smootherstep((d - rimInner) * invRimSpan);
                            env += (1f - env) * extVis;
                            if (env < sgt) {
                                sgt = env;
                            }
                        }
                    }

                    sgt = clamp01(sgt);

                    if (hasExternalReveal) {
                        float extE = clamp01(bspline3x3(smoothHalfExp, rY0, rY1, rY2, cX0, cX1, cX2, wx0, wx1, wx2, wy0, wy1, wy2));
                        float extM = clamp01(bspline3x3(smoothHalfMap, rY0, rY1, rY2, cX0, cX1, cX2, wx0, wx1, wx2, wy0, wy1, wy2));
                        // External knowledge only raises swept memory, never lowers it.
                        if (extE > sweptExplored[idx]) {
                            sweptExplored[idx] = extE;
                        }
                        if (extM > sweptMapped[idx]) {
                            sweptMapped[idx] = extM;
                        }
                    }

                    // Anything currently seen also becomes explored memory.
                    if (sgt > sweptExplored[idx]) {
                        sweptExplored[idx] = sgt;
                    }
                    // Currently seen pixels cap their mapped memory at 1 - sgt so the map tint
                    // fades where the area is really seen; for example, sgt 0.7 caps it at 0.3.
                    if (sgt > 0.01f && sweptMapped[idx] > 0f) {
                        sweptMapped[idx] = Math.min(sweptMapped[idx], Math.max(0f, 1f - sgt));
                    }

                    float exp = sweptExplored[idx];
                    float map = sweptMapped[idx];
                    float known = Math.max(exp, map);
                    // Remembered fog falls from 1 toward visAlpha as knowledge grows, and current
                    // visibility then scales it down. For example, with brightness 1, explored 1
                    // and sgt 0.5: memFogA 0.6 and tA 0.3.
                    float memFogA = 1f - known * (1f - visAlpha);
                    tA = clamp01(memFogA * (1f - sgt));
                    // Tint is the share of knowledge that is mapped but not explored; for example,
                    // map 0.8 and exp 0.2 give 0.75. Pixels with almost nothing explored but some
                    // mapping get full tint.
                    tM = (known > 0.005f && map > 0.002f && exp < map)
                            ? clamp01((map - exp) / Math.max(0.01f, map))
                            : ((exp < 0.05f && map > 0.01f) ? 1f : 0f);
                }

                targetA[idx] = tA;
                targetMap[idx] = tM;

                // Snapping writes the values straight through and uploads only pixels whose packed
                // value changed, except on the first call, which marks them all. Otherwise pixels
                // away from their target join the animation box for stepAnimation.
                if (snap) {
                    curA[idx] = tA;
                    curMap[idx] = tM;
                    int rgba = packRgba(tA, tM, mapR, mapG, mapB);
                    if (firstInit || packedRgba[idx] != rgba) {
                        packedRgba[idx] = rgba;
                        markUploadPixel(px, py);
                    }
                } else if (Math.abs(tA - curA[idx]) > EPSILON || Math.abs(tM - curMap[idx]) > EPSILON) {
                    markAnimPixel(px, py);
                }
            }
        }

        // After the first full snap every current value equals its target, so the whole texture is
        // queued for upload and the animation box is emptied.
        if (firstInit) {
            initialized = true;
            uploadMinX = 0;
            uploadMaxX = pW - 1;
            uploadMinY = 0;
            uploadMaxY = pH - 1;
            animMinX = pW;
            animMaxX = -1;
            animMinY = pH;
            animMaxY = -1;
        }
    }

    /**
     * Advances easing by elapsed seconds and returns whether an upload is pending. Only pixels
     * inside the current animation box are scanned, so new targets must first be marked by
     * updateTargets. The tint is packed with the brightness given to this call.
     */
    public boolean stepAnimation(float elapsed, int brightness) {
        if (animMaxY < animMinY || animMaxX < animMinX) {
            return hasPendingUpload();
        }

        int b = clampInt(brightness, 0, 2);
        int mapRgb = MAPPED_RGB[b];
        int mapR = (mapRgb >> 16) & 0xFF;
        int mapG = (mapRgb >> 8) & 0xFF;
        int mapB = mapRgb & 0xFF;

        // The step is clamped to 0.08 s so a long stall does not jump straight to the targets;
        // elapsed 0.5 gives kReveal of about 0.66.
        float dt = Math.max(0.0001f, Math.min(elapsed, 0.08f));
        float kReveal = 1f - (float) Math.exp(-REVEAL_RATE * dt);
        float kSettle = 1f - (float) Math.exp(-SETTLE_RATE * dt);
        float kMap = 1f - (float) Math.exp(-MAP_TINT_RATE * dt);

        int scanX0 = Math.max(0, animMinX);
        int scanX1 = Math.min(pW - 1, animMaxX);
        int scanY0 = Math.max(0, animMinY);
        int scanY1 = Math.min(pH - 1, animMaxY);

        int nextAnimMinX = pW;
        int nextAnimMaxX = -1;
        int nextAnimMinY = pH;
        int nextAnimMaxY = -1;

        for (int py = scanY0; py <= scanY1; py++) {
            int row = py * pW;
            boolean rowAnimating = false;
            for (int px = scanX0; px <= scanX1; px++) {
                int idx = row + px;
                float ca = curA[idx];
                float ta = targetA[idx];
                float cm = curMap[idx];
                float tm = targetMap[idx];

                float da = ta - ca;
                float dm = tm - cm;
                // Falling alpha means fog is clearing and uses the faster reveal rate; thickening
                // fog eases at the settle rate.
                if (Math.abs(da) > EPSILON || Math.abs(dm) > EPSILON) {
                    rowAnimating = true;
                    if (px < nextAnimMinX) {
                        nextAnimMinX = px;
                    }
                    if (px > nextAnimMaxX) {
                        nextAnimMaxX = px;
                    }

                    ca += da * (da < 0f ? kReveal : kSettle);
                    cm += dm * kMap;
                    curA[idx] = ca;
                    curMap[idx] = cm;

                    int rgba = packRgba(ca, cm, mapR, mapG, mapB);
                    if (rgba != packedRgba[idx]) {
                        packedRgba[idx] = rgba;
                        markUploadPixel(px, py);
                    }
                } else if (ca != ta || cm != tm) {
                    curA[idx] = ta;
                    curMap[idx] = tm;
                    int rgba = packRgba(ta, tm, mapR, mapG, mapB);
                    if (rgba != packedRgba[idx]) {
                        packedRgba[idx] = rgba;
                        markUploadPixel(px, py);
                    }
                }
            }
            if (rowAnimating) {
                if (py < nextAnimMinY) {
                    nextAnimMinY = py;
                }
                if (py > nextAnimMaxY) {
                    nextAnimMaxY = py;
                }
            }
        }

        // The box shrinks to the bounding box of pixels that were still off target at the start of
        // this step; pixels that settle on this step are snapped next time.
        animMinX = nextAnimMinX;
        animMaxX = nextAnimMaxX;
        animMinY = nextAnimMinY;
        animMaxY = nextAnimMaxY;
        return hasPendingUpload();
    }

    /**
     * True if any of up to eight neighbours, clipped at the map edges, is discoverable, not
     * blocking line of sight, and visible, visited or mapped.
     */
    private boolean hasAdjacentOpenKnownTile(int tx,
                                             int ty,
                                             boolean[] visible,
                                             boolean[] visited,
                                             boolean[] mapped,
                                             boolean[] discoverable,
                                             boolean[] losBlockingFlags) {
        int ny0 = Math.max(0, ty - 1);
        int ny1 = Math.min(mapH - 1, ty + 1);
        int nx0 = Math.max(0, tx - 1);
        int nx1 = Math.min(mapW - 1, tx + 1);

        for (int ny = ny0; ny <= ny1; ny++) {
            int row = ny * mapW;
            for (int nx = nx0; nx <= nx1; nx++) {
                if (nx == tx && ny == ty) {
                    continue;
                }
                int nc = row + nx;
                if ((discoverable == null || discoverable[nc]) &&
                        (losBlockingFlags == null || !losBlockingFlags[nc]) &&
                        (visible[nc] || visited[nc] || mapped[nc])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Bilinear visibility of the tiles around a point 1.65 tiles beyond the sight radius along
     * unit direction (ux, uy); the -0.5 centres the sample on tiles. Off-map or undiscoverable
     * tiles count as 0.
     */
    private float sampleExternalVisibleBeyondRim(float heroX,
                                                 float heroY,
                                                 float ux,
                                                 float uy,
                                                 float heroRadius,
                                                 boolean[] visible,
                                                 boolean[] discoverable) {
        float probeR = heroRadius + 1.65f;
        float sx = heroX + ux * probeR - 0.5f;
        float sy = heroY + uy * probeR - 0.5f;

        // offset before the int cast so negative coordinates floor instead of truncating
        int x0 = (int) (sx + 16384f) - 16384;
        int y0 = (int) (sy + 16384f) - 16384;
        float fx = sx - x0;
        float fy = sy - y0;

        float v00 = isTileVisibleSafe(x0, y0, visible, discoverable);
        float v10 = isTileVisibleSafe(x0 + 1, y0, visible, discoverable);
        float v01 = isTileVisibleSafe(x0, y0 + 1, visible, discoverable);
        float v11 = isTileVisibleSafe(x0 + 1, y0 + 1, visible, discoverable);

        float top = v00 + (v10 - v00) * fx;
        float bot = v01 + (v11 - v01) * fx;
        return top + (bot - top) * fy;
    }

    private float isTileVisibleSafe(int tx, int ty, boolean[] visible, boolean[] discoverable) {
        if (tx < 0 || tx >= mapW || ty < 0 || ty >= mapH) {
            return 0f;
        }
        int c = ty * mapW + tx;
        if (discoverable != null && !discoverable[c]) {
            return 0f;
        }
        return visible[c] ? 1f : 0f;
    }

    private int evalInternalWallSide(int cell,
                                     int tx,
                                     int sideDx,
                                     boolean[] visible,
                                     boolean[] visited,
                                     boolean[] mapped,
                                     boolean[] discoverable,
                                     boolean[] wallShapeFlags) {
        // Needs a wall with a wall below it, which the caller checks, so the tile below the
        // neighbour is in range once the neighbour's column is.
        int nx = tx + sideDx;
        if (nx < 0 || nx >= mapW) {
            return INVISIBLE;
        }

        int sideCell = cell + sideDx;
        int belowSideCell = cell + mapW + sideDx;
        // A wall neighbour with wall below it makes this half invisible. A wall neighbour with
        // open ground below it gives the darkest of this tile, the neighbour and the tile below
        // it. An open neighbour gives the darker of this tile and the neighbour.
        if (wallShapeFlags[sideCell]) {
            if (wallShapeFlags[belowSideCell]) {
                return INVISIBLE;
            }
            return Math.max(cellFog(cell, visible, visited, mapped, discoverable),
                    Math.max(cellFog(belowSideCell, visible, visited, mapped, discoverable),
                            cellFog(sideCell, visible, visited, mapped, discoverable)));
        }
        return Math.max(cellFog(cell, visible, visited, mapped, discoverable),
                cellFog(sideCell, visible, visited, mapped, discoverable));
    }

    /**
     * Separable 1-2-1 blur, divided by 4: a horizontal pass into tmp, then a vertical pass into
     * dst. Neighbours clamp to the region edges, not the map edges, so tmp must differ from both
     * src and dst.
     */
    private void blurSingleChannel(float[] src,
                                   float[] tmp,
                                   float[] dst,
                                   int x0,
                                   int y0,
                                   int x1,
                                   int y1) {
        for (int y = y0; y <= y1; y++) {
            int row = y * hW;
            for (int x = x0; x <= x1; x++) {
                int xm = x > x0 ? x - 1 : x0;
                int xp = x < x1 ? x + 1 : x1;
                tmp[row + x] = (src[row + xm] + 2f * src[row + x] + src[row + xp]) * 0.25f;
            }
        }

        for (int y = y0; y <= y1; y++) {
            int row = y * hW;
            int rUp = (y > y0 ? y - 1 : y0) * hW;
            int rDn = (y < y1 ? y + 1 : y1) * hW;
            for (int x = x0; x <= x1; x++) {
                dst[row + x] = (tmp[rUp + x] + 2f * tmp[row + x] + tmp[rDn + x]) * 0.25f;
            }
        }
    }

    /**
     * Row arguments are row offsets already multiplied by hW; column arguments are plain indices.
     */
    private static float bspline3x3(float[] grid,
                                    int rY0,
                                    int rY1,
                                    int rY2,
                                    int cX0,
                                    int cX1,
                                    int cX2,
                                    float wx0,
                                    float wx1,
                                    float wx2,
                                    float wy0,
                                    float wy1,
                                    float wy2) {
        float s0 = grid[rY0 + cX0] * wx0 + grid[rY0 + cX1] * wx1 + grid[rY0 + cX2] * wx2;
        float s1 = grid[rY1 + cX0] * wx0 + grid[rY1 + cX1] * wx1 + grid[rY1 + cX2] * wx2;
        float s2 = grid[rY2 + cX0] * wx0 + grid[rY2 + cX1] * wx1 + grid[rY2 + cX2] * wx2;
        return s0 * wy0 + s1 * wy1 + s2 * wy2;
    }

    /**
     * An empty box is detected from its Y bounds and restarts at this single pixel; otherwise the
     * box grows to include it.
     */
    private void markAnimPixel(int px, int py) {
        if (animMaxY < animMinY) {
            animMinX = animMaxX = px;
            animMinY = animMaxY = py;
        } else {
            if (px < animMinX) {
                animMinX = px;
            }
            if (px > animMaxX) {
                animMaxX = px;
            }
            if (py < animMinY) {
                animMinY = py;
            }
            if (py > animMaxY) {
                animMaxY = py;
            }
        }
    }

    private void markUploadPixel(int px, int py) {
        if (uploadMaxY < uploadMinY) {
            uploadMinX = uploadMaxX = px;
            uploadMinY = uploadMaxY = py;
        } else {
            if (px < uploadMinX) {
                uploadMinX = px;
            }
            if (px > uploadMaxX) {
                uploadMaxX = px;
            }
            if (py < uploadMinY) {
                uploadMinY = py;
            }
            if (py > uploadMaxY) {
                uploadMaxY = py;
            }
        }
    }

    /**
     * Precedence is undiscoverable, then visible, visited, mapped, and unknown, so visible wins
     * over any memory flags.
     */
    private static int cellFog(int cell,
                               boolean[] visible,
                               boolean[] visited,
                               boolean[] mapped,
                               boolean[] discoverable) {
        if (discoverable != null && !discoverable[cell]) {
            return INVISIBLE;
        }
        if (visible[cell]) {
            return VISIBLE;
        }
        if (visited[cell]) {
            return VISITED;
        }
        if (mapped[cell]) {
            return MAPPED;
        }
        return INVISIBLE;
    }

    /**
     * Packs as R<<24 | G<<16 | B<<8 | A. Zero alpha gives 0 and a negligible tint gives black with
     * alpha. Otherwise the tint is scaled by the fraction; for example, 0x224488 at 0.5 gives R
     * 17, G 34, B 68.
     */
    private static int packRgba(float a, float mapFrac, int mapR, int mapG, int mapB) {
        int A = clampByte(Math.round(a * 255f));
        if (A == 0) {
            return 0x00000000;
        }
        if (mapFrac <= 0.004f) {
            return A;
        }

        int R = clampByte(Math.round(mapR * mapFrac));
        int G = clampByte(Math.round(mapG * mapFrac));
        int B = clampByte(Math.round(mapB * mapFrac));
        return (R << 24) | (G << 16) | (B << 8) | A;
    }

    /**
     * Clamps to [0, 1] and applies 3c² - 2c³, so 0, 0.5 and 1 map to themselves with flat ends.
     */
    private static float smootherstep(float t) {
        float c = clamp01(t);
        return c * c * (3f - 2f * c);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static int clampInt(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static int clampByte(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
