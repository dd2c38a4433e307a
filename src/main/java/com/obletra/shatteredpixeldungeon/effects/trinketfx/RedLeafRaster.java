package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * Shared base for the red-leaf trinket effects ({@link Idle}, {@link Lifesteal}
 * and {@link Revive}): palette, a seeded RNG, a stateless hash, fixed-step
 * (60 Hz) simulation stepping, a small petal blitter and a petal particle
 * buffer.
 */
public abstract class RedLeafRaster extends TrinketFxRaster {

    /**
     * The palette shared by all three effects. Idle, Lifesteal and Revive refer to these names, so
     * a change here recolours every red-leaf effect.
     */
    public static final int P1 = 0xff4a3a, P2 = 0xa8182a, HL = 0xffc2b0,
            DK = 0x5a0a14, GLD = 0xffd27a, WHITE = 0xffffff, BLK = 0x0c0608;
    public static final double DT = 1.0 / 60.0;

    // — seeded RNG ——————————————————————————————————————————————————————————
    private long seed, rng;

    /**
     * Reseeding with the same value replays the same rnd() sequence. advance() relies on this when
     * it rewinds and re-steps the sim.
     */
    protected final void seed(long s) { seed = s; rng = s * 0x9E3779B97F4A7C15L + 7146057691288625177L; }
    protected final void reseed() { seed(seed); }
    protected final double rnd() {
        rng = rng * 6364136223846793005L + 1442695040888963407L;
        // The top 53 bits of the state, scaled by 2^-53, give a value in [0, 1). The result is
        // never 1.
        return (rng >>> 11) * (1.0 / (1L << 53));
    }
    protected final double uniform(double a, double b) { return a + (b - a) * rnd(); }

    /** Stateless hash in [0, 1) — the same (a, b) always gives the same value. */
    protected static double hash(int a, int b) {
        // hash() has no state, unlike rnd(). draw() code can call it on any frame without shifting
        // the seeded sequence the sim depends on.
        long h = ((long) a) * 0x9E3779B97F4A7C15L
                ^ ((long) b + 0x7F4A7C15L) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 31; h *= 0x94D049BB133111EBL; h ^= h >>> 29;
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    // — tick stepping: 60 Hz steps regardless of frame rate ———————————————
    protected abstract void resetSim();
    protected abstract void simStep(int k);

    private int simFrame = -1;

    /** Advance the 60 Hz simulation to cover frame time {@code t}; rewinds
     *  (seeded re-roll + {@link #resetSim}) if {@code t} moved backwards.
     *  Returns the 60 Hz frame index. */
    protected final int advance(double t) {
        // The 1e-9 nudge makes a t of exactly k/60 map to frame k even when t*60 lands just below
        // k. Without it, frames would be skipped or doubled.
        int f = (int) Math.floor(t * 60.0 + 1e-9);
        // When t moves backwards, the sim is replayed from frame 0 rather than stepped in reverse.
        // The replay only matches the first run if resetSim() reseeds.
        if (f < simFrame) { resetSim(); simFrame = -1; }
        while (simFrame < f) simStep(++simFrame);
        return f;
    }

    /** Rewind to frame -1; the next {@link #draw(double)} call replays the
     *  sim from its seed. Use after changing the sim's inputs. */
    protected final void restart() { resetSim(); simFrame = -1; }

    // — pixel scatter: 1×1 fill quads at a floored position ————————————————
    protected final void gp(double cx, double cy, int col, double a) {
        // Flooring snaps fractional positions to whole pixels. For example, a position of (3.7,
        // -0.2) fills pixel (3, -1).
        quad(Math.floor(cx), Math.floor(cy), 1, 1, col, a);
    }

    /** Flat-shaded petal: a five-pixel spine along {@code ang}, dark at the
     *  tail and highlighted at the tip when the front faces the camera; when
     *  {@code flip} turns it face-on ({@code |cos| > .55}) a second row widens
     *  the body. The back side uses the darker red. */
    protected final void petal(double cx, double cy, double flip, double ang, double a) {
        if (a <= 0) return;
        // Only the sign and size of cos(flip) matter here. For example, flip = 0 gives the face-on
        // front, and flip = π gives the face-on back.
        final double c = Math.cos(flip), w = Math.abs(c);
        final boolean front = c > 0;
        final double dx = Math.cos(ang), dy = Math.sin(ang);
        final int col = front ? P1 : P2;
        for (int t = -2; t <= 2; t++) {
            double px = cx + dx * t, py = cy + dy * t;
            int base = front && t == 2 ? HL : t == -2 ? DK : col;
            gp(px, py, base, a);
            // The extra pixel sits at the perpendicular offset (-dy, dx). It is drawn only on the
            // three middle spine pixels and at 90% of the alpha.
            if (w > .55 && Math.abs(t) <= 1) { // widen perpendicular when face-on
                gp(px - dy, py + dx, front ? col : DK, a * .9);
            }
        }
    }

    protected static double clamp01(double t) { return t < 0 ? 0 : t > 1 ? 1 : t; }

    // — petal particle buffer: struct-of-arrays ——————————————————————————————
    public static final class Petals {
        public final int cap;
        public int n;
        public final double[] x, y, vx, vy,
                ph, om, amp,    // sway phase/rate, sway amplitude
                flip, spin,     // face-flip phase/rate (radians per sec)
                base, age, life;
        public final double[] tilt, floor; public final int[] rest; // settling on the floor

        /**
         * All arrays have length cap. n counts the live petals in slots 0..n-1, and resetting n to
         * 0 empties the buffer without clearing the arrays.
         */
        public Petals(int cap) {
            this.cap = cap;
            x = new double[cap]; y = new double[cap];
            vx = new double[cap]; vy = new double[cap];
            ph = new double[cap]; om = new double[cap]; amp = new double[cap];
            flip = new double[cap]; spin = new double[cap]; base = new double[cap];
            age = new double[cap]; life = new double[cap];
            tilt = new double[cap]; floor = new double[cap]; rest = new int[cap];
        }

        /** Spawn one petal; returns its index, or -1 at cap. Tumble and
         *  lifetime are rolled from fixed ranges. */
        int spawn(RedLeafRaster r, double px, double py, double pvx, double pvy) {
            if (n >= cap) return -1;
            // Each spawn consumes eight random draws in a fixed order. Reordering or adding draws
            // changes every later value in the seeded replay.
            int i = n++;
            x[i] = px; y[i] = py; vx[i] = pvx; vy[i] = pvy;
            ph[i] = r.uniform(0, 6.28);
            om[i] = r.uniform(4.5, 7.0);
            amp[i] = r.uniform(6, 11);
            flip[i] = r.uniform(0, 6.28);
            spin[i] = r.uniform(5, 9);
            // The spin direction is a coin flip, so the spin magnitude is 5–9 rad/s either way.
            if (r.rnd() < 0.5) spin[i] = -spin[i];
            base[i] = r.uniform(-0.5, 0.5);
            age[i] = 0;
            life[i] = r.uniform(1.6, 2.6);
            tilt[i] = base[i]; floor[i] = 0; rest[i] = 0;
            return i;
        }

        /** Advance one in-flight petal by one 60 Hz step: flip tumble,
         *  wind/gravity easing, sinusoidal sway + flutter lift. Resting is
         *  left to the caller. */
        void step(int i, double wind, double grav) {
            age[i] += DT;
            ph[i] += om[i] * DT;
            // The flip rate is scaled between half and full spin as the sway phase moves, so the
            // tumble visibly speeds up and slows down.
            flip[i] += spin[i] * DT * (0.5 + 0.5 * Math.abs(Math.sin(ph[i])));
            // vx eases toward the wind at 1.6 per second, and vy eases toward grav at 2.2 per
            // second. These are exponential approaches, not direct assignments.
            vx[i] += (wind - vx[i]) * 1.6 * DT;
            vy[i] += (grav - vy[i]) * 2.2 * DT;
            double fx = amp[i] * om[i] * Math.cos(ph[i]) * 0.25;
            // lift is never positive, so the flutter only ever pushes upward on screen, against
            // gravity.
            double lift = -Math.abs(Math.cos(ph[i])) * 4.0;
            x[i] += (vx[i] + fx) * DT;
            y[i] += (vy[i] + lift) * DT;
            tilt[i] = base[i] + 0.75 * Math.sin(ph[i]);
        }
    }

    // =========================================================================
    //  IDLE — two petals circling near the wearer, half a loop apart. Runs
    //  until removed: duration() is Double.MAX_VALUE.
    // =========================================================================
    public static final class Idle extends RedLeafRaster {

        /**
         * The phase advances 0.05 per 60 Hz frame, which is 3 rad/s, so one loop takes 2π/3 ≈ 2.09
         * s.
         */
        public static final double PERIOD  = 2.0 * Math.PI / 3.0;
        public static final double FADE_IN = 0.15;

        private double hx, hy;
        public double shown = 1;               // fade-in progress, set by the caller

        public void reset(double heroCx, double heroCy) { hx = heroCx; hy = heroCy; }

        @Override public double duration() { return Double.MAX_VALUE; } // runs until removed
        @Override protected void resetSim() {}
        @Override protected void simStep(int k) {}

        @Override protected void draw(double t) {
            final double f = t * 60.0;         // time in 60 Hz frames
            // Alpha reaches its full 0.9 once shown hits 0.15, and stays clamped at that value
            // after.
            final double a = 0.9 * clamp01(shown / FADE_IN);
            for (int k = 0; k < 2; k++) {
                // Adding π to the phase puts the second petal on the opposite side of the loop.
                final double ph = f * 0.05 + k * Math.PI;
                petal(hx + Math.sin(ph) * 8, hy - 2 + Math.sin(ph * 2) * 2,
                        f * 0.15 + k, 0.6 * Math.cos(ph), a);
            }
        }
    }

    // =========================================================================
    //  LIFESTEAL — petals burst from the enemy, drift with the wind, settle on
    //  the floor and fade; a few mist specks fly to the hero, and a short
    //  rising sparkle plays over the hero. A kill spawns more, faster petals.
    // =========================================================================
    public static final class Lifesteal extends RedLeafRaster {

        public static final int   MIST     = 6;
        public static final double MAX_FALL = 4.2;   // airborne fade starts here...
        public static final double FALL_FADE = 0.4;
        public static final int   LIE = 50, LIE_FADE = 40; // ...settled petals fade after LIE frames

        /**
         * The capacity of 22 equals the kill storm's petal count. A larger storm would make
         * spawn() return -1, and spawnStorm() would index the arrays with -1.
         */
        private final Petals pet = new Petals(22);
        private final double[] mx = new double[MIST], my = new double[MIST];
        private double ex, ey, hx, hy;
        private int dir = 1;
        private boolean kill;
        private long seedValue;

        public void reset(long seed, double enemyCx, double enemyCy,
                          double heroCx, double heroCy, int dir, boolean kill) {
            this.seedValue = seed;
            this.ex = enemyCx; this.ey = enemyCy;
            this.hx = heroCx; this.hy = heroCy;
            // Any negative dir becomes -1, and 0 or any positive dir becomes +1.
            this.dir = dir >= 0 ? 1 : -1;
            this.kill = kill;
            restart(); // next draw() replays the 60 Hz sim from the new seed
        }

        /** Re-anchor the mist target as the hero moves; takes effect on the
         *  next {@link #draw(double)}. */
        public void hero(double heroCx, double heroCy) { hx = heroCx; hy = heroCy; }

        // — accessors ——————————————————————————————————————————————————————
        public int petalCount() { return pet.n; }
        public Petals petals() { return pet; }
        public boolean kill() { return kill; }

        @Override public double duration() {
            // 0.3 + max(4.6, 5.7) + 0.05 = 6.05 s.
            return 0.3 + Math.max(MAX_FALL + FALL_FADE, 5.7) + 0.05;
        }

        @Override public boolean hasGround() { return true; } // petals settle on the floor

        @Override protected void resetSim() {
            seed(seedValue);
            pet.n = 0;
        }

        @Override protected void simStep(int k) {
            if (k == 0) spawnStorm();
            // The wind swings between 8 and 28 px/s in the hit direction.
            final double wind = dir * (18 + 10 * Math.sin((k + 24) * 0.03));
            for (int i = 0; i < pet.n; i++) {
                // A negative age is a spawn delay. The petal does not move and has alpha 0 until
                // its age counts up past 0.
                if (pet.age[i] < 0) { pet.age[i] += DT; continue; } // delayed spawn
                if (pet.rest[i] == 0) {
                    pet.step(i, wind, 17);
                    // once it has flown a little and reached its floor, settle
                    if (pet.age[i] > 0.35 && pet.y[i] >= pet.floor[i]) {
                        pet.rest[i] = 1; pet.y[i] = pet.floor[i];
                        pet.tilt[i] = uniform(-0.3, 0.3);
                        pet.flip[i] = rnd() < 0.6 ? 0 : Math.PI;
                        // life is reused here to hold the landing alpha. A petal that lands after
                        // its fall fade began keeps that dimmer alpha.
                        pet.life[i] = fallAlpha(i); // keep the alpha it landed with
                    }
                } else pet.rest[i]++;
            }
        }

        private void spawnStorm() {
            for (int k = 0, n = kill ? 22 : 10; k < n; k++) {
                double a = uniform(-2.6, -0.5),
                       s = uniform(18, 40) * (kill ? 1.4 : 1);
                double px = ex + uniform(-4, 4), py = ey + uniform(-7, 3);
                // thrown up and in the hit direction
                int i = pet.spawn(this, px, py,
                        dir * (Math.cos(a) * s + 12), Math.sin(a) * s);
                // The floor is up to 22 px below the enemy centre, which spreads out where petals
                // land.
                pet.floor[i] = ey + uniform(0, 22);
                pet.rest[i] = 0;
                pet.age[i] = -uniform(0, kill ? 0.3 : 0.12); // delayed spawn
            }
            for (int k = 0; k < MIST; k++) {
                mx[k] = ex + uniform(-3, 3);
                my[k] = ey + uniform(-5, 2);
            }
        }

        /** Petal alpha: 0 before it spawns, the fall fade while airborne, then
         *  the landing alpha fading out after {@link #LIE} settled frames. */
        public double petalAlpha(int i) {
            if (pet.age[i] < 0) return 0;
            if (pet.rest[i] == 0) return fallAlpha(i);
            // A settled petal holds its landing alpha for 50 frames, then fades to 0 over 40 more.
            // It is invisible 90 frames (1.5 s) after landing.
            return pet.life[i] * (1 - clamp01((pet.rest[i] - LIE) / (double) LIE_FADE));
        }

        private double fallAlpha(int i) {
            // Airborne alpha is 1 up to age 4.2 s and falls linearly to 0 at 4.6 s.
            return 1 - clamp01((pet.age[i] - MAX_FALL) / FALL_FADE);
        }

        @Override protected void draw(double t) {
            final int k = advance(t); // 60 Hz steps

            if (on(2))
                for (int i = 0; i < MIST; i++) {
                    // Speck i flies from frame 1.5i − 1 to 1.5i + 13. The last speck, i = 5,
                    // arrives by frame 20.5.
                    final double q = (k + 1 - i * 1.5) / 14; // staggered flights
                    if (q < 0 || q > 1) continue;
                    final double e = q * q; // accelerate into the hero
                    gp(mx[i] + (hx - mx[i]) * e,
                            my[i] + (hy - 1 - my[i]) * e - Math.sin(Math.PI * q) * 4,
                            P1, .8);
                    gp(mx[i] + (hx - mx[i]) * e + 1,
                            my[i] + (hy - 1 - my[i]) * e - Math.sin(Math.PI * q) * 4,
                            P2, .4);
                }

            for (int i = 0; i < pet.n; i++) {
                final double a = petalAlpha(i);
                if (a > 0 && on(pet.rest[i] > 0 ? 1 : 2))
                    petal(pet.x[i], pet.y[i], pet.flip[i], pet.tilt[i], a);
            }

            if (on(2) && k >= 8 && k < 34) {
                // The sparkle runs for 26 frames. With n from 0 to 25, its alpha falls from 1 to
                // 1/26.
                final int n = k - 8;
                for (int i = 0; i < 6; i++) {
                    double y = hy + 5 - (n * 0.9 + i * 4) % 18,
                            xx = hx + Math.sin(i * 2.1 + n * 0.15) * 5;
                    gp(xx, y, i % 2 == 1 ? HL : P1, 1 - n / 26.0);
                }
            }
        }

        /**
         * Tint strength: 0.45 at frame 6, fading linearly to 0 by frame 20,
         * 0 otherwise. Pure function of t.
         */
        public static float tint(double t) {
            final int k = (int) Math.floor(t * 60.0 + 1e-9);
            // At frame 6 the tint is 0.45, and at frame 19 it is 0.45 × 1/14 ≈ 0.032.
            return k >= 6 && k < 20 ? (float) (0.45 * (1 - (k - 6) / 14.0)) : 0F;
        }
    }

    // =========================================================================
    //  REVIVE — petals spiral in around the wearer under a darkening vignette,
    //  then burst outward at BURST_FRAME with a white ring.
    // =========================================================================
    public static final class Revive extends RedLeafRaster {

        public static final int COCOON = 26, BURST = 36, BURST_FRAME = 42;
        /**
         * The capacity equals BURST, the exact number spawned at the burst. resetSim() empties the
         * buffer before every replay.
         */
        private final Petals pet = new Petals(BURST);
        private double hx, hy, bx, by;
        private int s;
        private long seedValue;

        // Visible area (left, top, width, height) used by the vignette and the
        // wreath's start radius; defaults to a PROTO_W × PROTO_H view.
        private double vl = 0, vt = 0, vw = PROTO_W, vh = PROTO_H;
        public static final double PROTO_W = 144, PROTO_H = 96, PROTO_BAR = 10;

        public void reset(long seed, double heroCx, double heroCy, int side) {
            this.seedValue = seed;
            this.hx = heroCx; this.hy = heroCy; this.s = side;
            restart(); // next draw() replays the 60 Hz sim from the new seed
        }

        /** Re-anchor on the hero; the burst takes the hero position at
         *  {@link #BURST_FRAME}. */
        public void hero(double heroCx, double heroCy) { hx = heroCx; hy = heroCy; }

        /** Set the visible area; width and height are at least 1. */
        public void view(double left, double top, double w, double h) {
            // A minimum of 1 keeps ry and rowH positive, so the vignette never divides by zero or
            // loops with a step of 0.
            vl = left; vt = top; vw = Math.max(1, w); vh = Math.max(1, h);
        }

        public Petals petals() { return pet; }
        /**
         * 202 frames / 60 = 3.3667 s. The burst at frame 42 plus the longest petal life of 2.6 s
         * (156 frames) ends around frame 198, inside this window.
         */
        @Override public double duration() { return 3.3666666666666667; }

        /** Letterbox bar height: rises 2 px per frame up to 10 over [0,48),
         *  falls 1 px per frame over [48,58), 0 otherwise. */
        public static double letterbox(int k) {
            // The bar reaches 10 at frame 5 and holds until frame 47.
            if (k >= 0 && k < 48) return Math.min(10, k * 2);
            if (k >= 48 && k < 58) return 10 - (k - 48);
            return 0;
        }

        /** Tint strength: 0.5 at frame 42, fading linearly to 0 by frame 58,
         *  0 otherwise. Pure function of t. */
        public static float tint(double t) {
            final int k = (int) Math.floor(t * 60.0 + 1e-9);
            return k >= 42 && k < 58 ? (float) (0.5 * (1 - (k - 42) / 16.0)) : 0F;
        }

        public static int frameOf(double t) { return (int) Math.floor(t * 60.0 + 1e-9); }

        @Override protected void resetSim() {
            seed(seedValue);
            pet.n = 0;
        }

        @Override protected void simStep(int f) {
            if (f == BURST_FRAME) { // burst: a ring of petals flung outward
                // The burst origin is fixed here. Later calls to hero() move the wreath but not
                // the ring or the burst petals.
                bx = hx; by = hy;
                for (int k = 0; k < BURST; k++) {
                    double a = 2 * Math.PI * k / BURST,
                            v = uniform(60, 110) * (k % 6 == 0 ? 1.3 : 1);
                    pet.spawn(this,
                            bx + Math.cos(a) * 8, by - 1 + Math.sin(a) * 6,
                            Math.cos(a) * v, Math.sin(a) * v * 0.8 - 20);
                }
            }
            // Gravity is 12 with no wind, so burst petals only slow and sag.
            for (int i = 0; i < pet.n; i++) pet.step(i, 0, 12);
        }

        /** Elliptical vignette around the hero over the visible area: black
         *  bands whose alpha steps up by 0.05 per level from normalised
         *  distance 0.35 outward, capped at 0.6, solid beyond the last level.
         *  Each row is filled as horizontal spans, left side then right side. */
        private void vignette() {
            final int nLev = 12;
            final double band = 0.05, mid0 = 0.35,
                    rx = 70 * vw / PROTO_W, ry = 45 * vh / PROTO_H;
            // Row height grows with the view so there are always about 96 rows. For example, vh =
            // 200 gives rows 3 px high.
            final int rowH = Math.max(1, (int) Math.ceil(vh / PROTO_H));
            final int x0 = (int) Math.floor(vl) - 2;
            final int x1 = (int) Math.ceil(vl + vw) + 2;
            final int y0 = (int) Math.floor(vt) - 2;
            final int y1 = (int) Math.ceil(vt + vh) + 2;
            for (int y = y0; y < y1; y += rowH) {
                final double dy = (y + rowH * 0.5 - hy) / ry, dy2 = dy * dy;
                int hole = x0;
                // left side: outermost level first, moving inward
                for (int lev = nLev; lev >= 0; lev--) {
                    final double dd = mid0 + band * lev;
                    // Each level fills from the current hole edge to its own curve. The band
                    // between curves lev+1 and lev therefore takes level lev's alpha.
                    final int nxt = boundary(dd, dy2, rx, -1);
                    if (nxt > hole) {
                        quad(hole, y, Math.min(nxt, x1) - hole, rowH, BLK,
                                Math.min(.6, .025 + .05 * lev));
                        hole = Math.min(nxt, x1);
                    }
                }
                // right side: innermost level first, moving outward
                int start = Math.max(hole, boundary(mid0, dy2, rx, 1));
                for (int lev = 0; lev <= nLev; lev++) {
                    final int right = lev == nLev ? x1 // solid beyond the last curve
                            : boundary(mid0 + band * (lev + 1), dy2, rx, 1);
                    final int end = Math.min(right, x1);
                    if (end > start) {
                        // This matches the left side: the band between curves lev and lev+1 uses
                        // alpha .025 + .05·lev.
                        quad(start, y, end - start, rowH, BLK, levelAlpha(lev));
                        start = end;
                    }
                }
            }
        }

        /** α for level {@code lev}: {@code .025 + .05*lev}, capped at .6. */
        private static double levelAlpha(int lev) {
            return lev >= 12 ? .6 : Math.min(.6, .025 + .05 * lev);
        }

        /** Horizontal position of the ellipse of normalised distance
         *  {@code dd} on a row with normalised {@code dy2}; {@code s} = +1
         *  right, −1 left. Rows outside the ellipse give the hero's x. */
        private int boundary(double dd, double dy2, double rx, int s) {
            final double q = dd * dd - dy2;
            // For example, dd = 0.35 on the hero's row with rx = 70 gives hx ± 24.5, which rounds
            // to the nearest pixel.
            return q <= 0 ? (int) Math.rint(hx) : (int) Math.rint(hx + s * rx * Math.sqrt(q));
        }

        @Override protected void draw(double t) {
            final int k = advance(t); // 60 Hz steps
            // The vignette is drawn before the petals so it stays underneath them.
            if (k >= 1 && k < 48) vignette(); // under the petals

            // the wreath: petals spiralling in toward the hero
            if (k < BURST_FRAME) {
                // The start radius is 60 px, scaled with view width up to 2.5×, which is 150 px
                // for a view 360 or more wide.
                final double r0 = 60 * Math.max(1, Math.min(2.5, vw / PROTO_W));
                for (int i = 0; i < COCOON; i++) {
                    final double t0 = i * 0.5; // staggered start
                    if (k < t0) continue;
                    // Petal i starts at frame 0.5i and eases in over 18 frames from r0 + 8 to 8
                    // px. The last petal, i = 25, arrives at frame 30.5.
                    final double q = clamp01((k - t0) / 18);
                    final double e = 1 - (1 - q) * (1 - q); // ease out
                    // The factor 3.1 spreads the 26 petals over about three turns instead of one
                    // even circle.
                    final double a = i * 2 * Math.PI / COCOON * 3.1 + k * 0.18;
                    final double rr = r0 * (1 - e) + 8 + 1.5 * Math.sin(k * 0.3 + i);
                    petal(hx + Math.cos(a) * rr, hy - 1 + Math.sin(a) * rr * 0.75,
                            a * 2 + k * 0.3, a + Math.PI / 2, 1);
                }
                // blade on the given side (none when s == 0), until frame 40
                if (s != 0 && k < 40) {
                    final double bxx = hx + 10 * s;
                    for (int i = 0; i < 7; i++) // white slanted stroke
                        gp(bxx + i * .4 * s, hy - 6 + i * 1.6, WHITE, 1);
                    if (k % 3 == 0) // gold sparks behind the blade
                        for (int i = 0; i < 3; i++)
                            gp(bxx - s * (1 + 3 * hash(k, i * 2)),
                                    hy - 2 + (hash(k, i * 2 + 1) * 8 - 4), GLD, 1);
                }
                // gold ring around the hero brightening from frame 30
                if (k >= 30) {
                    // Brightness rises from 0 at frame 30 to 11/12 at frame 41. It stops at frame
                    // 42, when the burst takes over.
                    final double g = (k - 30) / 12.0;
                    for (int i = 0; i < 16; i++)
                        gp(hx + Math.cos(Math.PI * i / 8) * 6,
                                hy - 1 + Math.sin(Math.PI * i / 8) * 5, GLD, g);
                }
            }

            // the burst ring: expands and fades over 8 frames
            if (k >= BURST_FRAME && k < BURST_FRAME + 8) {
                // The radius grows 7 px per frame, from 6 to 55. The alpha drops from 1 to 1/8.
                final double rr = 6 + (k - BURST_FRAME) * 7, a = 1 - (k - BURST_FRAME) / 8.0;
                for (int i = 0; i < 90; i++)
                    gp(bx + Math.cos(2 * Math.PI * i / 90) * rr,
                            by - 1 + Math.sin(2 * Math.PI * i / 90) * rr * 0.75, WHITE, a);
            }

            for (int i = 0; i < pet.n; i++) { // burst petals: fade over the last 0.5 s of life
                if (pet.age[i] >= pet.life[i]) continue;
                petal(pet.x[i], pet.y[i], pet.flip[i], pet.tilt[i],
                        1 - clamp01((pet.age[i] - pet.life[i] + 0.5) / 0.5));
            }
        }
    }

}
