package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * Crystal Shell geometry: a rippling elliptical ring with thin-film interior
 * colouring, a flash at the hit point and a small cast mark, emitted as
 * additive quads ({@link #add}) and normal-blend quads ({@link #norm}).
 *
 * <h3>Timeline (sim ticks, 60 per second)</h3>
 * <pre>
 *   Th     = π·easeOut(sim/11) + 1e-3        ring forms around from the hit side
 *   breath = 0.26·easeOut((sim−46)/18) on [46,64)   ring swells outward
 *   fade   = 1 − sm(48,64, sim)               ring dissolves
 * </pre>
 * 64 sim ticks = {@link #DURATION} seconds.
 */
public final class CrystalShellGeom {

    /* ---------- timing constants ---------- */
    public static final double SIM = 60.0;
    public static final double RX = 11.0, RY = 11.8;
    public static final double TW = 11.0;
    public static final double BR = 46.0;
    public static final double END = 64.0;
    /**
     * 64 / 60 is about 1.067 seconds.
     */
    public static final double DURATION = END / SIM;

    /* ---------- vertex grid ---------- */
    public static final int SEGS = 96;
    // Rows inside the ring as fractions of the radius (ρ), then rows offset
    // in pixels from the rim.
    private static final double[] ROW_RHO = {0.0, 0.3, 0.5, 0.65};
    /**
     * Pixel offsets from the rim, negative inside, kept ascending because emitGrid joins each row
     * to the next. With Ravg about 11.4, -2.6 gives ρ ≈ 0.77, which continues on from the last ρ
     * row of 0.65.
     */
    private static final double[] ROW_E = {
        -2.6, -2.25, -1.95, -1.7, -1.45, -1.2, -1.0, -0.8, -0.6, -0.4, -0.2,
        0.0, 0.2, 0.4, 0.6, 0.78, 0.95, 1.12, 1.35, 1.7, 2.2, 2.9, 3.6
    };
    /**
     * 4 + 23 = 27 rows.
     */
    public static final int ROWS = ROW_RHO.length + ROW_E.length;
    /** Floats per vertex: x, y, u, v, r, g, b, a. */
    public static final int STRIDE = 8;

    /* ---------- palette (0..1) ---------- */
    private static final double[] ICE_W = {1.0, 1.0, 1.0};
    private static final double[] ICE_L = {0.8313725490196079, 0.984313725490196, 1.0};
    private static final double[] ICE = {0.4980392156862745, 0.9137254901960784, 1.0};
    private static final double[] BOLT_C = {0.9490196078431372, 0.7137254901960784, 1.0};
    private static final double[] BOLT_M = {0.7607843137254902, 0.3607843137254902, 1.0};
    public static final int ICE_L_RGB = 0xD4FBFF;

    private static final double TAU = 2 * Math.PI;

    /* ---------- output buffers ---------- */
    public final float[] add;
    public int addCount;
    public final float[] norm;
    public int normCount;

    /* ---------- hit state ---------- */
    public double hitX, hitY;
    private double cx, cy;
    private double th0;
    private double dirX = 1, dirY = 0;

    /* ---------- scratch ---------- */
    private final double[] cosT = new double[SEGS];
    private final double[] sinT = new double[SEGS];
    private final double[] gx = new double[SEGS * ROWS];
    private final double[] gy = new double[SEGS * ROWS];
    private final double[] gr = new double[SEGS * ROWS];
    private final double[] gg = new double[SEGS * ROWS];
    private final double[] gb = new double[SEGS * ROWS];

    private static final int GLOW_SEGS = 16;
    private static final double[] GLOW_D = {0.0, 0.5, 1.0, 1.6, 2.4};
    private static final int STREAK_N = 7;
    private static final double[] STREAK_C = {-0.5, -1.0, 0.0, 1.0, 0.5};
    private final double[] sx = new double[GLOW_SEGS * GLOW_D.length];
    private final double[] sy = new double[GLOW_SEGS * GLOW_D.length];
    private final double[] sr = new double[GLOW_SEGS * GLOW_D.length];
    private final double[] sg = new double[GLOW_SEGS * GLOW_D.length];
    private final double[] sb = new double[GLOW_SEGS * GLOW_D.length];

    // Surface grid, three glows and two streaks per frame.
    public static final int MAX_ADD_QUADS =
        SEGS * (ROWS - 1) + 3 * GLOW_SEGS * (GLOW_D.length - 1) + 2 * (STREAK_N - 1) * (STREAK_C.length - 1);
    /**
     * The cast mark writes 7 of these 8 quads.
     */
    public static final int MAX_NORM_QUADS = 8;

    public CrystalShellGeom() {
        // Each quad is four vertices of STRIDE floats.
        add = new float[MAX_ADD_QUADS * 4 * STRIDE];
        norm = new float[MAX_NORM_QUADS * 4 * STRIDE];
        for (int i = 0; i < SEGS; i++) {
            // Starts at -π, matching angleOf and the angle used in frame, so cosT[i] and sinT[i]
            // belong to column i.
            double th = -Math.PI + TAU * i / SEGS;
            cosT[i] = Math.cos(th);
            sinT[i] = Math.sin(th);
        }
    }

    /**
     * Aims the hit at direction (dx, dy) from the centre; a zero or invalid
     * direction falls back to east.
     */
    public void reset(double dx, double dy) {
        double l = Math.sqrt(dx * dx + dy * dy);
        // The negated test also catches a NaN length.
        if (!(l > 1e-6)) { dx = 1; dy = 0; l = 1; }
        dirX = dx / l;
        dirY = dy / l;
        // Parametric ellipse angle whose point (RX·cos, RY·sin) lies on the ray along (dirX,
        // dirY). This uses the unbreathed radii.
        th0 = Math.atan2(dirY / RY, dirX / RX);
        hitX = RX * Math.cos(th0);
        hitY = RY * Math.sin(th0);
    }

    /**
     * Applies a precomputed hit angle, hit point and direction instead of
     * deriving them from a direction.
     */
    public void resetAngle(double th0, double hitX, double hitY, double dirX, double dirY) {
        // Nothing is normalised here. The cast mark rotates by dirX and dirY, so a non-unit
        // direction scales it.
        this.th0 = th0; this.hitX = hitX; this.hitY = hitY;
        this.dirX = dirX; this.dirY = dirY;
    }

    /** Current hit angle. */
    public double hitAngle() { return th0; }

    /**
     * Hero tint strength: 0.28 for [0,1), 0.14 for [1,2), otherwise 0.
     */
    public static float heroTint(double sTime) {
        if (sTime < 0) return 0f;
        if (sTime < 1.0) return 0.28f;
        if (sTime < 2.0) return 0.14f;
        return 0f;
    }

    /* ---------- math primitives ---------- */
    static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    /**
     * e0 may exceed e1 and then gives a falling ramp. e0 must differ from e1.
     */
    static double sm(double e0, double e1, double x) {
        double t = clamp01((x - e0) / (e1 - e0));
        return t * t * (3 - 2 * t);
    }
    /**
     * Cubic ease-out, for example t = 0.5 gives 0.875.
     */
    static double easeOut(double t) { t = clamp01(t); double u = 1 - t; return 1 - u * u * u; }
    /**
     * Java % keeps the dividend's sign, so a negative remainder is shifted up, giving a result in
     * [-π, π).
     */
    static double wrap(double a) {
        double r = (a + Math.PI) % TAU; if (r < 0) r += TAU; return r - Math.PI;
    }
    // Cosine palette, channels phase-shifted by 0, 0.33 and 0.67; floor 0.45, amplitude 0.55.
    static void hue(double h, double[] out) {
        for (int c = 0; c < 3; c++) {
            double base = 0.5 + 0.5 * Math.cos(TAU * (h + (c == 0 ? 0.0 : c == 1 ? 0.33 : 0.67)));
            // Each channel lies in 0.45..1.0.
            out[c] = 0.45 + 0.55 * base;
        }
    }
    // Thin-film interference colour for optical thickness d (nm) at red,
    // green and blue wavelengths; faded in over d = 30..150, 15% floor.
    private static final double[] LAMBDA = {650.0, 532.0, 450.0};
    static void film(double d, double[] out) {
        // Zero for d ≤ 30, so the film colour lies in 0..1 and never below 0.15 only once fully
        // faded in.
        double w = sm(30, 150, d);
        for (int c = 0; c < 3; c++) {
            double s = Math.sin(2.66 * Math.PI * d / LAMBDA[c]);
            out[c] = w * (0.85 * s * s + 0.15);
        }
    }

    /**
     * Scratch state is shared, so one instance must not run frame from two threads at once.
     */
    private final double[] tmpA = new double[3], tmpB = new double[3], tmpF = new double[3];

    /** Animation state of the last {@link #frame} call. */
    public double dent, breath, fade, Atr, As, Th;

    // Per-column outputs (valid between frame() calls).
    private double[] offA = new double[SEGS], waveA = new double[SEGS];
    public double offsetAt(int i) { return offA[i]; }
    public double waveAt(int i) { return waveA[i]; }
    public static double angleOf(int i) { return -Math.PI + TAU * i / SEGS; }

    /**
     * @param sim sim ticks, drawn on [0, 64)
     * @param cx  this frame's center x
     * @param cy  this frame's center y
     */
    public void frame(double sim, double cx, double cy) {
        this.cx = cx; this.cy = cy;
        // Counts are cleared before the range check, so an out-of-range or NaN sim leaves both
        // buffers empty.
        addCount = 0; normCount = 0;
        // Nothing to draw outside the clip.
        if (!(sim >= 0) || sim >= END) return;

        // Reaches 0.26 at END, so the radii grow from 11 to 13.86.
        breath = sim < BR ? 0 : 0.26 * easeOut((sim - BR) / 18.0);
        // fade stays 1 until tick 48.
        fade = sim < BR + 2 ? 1 : 1 - sm(BR + 2, END, sim);
        // The breath scales the ring radii directly.
        double Rx = RX * (1 + breath), Ry = RY * (1 + breath);
        double Ravg = 0.5 * (Rx + Ry);

        // Damped oscillation ramped in from 0. It changes sign near tick 3.5, and its 2.3 peak is
        // what dentAbs divides by.
        dent = 2.3 * Math.exp(-sim / 8.0) * Math.cos(0.45 * sim) * sm(0, 1.5, sim);
        Atr = 0.75 * Math.exp(-sim / 18.0) * sm(1.0, 3.0, sim);
        // The standing wave's own clock starts at tick 8.
        double u2 = Math.max(0.0, sim - 8.0);
        // The 0.14 term keeps a residual wave until the fade.
        As = (0.45 * Math.exp(-u2 / 20.0) + 0.14) * sm(6.0, 14.0, sim);

        // ---- standing wave: three harmonics with independent phase rates ----
        double s5 = Math.sin(0.3 * u2 + 1.2);
        double s7 = Math.sin(0.46 * u2 + 0.4);
        double s11 = Math.sin(0.80 * u2 + 2.0);
        double drift = 0.12 * sm(10.0, 26.0, sim);
        // The wave amplitude swells while the ring breathes out.
        double shiver = sim < BR ? 1.0
            : 1.0 + 0.8 * Math.sin(Math.PI * clamp01((sim - BR) / 14.0));

        // Crossfade from the travelling wave to the standing wave.
        double km = sm(8, 16, sim);

        // Angular extent of the ring while it forms around from the hit side.
        Th = Math.PI * easeOut(sim / 11.0) + 1e-3;
        // Pushes the reveal edge 0.5 rad past Th over ticks 11..14. At tick 14, ThL − 0.45 ≈ π +
        // 0.05, so exist is 1 everywhere and switching forming off causes no jump.
        double ThL = Th + 0.5 * clamp01((sim - 11.0) / 3.0);
        boolean forming = sim < 14.0;
        // The tip has fully faded by tick 14 for the same reason.
        double tipK = 1 - sm(10.0, 14.0, sim);
        double filmvis = sm(4, 14, sim) * fade;
        double sw = Math.sin(0.25 * sim);
        double memb = sim > 6 ? As / 0.7 : 0;
        // The 0.2 floor keeps the crest ratio finite while both amplitudes are near zero.
        double crestDen = Math.max(As + Atr, 0.2);

        double dentAbs = Math.min(1.0, Math.abs(dent) / 2.3);
        // Narrows from 0.40 to 0.32 at full breath.
        double wid = 0.40 * (1.0 - 0.2 * (breath / 0.26));
        double hueT = 0.02 * sim;
        double[] lc = tmpA, oc = tmpB, fc = tmpF;
        for (int i = 0; i < SEGS; i++) {
            double th = -Math.PI + TAU * i / (double) SEGS;
            // Signed angle from the hit, wrapped so both sides of the hit mirror each other.
            double rt = wrap(th - th0);
            double at = Math.abs(rt);
            double dk = Math.exp(-(rt / 0.55) * (rt / 0.55));

            // clamp01(at·3) silences the travelling wave at the hit itself, and it weakens to 0.4
            // at the far side.
            double trav = Atr * Math.sin(7.0 * at - 0.75 * sim)
                * clamp01(at * 3.0) * (0.4 + 0.6 * (1.0 - at / Math.PI));
            double stand = As * (Math.cos(5.0 * rt) * s5 + 0.55 * Math.cos(7.0 * rt + 0.7) * s7
                + 0.3 * Math.cos(11.0 * rt + 1.9) * s11)
                + drift * Math.sin(4.0 * rt - 0.12 * sim);
            stand *= shiver;
            double wave = trav * (1 - km) + stand * km;

            // The dent sinks the surface at the hit point, the wave moves it.
            double off = -dent * dk + wave;
            offA[i] = off;
            waveA[i] = wave;

            // Falling ramp: full for at ≤ ThL − 0.45 and gone beyond ThL + 0.05.
            double exist = forming ? sm(ThL + 0.05, ThL - 0.45, at) : 1;
            double crest = clamp01(Math.abs(wave) / crestDen);
            double lineA = (0.40 + 0.18 * crest + 0.15 * dk * dentAbs) * exist * fade;
            // Bright tip at the forming edge of the ring.
            if (forming) {
                double q = (at - Th) / 0.25;
                lineA += 0.35 * Math.exp(-q * q) * tipK * sm(Th + 0.05, Th - 0.45, at);
            }

            // Two hue cycles around the ring, slowly drifting with sim.
            hue(th / TAU * 2.0 + hueT, lc);
            // Blend the line colour toward pale ice.
            for (int c = 0; c < 3; c++) lc[c] = 0.62 * ICE_L[c] + 0.38 * lc[c];
            hue(th / TAU * 2.0 + hueT + 0.4, oc);

            // ---- halo / outer band ----
            double haloA = 0.05 * exist * fade;
            double bandA = 0.08 * exist * fade;
            // Two fixed specular highlights on the inner side of the ring.
            double sp1 = wrap(th + 2.3) / 0.30;
            double sp2 = wrap(th + 2.75) / 0.12;
            double spec1 = Math.exp(-sp1 * sp1) * 0.38 * filmvis;
            double spec2 = Math.exp(-sp2 * sp2) * 0.22 * filmvis;

            double c5 = Math.cos(5.0 * rt), c7 = Math.cos(7.0 * rt);
            double swirl = 1.5 * Math.sin(th + 0.03 * sim);

            // ---- per-row colour: interior film, core line, halo, band, specular ----
            for (int j = 0; j < ROWS; j++) {
                double rho, w, e;
                if (j < ROW_RHO.length) {
                    // Inner rows follow the wave only near the rim.
                    rho = ROW_RHO[j]; w = sm(0.30, 0.75, rho);
                    // e is the distance in pixels from the rim, negative inside. For ROW_E rows it
                    // equals the table value.
                    e = (rho - 1) * Ravg;
                } else {
                    double py = ROW_E[j - ROW_RHO.length];
                    rho = 1 + py / Ravg; w = 1;
                    e = (rho - 1) * Ravg;
                }
                // The weight w is 0 for the centre row, so the centre never moves.
                double rho0 = rho + off / Ravg * w;
                int k = j * SEGS + i;
                gx[k] = cx + rho0 * Rx * cosT[i];
                gy[k] = cy + rho0 * Ry * sinT[i];

                double r = 0, g = 0, b = 0;
                // Thin-film colour, confined to inside the ring.
                double inside = sm(0.4, -0.6, e);
                if (inside > 0.0 && filmvis > 0.0) {
                    // The clamp bounds rc⁷ at 128.
                    double rc = Math.max(0, Math.min(2, rho));
                    double r2 = rc * rc, r5 = r2 * r2 * rc;
                    double ny = Math.max(-1, Math.min(1, rho0 * sinT[i]));
                    double d = 430 + 150 * (r5 * c5 * s5 * memb + 0.6 * r5 * r2 * c7 * s7 * memb)
                        + 70 * Math.sin(4 * rc - 0.05 * sim + swirl)
                        + 40 * sw * rc + 90 * ny;
                    double F = (0.020 + 0.20 * r5) * inside * filmvis * 0.80;
                    film(d, fc);
                    r += F * fc[0]; g += F * fc[1]; b += F * fc[2];
                }

                double q = e / wid;
                double core = Math.exp(-q * q) * lineA;
                q = e / 1.4;
                double halo = Math.exp(-q * q) * haloA;
                q = (e - 0.9) / 0.35;
                double band = Math.exp(-q * q) * bandA;
                q = (e + 1.0) / 0.38;
                double sp = spec1 * Math.exp(-q * q);
                q = (e + 1.7) / 0.30;
                sp += spec2 * Math.exp(-q * q);
                r += core * lc[0] + halo * ICE[0] + band * oc[0] + sp;
                g += core * lc[1] + halo * ICE[1] + band * oc[1] + sp;
                b += core * lc[2] + halo * ICE[2] + band * oc[2] + sp;
                // Every term is non-negative, so only the upper bound needs a clamp.
                if (r > 1) r = 1;
                if (g > 1) g = 1;
                if (b > 1) b = 1;
                gr[k] = r; gg[k] = g; gb[k] = b;
            }
        }

        // Closed, so column 95 joins column 0.
        emitGrid(gx, gy, gr, gg, gb, SEGS, ROWS, true);

        // Flash at the hit point: two glows and a cross of streaks.
        double px = cx + hitX, py = cy + hitY;
        if (sim < 7.0) {
            // 0.9 at tick 0, falling to 0 at tick 7.
            double qh = Math.pow(1 - sim / 7.0, 1.5) * 0.9;
            glow(px, py, 1.6 + sim * 0.25, 0.45 * qh, BOLT_C);
            glow(px, py, 0.8, 0.45 * qh, ICE_L);
            streak(px, py, 1.0, 0.0, 2.2 + 1.2 * qh, 0.22, 0.35 * qh, ICE_L);
            streak(px, py, 0.0, 1.0, 2.2 + 1.2 * qh, 0.22, 0.35 * qh, ICE_L);
        }
        // Pulsing glow near the centre.
        double gl = (0.35 * Math.exp(-sim / 10.0) + 0.12 * (0.5 + 0.5 * Math.sin(0.4 * sim)))
            * fade;
        glow(cx, cy + 3.3, 1.1, gl, ICE);

        // Cast mark: 7 one-pixel motes on a half circle around the hit point,
        // facing along the hit direction, alternating colours. The circle
        // widens and dims once per tick over the first three ticks.
        if (sim < 3.0) {
            // floor makes these step once per tick: alpha 1, 0.833, 0.667 and radius 1.5, 2.7,
            // 3.9.
            double al = 1.0 - Math.floor(sim) / 6.0;
            double d = 1.5 + Math.floor(sim) * 1.2;
            // The half-pixel shift and floor snap each mote to whole pixels.
            double ox = px - 0.5, oy = py - 0.5;
            for (int k = 0; k < STREAK_N; k++) {
                // Seven angles from -π/2 to π/2 in steps of π/6. lx adds 1 so the arc sits ahead
                // of the hit point.
                double ang = -Math.PI / 2 + k * Math.PI / 6.0;
                double lx = Math.cos(ang) * d + 1.0;
                double ly = Math.sin(ang) * d;
                // Rotates the local point by the hit direction.
                double wx = ox + lx * dirX - ly * dirY;
                double wy = oy + lx * dirY + ly * dirX;
                double[] col = (k % 2 == 0) ? BOLT_M : BOLT_C;
                putNorm(Math.floor(wx), Math.floor(wy), 1, 1, col, al);
            }
        }
    }

    /* ---------- grid → quads ---------- */

    private void emitGrid(double[] x, double[] y, double[] r, double[] g, double[] b, int segs, int rows, boolean closed) {
        int cols = closed ? segs : segs - 1;
        for (int j = 0; j < rows - 1; j++) {
            for (int i = 0; i < cols; i++) {
                int i1 = closed ? (i + 1) % segs : i + 1;
                int k0 = j * segs + i, k1 = j * segs + i1;
                int k2 = (j + 1) * segs + i1, k3 = (j + 1) * segs + i;
                double m = r[k0] + g[k0] + b[k0] + r[k1] + g[k1] + b[k1]
                    + r[k2] + g[k2] + b[k2] + r[k3] + g[k3] + b[k3];
                // Skip quads too dark to show.
                if (m < 0.004) continue;
                // Once the buffer is full, the remaining quads are dropped.
                if (addCount >= MAX_ADD_QUADS) return;
                int p = addCount * 4 * STRIDE;
                p = putV(add, p, x[k0], y[k0], r[k0], g[k0], b[k0], 1);
                p = putV(add, p, x[k1], y[k1], r[k1], g[k1], b[k1], 1);
                p = putV(add, p, x[k2], y[k2], r[k2], g[k2], b[k2], 1);
                putV(add, p, x[k3], y[k3], r[k3], g[k3], b[k3], 1);
                addCount++;
            }
        }
    }

    private static int putV(float[] o, int p, double x, double y, double r, double g, double b, double a) {
        // Texture coordinates are always 0.
        o[p] = (float) x; o[p + 1] = (float) y; o[p + 2] = 0; o[p + 3] = 0;
        o[p + 4] = (float) r; o[p + 5] = (float) g; o[p + 6] = (float) b; o[p + 7] = (float) a;
        return p + STRIDE;
    }

    private void putNorm(double x, double y, double w, double h, double[] col, double a) {
        if (a <= 0) return;
        if (normCount >= MAX_NORM_QUADS) return;
        int p = normCount * 4 * STRIDE;
        p = putV(norm, p, x, y, col[0], col[1], col[2], a);
        p = putV(norm, p, x + w, y, col[0], col[1], col[2], a);
        p = putV(norm, p, x + w, y + h, col[0], col[1], col[2], a);
        putV(norm, p, x, y + h, col[0], col[1], col[2], a);
        normCount++;
    }

    private void glow(double x, double y, double rad, double a, double[] col) {
        if (a <= 0.002) return;
        int n = GLOW_SEGS;
        for (int j = 0; j < GLOW_D.length; j++) {
            double d = GLOW_D[j] * rad;
            // The outer ring is black, so the glow fades to nothing at its edge.
            double v = j == GLOW_D.length - 1 ? 0 : Math.exp(-GLOW_D[j] * GLOW_D[j]) * a;
            for (int i = 0; i < n; i++) {
                double ang = TAU * i / n;
                int k = j * n + i;
                sx[k] = x + Math.cos(ang) * d;
                sy[k] = y + Math.sin(ang) * d;
                sr[k] = Math.min(1, v * col[0]);
                sg[k] = Math.min(1, v * col[1]);
                sb[k] = Math.min(1, v * col[2]);
            }
        }
        emitGrid(sx, sy, sr, sg, sb, n, GLOW_D.length, true);
    }

    /** Tapered line of light along (ux, uy), centred on (x, y). */
    private void streak(double x, double y, double ux, double uy, double len, double width, double a, double[] col) {
        if (a <= 0.002) return;
        int n = STREAK_N;
        int m = STREAK_C.length;
        for (int j = 0; j < m; j++) {
            double c = STREAK_C[j];
            // Only ±1 entries scale with width. The ±0.5 entries are absolute, so with width 0.22
            // the rows sit at -0.5, -0.22, 0, 0.22, 0.5, and that is why the table is ordered as
            // it is.
            double across = Math.abs(c) == 1 ? c * width : c;
            double q = across / width;
            double ga = Math.exp(-q * q);
            for (int i = 0; i < n; i++) {
                double s = -1 + 2.0 * i / (n - 1);
                // Brightness tapers to zero at both ends of the streak.
                double t = 1 - Math.abs(s);
                double v = ga * t * t * a;
                int k = j * n + i;
                double al = s * len;
                sx[k] = x + ux * al - uy * across;
                sy[k] = y + uy * al + ux * across;
                sr[k] = Math.min(1, v * col[0]);
                sg[k] = Math.min(1, v * col[1]);
                sb[k] = Math.min(1, v * col[2]);
            }
        }
        // Open grid: 6 × 4 = 24 quads per streak.
        emitGrid(sx, sy, sr, sg, sb, n, m, false);
    }

}
