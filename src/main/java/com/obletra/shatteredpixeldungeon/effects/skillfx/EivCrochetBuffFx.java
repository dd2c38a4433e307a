/*
 * Draws three looping fiber and needle effects around dungeon characters with the SmoothSkillFx
 * canvas layers: light fibers drifting beside a hero, tilted bands wrapped around an enemy with an
 * optional lash from a source, and a needle-and-ring mark that can burst on a lethal save. Each
 * effect keeps an anchor point, either read from its target's sprite or tile through anchorX and
 * anchorY or set directly in headless mode, and re-centres its origins on it before drawing. Every
 * update either runs a full redraw through the superclass or, when throttled, only follows the
 * anchor and advances time. Triggers and dismissal from gameplay code go through postToRender.
 * Headless instances end only after dismiss, because they have no target to die.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;

public final class EivCrochetBuffFx {

    /**
     * Shared palette. The darkest values are drawn as wider, fainter strokes under the light ones,
     * which gives every shape a dark outline.
     */
    private static final int C_VOID = 0x0A0B10;
    private static final int C_INK = 0x14161E;
    private static final int C_SOOT = 0x404452;
    private static final int C_STEEL = 0x8492A8;
    private static final int C_SILT = 0xC2BAAA;
    private static final int C_MIST = 0xD0D6E4;
    private static final int C_IVORY = 0xF4F0E2;
    private static final int C_PEARL = 0xEEF2FA;
    private static final int C_ICHOR = 0xFCFDFF;
    private static final int C_WHT = 0xFFFFFF;

    private EivCrochetBuffFx() {
    }

    public static final class HeroFiberFx extends SmoothSkillFx {

        /**
         * Null only for headless instances; a live effect ends as soon as this is null or dead.
         */
        private final Char target;
        /**
         * Anchor in world pixels: horizontal centre of the sprite and 0.82 of its height down, or
         * the tile centre when there is no sprite.
         */
        private float ex;
        private float ey;

        /**
         * Cleared only through dismiss; once false, render draws nothing and finished reports
         * true.
         */
        private boolean active = true;

        /**
         * Seconds since the last full redraw; reset only when a redraw actually runs.
         */
        private float redrawAccum = 0f;

        /**
         * Returns null for a null target, so callers must check the result before dismissing it.
         * Unlike createHeadless, this starts playback at once.
         */
        public static HeroFiberFx attachTo(Char target) {
            if (target == null) {
                return null;
            }
            HeroFiberFx fx = new HeroFiberFx(target, false, 0f, 0f);
            fx.play();
            return fx;
        }

        /**
         * Not played and not tied to a character. The anchor comes from the arguments or
         * setAnchorHeadless, and the effect never ends unless dismissed.
         */
        public static HeroFiberFx createHeadless(float ex, float ey) {
            return new HeroFiberFx(null, true, ex, ey);
        }

        private HeroFiberFx(Char target, boolean headless, float ex, float ey) {
            // The origin offset of 48 used throughout is half of the 96 passed here, so the anchor
            // lands in the middle; change both together.
            super(96, 96, true, 3f, 1.5f, headless);
            this.target = target;
            if (headless) {
                this.ex = ex;
                this.ey = ey;
                originAll(this.ex - 48f, this.ey - 48f);
            } else if (Game.isRenderThread()) {
                syncAnchor();
                originAll(this.ex - 48f, this.ey - 48f);
                redraw();
            }
        }

        @Override
        protected void onGlReady() {
            syncAnchor();
            originAll(ex - 48f, ey - 48f);
        }

        private void syncAnchor() {
            // Headless anchors come only from the constructor or setAnchorHeadless, so they are
            // never overwritten here.
            if (headless || target == null) {
                return;
            }
            ex = anchorX(target);
            ey = anchorY(target);
        }

        public void setAnchorHeadless(float ex, float ey) {
            this.ex = ex;
            this.ey = ey;
            originAll(ex - 48f, ey - 48f);
        }

        public void dismiss() {
            // The flag is written in the postToRender callback rather than directly. The effect
            // ends on the next finished check after that callback runs.
            postToRender(() -> active = false);
        }

        @Override
        protected boolean finished(float t) {
            return !active || (!headless && (target == null || !target.isAlive()));
        }

        /**
         * Scratch buffers reused by each fiber so render allocates nothing; their size matches the
         * 8 samples per fiber.
         */
        private final float[] tmpX = new float[8];
        private final float[] tmpY = new float[8];
        private final float[] tmpW = new float[8];

        @Override
        public void update() {
            redrawAccum += Game.elapsed;
            // throttle full redraws; between them only follow the anchor and advance time
            if (redrawAccum < 0.042f || !acquirePeriodicRedrawSlot(2)) {
                // On the render thread the origins still track a moving target between redraws, so
                // the last drawn frame slides along with the sprite.
                if (!headless && Game.isRenderThread()) {
                    syncAnchor();
                    originAll(ex - 48f, ey - 48f);
                    syncVisualOrigins();
                }
                // Time must advance here too, because the superclass update is skipped; otherwise
                // fiber phases and finished would freeze.
                time += Game.elapsed;
                if (finished(time)) end();
                return;
            }
            redrawAccum = 0f;
            super.update();
        }

        @Override
        protected void render(float t) {
            // A hidden or missing sprite skips the frame without moving origins; the effect keeps
            // running until finished.
            if (!headless
                    && (target == null || target.sprite == null || !target.sprite.visible)) {
                return;
            }
            if (!headless) {
                syncAnchor();
            }
            originAll(ex - 48f, ey - 48f);
            if (!active) {
                return;
            }

            // Fibers and motes centre 5.2 above the anchor, around the body rather than the feet.
            float cx = ex;
            float cy = ey - 5.2f;

            for (int fi = 0; fi < 3; fi++) {
                // Each fiber loops once every 1/0.65 ≈ 1.54 s, offset by a third of the cycle: at
                // t = 0 the phases are 0, 0.33 and 0.67.
                float phase = (t * 0.65f + fi / 3f) % 1f;
                // Envelope made of a rise over phase/0.22 and a fall over (1 − phase)/0.28, so
                // each fiber fades in at the start of its loop and out at the end.
                float fe = SmoothCanvas.smoothstep(phase / 0.22f) * SmoothCanvas.smoothstep((1f - phase) / 0.28f);
                // Fibers 0 and 2 sit left of the centre and fiber 1 right; the horizontal offset
                // of each is 5.4 plus up to 2.0 from a fixed hash.
                float side = (fi % 2 == 0) ? -1f : 1f;
                float baseX = cx + side * (5.4f + 2.0f * SmoothCanvas.hash(fi, 11));
                // Fibers are stacked 2.8 apart around the centre and drift upward by up to 3.5
                // over each loop.
                float baseY = cy + (fi - 1) * 2.8f - phase * 3.5f;
                for (int s = 0; s < 8; s++) {
                    float u = s / 7f;
                    tmpX[s] = baseX + side * (u * 4.8f)
                            + (float) Math.sin(t * 3.2f + u * 4f + fi) * 0.9f;
                    tmpY[s] = baseY + (u - 0.5f) * 3.6f
                            + (float) Math.cos(t * 2.6f + u * 3f + fi) * 0.7f;
                    // Width is 0.55·sin(πu)^0.7: zero at both ends and 0.55 at the middle sample,
                    // so each strand tapers to points.
                    tmpW[s] = 0.55f * (float) Math.pow(Math.sin(u * Math.PI), 0.7);
                }
                int col = fi == 0 ? C_STEEL : C_MIST;
                // Only the right-hand fiber is drawn in front of the character; the two left ones
                // go behind it.
                SmoothCanvas layer = (fi == 1) ? front : back;
                layer.taperedRibbon(tmpX, tmpY, tmpW, 8, col, 0.68f * fe);
            }

            for (int gi = 0; gi < 6; gi++) {
                // Each of the six motes gets its own hashed speed (0.48 to 0.66 loops per second)
                // and starting phase, so they do not pulse together.
                float gp = (t * (0.48f + 0.18f * SmoothCanvas.hash(gi, 21)) + SmoothCanvas.hash(gi, 23)) % 1f;
                float ge = SmoothCanvas.smoothstep(gp / 0.20f) * SmoothCanvas.smoothstep((1f - gp) / 0.26f);
                float ang = SmoothCanvas.hash(gi, 29) * (float) (Math.PI * 2) + gp * 1.4f;
                float px = cx + (float) Math.cos(ang) * (6.8f + 2.2f * SmoothCanvas.hash(gi, 31));
                // Motes circle on a flattened orbit (radius about 6.8 to 9 across, 3.8 down) while
                // rising up to 5 over their loop.
                float py = cy + 2f + (float) Math.sin(ang) * 3.8f - gp * 5f;
                (gi % 2 == 0 ? front : back).ellipseFill(px, py, 0.30f, 0.30f,
                        gi % 2 == 0 ? C_PEARL : C_SILT, 0.78f * ge);
            }
        }
    }

    public static final class EnemyFiberFx extends SmoothSkillFx {

        // per band: tilt, radius x, radius y, vertical offset
        private static final float[][] BANDS = {
            {-0.34f, 6.4f, 2.3f, 0.2f},
            { 0.42f, 6.2f, 2.4f, -1.6f},
            {-0.10f, 6.8f, 2.1f, 2.1f}
        };
        /**
         * One colour per band, in the same order as BANDS.
         */
        private static final int[] BAND_COLS = {C_MIST, C_STEEL, C_SILT};

        private final Char target;
        /**
         * Anchor of the wrapped enemy; the canvas origin is offset by 72 and 56, half of the 144
         * by 112 passed to the superclass.
         */
        private float mx;
        private float my;
        private boolean active = true;

        /**
         * Time on the effect clock at which the lash starts; negative means no lash, and render
         * and update both test for that.
         */
        private float lashStart = -10f;
        private float srcX;
        private float srcY;
        /**
         * The lash is drawn only once a source point has been set.
         */
        private boolean hasSrc = false;

        private final Char pendingSource;
        /**
         * Tile index of the source at creation, used in place of its sprite when the deferred
         * setup runs.
         */
        private final int pendingSourcePos;

        /**
         * Returns null for a null target. With a non-null source, onGlReady also starts a lash at
         * time zero.
         */
        public static EnemyFiberFx attachTo(Char target, Char source) {
            if (target == null) {
                return null;
            }
            EnemyFiberFx fx = new EnemyFiberFx(target, source, false, 0f, 0f, 0f, 0f);
            fx.play();
            return fx;
        }

        /**
         * Always has a source point, but lashStart stays negative until triggerSpreadLashHeadless
         * is called.
         */
        public static EnemyFiberFx createHeadless(float mx, float my, float srcX, float srcY) {
            return new EnemyFiberFx(null, null, true, mx, my, srcX, srcY);
        }

        private EnemyFiberFx(Char target, Char source, boolean headless,
                             float mx, float my, float srcX, float srcY) {
            super(144, 112, true, 3f, 1.5f, headless);
            this.target = target;
            this.pendingSource = source;
            this.pendingSourcePos = (source != null) ? source.pos : -1;
            if (headless) {
                this.mx = mx;
                this.my = my;
                this.srcX = srcX;
                this.srcY = srcY;
                this.hasSrc = true;
                originAll(this.mx - 72f, this.my - 56f);
            } else if (Game.isRenderThread()) {
                onGlReady();
                redraw();
            }
        }

        @Override
        protected void onGlReady() {
            syncAnchor();
            if (pendingSource != null) {
                srcX = anchorX(pendingSource);
                srcY = anchorY(pendingSource);
                hasSrc = true;
                lashStart = 0f;
            } else if (pendingSourcePos >= 0 && Dungeon.level != null) {
                // Tile index to pixels: column pos % w and row pos / w, each centred with +0.5.
                // For example, with width 32, pos 70 is column 6, row 2, giving x = 6.5·SIZE and y
                // = 2.5·SIZE + 2. Math.max keeps the width at least 1 so the division cannot fail.
                int w = Math.max(1, Dungeon.level.width());
                srcX = ((pendingSourcePos % w) + 0.5f) * DungeonTilemap.SIZE;
                srcY = ((pendingSourcePos / w) + 0.5f) * DungeonTilemap.SIZE + 2f;
                hasSrc = true;
                lashStart = 0f;
            }
            originAll(mx - 72f, my - 56f);
        }

        private void syncAnchor() {
            if (headless || target == null) {
                return;
            }
            mx = anchorX(target);
            my = anchorY(target);
        }

        public void triggerSpreadLash(Char source) {
            // The position is read now, but the sprite is read in the callback, so the lash starts
            // from where the source sprite is when the callback runs.
            final int srcPos = (source != null) ? source.pos : -1;
            postToRender(() -> {
                if (source != null) {
                    srcX = anchorX(source);
                    srcY = anchorY(source);
                    hasSrc = true;
                } else if (srcPos >= 0 && Dungeon.level != null) {
                    int w = Math.max(1, Dungeon.level.width());
                    srcX = ((srcPos % w) + 0.5f) * DungeonTilemap.SIZE;
                    srcY = ((srcPos / w) + 0.5f) * DungeonTilemap.SIZE + 2f;
                    hasSrc = true;
                }
                // Restarts the lash even when no new source point was found; it then reuses the
                // previous source if hasSrc is already set.
                lashStart = time;
            });
        }

        /**
         * atTime is on this effect's own clock, so a lash can be scheduled before or after the
         * current time.
         */
        public void triggerSpreadLashHeadless(float sx, float sy, float atTime) {
            srcX = sx;
            srcY = sy;
            hasSrc = true;
            lashStart = atTime;
        }

        public void dismiss() {
            postToRender(() -> active = false);
        }

        @Override
        protected boolean finished(float t) {
            return !active || (!headless && (target == null || !target.isAlive()));
        }

        private float redrawAccum = 0f;
        private final float[] tmpX = new float[14];
        private final float[] tmpY = new float[14];
        private final float[] tmpW = new float[14];

        @Override
        public void update() {
            // redraw every frame while opening or during a lash, otherwise throttle
            boolean fast = (time < 0.30f)
                    || (lashStart >= 0f && (time - lashStart) < 0.50f);
            redrawAccum += Game.elapsed;
            // && binds tighter than ||: fast frames redraw without asking for a slot, while other
            // frames need both the 0.042 s gap and a slot.
            if (fast || redrawAccum >= 0.042f && acquirePeriodicRedrawSlot(2)) {
                redrawAccum = 0f;
                super.update();
                return;
            }
            if (!headless && Game.isRenderThread()) {
                syncAnchor();
                originAll(mx - 72f, my - 56f);
                syncVisualOrigins();
            }
            time += Game.elapsed;
            if (finished(time)) end();
        }

        @Override
        protected void render(float t) {
            if (!headless
                    && (target == null || target.sprite == null || !target.sprite.visible)) {
                return;
            }
            if (!headless) {
                syncAnchor();
            }
            originAll(mx - 72f, my - 56f);
            if (!active) {
                return;
            }

            if (hasSrc && lashStart >= 0f) {
                // dtL outside 0 to 0.48 draws no lash, including a lash scheduled for a later
                // time.
                float dtL = t - lashStart;
                if (dtL >= 0f && dtL < 0.48f) {
                    drawFiberSpreadLash(srcX, srcY, mx, my, dtL);
                }
            }

            // openU eases from 0 at t = 0 to 1 at t = 0.24 and then stays at 1. It scales the band
            // radii and the alpha of everything drawn below.
            float openU = SmoothCanvas.easeOut(SmoothCanvas.clamp(t / 0.24f));
            float cx = mx;
            float cy = my - 6f;
            // Breathing squeeze between 0.92 and 1.0 of full size, at 4.2 rad/s.
            float cinch = 1f - 0.08f * (0.5f + 0.5f * (float) Math.sin(t * 4.2f));

            for (int bIdx = 0; bIdx < BANDS.length; bIdx++) {
                float tilt = BANDS[bIdx][0];
                // Radii start at 1.30 and 1.25 times the table values and shrink to 1.0 as openU
                // reaches 1, so the bands close in on the target.
                float rx = BANDS[bIdx][1] * (1.30f - 0.30f * openU) * cinch;
                float ry = BANDS[bIdx][2] * (1.25f - 0.25f * openU) * cinch;
                float yOff = BANDS[bIdx][3];
                int col = BAND_COLS[bIdx];
                float ct = (float) Math.cos(tilt);
                float st = (float) Math.sin(tilt);
                // back half of the ellipse first, then the front half
                for (int pass = 0; pass < 2; pass++) {
                    boolean isFront = pass == 1;
                    // The first pass covers angles π to 2π and the second covers 0 to π, so the
                    // two halves of each ellipse land on different layers.
                    float a0 = isFront ? 0f : (float) Math.PI;
                    float a1 = isFront ? (float) Math.PI : (float) (Math.PI * 2);
                    for (int s = 0; s <= 12; s++) {
                        float u = s / 12f;
                        float ang = a0 + (a1 - a0) * u;
                        float lx = (float) Math.cos(ang) * rx;
                        float ly = (float) Math.sin(ang) * ry;
                        // Standard 2D rotation of the ellipse point (lx, ly) by the band's tilt,
                        // then shifted to the centre plus the band's vertical offset.
                        tmpX[s] = cx + lx * ct + (-ly * st);
                        tmpY[s] = cy + yOff + lx * st + ly * ct;
                        float wb = isFront ? 0.62f : 0.45f;
                        // Ends keep 0.45 of the base width, so the two halves meet without a
                        // visible gap.
                        tmpW[s] = wb * (0.45f + 0.55f * (float) Math.sin(u * Math.PI));
                    }
                    SmoothCanvas layer = isFront ? front : back;
                    // The 1.45 scale draws a wider dark outline first. The division afterwards
                    // restores the widths, because the coloured stroke reuses the same arrays.
                    for (int s = 0; s <= 12; s++) tmpW[s] *= 1.45f;
                    layer.taperedRibbon(tmpX, tmpY, tmpW, 13, C_INK, 0.50f * openU);
                    for (int s = 0; s <= 12; s++) tmpW[s] /= 1.45f;
                    layer.taperedRibbon(tmpX, tmpY, tmpW, 13, col,
                            (isFront ? 0.86f : 0.54f) * openU);
                }
            }

            float[][] knots = {{-4.2f, -5.4f}, {3.8f, -7.2f}};
            for (float[] kn : knots) {
                // Adding mx into the phase makes knots on differently placed targets twinkle out
                // of step; alpha ranges over 0.4 to 1.0 of openU.
                float ka = (0.7f + 0.3f * (float) Math.sin(t * 4.2f + mx + kn[0])) * openU;
                starKnot(front, mx + kn[0], my + kn[1], 1.85f, 0.34f, 0.78f, C_PEARL, 0.9f * ka);
            }

            for (int gi = 0; gi < 8; gi++) {
                // Eight motes spaced evenly around the band, each nudged by up to 0.3 rad from a
                // hash so the ring does not look regular.
                float ang = gi / 8f * (float) (Math.PI * 2) + 0.3f * SmoothCanvas.hash(gi, 41);
                float radX = 5.6f + 2.4f * SmoothCanvas.hash(gi, 43);
                float radY = 4.4f + 2.2f * SmoothCanvas.hash(gi, 47);
                float px = cx + (float) Math.cos(ang) * radX
                        + (float) Math.sin(t * 2.4f + gi * 1.7f) * 0.55f;
                float py = cy + (float) Math.sin(ang) * radY
                        + (float) Math.cos(t * 2.1f + gi * 1.3f) * 0.45f;
                float r = 0.30f + 0.22f * SmoothCanvas.hash(gi, 53);
                // Index 0, 3 and 6 are pearl, 2 and 4 are silt, and 1, 5 and 7 are steel.
                int gcol = (gi % 3 == 0) ? C_PEARL : (gi % 2 == 0 ? C_SILT : C_STEEL);
                (gi % 2 == 0 ? front : back).ellipseFill(px, py, r, r, gcol, 0.84f * openU);
            }
        }

        private void drawFiberSpreadLash(float sx, float sy, float tx, float ty, float dt) {
            // u runs from 0 to 1 over the 0.48 s lash and drives the strands. The flash and the
            // dust use their own shorter windows.
            float u = dt / 0.48f;

            if (dt < 0.24f) {
                float fu = dt / 0.24f;
                // The flash lasts the first 0.24 s: alpha falls as (1 − fu)^1.3 while the size
                // factor eases up from 0.4 of 8.
                float fa = (float) Math.pow(1f - fu, 1.3);
                float rL = 8.0f * (0.4f + 0.65f * SmoothCanvas.easeOut(fu));
                front.diamond(tx, ty - 6.2f, rL, 0.75f * fa, -0.52f, C_PEARL, 0.95f * fa);
                frontGlow.diamond(tx, ty - 6.2f, rL * 1.09f, 1.1f * fa, -0.52f,
                        C_MIST, 0.55f * fa);
            }

            // Strand alpha rises over u 0 to 0.14 and falls over u 0.36 to 1.
            float faL = SmoothCanvas.smoothstep(u / 0.14f) * (1f - SmoothCanvas.smoothstep((u - 0.36f) / 0.64f));
            // Strands leave from 3 px on the target's side of the source, so a target to the left
            // flips the start offset.
            float dirS = (tx >= sx) ? 1f : -1f;
            for (int i = 0; i < 4; i++) {
                // Four strands bow by −4.2, −1.4, 1.4 and 4.2, and their ends spread by (i −
                // 1.5)·1.8, from −2.7 to 2.7, at the target.
                float arcH = (i - 1.5f) * 2.8f;
                for (int s = 0; s <= 10; s++) {
                    float ts = s / 10f;
                    // The tail stays at the source until u ≈ 0.26 (0.35/1.35), then retracts. For
                    // example, at u = 0.5, tailP = 0.325, so the strand spans 32.5% to 100% of the
                    // path and its head stays on the target.
                    float tailP = SmoothCanvas.clamp(u * 1.35f - 0.35f);
                    float ps = tailP + (1f - tailP) * ts;
                    tmpX[s] = sx + dirS * 3f + ((tx - (sx + dirS * 3f)) * ps);
                    tmpY[s] = sy - 6f + (((ty - 6f + (i - 1.5f) * 1.8f) - (sy - 6f)) * ps)
                            + (float) Math.sin(ps * Math.PI) * arcH;
                    // Width follows sin(πts)^0.75 along the strand, so it is zero at both ends,
                    // and it fades with faL.
                    tmpW[s] = 0.68f * (float) Math.pow(Math.sin(ts * Math.PI), 0.75f) * faL;
                }
                int col = (i % 2 == 0) ? C_PEARL : C_STEEL;
                front.taperedRibbon(tmpX, tmpY, tmpW, 11, col, 0.85f * faL);
            }

            if (dt < 0.44f) {
                // Dust lasts 0.44 s: four billows at right angles, rotated by 0.7 rad, pushed out
                // from 3 to 10 and squashed to 0.65 vertically.
                float du = dt / 0.44f;
                float da = SmoothCanvas.smoothstep(du / 0.10f) * (1f - SmoothCanvas.smoothstep((du - 0.30f) / 0.70f));
                for (int i = 0; i < 4; i++) {
                    float ang = i * (float) (Math.PI / 2) + 0.7f;
                    float dist = 3f + 7f * SmoothCanvas.easeOut(du);
                    back.dustBillow(tx + (float) Math.cos(ang) * dist,
                            ty - 6f + (float) Math.sin(ang) * dist * 0.65f, 1.9f * (0.65f + 0.5f * du),
                            C_SOOT, C_SILT, C_MIST, C_PEARL,
                            0.48f * da, 820 + i * 13);
                }
            }
        }
    }

    public static final class BloodLockFx extends SmoothSkillFx {

        private final Char target;
        /**
         * Anchor of the marked character; origins are offset by 56, half of the 112 passed to the
         * superclass.
         */
        private float ex;
        private float ey;
        private boolean active = true;
        /**
         * Effect-clock start of the lethal-save burst; −10 means no burst so far.
         */
        private float saveStart = -10f;

        private float redrawAccum = 0f;

        /**
         * Returns null for a null target; playback starts at once.
         */
        public static BloodLockFx attachTo(Char target) {
            if (target == null) {
                return null;
            }
            BloodLockFx fx = new BloodLockFx(target, false, 0f, 0f);
            fx.play();
            return fx;
        }

        public static BloodLockFx createHeadless(float ex, float ey) {
            return new BloodLockFx(null, true, ex, ey);
        }

        private BloodLockFx(Char target, boolean headless, float ex, float ey) {
            super(112, 112, true, 3f, 1.5f, headless);
            this.target = target;
            if (headless) {
                this.ex = ex;
                this.ey = ey;
                originAll(this.ex - 56f, this.ey - 56f);
            } else if (Game.isRenderThread()) {
                syncAnchor();
                originAll(this.ex - 56f, this.ey - 56f);
                redraw();
            }
        }

        @Override
        protected void onGlReady() {
            syncAnchor();
            originAll(ex - 56f, ey - 56f);
        }

        private void syncAnchor() {
            if (headless || target == null) {
                return;
            }
            ex = anchorX(target);
            ey = anchorY(target);
        }

        public void setAnchorHeadless(float ex, float ey) {
            this.ex = ex;
            this.ey = ey;
            originAll(ex - 56f, ey - 56f);
        }

        public void triggerLethalSave() {
            // saveStart is taken from the effect clock in the callback, so the burst starts on the
            // first drawn frame after it.
            postToRender(() -> saveStart = time);
        }

        public void triggerLethalSaveAt(float tStart) {
            // Sets the clock value directly, without postToRender; tStart may be in the past or
            // the future.
            this.saveStart = tStart;
        }

        public void dismiss() {
            postToRender(() -> active = false);
        }

        @Override
        protected boolean finished(float t) {
            // After dismiss, the effect waits until 0.58 s after the last save, so a running burst
            // can finish. With no save, saveStart is −10, and t + 10 ≥ 0.58 ends the effect at
            // once.
            if (!active && (t - saveStart) >= 0.58f) return true;
            if (!headless && (target == null || !target.isAlive())) return true;
            return false;
        }

        private final float[] tmpX = new float[16];
        private final float[] tmpY = new float[16];
        private final float[] tmpW = new float[16];
        private final float[] triX = new float[3];
        private final float[] triY = new float[3];

        @Override
        public void update() {
            // redraw every frame during the lethal-save burst, otherwise throttle
            boolean fast = (saveStart >= 0f) && ((time - saveStart) < 0.62f);
            redrawAccum += Game.elapsed;
            if (fast || redrawAccum >= 0.042f && acquirePeriodicRedrawSlot(2)) {
                redrawAccum = 0f;
                super.update();
            } else {
                if (!headless && Game.isRenderThread()) {
                    syncAnchor();
                    originAll(ex - 56f, ey - 56f);
                    syncVisualOrigins();
                }
                time += Game.elapsed;
                if (finished(time)) end();
            }
        }

        @Override
        protected void render(float t) {
            if (!headless
                    && (target == null || target.sprite == null || !target.sprite.visible)) {
                return;
            }
            if (!headless) {
                syncAnchor();
            }
            originAll(ex - 56f, ey - 56f);
            // Same rule as finished: a dismissed effect keeps drawing only while a save burst is
            // still running.
            if (!active && (saveStart < 0f || (t - saveStart) >= 0.58f)) {
                return;
            }

            // The wound point sits 5.6 above the anchor and slightly right of it. The needle, ring
            // thread and burst are all placed from it.
            float wx = ex + 0.30f;
            float wy = ey - 5.6f;
            float saveDt = (saveStart >= 0f) ? (t - saveStart) : -1f;
            // trig decays from 1 to 0 over the first 0.48 s of a save, as (1 − dt/0.48)^1.3; at dt
            // = 0.24 it is 0.5^1.3 ≈ 0.41.
            float trig = (saveDt >= 0f && saveDt < 0.48f)
                    ? (float) Math.pow(1f - saveDt / 0.48f, 1.3) : 0f;
            // Fast 92 rad/s shake used to jiggle the needle, scaled by trig so it dies out with
            // the burst.
            float vib = (trig > 0f) ? (float) Math.sin(saveDt * 92f) * 0.9f * trig : 0f;
            float pulse = 0.84f + 0.16f * (float) Math.sin(t * 4.4f);
            // The ring widens by up to 1.8 and 0.5 at the start of a burst.
            float rx = 7.4f + trig * 1.8f;
            float ry = 2.4f + trig * 0.5f;
            // back half of the ring first, then the front half
            for (int pass = 0; pass < 2; pass++) {
                boolean isFront = pass == 1;
                float a0 = isFront ? 0f : (float) Math.PI;
                float a1 = isFront ? (float) Math.PI : (float) (2f * Math.PI);
                for (int s = 0; s <= 14; s++) {
                    float u = s / 14f;
                    float ang = a0 + (a1 - a0) * u;
                    float lx = (float) Math.cos(ang) * rx;
                    // The cos term offsets the ring by +0.9 at its right end and −0.9 at its left,
                    // so the ring is skewed instead of level.
                    float ly = (float) Math.sin(ang) * ry + (float) Math.cos(ang) * 0.9f;
                    float jitter = (trig > 0f)
                            ? (float) Math.sin(u * Math.PI * 4.0 + saveDt * 80f) * 0.65f * trig
                            : 0f;
                    tmpX[s] = ex + lx;
                    tmpY[s] = wy + 1.0f + ly + jitter;
                    float wBase = (isFront ? 0.72f : 0.52f) + 0.34f * trig;
                    tmpW[s] = wBase * (0.45f + 0.55f * (float) Math.sin(u * Math.PI));
                }
                SmoothCanvas layer = isFront ? front : back;
                for (int s = 0; s <= 14; s++) tmpW[s] *= 1.65f;
                // Wider dark outline first; the widths are then divided back for the coloured
                // stroke, which reuses the same arrays.
                layer.taperedRibbon(tmpX, tmpY, tmpW, 15, C_INK, 0.58f);
                for (int s = 0; s <= 14; s++) tmpW[s] /= 1.65f;
                layer.taperedRibbon(tmpX, tmpY, tmpW, 15,
                        isFront ? C_ICHOR : C_MIST, (isFront ? 0.88f : 0.60f) * pulse);
                if (trig > 0.05f) {
                    // The glow stroke widens the arrays again without restoring them; this is
                    // harmless because the next pass refills them.
                    for (int s = 0; s <= 14; s++) tmpW[s] *= 1.4f;
                    (isFront ? frontGlow : backGlow).taperedRibbon(tmpX, tmpY, tmpW, 15, C_IVORY,
                            0.65f * trig);
                }
            }

            // Needle direction in radians; (nxP, nyP) is its perpendicular and gives the shaft
            // triangles their width.
            float angOut = 0.54f;
            float dxOut = (float) Math.cos(angOut);
            float dyOut = (float) Math.sin(angOut);
            float nxP = -dyOut;
            float nyP = dxOut;
            // The eye end lies 10.4 behind the wound and the tip 11.8 ahead; vib shakes both in
            // opposite directions.
            float eyeX = wx - dxOut * 10.4f + vib * 0.35f;
            float eyeY = wy - dyOut * 10.4f - vib * 0.30f;
            float backInX = wx - dxOut * 3.8f;
            float backInY = wy - dyOut * 3.8f;
            back.line(eyeX, eyeY, backInX, backInY, C_INK, 0.78f, 1.1f);
            back.line(eyeX, eyeY, backInX, backInY, C_PEARL, 0.96f, 0.58f);
            back.diamond(eyeX, eyeY, 1.4f, 0.675f, angOut, C_INK, 0.80f);
            back.diamond(eyeX, eyeY, 1.05f, 0.425f, angOut, C_PEARL, 0.96f);
            back.diamond(eyeX, eyeY, 0.55f, 0.19f, angOut, C_VOID, 0.78f);
            // The thread runs from the eye to the ring's left side at 0.82 of its current radius,
            // so it follows the ring as it widens.
            back.line(eyeX, eyeY, ex - rx * 0.82f, wy + 0.40f, C_INK, 0.45f, 0.68f);
            back.line(eyeX, eyeY, ex - rx * 0.82f, wy + 0.40f, C_PEARL, 0.76f * pulse, 0.36f);

            // The wound pulses by ±0.14 and swells by up to 0.35 during a burst; all its layers
            // scale with woundR.
            float woundR = 1.0f + 0.14f * (float) Math.sin(t * 4.5f) + 0.35f * trig;
            frontGlow.softPuff(wx, wy, 3.6f * woundR, 3.0f * woundR, C_IVORY, 0.48f * pulse);
            front.diamond(wx, wy, 1.5f * woundR, 0.975f * woundR,
                    angOut + (float) (Math.PI / 2), C_INK, 0.84f);
            front.ellipseFill(wx, wy + 0.25f, 1.65f * woundR, 1.25f * woundR, C_SOOT, 0.72f);
            front.ellipseFill(wx, wy + 0.15f, 1.35f * woundR, 1.05f * woundR, C_IVORY, 0.94f);
            front.ellipseFill(wx + 0.10f, wy + 0.10f, 1.0f * woundR, 0.78f * woundR, C_WHT, 0.99f);
            front.line(wx - 0.15f, wy + 0.60f, wx - 0.35f, wy + 2.80f, C_INK, 0.58f, 0.76f);
            front.line(wx - 0.15f, wy + 0.60f, wx - 0.35f, wy + 2.80f, C_WHT, 0.96f, 0.42f);
            front.ellipseFill(wx - 0.35f, wy + 2.90f, 0.44f, 0.52f, C_INK, 0.55f);
            front.ellipseFill(wx - 0.35f, wy + 2.90f, 0.30f, 0.36f, C_WHT, 0.98f);
            for (int di = 0; di < 2; di++) {
                // Two drips loop every 1/0.64 ≈ 1.56 s, half a cycle apart. Each falls 5.6 and
                // shrinks by up to a quarter, with the rise and fall of alpha taking 0.16 and 0.26
                // of the cycle.
                float dp = (t * 0.64f + di * 0.5f) % 1f;
                float de = SmoothCanvas.smoothstep(dp / 0.16f) * SmoothCanvas.smoothstep((1f - dp) / 0.26f);
                float dxd = wx + (di - 0.5f) * 1.0f + (float) Math.sin(dp * 4f + di) * 0.35f;
                float dyd = wy + 1.4f + dp * 5.6f;
                float rr = (0.36f + 0.08f * (1f - dp)) * (1f - 0.25f * dp);
                front.ellipseFill(dxd, dyd, rr + 0.18f, rr + 0.22f, C_INK, 0.50f * de);
                front.ellipseFill(dxd, dyd, rr, rr * 1.15f, C_WHT, 0.96f * de);
                frontGlow.softPuff(dxd, dyd, 1.2f, 1.2f, C_IVORY, 0.32f * de);
            }

            float tipX = wx + dxOut * 11.8f + vib * 0.45f;
            float tipY = wy + dyOut * 11.8f + vib * 0.30f;
            float wInk = 1.24f;
            float wBase = 0.76f;
            // Dark outline triangle, 1.24 wide at the wound and 0.45 beyond the tip, so it frames
            // the pearl shaft drawn next.
            triX[0] = wx + nxP * wInk * 0.5f;
            triY[0] = wy + nyP * wInk * 0.5f;
            triX[1] = tipX + dxOut * 0.45f;
            triY[1] = tipY + dyOut * 0.45f;
            triX[2] = wx - nxP * wInk * 0.5f;
            triY[2] = wy - nyP * wInk * 0.5f;
            front.poly(triX, triY, 3, C_INK, 0.82f);
            triX[0] = wx + nxP * wBase * 0.5f;
            triY[0] = wy + nyP * wBase * 0.5f;
            triX[1] = tipX;
            triY[1] = tipY;
            triX[2] = wx - nxP * wBase * 0.5f;
            triY[2] = wy - nyP * wBase * 0.5f;
            front.poly(triX, triY, 3, C_PEARL, 0.99f);
            // Narrow white core, 0.44 wide, reaching only 78% of the way to the tip.
            triX[0] = wx + nxP * 0.22f;
            triY[0] = wy + nyP * 0.22f;
            triX[1] = wx + (tipX - wx) * 0.78f;
            triY[1] = wy + (tipY - wy) * 0.78f;
            triX[2] = wx - nxP * 0.22f;
            triY[2] = wy - nyP * 0.22f;
            front.poly(triX, triY, 3, C_WHT, 0.98f);

            starKnot(front, wx, wy, 2.3f + 0.4f * (float) Math.sin(t * 4.6f), 0.38f, 0f, C_WHT,
                    0.78f * pulse);

            // The burst runs 0.58 s. su normalises it to 0 to 1, and the flash uses its own 0.34 s
            // window inside it.
            if (saveDt >= 0f && saveDt < 0.58f) {
                float su = saveDt / 0.58f;

                if (saveDt < 0.34f) {
                    float fu = saveDt / 0.34f;
                    // Flash alpha falls as (1 − fu)^1.3, while its sizes grow from 0.4 of their
                    // full value as fu eases.
                    float fa = (float) Math.pow(1f - fu, 1.3);
                    float s65 = 0.4f + 0.65f * SmoothCanvas.easeOut(fu);
                    starKnot(frontGlow, wx, wy, 11.2f * s65, 1.35f * fa, 0f, C_IVORY, 0.95f * fa);
                    starKnot(front, wx, wy, 7.8f * s65, 0.72f * fa, 0f, C_WHT, 0.99f * fa);
                    starKnot(front, tipX, tipY, 3.8f * (0.4f + 0.6f * SmoothCanvas.easeOut(fu)),
                            0.42f * fa, 0f, C_WHT, 0.88f * fa);
                }
                float da = SmoothCanvas.smoothstep(su / 0.08f) * (1f - SmoothCanvas.smoothstep((su - 0.30f) / 0.70f));
                for (int i = 0; i < 4; i++) {
                    float ang = i * (float) (Math.PI / 2) + 0.4f;
                    float dist = 3.5f + 7.5f * SmoothCanvas.easeOut(su);
                    back.dustBillow(wx + (float) Math.cos(ang) * dist, wy + (float) Math.sin(ang) * dist * 0.65f,
                            2.0f * (0.7f + 0.5f * su), C_SOOT, C_SILT, C_MIST, C_PEARL,
                            0.48f * da, 610 + i * 17);
                }
                for (int i = 0; i < 12; i++) {
                    float ang = SmoothCanvas.hash(i, 71) * (float) (Math.PI * 2);
                    // Twelve sparks spread along hashed angles to distances of 3.8 to 14.8 with
                    // eased speed. The 3.4·su² term then drops them like falling debris.
                    float dist = (3.8f + 11.0f * SmoothCanvas.hash(i, 73)) * SmoothCanvas.easeOut(su);
                    float px = wx + (float) Math.cos(ang) * dist;
                    float py = wy + (float) Math.sin(ang) * dist * 0.72f + 3.4f * su * su;
                    // Even sparks are white, 3 and 9 are ivory, and 1, 5, 7 and 11 are pearl.
                    int col = (i % 2 == 0) ? C_WHT : (i % 3 == 0 ? C_IVORY : C_PEARL);
                    front.ellipseFill(px, py, 0.54f, 0.54f, C_INK, 0.42f * da);
                    front.ellipseFill(px, py, 0.38f, 0.38f, col, 0.94f * da);
                }
            }
        }
    }

    // four-pointed star made of two crossed diamonds
    private static void starKnot(SmoothCanvas c, float cx, float cy, float rMaj, float rMin,
                                 float ang, int rgb, float a) {
        // Skips nearly invisible or tiny stars, so fading callers can pass alpha near zero without
        // drawing.
        if (a <= 0.004f || rMaj <= 0.15f) return;
        // Long arm first; the cross arm is rotated 90° and drawn at 70% length, 80% width and 85%
        // alpha.
        c.diamond(cx, cy, rMaj, rMin, ang, rgb, a);
        c.diamond(cx, cy, rMaj * 0.70f, rMin * 0.80f, ang + (float) (Math.PI / 2), rgb, a * 0.85f);
    }

    private static float anchorX(Char ch) {
        // With a sprite, the anchor is its horizontal centre in pixels.
        if (ch.sprite != null) {
            return ch.sprite.x + ch.sprite.width() * 0.5f;
        }
        // Without a sprite, the tile column centre is used. If there is no level, the width is 1,
        // so every position maps to column 0 at x = 0.5·SIZE.
        int w = Math.max(1, Dungeon.level != null ? Dungeon.level.width() : 1);
        return ((ch.pos % w) + 0.5f) * DungeonTilemap.SIZE;
    }

    private static float anchorY(Char ch) {
        if (ch.sprite != null) {
            // 0.82 of the sprite height, near its feet; for example y = 100 and height 16 give
            // 113.12.
            return ch.sprite.y + ch.sprite.height() * 0.82f;
        }
        int w = Math.max(1, Dungeon.level != null ? Dungeon.level.width() : 1);
        // The tile fallback is the row centre plus 2. With no level the width is 1, so the row
        // equals pos and y = (pos + 0.5)·SIZE + 2.
        return ((ch.pos / w) + 0.5f) * DungeonTilemap.SIZE + 2f;
    }
}
