/*
 * Draws short-lived pixel-art effects for potion events and two character auras, built fresh each
 * frame from procedural math. Each public method checks that a libGDX app and a level exist, then
 * posts work to the render thread, where it builds a Visual subclass and adds it to the scene.
 * Most effects also register a second PixelQuads layer beneath characters through
 * GameScene.floorEffect; the fire effect adds a third through GameScene.effect. Each frame an
 * effect clears its QuadBuf buffers, fills them from elapsed time, and uploads them to the quads
 * it owns, until its duration passes or the level is gone. The shadow-walk and weightlessness
 * auras are kept per character in weak maps, so a repeated attach revives the live aura and a
 * detach only starts its fade-out.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ShadowWalk;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Weightlessness;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Flare;
import com.obletra.shatteredpixeldungeon.effects.PixelQuads;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.particles.BlastParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.PoisonParticle;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.ConeAOE;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Pixel-quad VFX for the enhanced potions. Each effect owns its quad buffers and layers,
 * cleans them up in kill()/destroy(), fires its callback at most once, and is created
 * on Game.runOnRenderThread.
 */
public final class EnhancedPotionVfx {

    /**
     * Private constructor: the class only offers static entry points and is never instantiated.
     */
    private EnhancedPotionVfx() {}

    /**
     * Rendering needs both the libGDX app and a current level. The entry points test this before
     * posting and again inside the render-thread task, because the level can disappear between the
     * two.
     */
    private static boolean canRender() {
        return Gdx.app != null && Dungeon.level != null;
    }

    /* ===================================================================
     * QuadBuf: collects square pixel quads; horizontal runs are batched into wider quads.
     * =================================================================== */

    static final class QuadBuf {
        /**
         * d packs eight doubles per quad in the order x, y, width, height, red, green, blue,
         * alpha; n counts stored quads, so only the first n*8 entries are meaningful.
         */
        double[] d; int n;
        /**
         * cap is counted in quads and raised to at least 32, so QuadBuf(900) allocates 7200
         * doubles.
         */
        QuadBuf(int cap) { d = new double[Math.max(32, cap) * 8]; }
        /**
         * Only the count is reset; the array is kept and overwritten, so a buffer reused every
         * frame does not reallocate.
         */
        void clear() { n = 0; }
        void add(double x, double y, double w, double h, int r, int g, int b, double a) {
            // Quads with alpha at or below 0.012, or a width or height at or below 0.1, are
            // dropped. Callers can therefore pass zero or negative alpha from their fade math
            // without a guard.
            if (a <= 0.012 || w <= 0.1 || h <= 0.1) return;
            int base = n * 8;
            // When the next quad would overflow, capacity doubles and only the base entries
            // already written are copied.
            if (base + 8 > d.length) {
                double[] nd = new double[d.length * 2];
                System.arraycopy(d, 0, nd, 0, base);
                d = nd;
            }
            d[base]     = x; d[base + 1] = y;
            d[base + 2] = w; d[base + 3] = h;
            d[base + 4] = r; d[base + 5] = g; d[base + 6] = b;
            // Alpha is clamped to 0..1 while the colour channels are stored as given, in 0..255.
            d[base + 7] = Math.min(1.0, Math.max(0.0, a));
            n++;
        }

        /** Draw one pixel (integer aligned). */
        void px(double x, double y, int r, int g, int b, double a) {
            // Rounding snaps a fractional position to a whole pixel, so moving particles step one
            // pixel at a time, and a width and height of 1 keep them square.
            add(Math.round(x), Math.round(y), 1.0, 1.0, r, g, b, a);
        }

        /**
         * Hands the packed array and the quad count to PixelQuads; call it after all adds for the
         * frame so the layer shows the complete frame.
         */
        void uploadTo(PixelQuads quads) { quads.upload(d, n, 1f); }
    }

    /** Shared pixel quad visual base. */
    private static abstract class QuadVfxVisual extends Visual {
        /**
         * These quads are drawn by the visual itself. Subclasses keep extra PixelQuads.Layer
         * objects that the scene holds and draws separately.
         */
        protected final PixelQuads quads = new PixelQuads();
        protected QuadVfxVisual(boolean lightMode) {
            // Zero position and size: all geometry lives in the quads in world pixel coordinates,
            // not in this Visual's bounds.
            super(0, 0, 0, 0);
            quads.lightMode = lightMode;
        }
        @Override public Camera camera() {
            // The main camera is preferred so that quads given in dungeon world coordinates land
            // on the right tiles.
            return Camera.main != null ? Camera.main : super.camera();
        }
        @Override public boolean isVisible() {
            // Visible only when the own flag is set, a camera exists, and any parent is visible
            // too.
            return visible && camera() != null && (parent == null || parent.isVisible());
        }
        /**
         * Drawing goes straight to the quads rather than through Visual's own rendering.
         */
        @Override public void draw() { if (visible) quads.draw(camera()); }
        /**
         * kill empties the quad data so nothing stale is drawn while the object waits to be
         * removed.
         */
        @Override public void kill() { super.kill(); quads.clear(); }
        /**
         * destroy releases the PixelQuads resources, after which the quads must not be drawn
         * again.
         */
        @Override public void destroy() { super.destroy(); quads.release(); }
    }

    /* ===================================================================
     * Shared math helpers: easing, envelopes and hashes.
     * =================================================================== */

    private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    /**
     * Hermite smoothstep: x is mapped to 0..1 between the edges, and the edge width is floored at
     * 0.00001 to avoid dividing by zero. For example, smoothstep(0, 0.16, 0.08) gives t = 0.5, and
     * 0.25 * 2 = 0.5.
     */
    private static double smoothstep(double edge0, double edge1, double x) {
        double t = clamp01((x - edge0) / Math.max(0.00001, edge1 - edge0));
        return t * t * (3.0 - 2.0 * t);
    }
    /**
     * Product of a smooth fade-in from 0 to fadeInEnd and a power-curve fade-out from fadeOutStart
     * to end. For example, envelope(0.9, 0.18, 0.48, 1.0, 1.5) gives in = 1 and out = (0.1 /
     * 0.52)^1.5 ≈ 0.084.
     */
    private static double envelope(double x, double fadeInEnd, double fadeOutStart, double end, double outPow) {
        // A non-positive fadeInEnd turns off the fade-in completely.
        double in = fadeInEnd <= 0.0 ? 1.0 : smoothstep(0.0, fadeInEnd, x);
        double out = x <= fadeOutStart ? 1.0 : Math.pow(clamp01((end - x) / Math.max(0.00001, end - fadeOutStart)), outPow);
        return in * out;
    }
    /**
     * Deterministic pseudo-random value in 0..1 from an integer seed. A given seed yields the same
     * value every frame, so particles keep their random angle, speed and delay without storing any
     * state. Only the low 16 bits are used, divided by 65535.
     */
    private static double rand01(int seed) {
        int x = seed * 73856093 ^ 0x9e3779b9;
        x = ((x >>> 16) ^ x) * 0x45d9f3b;
        x = ((x >>> 16) ^ x) * 0x45d9f3b;
        x = (x >>> 16) ^ x;
        return (x & 0xffff) / 65535.0;
    }
    /**
     * Integer hash of a pixel position and a salt, used by the fire lobes to choose which cool
     * pixels to drop in a stable pattern.
     */
    private static int spatialHash(int x, int y, int salt) {
        int h = x * 73856093 ^ y * 19349663 ^ salt;
        h = ((h >>> 13) ^ h) * 1274126177;
        return h ^ (h >>> 16);
    }


    /* ===================================================================
     * 1. Whirlwind: tornado column split into a back layer (floor) and a front layer.
     * =================================================================== */

    public static void playWhirlwind(final int cell) {
        // Out-of-range cells and cells the hero cannot see produce no effect at all, and no
        // render-thread work is posted.
        if (!canRender() || cell < 0 || cell >= Dungeon.level.length()) return;
        if (!Dungeon.level.heroFOV[cell]) return;
        // Construction and scene insertion happen on the render thread, which the visuals' update
        // and draw also run on.
        Game.runOnRenderThread(() -> {
            if (!canRender()) return;
            WhirlwindVisual fx = new WhirlwindVisual(cell);
            // The back layer goes into floor effects so it draws under characters, while the
            // visual itself, added as a normal effect, carries the front half of the column.
            GameScene.floorEffect(fx.groundAndBack);
            GameScene.effect(fx);
        });
    }

    /**
     * Tornado effect split across two buffers: backBuf feeds the groundAndBack floor layer, and
     * frontBuf feeds this visual's own quads. The lower half of each ellipse counts as nearer the
     * viewer and goes in front.
     */
    private static final class WhirlwindVisual extends QuadVfxVisual {
        final PixelQuads.Layer groundAndBack = new PixelQuads.Layer();
        private final QuadBuf backBuf = new QuadBuf(900);
        private final QuadBuf frontBuf = new QuadBuf(900);
        private final float cx, cy;
        private float time = 0f;
        /**
         * Lifetime in seconds; all animation uses tNorm = time / DURATION.
         */
        private static final float DURATION = 0.84f;
        /**
         * Y_SQUASH flattens every horizontal ellipse of the column for the top-down view. MAX_H is
         * the full column height in pixels.
         */
        private static final double Y_SQUASH = 0.34, MAX_H = 44;
        WhirlwindVisual(int cell) {
            super(false);
            PointF p = DungeonTilemap.tileCenterToWorld(cell);
            // The base sits 2 px below the tile centre.
            this.cx = p.x; this.cy = p.y + 2.0f;
            groundAndBack.quads.lightMode = false;
            // A first frame is built in the constructor so the effect has content before its first
            // update.
            buildFrame(0f);
        }
        @Override public void update() {
            // super.update runs first; if it or anything else killed this visual, the frame is
            // skipped.
            super.update(); if (!alive) return; time += Game.elapsed;
            // The floor layer is a separate scene object, so it has to be killed and erased
            // explicitly with this visual.
            if (time >= DURATION || Dungeon.level == null) { groundAndBack.killAndErase(); killAndErase(); return; }
            buildFrame(time);
        }

        private void buildFrame(float t) {
            backBuf.clear(); frontBuf.clear();
            // tNorm is clamped to 1 so a long last frame cannot push the shape past its end state.
            double tNorm = Math.min(1.0, t / DURATION);
            double appear = smoothstep(0.0, 0.16, tNorm);
            // Full strength until 54% of the lifetime, then a power fade to zero. At tNorm 0.77:
            // ((1 - 0.77) / 0.46)^1.65 = 0.5^1.65 ≈ 0.32.
            double fade = tNorm <= 0.54 ? 1.0 : Math.pow(clamp01((1.0 - tNorm) / 0.46), 1.65);
            double env = appear * fade;
            // When nearly invisible, the buffers are still uploaded empty so the previous frame's
            // quads are replaced rather than left on screen.
            if (env <= 0.01) { backBuf.uploadTo(groundAndBack.quads); frontBuf.uploadTo(quads); return; }

            double swayPhase = tNorm * 10.5;
            // Width grows with appear and bulges by a sine that peaks at tNorm 0.34. At tNorm 0 it
            // is 0.35 * 0.68 ≈ 0.24 of full.
            double widthScale = (0.35 + 0.65 * appear) * (0.68 + 0.32 * Math.sin(Math.min(1.0, tNorm / 0.68) * Math.PI));
            // In the last part of the lifetime the column also thins with the fade, but never
            // below 24% of its width.
            if (tNorm > 0.56) widthScale *= Math.max(0.24, Math.pow(fade, 0.65));

            // Dashed ring contracting toward the column.
            if (tNorm < 0.62) {
                // The ring shrinks from radius 50 to 50 * 0.18 = 9 px over the first 62% of the
                // lifetime.
                double p = tNorm / 0.62;
                double rOuter = 50.0 * (1.0 - 0.82 * Math.pow(p, 1.05));
                double ra = 0.6980392156862745 * envelope(p, 0.18, 0.48, 1.0, 1.5);
                // Dots every 4 degrees are lit when (deg + degShift) % 20 < 12, which lights 3 of
                // every 5 dots for any shift. As degShift grows with time, the dashes rotate.
                int degShift = (int) (tNorm * 240);
                for (int deg = 0; deg < 360; deg += 4) {
                    if ((deg + degShift) % 20 < 12) {
                        double rad = Math.toRadians(deg);
                        // The vertical radius is scaled by 0.60 so the ring reads as lying on the
                        // floor.
                        backBuf.px(cx + Math.cos(rad) * rOuter, cy + Math.sin(rad) * rOuter * 0.60,
                                108, 198, 170, ra);
                    }
                }
            }

            // Elliptical ground shadow, batched into horizontal runs.
            int shadowR = Math.max(3, (int)Math.round(13.0 * widthScale + 3.0));
            // Each row of the ground ellipse is scanned left to right, and runs of inside pixels
            // are merged into one quad.
            for (int dy = -shadowR; dy <= shadowR; dy++) {
                int runStart = Integer.MIN_VALUE; double sumA = 0; int runLen = 0;
                // dx runs one column past the right edge, where inside is forced false, so a run
                // that reaches the edge is still flushed.
                for (int dx = -shadowR * 2; dx <= shadowR * 2 + 1; dx++) {
                    // Normalised ellipse distance with horizontal radius shadowR * 1.45 and
                    // vertical radius shadowR * 0.72; nd ≤ 1 is inside.
                    double nd = Math.pow(dx / (shadowR * 1.45), 2) + Math.pow(dy / (shadowR * 0.72), 2);
                    boolean inside = dx <= shadowR * 2 && nd <= 1.0;
                    if (inside) {
                        double sa = (1.0 - nd) * 0.5294117647058824 * env;
                        if (runStart == Integer.MIN_VALUE) { runStart = dx; runLen = 1; sumA = sa; }
                        else { runLen++; sumA += sa; }
                    } else if (runStart != Integer.MIN_VALUE) {
                        // A run becomes one quad 1 px high, with its alpha set to the mean of the
                        // per-pixel alphas, so the fall-off is approximated run by run.
                        backBuf.add(Math.round(cx) + runStart, Math.round(cy + 1.0f) + dy, runLen, 1, 10, 18, 20, sumA / runLen);
                        runStart = Integer.MIN_VALUE;
                    }
                }
            }

            // Base ring of chips: front half drawn over the column, back half behind it.
            for (int i = 0; i < 48; i++) {
                // 48 chips evenly spaced and rotating with time; i % 3 puts them on three slightly
                // different radii.
                double ang = tNorm * 14.5 + i * (Math.PI * 2.0 / 48.0);
                double rr = (7.5 + (i % 3) * 2.5) * widthScale;
                double rx = cx + Math.cos(ang) * rr * 1.18;
                double ry = cy + Math.sin(ang) * rr * 0.56;
                // With screen y pointing down, sin ≥ 0 is the lower, nearer half of the ring,
                // which is drawn in the front buffer.
                boolean isFront = Math.sin(ang) >= 0.0;
                if (isFront) frontBuf.px(rx, ry, 205, 245, 226, 0.7647058823529411 * env);
                else         backBuf.px(rx, ry, 74, 138, 122, 0.5098039215686274 * env);
            }

            /* ===== Vortex body: slices, spiral ribbons and orbiting particles ===== */
            double maxH = MAX_H * (0.38 + 0.62 * appear);

            // Elliptical slices up the column, shaded in four tones and batched into runs.
            int nz = (int)maxH;
            // One elliptical slice per pixel of current height. nz follows maxH, so the column
            // grows upward while appearing.
            for (int z = 0; z <= nz; z++) {
                // hFrac divides by MAX_H rather than maxH, so a slice at a given height keeps its
                // shape while the column grows.
                double hFrac = z / MAX_H;
                // Slice radius widens upward from 3.4 toward about 16 px, times widthScale, plus a
                // sine bulge.
                double rBody = (3.4 + 12.6 * Math.pow(hFrac, 1.45) + 3.0 * Math.sin(hFrac * Math.PI * 0.9)) * widthScale;
                // The slice centre sways sideways, more strongly higher up; the ribbons and
                // particles use the same sway formula so they stay on the column.
                double centerX = cx + Math.sin(swayPhase + hFrac * 4.5) * (1.6 + 3.5 * hFrac);
                double centerY = cy - z;
                // Slices above 68% of MAX_H fade linearly to nothing at the top; fully faded
                // slices are skipped.
                double topFade = hFrac < 0.68 ? 1.0 : Math.max(0.0, 1.0 - (hFrac - 0.68) / 0.32);
                if (topFade <= 0.02) continue;
                // Vertical half-height is at least 1 so thin slices still cover a row.
                int rySlice = Math.max(1, (int)Math.round(rBody * Y_SQUASH));
                int rxSlice = (int)Math.ceil(rBody);
                int ixCenter = (int)Math.round(centerX), iyCenter = (int)Math.round(centerY);
                for (int dy = -rySlice; dy <= rySlice; dy++) {
                    // Rows at or below the slice centre are in front; rows above it go to the back
                    // layer.
                    boolean isFront = dy >= 0;
                    QuadBuf dst = isFront ? frontBuf : backBuf;
                    double ny = dy / Math.max(1.0, rBody * Y_SQUASH);
                    int curTier = -1, runX0 = 0, runW = 0; double aSum = 0.0;
                    // The extra column past rxSlice is always empty, so it flushes the last run.
                    for (int dx = -rxSlice; dx <= rxSlice + 1; dx++) {
                        int tier = -1; double alpha = 0.0;
                        if (dx <= rxSlice) {
                            double nx = dx / Math.max(1.0, rBody);
                            double r2 = nx * nx + ny * ny;
                            if (r2 <= 1.0) {
                                double theta = Math.atan2(ny, nx);
                                double swirl = Math.sin(theta * 2.0 - tNorm * 19.0 + hFrac * 11.5);
                                double swirl2 = Math.cos(theta * 3.0 - tNorm * 14.0 + hFrac * 7.0);
                                // Two rotating swirl waves vary density between 0.10 and 1.0,
                                // which gives the body moving bands.
                                double density = 0.55 + 0.30 * swirl + 0.15 * swirl2;
                                double rim = 1.0 - Math.pow(r2, 1.15) * 0.55;
                                double a = env * topFade * rim * density * (isFront ? 0.72 : 0.42);
                                // Pixels below alpha 0.06 stay empty, which also breaks the runs
                                // there.
                                if (a > 0.06) {
                                    // Brightness rises toward the left edge, on the front half,
                                    // and with the swirl. The thresholds then sort each pixel into
                                    // four tones from light to dark.
                                    double lit = 0.55 - 0.45 * nx + (isFront ? 0.20 : -0.25) + 0.18 * swirl;
                                    if (lit > 0.82) { tier = 0; alpha = 0.9215686274509803 * a; }
                                    else if (lit > 0.52) { tier = 1; alpha = 0.8431372549019608 * a; }
                                    else if (lit > 0.25) { tier = 2; alpha = 0.7647058823529411 * a; }
                                    else                { tier = 3; alpha = 0.6666666666666666 * a; }
                                }
                            }
                        }
                        // Neighbouring pixels of the same tone extend the current run. Any change
                        // of tone flushes the old run as one quad at its average alpha.
                        if (tier == curTier && tier != -1) { runW++; aSum += alpha; }
                        else {
                            if (curTier != -1 && runW > 0) emitTornadoSpan(dst, ixCenter + runX0, iyCenter + dy, runW, curTier, aSum / runW);
                            // A run starts at the changed pixel; for an empty pixel (tier −1) the
                            // width is 0, so nothing is flushed later.
                            curTier = tier; runX0 = dx; runW = tier != -1 ? 1 : 0; aSum = alpha;
                        }
                    }
                }
            }

            // Four spiral ribbons, drawn only on the visible side of the column.
            double spin = tNorm * 19.0;
            // 56 samples per ribbon from the base to the top of the current height.
            int steps = 56;
            for (int ribbon = 0; ribbon < 4; ribbon++) {
                double phase0 = ribbon * Math.PI * 0.5;
                for (int s = 0; s < steps; s++) {
                    // hFrac runs from 0 to exactly 1 inclusive, because the divisor is steps − 1.
                    double hFrac = s / (double)(steps - 1);
                    double z = hFrac * maxH;
                    double topFade = hFrac < 0.72 ? 1.0 : Math.max(0.0, 1.0 - (hFrac - 0.72) / 0.28);
                    double rOuter = (3.8 + 13.2 * Math.pow(hFrac, 1.45) + 3.2 * Math.sin(hFrac * Math.PI * 0.9)) * widthScale;
                    double cxZ = cx + Math.sin(swayPhase + hFrac * 4.5) * (1.6 + 3.5 * hFrac);
                    double cyZ = cy - z;
                    // The ribbon angle turns with time and twists with height, and the four
                    // ribbons are a quarter turn apart.
                    double theta = spin + phase0 + hFrac * 11.0;
                    // Samples well into the upper, far half (sin < −0.15) are skipped, so ribbons
                    // seem to pass behind the column.
                    if (Math.sin(theta) < -0.15) continue;
                    double pxR = cxZ + Math.cos(theta) * rOuter;
                    double pyR = cyZ + Math.sin(theta) * rOuter * Y_SQUASH;
                    // hl ranges from 0.3 to 1.0 and exceeds 0.55 where cos(theta) is below about
                    // 0.29, which picks the bright tone.
                    double hl = 0.65 - 0.35 * Math.cos(theta);
                    double aR = 0.9215686274509803 * env * topFade * (0.65 + 0.35 * hl);
                    if (hl > 0.55) {
                        frontBuf.px(pxR, pyR, 238, 255, 248, aR);
                        // Each ribbon sample is two pixels wide, and the second is dimmer.
                        frontBuf.px(pxR + 1, pyR, 238, 255, 248, aR * 0.60);
                    } else {
                        frontBuf.px(pxR, pyR, 142, 232, 198, aR);
                        frontBuf.px(pxR + 1, pyR, 142, 232, 198, aR * 0.60);
                    }
                }
            }

            // Particles orbiting up the column.
            for (int i = 0; i < 24; i++) {
                // Each particle starts at its own random height and climbs with time, wrapping
                // within 0..0.88 of the height so it never reaches the faded top.
                double hFrac = (rand01(i * 19 + 1) + tNorm * 1.15) % 0.88;
                double z = hFrac * maxH;
                double rOrb = (5.5 + 15.5 * Math.pow(hFrac, 1.35)) * widthScale + (i % 3) * 2.0;
                double ang = rand01(i * 19 + 2) * Math.PI * 2.0 + tNorm * 14.5 + hFrac * 4.0;
                double cxZ = cx + Math.sin(swayPhase + hFrac * 4.5) * (1.6 + 3.5 * hFrac);
                double pxP = cxZ + Math.cos(ang) * rOrb, pyP = cy - z + Math.sin(ang) * rOrb * Y_SQUASH;
                double pa = 0.8627450980392157 * env * (1.0 - hFrac * 0.45);
                // As with the base chips, the nearer half goes in front and the far half goes
                // behind at reduced alpha.
                if (Math.sin(ang) >= 0) {
                    if (i % 2 == 0) frontBuf.px(pxP, pyP, 215, 255, 238, pa);
                    else frontBuf.px(pxP, pyP, 130, 220, 188, pa);
                } else backBuf.px(pxP, pyP, 58, 128, 112, pa * 0.55);
            }

            // Yellow and cyan sparks circling the base late in the effect.
            if (tNorm >= 0.42 && tNorm <= 0.94) {
                // pt maps tNorm 0.42..0.94 to 0..1, and the sine makes the sparks' alpha rise and
                // fall once over that span.
                double pt = (tNorm - 0.42) / 0.52;
                double pa = 0.9607843137254902 * Math.sin(Math.min(1.0, pt) * Math.PI);
                for (int idx = 0; idx < 4; idx++) {
                    // Four groups a quarter turn apart, each with four dots 0.35 rad apart,
                    // alternating yellow and cyan, on a ring widening from 12 to 18 px.
                    double angBase = idx * 1.57 + pt * 7.5;
                    double rRing = 12.0 + pt * 6.0;
                    for (int seg = 0; seg < 4; seg++) {
                        double ang = angBase + seg * 0.35;
                        double sx = cx + Math.cos(ang) * rRing, sy = cy - 4.0 + Math.sin(ang) * (rRing * 0.55);
                        if (seg % 2 == 0) frontBuf.px(sx, sy, 255, 242, 118, pa);
                        else frontBuf.px(sx, sy, 175, 250, 255, pa);
                    }
                }
            }
            // Both uploads happen every frame, including the empty-frame path above.
            backBuf.uploadTo(groundAndBack.quads);
            frontBuf.uploadTo(quads);
        }

        /**
         * Maps a tone tier to a colour, lightest for tier 0; any other value falls to the darkest.
         */
        private static void emitTornadoSpan(QuadBuf buf, int x, int y, int w, int tier, double a) {
            switch (tier) {
                case 0: buf.add(x, y, w, 1, 232, 255, 245, a); break;
                case 1: buf.add(x, y, w, 1, 128, 222, 186, a); break;
                case 2: buf.add(x, y, w, 1,  68, 148, 128, a); break;
                default: buf.add(x, y, w, 1,  34,  76,  72, a); break;
            }
        }

        /**
         * Killing the visual from outside also removes its floor layer.
         */
        @Override public void kill() { groundAndBack.killAndErase(); super.kill(); }
    }

    /* ===================================================================
     * 2. Ice volley: shards fly along the cone over a spreading frost sheet; the impact
     * callback fires once, at IMPACT_TIME or when the effect ends.
     * =================================================================== */

    public static void playIceShardVolley(final int originCell, final ConeAOE cone, final Callback impactCallback) {
        // When nothing can be drawn, the impact callback runs at once, so the caller's impact
        // logic does not depend on the effect.
        if (!canRender() || cone == null || cone.rays.isEmpty()) {
            if (impactCallback != null) impactCallback.call();
            return;
        }
        Game.runOnRenderThread(() -> {
            // Same fallback if rendering stopped being possible before the task ran.
            if (!canRender()) { if (impactCallback != null) impactCallback.call(); return; }
            IceVolleyVisual fx = new IceVolleyVisual(originCell, cone, impactCallback);
            GameScene.floorEffect(fx.groundFrost);
            GameScene.effect(fx);
        });
    }

    /**
     * Ice cone effect: frost on the floor layer; muzzle arc, shards, streaks and landing bursts in
     * its own quads. The cone's rays fix the aim direction, reach and drawing bounds once, in the
     * constructor.
     */
    private static final class IceVolleyVisual extends QuadVfxVisual {
        final PixelQuads.Layer groundFrost = new PixelQuads.Layer();
        private final QuadBuf groundBuf = new QuadBuf(700);
        private final QuadBuf overBuf = new QuadBuf(900);
        private final ArrayList<ActiveShard> shards = new ArrayList<>();
        private final float ox, oy;
        /**
         * centerAng is the average direction of the cone's rays, and maxReach is the typical shard
         * travel distance in pixels.
         */
        private final double centerAng, maxReach;
        /**
         * World-pixel bounding box that the frost sheet scans each frame.
         */
        private final int minX, maxX, minY, maxY;
        private final Callback callback;
        /**
         * Guards the impact callback so it runs exactly once across update and kill.
         */
        private boolean callbackFired = false;
        private float time = 0f;
        private static final float TOTAL_DURATION = 0.80f;
        private static final float IMPACT_TIME = 0.28f;

        /** Shard specs: {delayNorm, durNorm, angleDegOffset, length, halfWidth, reachFrac}. */
        private static final double[][] SHARD_SPEC = {
                {0.00, 0.34,   0,    9.8, 2.2, 0.96},
                {0.03, 0.27, -17.0,  8.8, 2.0, 0.56},{0.03, 0.33,  17.5,  8.8, 2.0, 0.90},
                {0.06, 0.34,  -8.5,  8.2, 1.9, 0.96},{0.06, 0.30,   7.5,  8.4, 1.9, 0.78},
                {0.09, 0.31, -24.5,  7.4, 1.8, 0.80},{0.09, 0.31,  24.0,  7.4, 1.8, 0.82},
                {0.13, 0.25, -13.0,  7.6, 1.8, 0.60},{0.14, 0.31,  12.0,  7.6, 1.8, 0.80},
                {0.17, 0.33,  -3.0,  7.8, 1.8, 0.97},{0.20, 0.32,  20.5,  7.2, 1.7, 0.88},
        };

        /**
         * Per-shard values from SHARD_SPEC, with the angle and landing distance resolved against
         * the actual rays.
         */
        private static final class ActiveShard {
            double delayNorm, durNorm, ang, len, hw, endReach;
        }

        IceVolleyVisual(int originCell, ConeAOE cone, Callback callback) {
            super(false);
            this.callback = callback;
            groundFrost.quads.lightMode = false;
            PointF p = DungeonTilemap.tileCenterToWorld(originCell);
            this.ox = p.x; this.oy = p.y;
            // reachMax starts at 48, so short cones still use at least that distance in the
            // maximum.
            double sumX = 0.0, sumY = 0.0, reachSum = 0.0, reachMax = 48.0;
            int visRays = 0;
            // The box starts at the origin so it covers the caster even if every ray is short.
            int bx0 = (int)Math.floor(ox), bx1 = (int)Math.ceil(ox);
            int by0 = (int)Math.floor(oy), by1 = (int)Math.ceil(oy);
            for (Ballistica ray : cone.rays) {
                // A ray's endpoint is its path cell at index dist.
                int tip = ray.path.get(ray.dist);
                PointF end = DungeonTilemap.tileCenterToWorld(tip);
                double dx = end.x - ox, dy = end.y - oy;
                double d = Math.hypot(dx, dy);
                // Rays ending within 1 px of the origin are left out of the direction and reach
                // averages. Summing unit vectors weighs every ray equally, whatever its length.
                if (d > 1.0) { sumX += dx / d; sumY += dy / d; reachSum += d; reachMax = Math.max(reachMax, d); visRays++; }
                // Every endpoint widens the box with a 10 px margin for shard bodies and
                // splinters.
                bx0 = Math.min(bx0, (int)Math.floor(end.x - 10)); bx1 = Math.max(bx1, (int)Math.ceil(end.x + 10));
                by0 = Math.min(by0, (int)Math.floor(end.y - 10)); by1 = Math.max(by1, (int)Math.ceil(end.y + 10));
            }
            this.centerAng = visRays > 0 ? Math.atan2(sumY, sumX) : 0.0;
            // Reach is the larger of the mean ray length and 92% of the longest, clamped to
            // 48..104 px, or 84 without usable rays. For example, rays of 40, 60 and 80 px give
            // max(60, 73.6) = 73.6.
            this.maxReach = Math.min(104.0, Math.max(48.0, visRays > 0 ? Math.max(reachSum / visRays, reachMax * 0.92) : 84.0));
            this.minX = bx0; this.maxX = bx1; this.minY = by0; this.maxY = by1;

            for (int i = 0; i < SHARD_SPEC.length; i++) {
                double[] sp = SHARD_SPEC[i];
                double shardAng = centerAng + Math.toRadians(sp[2]);
                // reachFrac shortens some shards relative to the overall reach.
                double clippedReach = maxReach * sp[5];
                // Each shard looks for the ray whose direction is closest to its own angle, then
                // is kept from flying past that ray's end.
                if (!cone.rays.isEmpty()) {
                    Ballistica nearest = cone.rays.get(0);
                    double bestDiff = 999.0;
                    for (Ballistica ray : cone.rays) {
                        int tip = ray.path.get(ray.dist);
                        PointF end = DungeonTilemap.tileCenterToWorld(tip);
                        double rAng = Math.atan2(end.y - oy, end.x - ox);
                        // Wrapping the difference means angles on either side of ±π compare as
                        // close.
                        double diff = Math.abs(wrapAngle(rAng - shardAng));
                        if (diff < bestDiff) { bestDiff = diff; nearest = ray; }
                    }
                    int tip = nearest.path.get(nearest.dist);
                    PointF end = DungeonTilemap.tileCenterToWorld(tip);
                    double rayReach = Math.hypot(end.x - ox, end.y - oy);
                    // Limit against the nearest ray's length. For example, reach 73.6 with
                    // reachFrac 0.96 gives 70.7, but a 40 px ray caps it at 40 * (0.65 + 0.336) ≈
                    // 39.4. Rays of 6 px or less are ignored here.
                    if (rayReach > 6.0) clippedReach = Math.min(clippedReach, rayReach * (0.65 + 0.35 * sp[5]));
                }
                ActiveShard s = new ActiveShard();
                s.delayNorm = sp[0]; s.durNorm = sp[1]; s.ang = shardAng;
                // Every shard travels at least 10 px.
                s.len = sp[3]; s.hw = sp[4]; s.endReach = Math.max(10.0, clippedReach);
                shards.add(s);
            }
            buildFrame(0f);
        }

        /**
         * Brings an angle into −π..π by whole turns.
         */
        private static double wrapAngle(double a) {
            while (a > Math.PI) a -= Math.PI * 2.0;
            while (a < -Math.PI) a += Math.PI * 2.0;
            return a;
        }

        @Override public void update() {
            super.update(); if (!alive) return; time += Game.elapsed;
            // The impact callback fires on the first update at or past IMPACT_TIME, during the
            // shards' flight.
            if (!callbackFired && time >= IMPACT_TIME) { callbackFired = true; if (callback != null) callback.call(); }
            if (time >= TOTAL_DURATION || Dungeon.level == null) {
                // If the effect ends first, the callback still fires before removal.
                if (!callbackFired) { callbackFired = true; if (callback != null) callback.call(); }
                groundFrost.killAndErase(); killAndErase(); return;
            }
            buildFrame(time);
        }

        private void buildFrame(float t) {
            groundBuf.clear(); overBuf.clear();
            double tNorm = Math.min(1.0, t / TOTAL_DURATION);
            // The frost spread uses a fixed 28.5° half-angle around centerAng, independent of the
            // actual cone width.
            double coneHalfAng = Math.toRadians(28.5);

            // Frost sheet sweeping out across the cone, with scattered glints.
            double frontP = Math.min(1.0, tNorm / 0.44);
            // The frost front reaches full reach at 44% of the lifetime, fast at first and then
            // slowing.
            double frontEase = 1.0 - Math.pow(1.0 - frontP, 1.35);
            double sweepReach = maxReach * frontEase;
            double frostFade = envelope(tNorm, 0.14, 0.46, 1.0, 1.75);
            if (frostFade > 0.02) {
                // glintTick changes ten times over the lifetime, which lets glints blink.
                int glintTick = (int)(tNorm * 10.0);
                for (int y = minY; y <= maxY; y++) {
                    double dy = y - oy;
                    int runStart = Integer.MIN_VALUE; double aSum = 0; int runW = 0;
                    // The column past maxX is always empty, so it flushes the last run of each
                    // row.
                    for (int x = minX; x <= maxX + 1; x++) {
                        boolean veil = false; double baseA = 0.0;
                        if (x <= maxX) {
                            double dx = x - ox, dist = Math.hypot(dx, dy);
                            // Pixels within 6 px of the caster get no frost.
                            if (dist >= 6.0 && dist <= sweepReach + 7.0) {
                                double relAng = wrapAngle(Math.atan2(dy, dx) - centerAng);
                                double jitterAng = 0.055 * Math.sin(dist * 0.25 + y * 0.14);
                                // A small sine jitter roughens the cone's side edges.
                                if (Math.abs(relAng) <= coneHalfAng + jitterAng) {
                                    double reachJitter = 6.0 * Math.sin(relAng * 7.0 + 1.1);
                                    // The leading edge wobbles by ±6 px across the cone.
                                    if (dist <= sweepReach + reachJitter) {
                                        double angFade = Math.max(0.0, 1.0 - Math.pow(Math.abs(relAng) / (coneHalfAng + 0.06), 1.8) * 0.72);
                                        double leadSoft = Math.max(0.0, Math.min(1.0, ((sweepReach + reachJitter) - dist) / 18.0));
                                        // Frost thins over the last 35% of maxReach. Beyond
                                        // maxReach the factor turns negative, which keeps baseA
                                        // under the threshold.
                                        double distEnv = 1.0 - Math.max(0.0, (dist - maxReach * 0.65) / (maxReach * 0.35));
                                        // The position hash marks about one pixel in 32 as a
                                        // glint; two of every three glintTick values show it, and
                                        // the pattern shifts with the tick.
                                        int hv = x * 73856093 ^ y * 19349663 ^ ((x + 3) * (y - 5));
                                        boolean glint = ((hv & 31) == 0) && (((hv >>> 5) + glintTick) % 3 != 0);
                                        if (glint) {
                                            groundBuf.px(x, y, 226, 252, 255, 0.7647058823529411 * frostFade * angFade * leadSoft);
                                        } else {
                                            baseA = frostFade * angFade * leadSoft * distEnv * 0.34;
                                            if (baseA > 0.02) veil = true;
                                        }
                                    }
                                }
                            }
                        }
                        // Veil pixels in a row merge into one quad at their mean alpha; a glint or
                        // a gap ends the run.
                        if (veil) { if (runStart == Integer.MIN_VALUE) { runStart = x; runW = 1; aSum = baseA; } else { runW++; aSum += baseA; } }
                        else if (runStart != Integer.MIN_VALUE) {
                            groundBuf.add(runStart, y, runW, 1, 108, 204, 248, aSum / runW);
                            runStart = Integer.MIN_VALUE;
                        }
                    }
                }
            }

            // Muzzle arc in front of the origin.
            if (tNorm < 0.28) {
                // For the first 28% of the lifetime, an arc of ten dots from −36° to +36° expands
                // from 3 to 17 px.
                double mp = tNorm / 0.28;
                double ma = 0.8823529411764706 * envelope(mp, 0.18, 0.45, 1.0, 1.5);
                double mr = 3.0 + 14.0 * (1.0 - Math.pow(1.0 - mp, 2.0));
                for (int deg = -36; deg <= 36; deg += 8) {
                    double rad = centerAng + Math.toRadians(deg);
                    overBuf.px(ox + Math.cos(centerAng) * 3.0 + Math.cos(rad) * mr,
                               oy + Math.sin(centerAng) * 3.0 + Math.sin(rad) * mr,
                               230, 252, 255, ma);
                }
            }

            // Shards in flight, then a starburst and splinters where each one lands.
            for (int idx = 0; idx < shards.size(); idx++) {
                ActiveShard s = shards.get(idx);
                // lt is the shard's own progress: below 0 it has not launched, above 1 it has
                // landed.
                double lt = (tNorm - s.delayNorm) / s.durNorm;
                if (lt < 0.0 || lt > 1.0) {
                    if (lt > 1.0) {
                        double st = s.delayNorm + s.durNorm;
                        // A landing burst plays over the 0.34 of normalised time after the shard
                        // ends and is clipped when the whole effect ends.
                        double bt = (tNorm - st) / 0.34;
                        if (bt >= 0 && bt <= 1) {
                            // The burst sits where the shard landed, at endReach along its angle.
                            double bx = ox + Math.cos(s.ang) * s.endReach, by = oy + Math.sin(s.ang) * s.endReach;
                            double ba = envelope(bt, 0.08, 0.25, 1.0, 1.65);
                            // Four-armed starburst at the landing point.
                            if (bt < 0.48) {
                                // The four-armed star uses the first 48% of the burst; its arm
                                // length rises from 2 to 8.5 px and back.
                                double pStar = bt / 0.48;
                                double starLen = 6.5 * Math.sin(pStar * Math.PI) + 2.0;
                                double sa = 0.9607843137254902 * envelope(pStar, 0.18, 0.35, 1.0, 1.45);
                                for (int arm = 0; arm < 4; arm++) {
                                    double armAng = s.ang + arm * Math.PI * 0.5;
                                    // Arm pixels fade with distance from the centre.
                                    for (int d = 0; d <= (int)starLen; d++) {
                                        overBuf.px(bx + Math.cos(armAng) * d, by + Math.sin(armAng) * d, 245, 254, 255, sa * (1.0 - d / (starLen + 1.5)));
                                    }
                                }
                            }
                            double easeB = 1.0 - Math.pow(1.0 - bt, 2.2);
                            for (int c = 0; c < 6; c++) {
                                int seed = 500 + idx * 17 + c;
                                // Six splinters per shard spread about ±1.4 rad around the shard's
                                // direction. Their seeds depend on shard index and splinter
                                // number, so their paths stay fixed from frame to frame.
                                double sa = s.ang + (rand01(seed * 2) - 0.5) * 2.8;
                                double sp = (7.5 + rand01(seed * 2 + 1) * 10.5) * easeB;
                                // Splinters fly out with an easing and drop up to 3 px as if
                                // falling.
                                double pxS = bx + Math.cos(sa) * sp, pyS = by + Math.sin(sa) * sp + bt * bt * 3.0;
                                if (c % 2 == 0) overBuf.px(pxS, pyS, 242, 254, 255, 0.9607843137254902 * ba); else overBuf.px(pxS, pyS, 120, 222, 255, 0.8823529411764706 * ba);
                                overBuf.px(pxS - Math.cos(sa), pyS - Math.sin(sa), 78, 178, 240, 0.7450980392156863 * ba);
                            }
                        }
                    }
                    continue;
                }
                // The shard head moves from 6 px to endReach with an ease-out.
                double rCur = 6.0 + (s.endReach - 6.0) * (1.0 - Math.pow(1.0 - lt, 1.35));
                double shardAlpha = envelope(lt, 0.14, 0.78, 1.0, 1.5);
                drawShardWithStreak(s.ang, rCur, s.len, s.hw, shardAlpha);
            }
            groundBuf.uploadTo(groundFrost.quads); overBuf.uploadTo(quads);
        }

        /**
         * Draws a trailing streak behind the shard head, then an arrowhead body shaded by position
         * along and across the shard.
         */
        private void drawShardWithStreak(double ang, double rCur, double length, double halfW, double alpha) {
            // Streak trailing behind the shard head.
            double cosA = Math.cos(ang), sinA = Math.sin(ang);
            double nx = -sinA, ny = cosA;
            // The streak grows with distance flown, up to 14 px, sampled every half pixel.
            double streakLen = Math.min(14.0, Math.max(0.0, rCur - 6.0));
            int steps = (int)(streakLen * 2);
            for (int k = 0; k < steps; k++) {
                double dBack = k * 0.5;
                // uFade falls from 1 at the head to 0 at the streak's end.
                double uFade = 1.0 - dBack / Math.max(1.0, streakLen);
                double tx = ox + cosA * (rCur - dBack), ty = oy + sinA * (rCur - dBack);
                double sa = 0.6862745098039216 * alpha * Math.pow(uFade, 1.4);
                // The first 4 px behind the head are bright, and the rest is deeper and dimmer.
                if (dBack < 4.0) {
                    overBuf.px(tx, ty, 190, 244, 255, sa);
                } else {
                    overBuf.px(tx, ty, 92, 196, 246, sa * 0.78);
                }
                // Near the head a faint pixel offset along the normal thickens the streak.
                if (dBack < 5.0) overBuf.px(tx + nx * 0.8, ty + ny * 0.8, 130, 224, 255, sa * 0.45);
            }

            // Shard body: arrowhead shaded in four tones.
            double cxS = ox + cosA * rCur, cyS = oy + sinA * rCur;
            int ixS = (int)Math.round(cxS), iyS = (int)Math.round(cyS);
            // Square search area around the centre that covers the shard at any angle.
            int bound = (int)Math.ceil(length + 2.0);
            // The point lies 62% of the length ahead of the centre, and the tail 44% behind it.
            double tip = length * 0.62, tail = -length * 0.44;
            for (int dy = -bound; dy <= bound; dy++) {
                for (int dx = -bound; dx <= bound; dx++) {
                    // u is the distance along the flight direction and v the distance across it,
                    // both in pixels from the centre.
                    double u = dx * cosA + dy * sinA;
                    if (u < tail || u > tip) continue;
                    double v = dx * nx + dy * ny;
                    // Ahead of the centre the width narrows to a point; behind it the tail narrows
                    // only to 22% of halfW.
                    double wAtU = u >= 0 ? halfW * Math.max(0.0, 1.0 - u / tip) : halfW * Math.max(0.22, 1.0 - (-u) / (-tail) * 0.72);
                    if (Math.abs(v) <= wAtU + .15) {
                        // The forward part is near white; of the rest, the v < 0 side is light,
                        // the outer edge on the other side dark, and the middle mid-blue.
                        if (u > tip * 0.38) overBuf.add(ixS + dx, iyS + dy, 1, 1, 248, 254, 255, 0.9882352941176471 * alpha);
                        else if (v < 0) overBuf.add(ixS + dx, iyS + dy, 1, 1, 172, 244, 255, 0.9490196078431372 * alpha);
                        else if (Math.abs(v) > wAtU * 0.52) overBuf.add(ixS + dx, iyS + dy, 1, 1, 40, 128, 204, 0.8941176470588236 * alpha);
                        else overBuf.add(ixS + dx, iyS + dy, 1, 1, 94, 208, 254, 0.9490196078431372 * alpha);
                    }
                }
            }
        }

        /**
         * A kill from outside still fires a pending callback, so impact logic is not lost when the
         * effect is removed early.
         */
        @Override public void kill() {
            if (!callbackFired) { callbackFired = true; if (callback != null) callback.call(); }
            groundFrost.killAndErase(); super.kill();
        }
    }

    /* ===================================================================
     * 3. Liquid flame: ground glow, smoke, fireball lobes, fire jets and embers.
     * =================================================================== */

    public static void playLiquidFlameExplosion(final int cell) {
        // Same range and visibility checks as the other one-shot effects.
        if (!canRender() || cell < 0 || cell >= Dungeon.level.length()) return;
        if (!Dungeon.level.heroFOV[cell]) return;
        Game.runOnRenderThread(() -> {
            if (!canRender()) return;
            // The screen shake and flare fire once, when the effect starts.
            PixelScene.shake(3, 0.25f);
            PointF p = DungeonTilemap.tileCenterToWorld(cell);
            Emitter em = GameScene.emitter();
            if (em != null && em.parent != null) {
                // The flare needs the scene emitter's parent, so it is skipped when that is
                // missing.
                new Flare(8, 34).color(0xFFAA44, true).show(em.parent, p, 0.22f);
            }
            CellEmitter.center(cell).burst(BlastParticle.FACTORY, 14);
            LiquidFlameVisual fx = new LiquidFlameVisual(cell);
            // Three layers: the glow under characters, then smoke, then the fire visual. Smoke is
            // added first, so fire draws on top of it.
            GameScene.floorEffect(fx.groundGlow);
            GameScene.effect(fx.smokeLayer);
            GameScene.effect(fx);
        });
    }

    private static final class LiquidFlameVisual extends QuadVfxVisual {
        final PixelQuads.Layer groundGlow = new PixelQuads.Layer();
        final PixelQuads.Layer smokeLayer = new PixelQuads.Layer();
        private final QuadBuf glowBuf = new QuadBuf(300);
        private final QuadBuf smokeBuf = new QuadBuf(320);
        private final QuadBuf fireBuf = new QuadBuf(1200);
        private final float cx, cy;
        /**
         * Lifetime in seconds; this effect works with raw time t rather than a normalised value.
         */
        private static final float DURATION = 0.90f;
        /**
         * Time starts slightly above zero so the first frame's glow fade-in already has some
         * strength.
         */
        private float time = 0.012f;
        LiquidFlameVisual(int cell) {
            // The fire quads use light mode, like the glow layer, which the comment below marks as
            // additive.
            super(true);
            PointF p = DungeonTilemap.tileCenterToWorld(cell);
            this.cx = p.x; this.cy = p.y;
            groundGlow.quads.lightMode = true;       // Additive layer for the ground glow.
            smokeLayer.quads.lightMode = false;      // Normal alpha layer for the smoke.
            buildFrame(time);
        }
        @Override public void update() {
            super.update(); if (!alive) return; time += Game.elapsed;
            if (time >= DURATION || Dungeon.level == null) { groundGlow.killAndErase(); smokeLayer.killAndErase(); killAndErase(); return; }
            buildFrame(time);
        }

        private void buildFrame(float t) {
            glowBuf.clear(); smokeBuf.clear(); fireBuf.clear();

            /* ---- Ground glow: orange disc drawn in 2px rows ---- */
            double glowIn = smoothstep(0.0, 0.045, t);
            // Glow radius grows from 9.5 to 38 px over the first 0.14 s.
            double glowRad = 38.0 * (0.25 + 0.75 * smoothstep(0.0, 0.14, t));
            // After 0.22 s the glow fades by a power curve to zero at DURATION.
            double glowOut = t <= 0.22f ? 1.0 : Math.pow(clamp01((DURATION - t) / (DURATION - 0.22)), 1.7);
            // Peak glow strength is 0.34, scaled by the fade-in and fade-out.
            double glowInt = 0.34 * glowIn * glowOut;
            if (glowInt > 0.012) {
                int rg = (int)Math.round(glowRad);
                // Rows are 2 px tall, halving the quad count of the disc.
                for (int dy = -rg; dy <= rg; dy += 2) {
                    // Half-width comes from the circle equation; rows narrower than 1 px are
                    // skipped.
                    double hw = Math.sqrt(Math.max(0.0, glowRad * glowRad - dy * dy));
                    int iHw = (int)Math.floor(hw);
                    if (iHw < 1) continue;
                    // Rows fade toward the top and bottom of the disc.
                    double k = Math.pow(1.0 - Math.abs(dy) / glowRad, 1.6) * glowInt;
                    glowBuf.add((int)Math.round(cx) - iHw, (int)Math.round(cy) + dy, iHw * 2, 2,
                            255, 136, 36, k * 0.72);
                }
            }

            /* ---- Smoke puffs drifting upward ---- */
            for (int k = 0; k < 22; k++) {
                // Each puff takes its delay, duration, angle and start radius from consecutive
                // seeds 303 + k*5 + 0..3, so its path is the same every frame.
                double delay = 0.06 + rand01(303 + k * 5) * 0.12;
                double durS  = 0.50 + rand01(303 + k * 5 + 1) * 0.32;
                // ls is the puff's own progress; puffs outside 0..1 are not drawn.
                double ls = (t - delay) / durS;
                if (ls < 0 || ls > 1) continue;
                double ang = rand01(303 + k * 5 + 2) * Math.PI * 2.0;
                double rInit = 4.0 + rand01(303 + k * 5 + 3) * 18.0;
                double pxS = cx + Math.cos(ang) * (rInit + ls * 4.5);
                // Puffs start on a slightly flattened circle, drift outward a little and rise 18
                // px over their life.
                double pyS = cy + Math.sin(ang) * (rInit * 0.8) - ls * 18.0;
                double sz = 4.5 + ls * 4.8;
                double am = 0.70 * envelope(ls, 0.18, 0.30, 1.0, 1.65);
                drawChamferedSmoke(pxS, pyS, sz, am);
            }

            /* ---- Fireball: main lobe plus surrounding sub-lobes, shaded in four heat tiers ---- */
            if (t < 0.28f) {
                // The fireball exists only for the first 0.28 s.
                double pb = t / 0.28;
                // snap reaches 1 once pb hits one third, which opens the fireball quickly.
                double snap = 1.0 - Math.pow(1.0 - Math.min(1.0, pb * 3.0), 3.2);
                // The main radius snaps from about 10.6 to 22.9 px.
                double mainRad = 22.0 * (0.48 + 0.56 * snap);
                // Temperature drops as the fireball ages, but not below 0.18, moving pixels into
                // cooler tiers.
                double mainTemp = Math.max(0.18, 1.0 - pb * 0.82);
                double mainAlpha = envelope(pb, 0.10, 0.34, 1.0, 1.55);
                double mainY = cy - pb * 7.5;
                // Sub-lobes spread outward as the blast snaps open; slightly cooler and fainter.
                for (int idx = 0; idx < SUB_LOBES.length; idx++) {
                    double[] lb = SUB_LOBES[idx];
                    // The sub-lobe offsets from SUB_LOBES are scaled by a spread factor that grows
                    // with snap and time.
                    double sp = 0.52 + 0.55 * snap + 0.20 * pb;
                    drawPixelBlastLobe(cx + lb[0] * sp, mainY + lb[1] * sp - pb * 3.0,
                            mainRad * lb[2], Math.max(0.14, mainTemp - 0.12), mainAlpha * 0.92,
                            t * 16.0 + idx * 1.4);
                }
                // The main lobe is drawn after the sub-lobes so it covers their overlap.
                drawPixelBlastLobe(cx, mainY, mainRad, mainTemp, mainAlpha, t * 14.0);
            }

            /* ---- Fire jets: 16 radial streaks with a hot head and cooler tail ---- */
            for (int j = 0; j < 16; j++) {
                // 16 jets evenly spaced, each jittered by up to ±0.14 rad with its own seeds.
                double ang = j * Math.PI * 2.0 / 16.0 + (rand01(515 + j * 7) - 0.5) * 0.28;
                double durJ = 0.18 + rand01(515 + j * 7 + 1) * 0.12;
                // Jets have no delay: each runs from t = 0 for 0.18 to 0.30 s.
                double lj = t / durJ;
                if (lj < 0 || lj > 1) continue;
                double ej = 1.0 - Math.pow(1.0 - lj, 2.8);
                // The head travels 28 to 42 px beyond a 5 px start, with an ease-out.
                double dist = 5.0 + (28.0 + rand01(515 + j * 7 + 2) * 14.0) * ej;
                double fadeJ = envelope(lj, 0.10, 0.25, 1.0, 1.45);
                double trailLen = 8.0 * (1.0 - lj * 0.55);
                // The trail is sampled every half pixel and shortens as the jet ages.
                int steps = (int)(trailLen * 2);
                for (int s = 0; s < steps; s++) {
                    double u = s * 0.5;
                    // Trail samples never come closer than 2 px to the centre.
                    double rK = Math.max(2.0, dist - u);
                    double rx = cx + Math.cos(ang) * rK, ry = cy + Math.sin(ang) * rK - lj * 2.5;
                    // From the head back: pale yellow for the first 2.2 px, orange up to 5 px,
                    // then dark red.
                    if (u < 2.2) fireBuf.px(rx, ry, 255, 250, 200, 0.9803921568627451 * fadeJ);
                    else if (u < 5.0) fireBuf.px(rx, ry, 255, 168, 42, 0.8823529411764706 * fadeJ);
                    else fireBuf.px(rx, ry, 225, 68, 18, 0.6666666666666666 * fadeJ);
                    // One extra pixel beside the first 2.5 px thickens the head.
                    if (u < 2.5) fireBuf.px(rx - Math.sin(ang), ry + Math.cos(ang), 255, 200, 72, 0.7254901960784313 * fadeJ);
                }
            }

            // Embers flung outward and pulled down by gravity.
            for (int k = 0; k < 26; k++) {
                // Each ember's angle, speed and lifetime come from seeds 707 + k*7 + 0..2.
                double ang = rand01(707 + k * 7) * Math.PI * 2.0;
                double spd = 36.0 + rand01(707 + k * 7 + 1) * 46.0;
                double durE = 0.28 + rand01(707 + k * 7 + 2) * 0.34;
                double le = t / durE;
                if (le < 0 || le > 1) continue;
                double ex = cx + Math.cos(ang) * spd * t;
                // Screen y points down, so −26t starts an ember moving upward and +55t² pulls it
                // back down.
                double ey = cy + Math.sin(ang) * spd * t - 26.0 * t + 55.0 * t * t;
                double fadeE = envelope(le, 0.08, 0.22, 1.0, 1.45);
                // Young embers are bright and two pixels wide; older ones turn orange and shrink
                // to one pixel after 55% of their life.
                if (le < 0.4) { fireBuf.px(ex, ey, 255, 240, 150, 0.9607843137254902 * fadeE); fireBuf.px(ex + 1, ey, 255, 240, 150, 0.9607843137254902 * fadeE); }
                else { fireBuf.px(ex, ey, 238, 119, 34, 0.8627450980392157 * fadeE); if (le < 0.55) fireBuf.px(ex + 1, ey, 238, 119, 34, 0.8627450980392157 * fadeE); }
            }

            glowBuf.uploadTo(groundGlow.quads); smokeBuf.uploadTo(smokeLayer.quads); fireBuf.uploadTo(quads);
        }

        /** Smoke puff: chamfered square with lighter top and bottom rows around a darker body. */
        private void drawChamferedSmoke(double sx, double sy, double size, double alpha) {
            // Faint or very small puffs draw nothing.
            if (alpha <= 0.03 || size < 1.5) return;
            double half = size * 0.5;
            int ix = (int)Math.round(sx), iy = (int)Math.round(sy);
            int ih = Math.max(1, (int)Math.round(half));
            int inner = Math.max(1, (int)Math.round(half * 0.65));
            // Narrow top row, full-width body, narrow bottom row; the ends are lighter and
            // slightly more transparent.
            smokeBuf.add(ix - inner, iy - ih, inner * 2 + 1, 1, 42, 41, 46, alpha * 0.85);
            smokeBuf.add(ix - ih, iy - ih + 1, ih * 2 + 1, Math.max(1, ih * 2 - 1), 32, 31, 36, alpha);
            smokeBuf.add(ix - inner, iy + ih, inner * 2 + 1, 1, 42, 41, 46, alpha * 0.85);
        }

        /* ---- Fire lobe: wavy edge, four heat tiers; cool pixels are dithered out by a spatial hash. ---- */

        private static final double[][] SUB_LOBES = {
                {-11, -3, 0.68}, {12, -2, 0.70}, {-8, 6, 0.64}, {9, 6, 0.66}, {0, -9, 0.65}, {-4, 9, 0.58},
        };

        /**
         * Draws one fire lobe as merged horizontal runs. The edge wobbles with the angle and
         * phase; heat falls from the centre outward and is sorted into four tiers.
         */
        private void drawPixelBlastLobe(double lcx, double lcy, double rad, double temp,
                                        double alpha, double phase) {
            if (alpha <= 0.04 || rad < 1.2) return;
            // Two extra pixels of margin allow for the wavy edge extending beyond rad.
            int ri = (int)Math.ceil(rad + 2.0);
            int icx = (int)Math.round(lcx), icy = (int)Math.round(lcy);
            // The hash salt follows the phase, so the dither pattern shifts as the lobe animates.
            int pSalt = (int)(phase * 10);
            for (int dy = -ri; dy <= ri; dy++) {
                int curTier = -1, runX0 = 0, runW = 0; double aSum = 0.0;
                for (int dx = -ri; dx <= ri + 1; dx++) {
                    int tier = -1; double a = 0.0;
                    if (dx <= ri) {
                        double ang = Math.atan2(dy, dx);
                        // The lobe factor swings between 0.63 and 1.13 of the radius around the
                        // circle.
                        double lobe = 0.88 + 0.16 * Math.sin(ang * 5.0 + phase)
                                           + 0.09 * Math.cos(ang * 9.0 - phase * 1.4);
                        double rEff = rad * lobe;
                        double d = Math.hypot(dx, dy);
                        if (d <= rEff) {
                            double nf = d / Math.max(1.0, rEff);
                            // Heat falls from the centre to the edge, and the upper half is
                            // slightly hotter.
                            double heat = temp * (1.14 - nf * 0.68) + (dy < 0 ? 0.07 : -0.04);
                            int mask = spatialHash(icx + dx, icy + dy, pSalt) & 255;
                            // A cool pixel is dropped when its hash byte mod 100 is below 62,
                            // about 180 of 256 values. The cutoff for cool rises as alpha falls,
                            // so fading lobes break up more.
                            if (heat < 0.28 + (1.0 - alpha) * 0.25 && mask % 100 < 62) heat = -1.0;
                            if (heat > 0.78) { tier = 0; a = alpha * 0.9607843137254902; }
                            else if (heat > 0.54) { tier = 1; a = alpha * 0.8823529411764706; }
                            else if (heat > 0.34) { tier = 2; a = alpha * 0.803921568627451; }
                            else if (heat >= 0.0)  { tier = 3; a = alpha * 0.6862745098039216; }
                        }
                    }
                    // Runs merge pixels of the same tier, and a change of tier flushes the old run
                    // at its mean alpha.
                    if (tier == curTier && tier != -1) { runW++; aSum += a; }
                    else {
                        if (curTier != -1 && runW > 0) {
                            double avgA = aSum / runW;
                            switch (curTier) {
                                case 0: fireBuf.add(icx + runX0, icy + dy, runW, 1, 255, 253, 218, avgA); break;
                                case 1: fireBuf.add(icx + runX0, icy + dy, runW, 1, 255, 198,  56, avgA); break;
                                case 2: fireBuf.add(icx + runX0, icy + dy, runW, 1, 238, 102,  24, avgA); break;
                                default:fireBuf.add(icx + runX0, icy + dy, runW, 1, 210,  62,  18, avgA); break;
                            }
                        }
                        curTier = tier; runX0 = dx; runW = tier != -1 ? 1 : 0; aSum = a;
                    }
                }
            }
        }
        /**
         * Kills both extra layers along with the visual.
         */
        @Override public void kill() { groundGlow.killAndErase(); smokeLayer.killAndErase(); super.kill(); }
    }

    /* ===================================================================
     * 4. Toxic gas: poison splash, puffs on the surrounding open cells and a green flare.
     * =================================================================== */

    public static void playToxicGasShatter(final int cell) {
        // Same checks as the other one-shot effects.
        if (!canRender() || cell < 0 || cell >= Dungeon.level.length()) return;
        if (!Dungeon.level.heroFOV[cell]) return;
        Game.runOnRenderThread(() -> {
            if (!canRender()) return;
            CellEmitter.center(cell).burst(PoisonParticle.SPLASH, 14);
            // The offset 0 is the centre cell, which gets 5 specks; each open neighbour inside the
            // map gets 2, and solid or outside cells get none.
            for (int off : PathFinder.NEIGHBOURS9) {
                int t = cell + off;
                if (!Dungeon.level.insideMap(t) || Dungeon.level.solid[t]) continue;
                CellEmitter.center(t).burst(Speck.factory(127), off == 0 ? 5 : 2);
            }
            PointF p = DungeonTilemap.tileCenterToWorld(cell);
            Emitter em = GameScene.emitter();
            if (em != null && em.parent != null) {
                // The flare is skipped when the scene emitter has no parent.
                new Flare(6, 24).color(0x40EE68, true).show(em.parent, p, 0.22f);
            }
        });
    }

    /* ===================================================================
     * 5. Pheromone shatter: pink flare and two speck bursts.
     * =================================================================== */

    public static void playPheromoneShatter(final int cell) {
        // Same range and visibility checks as the other effects.
        if (!canRender() || cell < 0 || cell >= Dungeon.level.length()) return;
        if (!Dungeon.level.heroFOV[cell]) return;
        Game.runOnRenderThread(() -> {
            if (!canRender()) return;
            PointF p = DungeonTilemap.tileCenterToWorld(cell);
            Emitter em = GameScene.emitter();
            if (em != null && em.parent != null) {
                new Flare(6, 26).color(0xFF72C0, true).show(em.parent, p, 0.26f);
            }
            // Two bursts of different specks at the same cell.
            CellEmitter.center(cell).burst(Speck.factory(126), 10);
            CellEmitter.center(cell).burst(Speck.factory(2), 6);
        });
    }

    /* ===================================================================
     * 6. Shadow walk attach/detach.
     *
     * detach only sets stopRequested; update fades the aura out and removes it.
     * =================================================================== */

    private static final WeakHashMap<Char, ShadowWalkAura> SHADOW_AURAS = new WeakHashMap<>();

    /**
     * Creates or revives the shadow aura for a character.
     */
    public static void attachShadowWalk(final Char target) {
        if (!canRender() || target == null || target.sprite == null) return;
        Game.runOnRenderThread(() -> {
            if (!canRender() || target.sprite == null || target.sprite.parent == null) return;
            // A live aura for the same character is revived rather than duplicated, so repeated
            // attaches leave one aura.
            ShadowWalkAura old = SHADOW_AURAS.get(target);
            if (old != null && old.alive) {
                old.resumeFromExit();
                return;
            }
            ShadowWalkAura aura = new ShadowWalkAura(target);
            // A new aura replaces any dead entry for this character.
            SHADOW_AURAS.put(target, aura);
            GameScene.floorEffect(aura.darkLayer);
            GameScene.effect(aura);
        });
    }

    public static void detachShadowWalk(final Char target) {
        // Detaching needs only the app, not a level, so it also works while the level is being
        // left.
        if (target == null || Gdx.app == null) return;
        Game.runOnRenderThread(() -> {
            ShadowWalkAura old = SHADOW_AURAS.get(target);
            // Only marks the aura; its update then fades it out over FADE_OUT_DUR and removes it.
            if (old != null) old.requestStop();
        });
    }

    /**
     * Aura drawn around a character: dark pixels on the floor layer and faint glow in its own
     * light-mode quads. It tracks the sprite's recent positions to draw afterimages and trailing
     * motes, and ends when the host is gone or when the exit fade completes.
     */
    private static final class ShadowWalkAura extends QuadVfxVisual {
        /** Hero silhouette bitmask, 11 columns by 14 rows, used for the rim-light outline and afterimages. */
        private static final int[] SILHOUETTE_SPAN = {
                0b00001110000, 0b00011111000, 0b00011111000,
                0b00011111000, 0b00111111100, 0b00111111100, 0b01111111110, 0b01111111110,
                0b00111111100, 0b00111111100, 0b00111111100, 0b00111011100,
                0b00110001100, 0b00110001100,
        };
        /**
         * Floor layer for the dark pixels.
         */
        final PixelQuads.Layer darkLayer = new PixelQuads.Layer();
        private final QuadBuf darkBuf = new QuadBuf(420);
        private final QuadBuf glowBuf = new QuadBuf(380);
        private final Char host;
        /**
         * Sprite centre when the aura was created; the start-up pool and wisps stay there even if
         * the host moves.
         */
        private final float startX, startY;
        private float time = 0f;
        /**
         * Volatile; set through requestStop() and read by update() on the render thread.
         */
        private volatile boolean stopRequested = false;
        /**
         * exiting and exitTime run the fade-out; both are touched only on the render thread.
         */
        private boolean exiting = false;
        private float exitTime = 0f;
        /**
         * Fade-in and fade-out durations in seconds.
         */
        private static final float FADE_IN_DUR = 0.28f, FADE_OUT_DUR = 0.38f;
        /* Position history for the afterimage trail. */
        private static final int HIST_LEN = 22;
        /**
         * Position history with index 0 newest; older samples shift toward the end of the array.
         */
        private final float[] hx = new float[HIST_LEN], hy = new float[HIST_LEN];
        /**
         * Time since the last history sample.
         */
        private float sampleAccum = 0f;
        private int histCount = 0;
        /**
         * Takes the host's sprite centre, so the host needs a sprite at this point.
         */
        ShadowWalkAura(Char host) {
            super(true);
            this.host = host;
            darkLayer.quads.lightMode = false;   // Dark pixels use the normal alpha layer.
            PointF c = host.sprite.center();
            this.startX = c.x; this.startY = c.y;
            buildFrame(0f);
        }
        void requestStop() { stopRequested = true; }
        /**
         * Clears an exit in progress. Fade-in is not replayed because time keeps running, so the
         * aura returns at once to full strength.
         */
        void resumeFromExit() {
            stopRequested = false;
            exiting = false;
            exitTime = 0f;
        }
        @Override public void update() {
            super.update(); if (!alive) return;
            // If the level, host or sprite is gone, the aura removes itself at once. The
            // two-argument remove drops the map entry only if it still points to this aura.
            if (Dungeon.level == null || host == null || !host.isAlive()
                    || host.sprite == null || host.sprite.parent == null) {
                SHADOW_AURAS.remove(host, this);
                darkLayer.killAndErase(); killAndErase(); return;
            }
            // The exit starts either from detach or when the host no longer has the ShadowWalk
            // buff.
            if (!exiting && (stopRequested || host.buff(ShadowWalk.class) == null)) {
                exiting = true; exitTime = 0f;
            }
            float dt = Game.elapsed;
            time += dt;
            if (exiting) {
                exitTime += dt;
                if (exitTime >= FADE_OUT_DUR) {
                    SHADOW_AURAS.remove(host, this);
                    darkLayer.killAndErase(); killAndErase(); return;
                }
            }
            // Unlike the other effects, buildFrame gets the frame delta, which drives history
            // sampling; animation uses the accumulated time field.
            buildFrame(dt);
        }

        private void buildFrame(float dt) {
            CharSprite sp = host.sprite;
            if (sp == null) return;
            PointF c = sp.center();

            // Update the position history, sampled every 0.018s.
            sampleAccum += dt;
            // A sample is taken once at least 0.018 s have built up, or on the first call, so the
            // 22 samples cover roughly 0.4 s of movement.
            if (sampleAccum >= 0.018f || histCount == 0) {
                sampleAccum = 0f;
                // Shifting the array drops the oldest sample.
                for (int i = HIST_LEN - 1; i > 0; i--) { hx[i] = hx[i - 1]; hy[i] = hy[i - 1]; }
                hx[0] = c.x; hy[0] = c.y;
                if (histCount < HIST_LEN) histCount++;
            }

            darkBuf.clear(); glowBuf.clear();
            // While the sprite is hidden, empty buffers are uploaded so nothing lingers, but the
            // history keeps updating.
            if (!sp.visible) {
                darkBuf.uploadTo(darkLayer.quads);
                glowBuf.uploadTo(quads);
                return;
            }
            // Checks whether the host stands in a solid tile, with a bounds guard on pos.
            boolean inSolid = host.pos >= 0 && host.pos < Dungeon.level.length() && Dungeon.level.solid[host.pos];
            double exitFrac = exiting ? clamp01(exitTime / FADE_OUT_DUR) : 0.0;
            // During exit the aura strength falls by a power curve from 1 to 0 over FADE_OUT_DUR.
            double exitFade = exiting ? Math.pow(1.0 - exitFrac, 1.65) : 1.0;
            double auraStrength = smoothstep(0.0, FADE_IN_DUR, time) * exitFade;
            // A slow breathing pulse between 0.68 and 1.0 of the aura strength.
            double breath = 0.84 + 0.16 * Math.sin(time * 2.4);
            double rimAlpha = auraStrength * breath;

            /* ===== Start: shadow pool and rising wisps at the start position ===== */
            if (time < 0.42f) {
                // For the first 0.42 s a shadow pool and rising wisps play at the start position.
                double pa = time / 0.42;
                // The pool grows and shrinks a little over its 0.42 s.
                double poolScale = 0.35 + 0.65 * Math.sin(pa * Math.PI * 0.8);
                double rx = 9.0 * poolScale, ry = 4.2 * poolScale;
                double fadePool = envelope(pa, 0.16, 0.36, 1.0, 1.65) * 0.48 * exitFade;
                for (int dy = -5; dy <= 5; dy++) {
                    for (int dx = -10; dx <= 10; dx++) {
                        // The pool is an ellipse; the divisors are kept at least 1 so a tiny scale
                        // does not divide by near zero.
                        double nd = Math.pow(dx / Math.max(1.0, rx), 2) + Math.pow(dy / Math.max(1.0, ry), 2);
                        if (nd > 1.0) continue;
                        double k = (1.0 - nd) * fadePool;
                        darkBuf.px(startX + dx, startY + 5.0 + dy, 20, 16, 42, k);
                        // Glow is added only in an outer band of the ellipse, which draws a faint
                        // rim.
                        if (nd > 0.68 && nd <= 0.95) glowBuf.px(startX + dx, startY + 5.0 + dy, 96, 126, 206, 0.29411764705882354 * k);
                    }
                }
                for (int k = 0; k < 18; k++) {
                    // Each wisp has its own seeded duration, delay, offset and rise, so the
                    // pattern repeats exactly from frame to frame.
                    double dur = 0.28 + rand01(404 + k * 7) * 0.14;
                    double delay = rand01(404 + k * 7 + 1) * 0.09;
                    double age = time - delay;
                    if (age < 0 || age > dur) continue;
                    double u = age / dur;
                    double oxW = (rand01(404 + k * 7 + 2) - 0.5) * 11.0;
                    double angS = rand01(404 + k * 7 + 3) * 6.28;
                    double pxW = startX + oxW * (1.0 - u * 0.35) + Math.sin(u * 5.0 + angS) * 1.0;
                    double pyW = startY + 5.0 - u * (10.0 + rand01(404 + k * 7 + 4) * 7.0);
                    double am = envelope(u, 0.20, 0.40, 1.0, 1.6) * 0.45 * exitFade;
                    darkBuf.px(pxW, pyW, 28, 22, 58, 0.8627450980392157 * am);
                    if (k % 4 == 0) glowBuf.px(pxW, pyW, 105, 138, 216, 0.35294117647058826 * am);
                }
            }

            /* ---- Shadow under the host ---- */
            for (int dy = -2; dy <= 2; dy++) {
                // Small dark ellipse 5 px below the sprite centre, following the host.
                for (int dx = -6; dx <= 6; dx++) {
                    double nd = Math.pow(dx / 6.0, 2) + Math.pow(dy / 2.2, 2);
                    if (nd > 1.0) continue;
                    double k = (1.0 - nd) * 0.42 * rimAlpha;
                    darkBuf.px(c.x + dx, c.y + 5.0 + dy, 18, 15, 38, k);
                }
            }

            /* ---- Afterimages from the position history ---- */
            for (int g = 3; g <= Math.min(histCount - 1, 9); g += 3) {
                // Afterimages use history samples 3, 6 and 9 when that many exist, and are skipped
                // where the host has moved less than 2 px from that sample.
                double distMoved = Math.hypot(hx[g] - c.x, hy[g] - c.y);
                if (distMoved < 2.0) continue;
                // Older samples are fainter; sample 3 gets 0.75 * 0.26 ≈ 0.195 of the aura
                // strength.
                double fade = (1.0 - g / 12.0) * 0.26 * auraStrength;
                // The phase is shifted back by each sample's age so the ghosts waver out of step.
                drawGhostSilhouette(hx[g], hy[g], fade, time - g * 0.018f);
            }

            /* ===== Rim-light outline of the silhouette; rimAlpha drives fade in and out. ===== */
            double scanRipple = inSolid ? 0.65 : 0.0;      // Scanline jitter while inside walls
            // The 11×14 mask is placed 5 px left of and 7 px above the sprite centre.
            int xBase = (int)Math.round(c.x - 5.0);
            int yBase = (int)Math.round(c.y - 7.0);
            for (int row = 0; row < SILHOUETTE_SPAN.length; row++) {
                int bits = SILHOUETTE_SPAN[row];
                // Inside walls, each row shifts sideways by up to 1 px in a moving wave; elsewhere
                // rows stay put.
                int dxWave = scanRipple > 0 ? (int)Math.round(Math.sin(row * 0.55 + time * 7.5) * scanRipple) : 0;
                // Rows get brighter toward the bottom, from 0.72 to 1.0.
                double vGrad = 0.72 + 0.28 * (row / (double)(SILHOUETTE_SPAN.length - 1));
                for (int col = 0; col < 11; col++) {
                    // Column 0 is bit 10, the highest of the 11 bits, so the binary literals read
                    // left to right.
                    if ((bits >> (10 - col) & 1) == 0) continue;
                    // Light the empty cells left of, right of and above each filled cell.
                    boolean l = col == 0 || (bits >> (10 - (col - 1)) & 1) == 0;
                    boolean r = col == 10 || (bits >> (10 - (col + 1)) & 1) == 0;
                    // A filled cell in row 0, or one with an empty cell above it, lights the pixel
                    // above.
                    boolean t2 = row == 0 || (SILHOUETTE_SPAN[row - 1] >> (10 - col) & 1) == 0;
                    // Rim pixels go into the empty neighbours, not the filled cells, which
                    // outlines the silhouette from outside.
                    if (l) emitRimPx(xBase + col + dxWave - 1, yBase + row, rimAlpha * vGrad);
                    if (r) emitRimPx(xBase + col + dxWave + 1, yBase + row, rimAlpha * vGrad);
                    if (t2) emitRimPx(xBase + col + dxWave, yBase + row - 1, rimAlpha * vGrad);
                }
            }
            // Inside a solid tile a vertical seam, brightest at the middle, waves through the
            // host.
            if (inSolid) {
                // Wavering seam while inside a solid tile.
                for (int dy = -7; dy <= 7; dy++) {
                    double vFall = (1.0 - Math.abs(dy) / 8.0) * auraStrength;
                    double sxSeam = c.x + Math.sin(dy * 0.65 + time * 14.0) * 1.1;
                    glowBuf.px(sxSeam, c.y + dy - 1.0, 124, 158, 232, 0.34509803921568627 * vFall);
                }
            }

            // Trailing motes along the position history.
            for (int i = 2; i < histCount; i += 2) {
                // Motes use every second history sample from 2 on, and are skipped where the host
                // has not moved 1.5 px from that point.
                double segLen = Math.hypot(hx[i] - c.x, hy[i] - c.y);
                if (segLen < 1.5) continue;
                // pLeft falls with sample age; u is the age fraction used for the fade and the
                // rise.
                double pLeft = 1.0 - i / (double)HIST_LEN;
                double u = 1.0 - pLeft;
                double sway = Math.sin(i * 1.4 + time * 5.0) * 0.8;
                // Motes rise with age and rise further during the exit.
                double up = u * 5.5 + exitFrac * 2.5;
                // Even and odd indices alternate sides, and rows shift by index, which scatters
                // the motes.
                double pxT = hx[i] + (i % 4 == 0 ? -2.0 : 2.0) + sway;
                double pyT = hy[i] + (i % 3 - 1) * 1.4 - up;
                double am = envelope(u, 0.18, 0.42, 1.0, 1.65) * 0.42 * auraStrength;
                darkBuf.px(pxT, pyT, 24, 19, 48, 0.8235294117647058 * am);
                if (pLeft > 0.45) darkBuf.px(pxT + 1, pyT, 34, 28, 66, 0.5098039215686274 * am);
                if (i % 6 == 0) glowBuf.px(pxT, pyT, 108, 138, 214, 0.29411764705882354 * am);
            }

            // Both buffers are uploaded every visible frame.
            darkBuf.uploadTo(darkLayer.quads);
            glowBuf.uploadTo(quads);
        }

        /** Emit one rim pixel: a dark base plus a faint blue glow. */
        private void emitRimPx(int ix, int iy, double strength) {
            // Each rim pixel is written to both buffers: dark below characters, glow above.
            darkBuf.add(ix, iy, 1, 1, 22, 18, 46, 0.40 * strength);
            glowBuf.add(ix, iy, 1, 1, 92, 118, 198, 0.17254901960784313 * strength);
        }

        /* Afterimage silhouette drawn as horizontal runs, fading toward the hem. */
        private void drawGhostSilhouette(float gx, float gy, double alpha, float phaseTime) {
            // Same anchor as the rim outline, so ghosts line up with the silhouette.
            int xBase = (int)Math.round(gx - 5.0);
            int yBase = (int)Math.round(gy - 7.0);
            for (int row = 0; row < SILHOUETTE_SPAN.length; row++) {
                int bits = SILHOUETTE_SPAN[row];
                // Each row's sideways wobble follows the ghost's shifted phase time.
                int dxWave = (int)Math.round(Math.sin(row * 0.65 + phaseTime * 9.0) * 0.65);
                double vNorm = row / (double)(SILHOUETTE_SPAN.length - 1);
                // Rows in the lower 55% fade toward the hem, but not below 12%.
                double hemFade = vNorm <= 0.45 ? 1.0 : Math.max(0.12, 1.0 - (vNorm - 0.45) * 1.35);
                double a = alpha * hemFade;
                int runX = -1, runW = 0;
                // Column 11 is always off and flushes a run reaching the right edge.
                for (int col = 0; col <= 11; col++) {
                    boolean on = col < 11 && (bits >> (10 - col) & 1) != 0;
                    if (on) { if (runX == -1) runX = col; runW++; }
                    else if (runX != -1) {
                        darkBuf.add(xBase + runX + dxWave, yBase + row, runW, 1, 58, 78, 165, a);
                        glowBuf.add(xBase + runX + dxWave, yBase + row, runW, 1, 96, 128, 218, a * 0.45);
                        runX = -1; runW = 0;
                    }
                }
            }
        }
        /**
         * Killing the aura also removes its floor layer.
         */
        @Override public void kill() { darkLayer.killAndErase(); super.kill(); }
        /**
         * Destroying the aura also removes its map entry, but only if the entry still points to
         * this aura.
         */
        @Override public void destroy() { SHADOW_AURAS.remove(host, this); super.destroy(); }
    }

    /* ===================================================================
     * 7. Levitation updraft: expanding ground ring plus short rising wisps.
     * =================================================================== */

    public static void playLevitationUpdraft(final int cell) {
        // Same range and visibility checks as the other one-shot effects.
        if (!canRender() || cell < 0 || cell >= Dungeon.level.length()) return;
        if (!Dungeon.level.heroFOV[cell]) return;
        Game.runOnRenderThread(() -> {
            if (!canRender()) return;
            // The ring goes on the floor layer; the wisps are drawn by the visual itself.
            LevitationWaveVisual fx = new LevitationWaveVisual(cell);
            GameScene.floorEffect(fx.groundWave);
            GameScene.effect(fx);
        });
    }

    private static final class LevitationWaveVisual extends QuadVfxVisual {
        final PixelQuads.Layer groundWave = new PixelQuads.Layer();
        private final QuadBuf waveBuf = new QuadBuf(700);
        private final QuadBuf wispBuf = new QuadBuf(160);
        private final float cx, cy;
        private static final float DURATION = 0.50f;
        /**
         * Time starts slightly above zero so the first frame already shows the ring.
         */
        private float time = 0.01f;
        LevitationWaveVisual(int cell) {
            super(false);
            PointF p = DungeonTilemap.tileCenterToWorld(cell);
            this.cx = p.x; this.cy = p.y;
            groundWave.quads.lightMode = false;
            buildFrame(time);
        }
        @Override public void update() {
            super.update(); if (!alive) return; time += Game.elapsed;
            if (time >= DURATION || Dungeon.level == null) { groundWave.killAndErase(); killAndErase(); return; }
            buildFrame(time);
        }
        private void buildFrame(float t) {
            waveBuf.clear(); wispBuf.clear();
            // Expanding ring with a bright rim and a fainter inner band.
            if (t < 0.36f) {
                // The ring plays over the first 0.36 s.
                double pu = t / 0.36;
                double ease = 1.0 - Math.pow(1.0 - pu, 2.4);
                // The ring radius grows from 5 to 35 px with an ease-out.
                double rRing = 5.0 + 30.0 * ease;
                double fadeR = envelope(pu, 0.14, 0.28, 1.0, 1.75) * 0.56;
                int ri = (int)Math.ceil(rRing + 2);
                int icx = Math.round(cx), icy = Math.round(cy);
                for (int dy = -ri; dy <= ri; dy++) {
                    int curTier = -1, runX0 = 0, runW = 0; double aSum = 0;
                    for (int dx = -ri; dx <= ri + 1; dx++) {
                        int tier = -1; double ka = 0;
                        if (dx <= ri) {
                            double d = Math.hypot(dx, dy);
                            // The band runs from 4.2 px inside the radius to 1 px outside it.
                            if (d >= rRing - 4.2 && d <= rRing + 1.0) {
                                // Within 1.1 px of the radius is the bright rim; the rest of the
                                // band is a fainter inner band that fades inward.
                                if (d >= rRing - 1.1) { tier = 0; ka = (1.0 - Math.abs(d - rRing) / 1.1) * fadeR * 0.7647058823529411; }
                                else { tier = 1; ka = (1.0 - ((rRing - d) / 4.2)) * 0.42 * fadeR * 0.5686274509803921; }
                            }
                        }
                        if (tier == curTier && tier != -1) { runW++; aSum += ka; }
                        else {
                            // Each tier flushes with its own colour at the run's mean alpha.
                            if (curTier == 0 && runW > 0) waveBuf.add(icx + runX0, icy + dy, runW, 1, 186, 232, 250, aSum / runW);
                            else if (curTier == 1 && runW > 0) waveBuf.add(icx + runX0, icy + dy, runW, 1, 132, 204, 235, aSum / runW);
                            curTier = tier; runX0 = dx; runW = tier != -1 ? 1 : 0; aSum = ka;
                        }
                    }
                }
            }
            // Short vertical wisps rising from random points around the cell.
            if (t < 0.44f) {
                // Twelve seeded wisps play over the first 0.44 s.
                double u = Math.min(1.0, t / 0.44);
                double fadeU = envelope(u, 0.16, 0.32, 1.0, 1.6) * 0.58;
                for (int s = 0; s < 12; s++) {
                    double ang = rand01(606 + s * 5) * Math.PI * 2.0;
                    double rad = 6.0 + rand01(606 + s * 5 + 1) * 23.0;
                    // Each wisp rises 10 to 16 px over the span, starting 5 px below the cell
                    // centre.
                    double dist = 10.0 + rand01(606 + s * 5 + 2) * 6.0;
                    double bx = cx + Math.cos(ang) * rad + Math.sin(u * 4.5 + s) * 0.60;
                    double by = cy + Math.sin(ang) * rad * 0.88 + 5.0 - u * dist;
                    // Four-pixel vertical streak that fades toward its lower end.
                    for (int dz = 0; dz < 4; dz++) wispBuf.px(bx, by + dz, 190, 236, 252, 0.5098039215686274 * fadeU * (1.0 - dz / 4.0));
                }
            }
            waveBuf.uploadTo(groundWave.quads); wispBuf.uploadTo(quads);
        }
        @Override public void kill() { groundWave.killAndErase(); super.kill(); }
    }

    /* ===================================================================
     * 8. Weightlessness attach/detach: sprite lift, ground shadow, ring and air streaks.
     * =================================================================== */

    private static final WeakHashMap<Char, WeightlessnessAura> WEIGHTLESS_AURAS = new WeakHashMap<>();

    /**
     * Creates or revives the weightlessness aura, in the same way as attachShadowWalk.
     */
    public static void attachWeightlessness(final Char target) {
        if (!canRender() || target == null || target.sprite == null) return;
        Game.runOnRenderThread(() -> {
            if (!canRender() || target.sprite == null || target.sprite.parent == null) return;
            // A live aura is revived rather than duplicated.
            WeightlessnessAura old = WEIGHTLESS_AURAS.get(target);
            if (old != null && old.alive) {
                old.resumeFromExit();
                return;
            }
            WeightlessnessAura aura = new WeightlessnessAura(target);
            WEIGHTLESS_AURAS.put(target, aura);
            GameScene.floorEffect(aura.groundShadow);
            GameScene.effect(aura);
        });
    }

    /**
     * With no aura to fade, the sprite's lift is reset directly, so a detach always leaves the
     * sprite grounded either now or after the fade.
     */
    public static void detachWeightlessness(final Char target) {
        if (target == null || Gdx.app == null) return;
        Game.runOnRenderThread(() -> {
            WeightlessnessAura old = WEIGHTLESS_AURAS.get(target);
            if (old != null) old.requestStop();
            else if (target.sprite != null) target.sprite.lift = 0;
        });
    }

    /**
     * Lifts the host's sprite and draws a shrinking ground shadow, a pulsing ring and rising air
     * streaks. This aura writes sprite.lift itself, so every removal path sets lift back to 0
     * through restoreSprite.
     */
    private static final class WeightlessnessAura extends QuadVfxVisual {
        private final Char host;
        final PixelQuads.Layer groundShadow = new PixelQuads.Layer();
        /**
         * Small buffers: only the shadow, the ring and two four-pixel streaks are drawn.
         */
        private final QuadBuf shadowBuf = new QuadBuf(96);
        private final QuadBuf airBuf = new QuadBuf(32);
        private float time = 0f;
        private volatile boolean stopRequested = false;
        private boolean exiting = false;
        private float exitTime = 0f;
        /**
         * Fade-in and fade-out durations in seconds.
         */
        private static final float FADE_IN_DUR = 0.24f, FADE_OUT_DUR = 0.28f;
        /** Last lift before exiting; the exit eases the sprite down from it. */
        private double lastLiftVal = 0.0;
        WeightlessnessAura(Char host) {
            super(false);
            this.host = host;
            groundShadow.quads.lightMode = false;
            buildFrame(0f);
        }
        void requestStop() { stopRequested = true; }
        void resumeFromExit() {
            stopRequested = false;
            exiting = false;
            exitTime = 0f;
        }

        /**
         * Returns the sprite to the ground; called from each path that ends the aura.
         */
        private void restoreSprite() {
            if (host != null && host.sprite != null) host.sprite.lift = 0;
        }

        @Override public void update() {
            super.update(); if (!alive) return;
            // If the level, host or sprite is gone, the aura grounds the sprite, drops its map
            // entry and removes itself.
            if (Dungeon.level == null || host == null || !host.isAlive()
                    || host.sprite == null || host.sprite.parent == null) {
                restoreSprite();
                WEIGHTLESS_AURAS.remove(host, this);
                groundShadow.killAndErase(); killAndErase(); return;
            }
            // The exit starts from detach or when the Weightlessness buff is gone.
            if (!exiting && (stopRequested || host.buff(Weightlessness.class) == null)) {
                exiting = true; exitTime = 0f;
            }
            float dt = Game.elapsed;
            time += dt;
            if (exiting) {
                exitTime += dt;
                // When the exit fade ends, the sprite is grounded before the aura is removed.
                if (exitTime >= FADE_OUT_DUR) {
                    restoreSprite();
                    WEIGHTLESS_AURAS.remove(host, this);
                    groundShadow.killAndErase(); killAndErase(); return;
                }
            }
            // Passes accumulated time, unlike the shadow aura, which passes the frame delta.
            buildFrame(time);
        }
        private void buildFrame(float t) {
            if (host == null || host.sprite == null) return;
            CharSprite sp = host.sprite;
            // Immovable characters keep lift 0 and get no shadow, but still get the ring and
            // streaks while liftVal stays 0.
            boolean immovable = host.properties().contains(Char.Property.IMMOVABLE);
            shadowBuf.clear(); airBuf.clear();
            // exitFade falls from 1 to 0 over the exit, and wa combines it with the fade-in.
            double exitFade = exiting ? Math.pow(clamp01(1.0 - exitTime / FADE_OUT_DUR), 1.7) : 1.0;
            double wa = smoothstep(0.0, FADE_IN_DUR, t) * exitFade;

            // Lift eases up to 7 over 0.22s, then bobs; on exit it sinks with the fade.
            double liftVal = 0.0;
            if (!immovable) {
                if (!exiting) {
                    if (t < 0.22f) {
                        double u = t / 0.22;
                        // Lift eases up to 7 px over 0.22 s; at u = 0.5 it is 7 * (1 − 0.5^2.6) ≈
                        // 5.85.
                        liftVal = 7.0 * (1.0 - Math.pow(1.0 - u, 2.6));
                    } else {
                        // Gentle bob around the lifted height.
                        liftVal = 7.0 + Math.sin((t - 0.22) * 4.4) * 1.1;
                    }
                    // The latest lift is remembered so the exit sinks from where the sprite
                    // actually is.
                    lastLiftVal = liftVal;
                } else {
                    // During the exit the lift shrinks with the same curve as the visuals.
                    liftVal = lastLiftVal * exitFade;
                }
                // sprite.lift takes whole pixels and is never negative.
                sp.lift = Math.max(0, (int)Math.round(liftVal));
            } else {
                sp.lift = 0;   // Immovable characters are not lifted.
            }
            // A hidden sprite or a near-zero fade uploads empty buffers, but the lift above has
            // already been applied.
            if (!sp.visible || wa <= 0.01) {
                shadowBuf.uploadTo(groundShadow.quads); airBuf.uploadTo(quads); return;
            }
            // Anchor at the bottom centre of the sprite, 1 px up from its lower edge.
            float gx = sp.x + sp.width() * 0.5f, gy = sp.y + sp.height() - 1f;
            int igx = Math.round(gx), igy = Math.round(gy);
            if (!immovable && liftVal > 0.25) {
                // Dark ellipse shadow on the ground that shrinks as the sprite rises.
                double shadowScale = Math.max(0.55, 1.0 - liftVal * 0.05);
                double rxS = 4.2 * shadowScale, ryS = 2.0 * shadowScale;
                double sf = 0.36 * shadowScale * wa;
                for (int dy = -2; dy <= 2; dy++) {
                    int runX = Integer.MIN_VALUE, runW = 0;
                    for (int dx = -5; dx <= 6; dx++) {
                        // Column 6 is always outside and flushes a run ending at column 5.
                        boolean in = dx <= 5 && ((dx * dx) / (rxS * rxS) + (dy * dy) / (ryS * ryS)) <= 1.0;
                        if (in) { if (runX == Integer.MIN_VALUE) runX = dx; runW++; }
                        else if (runX != Integer.MIN_VALUE) {
                            shadowBuf.add(igx + runX, igy + dy, runW, 1, 8, 10, 14, sf);
                            runX = Integer.MIN_VALUE; runW = 0;
                        }
                    }
                }
            }
            if (liftVal > 0.4) {
                // Faint pulsing ring on the ground under the sprite.
                double pulse = 0.85 + 0.15 * Math.sin(liftVal * 0.9);
                double rxC = 5.4 + 0.5 * Math.sin(liftVal * 0.5);
                double ryC = 2.5 + 0.25 * Math.sin(liftVal * 0.5);
                for (int dy = -4; dy <= 4; dy++) {
                    for (int dx = -7; dx <= 7; dx++) {
                        double nd = Math.hypot(dx / rxC, dy / ryC);
                        // Only a band of normalised distance 0.68..1.05 is drawn, and it is
                        // brightest at 0.88.
                        if (nd < 0.68 || nd > 1.05) continue;
                        double ringK = 1.0 - Math.abs(nd - 0.88) / 0.2;
                        if (ringK > 0.0) {
                            shadowBuf.px(igx + dx, igy + dy, 145, 205, 228, 0.18823529411764706 * ringK * wa * pulse);
                        }
                    }
                }
            }
            if (liftVal > 0.4) {
                // Two air streaks rising beside the sprite.
                double seedOff = (host.id() & 31) * 0.17;
                for (int i = 0; i < 2; i++) {
                    double period = 0.72;
                    // Each streak loops every 0.72 s, and the second runs half a period behind the
                    // first.
                    double phase = ((t + i * 0.36 + seedOff) % period) / period;
                    double alphaP = envelope(phase, 0.20, 0.42, 1.0, 1.65) * wa;
                    if (alphaP <= 0.02) continue;
                    double side = i == 0 ? -3.4 : 3.4;
                    double sway = Math.sin(phase * Math.PI * 1.4 + seedOff);
                    double wxHead = gx + side + sway * 0.7;
                    // Streak heads rise from the sprite's base by the lift plus 6.5 px over each
                    // cycle.
                    double wyHead = gy - 1.0 - phase * (liftVal + 6.5);
                    // Four-pixel streak, brightest at the head.
                    for (int seg = 0; seg < 4; seg++) {
                        double u = seg / 3.0;
                        // The head segment is brightest, and the tail fades to 28% of it.
                        double aSeg = alphaP * (1.0 - u * 0.72) * 0.36;
                        double wx = wxHead - sway * (u * 0.35);
                        double wy = wyHead + seg;
                        airBuf.px(wx, wy, 172, 226, 246, 0.8627450980392157 * aSeg);
                    }
                }
            }
            shadowBuf.uploadTo(groundShadow.quads); airBuf.uploadTo(quads);
        }
        /**
         * Kill grounds the sprite and removes the floor layer before the base kill.
         */
        @Override public void kill() { restoreSprite(); groundShadow.killAndErase(); super.kill(); }
        /**
         * Destroy also grounds the sprite and removes the map entry only if it still points to
         * this aura.
         */
        @Override public void destroy() { restoreSprite(); WEIGHTLESS_AURAS.remove(host, this); super.destroy(); }
    }
}
