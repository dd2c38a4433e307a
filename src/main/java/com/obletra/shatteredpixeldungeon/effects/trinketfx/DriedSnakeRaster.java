package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * Dried Snake effect: a crack opens underfoot with soil below it, a glint
 * flashes on the sprite and dust arcs up from the ground.
 *
 * <p><b>Order</b> ({@code on(phase)}): 1 the crack; 2 the glint and the dust.</p>
 */
public final class DriedSnakeRaster extends TrinketFxRaster {

    // ---- palette ----
    static final int CRACK  = 0x0C0806;
    static final int SOIL   = 0x8A7A5A;
    static final int DUST   = 0xB4A078;
    static final int WHITE  = 0xFFFFFF;

    public static final int GHOST = 0xC8F5D0;

    // ---- timeline ----
    public static final double RISE_START   = 0.06;
    public static final double GHOST_SETTLED = 0.33;
    /** The ghost's opacity, stepping down after the rise starts. */
    public static double ghost(double time) {
        // Thresholds count from RISE_START, so time 0.30 gives 0.24 here and opacity 0.33.
        time -= RISE_START;                          // relative to rise start
        if (time < 0.150) return 1.00;
        if (time < 0.210) return 0.66;
        if (time < 0.270) return 0.33;
        return 0.18;
    }

    /** Crack widths (centered on the cell) for the first frames. */
    private static final int[] CRACK_W = {1, 5, 9, 9};
    private static final int[] DUST_V = {-40, -24, 24, 40};  // horizontal px/s

    private int cx, gy;       // cell center x / floor y (sprite floor edge)
    private int glintX, glintY;

    public void reset(int cellCenterX, int spriteX, int spriteY, int spriteW,
                      int spriteH, boolean flipped) {
        cx = cellCenterX;
        gy = spriteY + spriteH;
        // glint position, mirrored when the sprite is flipped
        glintX = spriteX + (flipped ? spriteW - 1 - 8 : 8);
        glintY = spriteY + 1;
        count = 0;
    }

    @Override public boolean hasGround() { return true; }

    @Override public double duration() { return 0.60; }

    /** Rows revealed at the given time: 4/11, then 8/11, then the full height. */
    public static int riseRows(double time, int spriteH) {
        double rel = time - RISE_START;
        if (rel < 0.00) return 0;
        // Frames are 0.05s apart and capped at 2, so the full height shows from 0.10s after the
        // rise starts.
        int frame = Math.min(2, (int) (rel / 0.05));
        // Float division before rounding: for spriteH 16, 64/11 rounds to 6 rows and 128/11 rounds
        // to 12.
        return frame == 2 ? spriteH : Math.round(spriteH * (frame == 0 ? 4 : 8) / 11f);
    }

    @Override protected void draw(double time) {
        // ---- order 1: the crack ----
        if (on(1) && time < 0.50) {
            // The width steps every 0.03s through 1, 5 and 9, then holds 9 from 0.09s.
            int w = CRACK_W[Math.min(3, (int) (time / 0.03))];
            double a = fade3(time, 0.22, 0.20);
            // Widths are odd, so this spans w pixels; for example w 5 gives -2 to 2.
            for (int i = -(w / 2); i <= w / 2; i++) {
                int ai = Math.abs(i);
                int yy = gy - (ai == 1 || ai == 3 ? 1 : 0);     // jagged edge
                px(cx + i, yy, CRACK, a);
                px(cx + i, yy + 1, SOIL, a * 0.66);             // soil spill below
            }
        }

        // ---- order 2: glint and dust ----
        if (!on(2)) { return; }
        double rel = time - RISE_START;

        // one-pixel glint
        if (0.15 <= rel && rel < 0.21) { px(glintX, glintY, WHITE, 1.0); }

        if (time >= RISE_START && time < 0.60) {
            // The drift stops once d reaches 0.25, at 0.31s, and the dust holds there while it
            // fades.
            double d = Math.min(time - RISE_START, 0.25);
            double a = fade3(time, 0.36, 0.24);
            for (int vx : DUST_V) {
                double x = cx + vx * d;
                // The dust starts 1px above the floor, peaks about 3px higher at d 0.125 and is
                // back at gy - 1 at d 0.25.
                double y = gy - 1 - 50.0 * d + 200.0 * d * d;
                rect(x, Math.min(y, gy), 2, 1, DUST, a);   // never sinks below floor
            }
        }
    }
}
