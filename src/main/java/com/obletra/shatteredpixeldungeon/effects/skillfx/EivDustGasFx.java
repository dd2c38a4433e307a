/*
 * Renders an animated dust haze over the tiles where the DustGas blob has gas. syncFromBlob reads
 * the visible gas cells in a hero-centred window and hands them to initFromTileList. That method
 * paints the cells into a pixel grid, blurs it twice into gasMask, and reseeds the motes. Each
 * redraw, render uses gasMask to draw haze, then light ribbons and motes, and adds a vortex when
 * siphonStrength is above 0.01. update polls the blob every 0.18 seconds and throttles redraws;
 * the headless path gets its tiles and hero from its caller and never reads the blob.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.DustGas;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hi-res "dust gas" atmosphere for {@link DustGas} — drift haze, wispy light blades and suspended dust
 * motes brightened by a drifting light-shaft field.
 *
 * <p>The visible gas tiles are rasterised and blurred into a per-pixel coverage field ({@link #gasMask})
 * which drives the haze and fades the motes; while the hero stands in the gas a siphon vortex is drawn
 * around them.
 */
public class EivDustGasFx extends SmoothSkillFx {

    /**
     * World units per tile; multiplied by back.ppu it gives back-buffer pixels per tile, for
     * example 40 at ppu 2.5.
     */
    private static final float TILE = 16f;

    private static final int C_ASH = 0x848690;
    private static final int C_SILT = 0xB8B0A2;
    private static final int C_MIST = 0xCCCFD6;
    private static final int C_IVORY = 0xECE4CE;
    private static final int C_PEARL = 0xF2F3F8;
    private static final int C_WARM_GLINT = 0xF6E8BC;

    private static final int MAX_MOTE_TILES = 48;

    /**
     * Null for headless instances; finished treats a null blob as done unless headless.
     */
    private final DustGas blob;

    // ---- dynamic viewport ----
    private int minTx, minTy, maxTx, maxTy;
    /** Blurred 0..1 field at back-buffer resolution — drives universal haze coverage. */
    private float[] gasMask;
    /**
     * Mask size in pixels; render clamps its indexes into this size, so a mask smaller than the
     * buffer repeats its last row and column.
     */
    private int maskW, maskH;

    // ---- dust motes (world space, anchored to a gas tile) ----
    private static final class MoteSpec {
        /**
         * Per mote, from render: base position, wobble amplitudes, wobble frequencies, wobble
         * phases, drift speeds applied across one life, life length in seconds, life phase offset,
         * and size tier 0 to 2.
         */
        float bx, by, ax, ay, fx, fy, px0, py0, vx, vy, period, phLife;
        int tier;
    }
    /**
     * Absolute tile coordinates of the gas cells inside the current window; ribbons and motes are
     * anchored to them.
     */
    private final ArrayList<int[]> wispTiles = new ArrayList<>();
    private final ArrayList<MoteSpec> motes = new ArrayList<>();

    // ---- hero pull ----
    private boolean heroInGas = false;
    private float heroEx, heroEy;
    private float siphonStrength = 0f;
    /**
     * Once set, update no longer eases siphonStrength, so the value given to setHeadlessHero stays
     * fixed.
     */
    private boolean headlessCustomHero = false;
    private float redrawAccum = 0f;
    private float syncAccum = 0f;
    /**
     * Hash of the window offset and visible gas cell indexes; the mask is rebuilt only when it
     * changes or a rebuild is forced.
     */
    private int lastTileSignature = Integer.MIN_VALUE;

    // reusable ribbon scratch
    private final float[] tmpX = new float[14];
    private final float[] tmpY = new float[14];
    private final float[] tmpW = new float[14];

    /**
     * Uses a 16 by 12 tile world at 2.5 pixels per unit and starts playback; a null blob gives
     * null.
     */
    public static EivDustGasFx attachToBlob(DustGas blob) {
        if (blob == null) return null;
        EivDustGasFx fx = new EivDustGasFx(blob, 16, 12, null, 2.5f, false);
        fx.play();
        return fx;
    }

    /**
     * gasTiles holds {tx, ty} pairs; the mask is built at once and no blob sync ever happens.
     */
    public static EivDustGasFx createHeadless(int nxTiles, int nyTiles, int[][] gasTiles, float ppu) {
        return new EivDustGasFx(null, nxTiles, nyTiles, gasTiles, ppu, true);
    }

    private EivDustGasFx(DustGas blob, int worldTilesW, int worldTilesH,
                         int[][] gasTiles, float ppu, boolean headless) {
        super(worldTilesW * DungeonTilemap.SIZE, worldTilesH * DungeonTilemap.SIZE, true, ppu, 1.0f, headless);
        this.blob = blob;

        // Off the render thread a blob-backed instance does no setup here; onGlReady later
        // performs the sync.
        if (headless && gasTiles != null) {
            initFromTileList(0, 0, worldTilesW, worldTilesH, gasTiles);
        } else if (Game.isRenderThread()) {
            syncFromBlob(true);
            redraw();
        }
    }

    @Override
    protected void onGlReady() {
        syncFromBlob(true);
    }

    /**
     * heroInGas uses the same 0.01 threshold that render uses to decide whether to draw the
     * vortex.
     */
    public void setHeadlessHero(float ex, float ey, float siphonStrength) {
        headlessCustomHero = true;
        heroEx = ex;
        heroEy = ey;
        this.siphonStrength = SmoothCanvas.clamp(siphonStrength);
        heroInGas = this.siphonStrength > 0.01f;
    }

    /**
     * Fills a grid with 1 under each gas tile and 0 elsewhere, then blurs it into soft edges. For
     * example, at ppu 2.5 a tile has 40 pixels, so local tile (1, 0) fills x 40 to 79 and y 0 to
     * 39. Coordinates outside the window are dropped and do not become wisp tiles.
     */
    private void initFromTileList(int offTx, int offTy, int tilesW, int tilesH, int[][] tileCoords) {
        minTx = offTx;
        minTy = offTy;
        maxTx = offTx + tilesW - 1;
        maxTy = offTy + tilesH - 1;
        originAll(offTx * TILE, offTy * TILE);

        // Each side is at least 4 pixels; in headless mode the mask is forced to the buffer size.
        maskW = Math.max(4, Math.round(tilesW * TILE * back.ppu));
        maskH = Math.max(4, Math.round(tilesH * TILE * back.ppu));
        if (headless && maskW != back.w) maskW = back.w;
        if (headless && maskH != back.h) maskH = back.h;
        float[] grid = new float[maskW * maskH];
        float tp = TILE * back.ppu;
        wispTiles.clear();
        for (int[] rc : tileCoords) {
            int ltx = rc[0] - offTx;
            int lty = rc[1] - offTy;
            if (ltx < 0 || lty < 0 || ltx >= tilesW || lty >= tilesH) continue;
            wispTiles.add(new int[]{rc[0], rc[1]});
            int x0 = Math.max(0, Math.round(ltx * tp));
            int x1 = Math.min(maskW, Math.round((ltx + 1) * tp));
            int y0 = Math.max(0, Math.round(lty * tp));
            int y1 = Math.min(maskH, Math.round((lty + 1) * tp));
            for (int y = y0; y < y1; y++) {
                Arrays.fill(grid, y * maskW + x0, y * maskW + x1, 1f);
            }
        }
        // Radii scale with ppu relative to 3. At ppu 2.5 the wide pass uses round(11.67) = 12 and
        // the narrow pass round(8.33) = 8; two box passes give a smoother falloff than one.
        int blurRadiusWide = Math.max(4, Math.round(14f * (back.ppu / 3f)));
        int blurRadiusNarrow = Math.max(3, Math.round(10f * (back.ppu / 3f)));
        gasMask = boxBlur2D(grid, maskW, maskH, blurRadiusWide);
        gasMask = boxBlur2D(gasMask, maskW, maskH, blurRadiusNarrow);
        // Keeps the coverage values in the 0..1 range that render's thresholds expect.
        for (int i = 0; i < gasMask.length; i++) gasMask[i] = SmoothCanvas.clamp(gasMask[i]);

        rebuildMotes();
    }

    private void rebuildMotes() {
        motes.clear();
        if (wispTiles.isEmpty()) return;
        // Blob-backed count is nine per tile, held between 28 and 112: 2 tiles give 28, 5 give 45
        // and 20 give 112. Motes are dealt to tiles round robin.
        int count = headless ? 96 : Math.min(112, Math.max(28, wispTiles.size() * 9));
        for (int i = 0; i < count; i++) {
            int[] rc = wispTiles.get(i % wispTiles.size());
            MoteSpec m = new MoteSpec();
            // The base position is jittered around the tile centre by a hash-scaled offset; every
            // other property is scaled the same way with a different salt.
            m.bx = (rc[0] + 0.5f) * TILE + (SmoothCanvas.hash(i, 11) - 0.5f) * (TILE + 0.5f);
            m.by = (rc[1] + 0.5f) * TILE + (SmoothCanvas.hash(i, 13) - 0.5f) * (TILE - 0.5f);
            m.ax = 1.4f + 2.6f * SmoothCanvas.hash(i, 17);
            m.ay = 1.0f + 2.0f * SmoothCanvas.hash(i, 19);
            m.fx = 0.55f + 0.55f * SmoothCanvas.hash(i, 23);
            m.fy = 0.45f + 0.5f * SmoothCanvas.hash(i, 29);
            m.px0 = SmoothCanvas.hash(i, 31) * (float) (Math.PI * 2);
            m.py0 = SmoothCanvas.hash(i, 37) * (float) (Math.PI * 2);
            m.vx = 0.7f + 1.1f * SmoothCanvas.hash(i, 41);
            m.vy = -0.35f - 0.55f * SmoothCanvas.hash(i, 43);
            m.period = 3.2f + 2.2f * SmoothCanvas.hash(i, 47);
            m.phLife = SmoothCanvas.hash(i, 53);
            float rTier = SmoothCanvas.hash(i, 59);
            // Hash values below 0.40 give tier 0, below 0.82 give tier 1, and the rest give tier
            // 2.
            m.tier = rTier < 0.40f ? 0 : rTier < 0.82f ? 1 : 2;
            motes.add(m);
        }
    }

    private void syncFromBlob(boolean force) {
        // Returns early for headless instances and whenever the blob, level or gas array is
        // missing.
        if (headless || blob == null || Dungeon.level == null || blob.cur == null) return;

        int lw = Math.max(1, Dungeon.level.width());
        int lh = Math.max(1, Dungeon.level.height());
        boolean[] fov = Dungeon.level.heroFOV;

        // Centres the window on the hero's tile, or on the level centre when there is no hero
        // position.
        int centerTx = (Dungeon.hero != null && Dungeon.hero.pos >= 0) ? (Dungeon.hero.pos % lw) : (lw / 2);
        int centerTy = (Dungeon.hero != null && Dungeon.hero.pos >= 0) ? (Dungeon.hero.pos / lw) : (lh / 2);
        // Window size in tiles is the buffer size divided by the pixels per tile, for example 640
        // / 40 = 16.
        int winW = Math.round(back.w / (TILE * back.ppu));
        int winH = Math.round(back.h / (TILE * back.ppu));
        // Keeps the window inside the level; when the level is smaller than the window, the inner
        // min goes negative and max raises it to 0.
        int offTx = Math.max(0, Math.min(lw - winW, centerTx - winW / 2));
        int offTy = Math.max(0, Math.min(lh - winH, centerTy - winH / 2));

        // The seed mixes the offsets, and each gas cell folds in as sig * 31 + c, with int
        // arithmetic wrapping on overflow.
        int sig = offTx * 131 + offTy * 977;
        ArrayList<int[]> cells = new ArrayList<>();
        for (int ty = offTy; ty < Math.min(lh, offTy + winH); ty++) {
            for (int tx = offTx; tx < Math.min(lw, offTx + winW); tx++) {
                int c = tx + ty * lw;
                // A cell counts when it is inside the gas array, holds gas, and is visible; a null
                // FOV array or an index past its end counts as visible.
                if (c < blob.cur.length && blob.cur[c] > 0 && (fov == null || c >= fov.length || fov[c])) {
                    cells.add(new int[]{tx, ty});
                    sig = sig * 31 + c;
                }
            }
        }

        Hero h = Dungeon.hero;
        // The vortex applies only to a living hero of subclass DUST_WANDERER who stands on a gas
        // cell.
        if (h != null && h.isAlive() && h.pos >= 0 && h.pos < blob.cur.length
                && blob.cur[h.pos] > 0 && h.subClass == HeroSubClass.DUST_WANDERER) {
            heroInGas = true;
            if (h.sprite != null) {
                // Anchors at the sprite's horizontal centre, 82% down its height; without a sprite
                // it uses the tile centre plus 2 units.
                heroEx = h.sprite.x + h.sprite.width() * 0.5f;
                heroEy = h.sprite.y + h.sprite.height() * 0.82f;
            } else {
                heroEx = (h.pos % lw + 0.5f) * TILE;
                heroEy = (h.pos / lw + 0.5f) * TILE + 2f;
            }
        } else {
            heroInGas = false;
        }

        // A rebuild allocates a new grid and blurs it, so it runs only on a forced sync or a
        // changed signature.
        if (force || sig != lastTileSignature) {
            lastTileSignature = sig;
            int[][] arr = cells.toArray(new int[0][]);
            initFromTileList(offTx, offTy, winW, winH, arr);
        }
    }

    /**
     * Separable box blur: a horizontal running sum writes tmp, then a vertical one writes dst, so
     * the cost does not grow with the radius. For radius 1 the first output is (2 * s0 + s1) / 3.
     */
    private static float[] boxBlur2D(float[] src, int w, int h, int radius) {
        float[] tmp = new float[w * h];
        float[] dst = new float[w * h];
        int div = radius * 2 + 1;
        float inv = 1f / div;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            // edge pixels are repeated past the border
            float sum = src[row] * (radius + 1);
            for (int k = 1; k <= radius; k++) {
                sum += src[row + Math.min(w - 1, k)];
            }
            for (int x = 0; x < w; x++) {
                tmp[row + x] = sum * inv;
                // After writing x, the window slides one step: it adds the sample radius + 1 ahead
                // and drops the one radius behind, both clamped to the row.
                int addX = Math.min(w - 1, x + radius + 1);
                int remX = Math.max(0, x - radius);
                sum += src[row + addX] - src[row + remX];
            }
        }
        for (int x = 0; x < w; x++) {
            float sum = tmp[x] * (radius + 1);
            for (int k = 1; k <= radius; k++) {
                sum += tmp[Math.min(h - 1, k) * w + x];
            }
            for (int y = 0; y < h; y++) {
                dst[y * w + x] = sum * inv;
                int addY = Math.min(h - 1, y + radius + 1);
                int remY = Math.max(0, y - radius);
                sum += tmp[addY * w + x] - tmp[remY * w + x];
            }
        }
        return dst;
    }

    /**
     * Slowly drifting light-shaft field (0..1) used to brighten motes. Pure function of world position + time.
     */
    private static float tyndallField(float wx, float wy, float t) {
        // Mixes two slow diagonal sine bands at 72% and 28%, then raises the result to the power
        // 1.45 to dim the middle tones; when both bands are 0.5 the result is about 0.37.
        float coord = wx * 0.088f + wy * 0.056f - t * 0.24f;
        float v1 = 0.5f + 0.5f * (float) Math.sin(coord);
        float v2 = 0.5f + 0.5f * (float) Math.sin(wx * 0.052f - wy * 0.074f + t * 0.19f + 1.3f);
        return SmoothCanvas.clamp((float) Math.pow(v1 * 0.72f + v2 * 0.28f, 1.45));
    }

    /**
     * Blends each channel separately with u clamped; the result carries no alpha. For example,
     * channels 0 and 200 at u 0.25 give 50.
     */
    private static int lerpRgb(int c0, int c1, float u) {
        u = SmoothCanvas.clamp(u);
        int r0 = (c0 >> 16) & 255, g0 = (c0 >> 8) & 255, b0 = c0 & 255;
        int r1 = (c1 >> 16) & 255, g1 = (c1 >> 8) & 255, b1 = c1 & 255;
        int r = Math.round(r0 + (r1 - r0) * u);
        int g = Math.round(g0 + (g1 - g0) * u);
        int b = Math.round(b0 + (b1 - b0) * u);
        return (r << 16) | (g << 8) | b;
    }

    @Override
    protected boolean finished(float t) {
        // Headless instances never end; others end when the blob is gone or empty, or there is no
        // level.
        if (headless) return false;
        return blob == null || blob.volume <= 0 || Dungeon.level == null;
    }

    @Override
    public void update() {
        // siphonStrength moves 2.2 per second toward 1 or 0, so a full fade takes about 0.45
        // seconds. A redraw needs 0.042 seconds of accumulated time and a granted slot. Otherwise
        // only the local time advances and the end check runs; redrawAccum is kept so the next
        // frame tries again.
        float dt = Game.elapsed;
        syncAccum += dt;
        if (syncAccum >= 0.18f) {
            syncAccum = 0f;
            syncFromBlob(false);
        }
        if (!headlessCustomHero) {
            siphonStrength = SmoothCanvas.clamp(siphonStrength + (heroInGas ? 1f : -1f) * dt * 2.2f);
        }
        redrawAccum += dt;
        if (redrawAccum < 0.042f || !acquirePeriodicRedrawSlot(2)) {
            time += dt;
            if (finished(time)) end();
            return;
        }
        redrawAccum = 0f;
        super.update();
    }

    @Override
    protected void render(float t) {
        // Nothing is drawn until a mask exists and at least one gas tile is in view.
        if (gasMask == null || wispTiles.isEmpty()) return;

        final int w = back.w, h = back.h;
        final float invPpu = 1f / back.ppu;
        final float ox = back.ox, oy = back.oy;

        // --- universal drift haze field (screen-space, masked) ---
        for (int py = 0; py < h; py++) {
            // Pixel centres map to world space through the buffer origin, and the row's sine term
            // is computed once per row.
            float wy = oy + (py + 0.5f) * invPpu;
            int mRow = Math.min(maskH - 1, py) * maskW;
            int pxRow = py * w;
            float sinWyT = (float) Math.sin(wy * 0.085f + t * 0.28f) * 1.15f;
            for (int px = 0; px < w; px++) {
                float mask = gasMask[mRow + Math.min(maskW - 1, px)];
                // Pixels with nearly no gas are skipped and keep whatever the buffer already held.
                if (mask <= 0.015f) continue;
                float wx = ox + (px + 0.5f) * invPpu;
                float swirl1 = (float) Math.sin(wx * 0.075f - t * 0.42f + sinWyT) * 0.5f + 0.5f;
                float swirl2 = (float) Math.sin(wx * 0.048f + wy * 0.062f - t * 0.22f) * 0.5f + 0.5f;
                // Alpha ranges over mask times 0.14 to 0.29; a full mask with both swirls at 1
                // gives alpha 74.
                float veilA = mask * (0.14f + 0.09f * swirl1 + 0.06f * swirl2);
                if (veilA <= 0.005f) continue;
                float warmth = SmoothCanvas.clamp(swirl2 * 0.65f + swirl1 * 0.35f) * 0.72f;
                // Warmth is at most 0.72, which gives RGB 207, 202, 184; warmth 0 gives 132, 134,
                // 144.
                int r = Math.round(132f + 104f * warmth);
                int g = Math.round(134f + 94f * warmth);
                int b = Math.round(144f + 62f * (warmth * 0.9f));
                int alpha = Math.round(veilA * 255f);
                // The pixel is overwritten directly rather than blended, and its spot is marked
                // dirty.
                back.px[pxRow + px] = (alpha << 24) | (r << 16) | (g << 8) | b;
                back.markDirty(px, py);
            }
        }

        // --- sparse transient wispy blades (animate light motion through the cloud) ---
        int nWisps = Math.min(4, wispTiles.size());
        for (int wi = 0; wi < nWisps; wi++) {
            int[] rc = wispTiles.get((wi * 2 + 1) % wispTiles.size());
            float cx0 = (rc[0] + 0.5f) * TILE, cy0 = (rc[1] + 0.5f) * TILE;
            float wp = (t * 0.24f + wi * 0.27f) % 1f;
            float we = (float) Math.pow(Math.sin(wp * Math.PI), 1.2);
            int n0 = 10;
            for (int s = 0; s <= n0; s++) {
                float u = s / (float) n0;
                tmpX[s] = cx0 - 11f + u * 22f + (wp - 0.5f) * 6f;
                tmpY[s] = cy0 + 1.5f + (float) Math.sin(u * Math.PI * 1.5f + t * 0.9f + wi * 1.7f) * 2.2f - wp * 1.8f;
                tmpW[s] = 2.2f * (float) Math.pow(Math.sin(u * Math.PI), 1.1);
            }
            back.taperedRibbon(tmpX, tmpY, tmpW, n0 + 1, (wi % 2 == 0) ? C_SILT : C_IVORY, 0.11f * we);
        }

        // --- dust motes: Tyndall brightness × glint + life; halos on brighter tiers ---
        for (int idx = 0; idx < motes.size(); idx++) {
            MoteSpec m = motes.get(idx);
            // p is the mote's position in its life; lifeEnv ramps up over the first 20% and down
            // over the last 24%, and near-invisible motes are skipped.
            float p = ((t / m.period) + m.phLife) % 1f;
            float lifeEnv = SmoothCanvas.smoothstep(p / 0.20f) * SmoothCanvas.smoothstep((1f - p) / 0.24f);
            if (lifeEnv <= 0.02f) continue;
            // The drift is centred on mid-life: with vx 1 and period 4 the offset runs from -2 at
            // birth to +2 at death, on top of the sine wobble.
            float wx = m.bx + (float) Math.sin(t * m.fx + m.px0) * m.ax + (p - 0.5f) * m.vx * m.period;
            float wy = m.by + (float) Math.cos(t * m.fy + m.py0) * m.ay + (p - 0.5f) * m.vy * m.period;

            // Samples the mask at the mote's position, so motes that drift out of the gas fade and
            // are then skipped.
            int ix = Math.max(0, Math.min(maskW - 1, Math.round((wx - ox) * back.ppu)));
            int iy = Math.max(0, Math.min(maskH - 1, Math.round((wy - oy) * back.ppu)));
            float maskWgt = gasMask[iy * maskW + ix];
            if (maskWgt <= 0.06f) continue;

            float siphonBoost = 0f;
            // Within 22 units of a point 5 units above the hero anchor, and beyond 1.5, a mote is
            // pushed along an angle turned 0.55 radians, which makes it swirl rather than head
            // straight in. The push is strongest at mid-life, adds a lift, and siphonBoost
            // brightens the mote.
            if (siphonStrength > 0.01f) {
                float dxE = heroEx - wx;
                float dyE = (heroEy - 5f) - wy;
                float distE = (float) Math.hypot(dxE, dyE);
                if (distE < 22f && distE > 1.5f) {
                    float pull = SmoothCanvas.smoothstep(1f - distE / 22f) * siphonStrength;
                    float angE = (float) Math.atan2(dyE, dxE) + 0.55f;
                    float sinP = (float) Math.sin(p * Math.PI);
                    wx += (float) Math.cos(angE) * pull * 3.8f * sinP;
                    wy += (float) Math.sin(angE) * pull * 2.6f * sinP - pull * 1.4f;
                    siphonBoost = pull * 0.45f;
                }
            }

            float tyn = SmoothCanvas.clamp(tyndallField(wx, wy, t) + siphonBoost);
            // The glint factor swings between 0.36 and 1.0 at a rate that differs per mote.
            float glint = 0.68f + 0.32f * (float) Math.sin(t * (1.4f + 0.9f * SmoothCanvas.hash(idx, 67)) + idx * 1.9f);
            float lum = SmoothCanvas.clamp(tyn * glint);

            // Base and lit colours alternate by index, and lum picks the point between them.
            int baseC = (idx % 2 == 0) ? C_ASH : C_SILT;
            int litC = (idx % 3 == 0) ? C_WARM_GLINT : ((idx % 3 == 1) ? C_IVORY : C_PEARL);
            int col = lerpRgb(baseC, litC, lum);

            float sizeW, a, haloA;
            boolean isFront = false;
            // Tier 0 is small and has no halo. Tier 1 gets a halo that grows steeply with lum and
            // draws even indexes in front. Tier 2 always has a halo and always draws in front.
            if (m.tier == 0) {
                sizeW = 0.42f;
                a = lifeEnv * maskWgt * (0.28f + 0.44f * lum);
                haloA = 0f;
            } else if (m.tier == 1) {
                sizeW = 0.52f + 0.18f * lum;
                a = lifeEnv * maskWgt * (0.34f + 0.56f * lum);
                // Glow only on the brightest motes.
                haloA = lifeEnv * maskWgt * (float) Math.pow(lum, 2.1) * 0.24f;
                isFront = (idx % 2 == 0);
            } else {
                sizeW = 0.72f + 0.25f * lum;
                a = lifeEnv * maskWgt * (0.24f + 0.52f * lum);
                haloA = lifeEnv * maskWgt * (0.06f + (float) Math.pow(lum, 1.7) * 0.30f);
                isFront = true;
            }
            drawMote(isFront ? front : back, wx, wy, sizeW, col, a, haloA, litC);
        }

        // --- siphon vortex toward hero (only while inside the gas) ---
        if (siphonStrength > 0.01f) {
            float radH = 9.5f;
            back.softPuff(heroEx, heroEy - 1.5f, radH, radH, C_IVORY, 0.16f * siphonStrength);
            for (int si = 0; si < 2; si++) {
                float phase = (t * 0.58f + si * 0.5f) % 1f;
                float se = SmoothCanvas.smoothstep(phase / 0.20f)
                        * SmoothCanvas.smoothstep((1f - phase) / 0.28f) * siphonStrength;
                float ang0 = si * (float) Math.PI + t * 1.15f;
                for (int j = 0; j <= 10; j++) {
                    float u = j / 10f;
                    // Trailing points lag the phase by up to 0.30, which forms a tail; as eased
                    // progress grows the orbit shrinks from 12.5 by 5.4 toward 2.4 by 1.5.
                    float p = SmoothCanvas.clamp(phase - (1f - u) * 0.30f);
                    float ep = SmoothCanvas.easeOut(p);
                    float rx = 12.5f + -10.1f * ep;
                    float ry = 5.4f + -3.9f * ep;
                    float ang = ang0 + p * 2.2f;
                    tmpX[j] = heroEx + (float) Math.cos(ang) * rx;
                    tmpY[j] = heroEy - 2.5f + (float) Math.sin(ang) * ry - p * 4.5f;
                    tmpW[j] = 0.75f * (float) Math.pow(Math.sin(u * Math.PI), 0.9) * se;
                }
                (si == 0 ? front : back).taperedRibbon(tmpX, tmpY, tmpW, 11,
                        (si == 0) ? C_IVORY : C_SILT, 0.42f * se);
            }
            for (int gi = 0; gi < 8; gi++) {
                // Each glint has its own speed and phase, climbs up to 11 units per cycle, and
                // spirals inward from 10.5 by 4.2 toward 2.4 by 1.4.
                float gp = (t * (0.48f + 0.18f * SmoothCanvas.hash(gi, 91)) + SmoothCanvas.hash(gi, 97)) % 1f;
                float ge = SmoothCanvas.smoothstep(gp / 0.18f)
                        * SmoothCanvas.smoothstep((1f - gp) / 0.28f) * siphonStrength;
                float ang = SmoothCanvas.hash(gi, 101) * (float) (Math.PI * 2) + gp * 2.1f;
                float ep = SmoothCanvas.easeOut(gp);
                float rx = 10.5f + -8.1f * ep;
                float ry = 4.2f + -2.7999997f * ep;
                float px = heroEx + (float) Math.cos(ang) * rx;
                float py = heroEy - 1f - gp * 11f + (float) Math.sin(ang) * ry * 0.5f;
                int col = (gi % 3 == 0) ? C_WARM_GLINT : C_PEARL;
                drawMote(gi % 2 == 0 ? front : back, px, py, 0.56f, col, 0.85f * ge, 0.28f * ge, C_IVORY);
            }
        }
    }

    /** Draws a small mote core with an optional soft halo around it. */
    private static void drawMote(SmoothCanvas c, float wx, float wy, float sizeW, int col, float a,
                                 float haloA, int haloCol) {
        // Faint motes are skipped. The halo radius is sizeW * 3.8 + 1.1, so 0.72 gives about 3.84,
        // and the core radius is at least 0.22: sizeW 0.42 would give 0.21 and is raised to 0.22.
        if (a <= 0.01f) return;
        if (haloA > 0.01f) {
            float hr = sizeW * 3.8f + 1.1f;
            c.softPuff(wx, wy, hr, hr, haloCol, haloA);
        }
        float r = Math.max(0.22f, sizeW * 0.5f);
        c.ellipseFill(wx, wy, r, r, col, a);
    }
}
