/*
 * Computes each frame of the blast on a 160x112 pixel canvas around the blast point. Layers
 * (scorch marks, fireball, white core, smoke puffs and a spinning wheel) are alpha-composited into
 * per-pixel channel arrays in a fixed order. emit then compresses the visible pixels into
 * horizontal runs in out. reset must be called before frame, because it fixes every random shape
 * from one seed so all frames of a blast share the same field. A static helper gives exhaust puff
 * positions from elapsed time alone.
 */
package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;
import java.util.Random;

// pure state and math: no rendering calls in this file
public final class YaliBlastRaster {

    /**
     * Canvas size in pixels; reset places it so it spans ex-80..ex+79 and ey-60..ey+51.
     */
    public static final int W = 160, H = 112;
    /**
     * Side of the square fireball region: pixel offsets -26..25 around the centre.
     */
    static final int REG = 52;                // clip mask size
    /**
     * Tile size in pixels; scorch cells and visibility cells are TS apart.
     */
    static final int TS  = 16;

    /**
     * Fire palette indexed 0 to 5; fireball picks an entry by ring and time shift.
     */
    static final int[] FIRE = { 0xFFFFFF, 0xFFF09A, 0xFFC23C, 0xEE7722, 0xB4321E, 0x5A2018 };
    static final int SCORCH = 0x1E1818, SCORCH_CORE = 0x0C0808;
    static final int SMOKE_D = 0x5A5A60, SMOKE_L = 0x8C8C94;
    /**
     * Scorch alpha, seconds at full strength, then seconds of fading.
     */
    static final double SCORCH_A = 0.65, SCORCH_HOLD = 1.3, SCORCH_FADE = 1.5;

    /**
     * Harmonics of the fireball edge wobble, one per wobAmp entry.
     */
    static final int[] HARM = { 3, 5, 7, 9, 13 };
    /**
     * Radius multipliers picked per scorch sector.
     */
    static final double[] LOBE = { 0.8, 0.95, 1.1 };

    // 7x7 flying wheel, two alternating spin frames
    static final String[] WHEEL = {
        "..###..",
        ".#...#.",
        "#..+..#",
        "#.+o+.#",
        "#..+..#",
        ".#...#.",
        "..###.."
    };
    /**
     * In both frames '#', '+' and 'o' map to three colours in wheel and any other character stays
     * transparent; the spokes swap between straight and diagonal.
     */
    static final String[] WHEEL2 = {
        "..###..",
        ".#...#.",
        "#.+.+.#",
        "#..o..#",
        "#.+.+.#",
        ".#...#.",
        "..###.."
    };

    /**
     * Written by emit at eight doubles per run, and doubled when full, so readers must fetch the
     * reference again after each frame.
     */
    public double[] out = new double[8192];
    public int count;

    /**
     * ca is per-pixel coverage alpha, and cr, cg, cb hold unpremultiplied channels in 0..255; all
     * are indexed ly*W+lx in canvas coordinates.
     */
    final double[] ca = new double[W * H];
    final double[] cr = new double[W * H];
    final double[] cg = new double[W * H];
    final double[] cb = new double[W * H];
    int covered; // screen pixels covered in the last frame (diagnostics)

    private int ex, ey, ox, oy, dir;
    private boolean[] vis = new boolean[9];

    // frozen per-blast random field
    final int[] noise = new int[(REG / 2) * (REG / 2)];
    /**
     * noise holds one offset per 2x2 block of the REG square; crumb holds one value in [0,1) per
     * pixel and decides which outer fireball pixels drop out.
     */
    final double[] crumb = new double[REG * REG];
    /**
     * Per-harmonic amplitude in 0.03..0.10, phase, and drift rate of the edge wobble.
     */
    final double[] wobAmp = new double[5], wobPh = new double[5], wobDrift = new double[5];
    /**
     * Smoke puff offsets: x in 0..32, y in 0..20.
     */
    final int[] smokeX = new int[5], smokeY = new int[5];
    /**
     * Per scorch cell: an angle phase and seven sector lobes.
     */
    final double[] scPh = new double[9];
    final double[][] scLobe = new double[9][7];

    public void reset( int ex, int ey, int dir, long seed, boolean[] cellVisible ){
        this.ex = ex; this.ey = ey;
        // Direction is reduced to a sign; zero counts as positive.
        this.dir = dir >= 0 ? +1 : -1;
        ox = ex - W / 2; oy = ey - 60;
        for (int i = 0; i < 9; i++)
            vis[i] = cellVisible == null || cellVisible[i];

        // Every random value comes from this one generator in a fixed order; reordering or adding
        // draws changes every later value for the same seed.
        Random r = new Random(seed);
        // Offsets range over -4..1, so the clip limit in inClip is 20..25 pixels.
        for (int i = 0; i < noise.length; i++) noise[i] = r.nextInt(6) - 4;
        for (int i = 0; i < crumb.length; i++) crumb[i] = r.nextDouble();
        for (int k = 0; k < 5; k++){ // wobAmp, wobPh, wobDrift
            wobAmp[k] = 0.03 + 0.07 * r.nextDouble();
            wobPh[k] = 6.28 * r.nextDouble();
            wobDrift[k] = -3 + 6 * r.nextDouble();
        }
        for (int k = 0; k < 5; k++){ // smokeX, smokeY
            smokeX[k] = r.nextInt(33);
            smokeY[k] = r.nextInt(21);
        }
        for (int i = 0; i < 9; i++){ // scPh, scLobe
            scPh[i] = 6.28 * r.nextDouble();
            for (int j = 0; j < 7; j++) scLobe[i][j] = LOBE[r.nextInt(3)];
        }
        // Clears the run list so nothing from an earlier blast is emitted before the first frame.
        count = 0;
        covered = 0;
    }

    public double duration(){
        // Equals scorch hold plus fade, 1.3 + 1.5 s, the last layer to vanish.
        return 2.8;
    }

    public int originX(){ return ox; }
    public int originY(){ return oy; }

    // ragged square clip for the fireball
    boolean inClip( int dx, int dy ){
        // Offsets map into the REG square, where each noise cell covers 2x2 pixels: dx 3, dy -10
        // gives rx 29, ry 16 and noise cell row 8, column 14.
        int rx = dx + REG / 2, ry = dy + REG / 2;
        if (rx < 0 || rx >= REG || ry < 0 || ry >= REG) return false;
        int lim = 24 + noise[(ry >> 1) * (REG / 2) + (rx >> 1)];
        // A square test with a ragged edge; the +.5 measures from pixel centres so the shape is
        // symmetric about the blast point.
        return Math.max(Math.abs(dx + .5), Math.abs(dy + .5)) <= lim;
    }

    public void frame( double lt ){
        // The canvas is cleared every frame, and later layers composite over earlier ones, so the
        // wheel ends up on top and the scorch at the bottom.
        Arrays.fill(ca, 0); Arrays.fill(cr, 0);
        Arrays.fill(cg, 0); Arrays.fill(cb, 0);
        if (lt >= 0.12) scorch(lt);
        if (lt < 0.55) fireball(lt);
        if (lt < 0.08) core(lt);
        smoke(lt);
        wheel(lt);
        emit();
    }

    /**
     * Composites col at alpha a over the current pixel. An empty pixel with a 0.65 gets na 0.65
     * and k 0, so it takes col exactly; a later blend at alpha 1 gives k 0 and replaces the
     * colour. Pixels off the canvas or with a <= 0 are skipped, so na is never zero.
     */
    private void blend( int x, int y, int col, double a ){
        int lx = x - ox, ly = y - oy;
        if (lx < 0 || lx >= W || ly < 0 || ly >= H || a <= 0) return;
        int i = ly * W + lx;
        double da = ca[i], na = a + da * (1 - a), k = da * (1 - a);
        cr[i] = (((col >> 16) & 0xFF) * a + cr[i] * k) / na;
        cg[i] = (((col >> 8) & 0xFF) * a + cg[i] * k) / na;
        cb[i] = ((col & 0xFF) * a + cb[i] * k) / na;
        ca[i] = na;
    }

    private void scorch( double lt ){
        double a = SCORCH_A;
        // After the hold, alpha steps down in quarters. At lt 1.7, v ≈ 0.733 and ceil(2.93) = 3,
        // so alpha is 0.65 × 0.75; at lt 2.8, v is 0 and the layer stops. The 1e-6 keeps exact
        // quarter values from rounding up.
        if (lt >= SCORCH_HOLD){
            double v = 1 - (lt - SCORCH_HOLD) / SCORCH_FADE;
            a = SCORCH_A * Math.max(0, Math.min(1, Math.ceil(v * 4 - 1e-6) / 4));
        }
        if (a <= 0) return;
        int i = 0;
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++, i++){
                // Cell centres lie 16 pixels apart around the blast point, with i in the same 3x3
                // row-major order as scPh.
                int x = ex + dx * TS, y = ey + dy * TS;
                boolean centre = dx == 0 && dy == 0;
                double rad = centre ? 7 : 5.5;
                for (int py = y - TS / 2; py <= y + TS / 2; py++)
                    for (int px = x - TS / 2; px <= x + TS / 2; px++){
                        double ang = Math.atan2(py - y, px - x);
                        // The angle plus the cell's phase picks one of seven sectors, and the
                        // double modulo keeps negative angles in 0..6. The sector's lobe scales
                        // the radius (7 at the centre, 5.5 elsewhere), which makes the edges
                        // blotchy.
                        double s = Math.floor(((ang + scPh[i]) / (2 * Math.PI)) * 7);
                        int sector = (int)(((s % 7) + 7) % 7);
                        double dist = Math.sqrt((double)(px - x) * (px - x)
                                + (double)(py - y) * (py - y));
                        if (dist <= rad * scLobe[i][sector])
                            blend(px, py, SCORCH, a);
                    }
                // The centre cell also gets a darker core of radius 3.5 on top.
                if (centre)
                    for (int py = y - 4; py <= y + 4; py++)
                        for (int px = x - 4; px <= x + 4; px++){
                            double dist = Math.sqrt((double)(px - x) * (px - x)
                                    + (double)(py - y) * (py - y));
                            if (dist <= 3.5) blend(px, py, SCORCH_CORE, a);
                        }
            }
    }

    private void fireball( double lt ){
        // The radius grows from 6 to 28 over the first 0.15 s, then shrinks to 18 at 0.55 s; lt
        // 0.35 gives 28 - 10 × 0.5 = 23.
        double r = lt < 0.15 ? 6 + 22 * (lt / 0.15) : 28 - 10 * ((lt - 0.15) / 0.40);
        // The shift moves every ring toward the darker end of FIRE as time passes.
        int shift = lt < 0.06 ? 0 : lt < 0.15 ? 1 : lt < 0.30 ? 2 : 3;
        double[] thr = { 1.00, 0.80, 0.60, 0.40, 0.20 };
        // The share of outer-ring pixels that drop out grows from 0.35 to 0.95 by 0.5 s, eroding
        // the edge.
        double outerDrop = 0.35 + 0.60 * Math.min(1, lt / 0.50);
        for (int dy = -REG / 2; dy < REG / 2; dy++)
            for (int dx = -REG / 2; dx < REG / 2; dx++){
                if (!inClip(dx, dy)) continue;
                double ang = Math.atan2(dy, dx), wob = 0;
                for (int k = 0; k < 5; k++)
                    wob += wobAmp[k] * Math.sin(ang * HARM[k] + wobPh[k] + lt * wobDrift[k]);
                // d is the distance over the wobbled radius; ring i is painted while d <= thr[i],
                // so the centre gets all five rings and the edge only ring 0.
                double d = Math.sqrt((double)dx * dx + (double)dy * dy) / (r * (1 + wob));
                double cm = crumb[(dy + REG / 2) * REG + (dx + REG / 2)];
                for (int i = 0; i < 5; i++){
                    if (d > thr[i]) break;
                    if (i == 0 && d > 0.88 && cm < outerDrop) continue;
                    if (i == 1 && d > 0.72 && cm < 0.25) continue;
                    // Inner rings take lighter colours: i 4 with shift 0 gives FIRE[0], and i 0
                    // with shift 3 clamps to FIRE[5]. Each ring is painted over the last, so the
                    // innermost ring reached decides the colour. From 0.40 s only the outer band,
                    // past thr[1], stays half transparent.
                    int idx = Math.min(5, (4 - i) + shift);
                    blend(ex + dx, ey + dy, FIRE[idx], (lt < 0.40 || i != 0) ? 1 : 0.50);
                }
            }
    }

    private void core( double lt ){
        // Draws for the first 0.08 s only: a white diamond reaching |dx|+|dy| of 12 (then 8) and a
        // disc of radius 7.2 (then 4.8), with the switch at 0.04 s.
        int rr = lt < 0.04 ? 9 : 6;
        for (int dy = -12; dy <= 12; dy++)
            for (int dx = -12; dx <= 12; dx++)
                if ((Math.abs(dx) + Math.abs(dy)) * 0.75 <= rr)
                    blend(ex + dx, ey + dy, 0xFFFFFF, 1);
        for (int dy = -12; dy <= 12; dy++)
            for (int dx = -12; dx <= 12; dx++)
                if (Math.sqrt((double)dx * dx + (double)dy * dy) <= rr * 0.8)
                    blend(ex + dx, ey + dy, 0xFFFFFF, 1);
    }

    private void smoke( double lt ){
        int bx0 = ex - TS * 3 / 2, by0 = ey - TS * 3 / 2;
        for (int k = 0; k < 5; k++){
            // Puffs start 0.05 s apart from 0.18 s on, and each lasts 0.9 s.
            double st = lt - (0.18 + 0.05 * k);
            if (st < 0 || st >= 0.90) continue;
            // x falls within 16 px either side of the blast point, and y from 10 px above it to 10
            // px below.
            int px = bx0 + TS / 2 + smokeX[k], py = by0 + TS * 7 / 8 + smokeY[k];
            // The radius steps 5, 4, 3 over the puff's life (st 0.45 gives 4).
            int rad = 5 - (int)(st / 0.3);
            if (rad <= 0) continue;
            // Rises 18 px per second; alpha drops from 0.85 to 0.45 halfway through.
            double y = py - st * 18;
            double a = st < 0.5 ? 0.85 : 0.45;
            disc(px, y, rad, SMOKE_D, a);
            // A lighter disc, 2 px smaller and offset up and left, drawn on top.
            disc(px - 1, y - 1, rad - 2, SMOKE_L, a);
        }
    }

    // filled pixel disc around a fractional centre
    private void disc( double cx, double cy, double rad, int col, double a ){
        if (rad < 0) return;
        // One pixel of margin on each side, so a fractional centre never misses a pixel within the
        // radius.
        int x0 = (int)Math.floor(cx - rad) - 1, x1 = (int)Math.ceil(cx + rad) + 1;
        int y0 = (int)Math.floor(cy - rad) - 1, y1 = (int)Math.ceil(cy + rad) + 1;
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                if (Math.hypot(x - cx, y - cy) <= rad)
                    blend(x, y, col, a);
    }

    private void wheel( double lt ){
        if (lt < 0.08) return;
        // wt counts from 0.06 s, so the wheel first shows at wt 0.02 and is gone from wt 1.2, that
        // is lt 1.26.
        double wt = lt - 0.06;
        if (wt >= 1.20) return;
        // Travel is capped at 63 px from wt 0.9; a positive dir moves toward smaller x.
        double off = 70 * Math.min(wt, 0.9);
        double x = dir > 0 ? ex - TS / 4 - off : ex - TS / 8 + off;
        double y;
        // The first arc peaks near wt 0.23, about 17 px above its start, and falls to about 7.5 px
        // below it at wt 0.5. The second branch starts 7 px below, close to that point, and makes
        // a small bounce of about 3.6 px near w2 0.18.
        if (wt < 0.5) y = ey - TS / 4 - (150 * wt - 330 * wt * wt);
        else {
            double w2 = wt - 0.5;
            y = ey - TS / 4 + 7 - Math.max(0, 40 * w2 - 110 * w2 * w2);
        }
        // TS/5 is integer 3, so y never passes ey + 3, which acts as a floor.
        y = Math.min(y, ey + TS / 5);
        // The spin frame alternates every 0.06 s.
        String[] g = (int)(wt / 0.06) % 2 == 0 ? WHEEL : WHEEL2;
        int x0 = (int)Math.rint(x), y0 = (int)Math.rint(y);
        for (int gy = 0; gy < g.length; gy++)
            for (int gx = 0; gx < g[gy].length(); gx++){
                char ch = g[gy].charAt(gx);
                int col = ch == '#' ? 0x18181C
                        : ch == '+' ? 0x9A9AA4
                        : ch == 'o' ? 0xD8D8E0 : -1;
                if (col >= 0) blend(x0 + gx, y0 + gy, col, 1);
            }
    }

    private boolean visibleAt( int x, int y ){
        // Maps a world pixel to its cell offset from the blast cell, where ex - TS/2 is the centre
        // cell's left edge: x = ex + 8 gives floorDiv(16, 16) = 1, the right column. Clamping
        // makes pixels beyond the 3x3 area follow the nearest border cell.
        int cx = Math.max(-1, Math.min(1, Math.floorDiv(x - (ex - TS / 2), TS)));
        int cy = Math.max(-1, Math.min(1, Math.floorDiv(y - (ey - TS / 2), TS)));
        return vis[(cy + 1) * 3 + (cx + 1)];
    }

    // merges runs of equal pixels in each row into quads, skipping pixels
    // in cells the hero can't see
    private void emit(){
        // Pixels join a run only on exact equality of alpha and all three channels, and a run
        // stops at a hidden cell; five equal visible pixels become one quad 5 wide and 1 high.
        count = 0;
        covered = 0;
        for (int ly = 0; ly < H; ly++)
            for (int lx = 0; lx < W; ){
                int i = ly * W + lx;
                // Near-zero alpha counts as empty.
                if (ca[i] <= 1e-9 || !visibleAt(lx + ox, ly + oy)){
                    lx++;
                    continue;
                }
                int run = 1;
                while (lx + run < W){
                    int j = i + run;
                    if (ca[j] != ca[i] || cr[j] != cr[i] || cg[j] != cg[i]
                            || cb[j] != cb[i] || !visibleAt(lx + run + ox, ly + oy)) break;
                    run++;
                }
                covered += run;
                // The array grows before writing if the next eight slots would not fit.
                if ((count + 1) * 8 > out.length)
                    out = Arrays.copyOf(out, out.length * 2);
                int p = count * 8;
                out[p] = lx + ox; out[p + 1] = ly + oy;
                out[p + 2] = run; out[p + 3] = 1;
                out[p + 4] = cr[i]; out[p + 5] = cg[i]; out[p + 6] = cb[i];
                // Alpha is capped at 1 against rounding just above it.
                out[p + 7] = Math.min(1, ca[i]);
                count++;
                lx += run;
            }
    }

    // exhaust puffs spawn every 0.08s at the bike's rear (x+2 or x+27),
    // rise 20px/s and last 0.24s
    public static int exhaust( double t, double sx, double sy, double vx, int[] out ){
        // No horizontal speed means no puffs.
        if (vx == 0) return 0;
        double rear = vx > 0 ? 2 : 27;
        int n = 0;
        // Puff k spawns at k × 0.08 s; the loop also stops when out has no room for another pair.
        for (int k = 0; k * 0.08 <= t && 2 * n + 1 < out.length; k++){
            double pt = t - k * 0.08;
            // At t 0.3 the ages are 0.3, 0.22, 0.14 and 0.06, so the first is skipped and three
            // puffs remain; no more than three are ever out at once.
            if (pt >= 0.24) continue;
            // Each puff keeps the x the bike had at its spawn time, so the trail stays behind as
            // the bike moves.
            out[2 * n]     = (int)Math.rint(sx + vx * k * 0.08 + rear);
            // Each puff starts 24 px below sy.
            out[2 * n + 1] = (int)Math.rint(sy + TS * 3 / 2 - pt * 20);
            n++;
        }
        return n;
    }
}
