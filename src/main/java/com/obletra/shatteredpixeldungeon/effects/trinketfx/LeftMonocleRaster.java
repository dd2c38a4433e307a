package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * Left monocle effect: a brief gold flash at the hit point, then one to four
 * motes that rise from it, shifting from pale to gold to a fading dark gold.
 * Mote placement is seeded, so the same seed always draws the same motes.
 */
public final class LeftMonocleRaster extends TrinketFxRaster {

    // ---- palette ----
    static final int GOLD  = 0xFFD23C;
    static final int RING  = 0xFFF0AA;
    static final int GD_M  = 0xE0A21E;

    public static final int SIM = 60;

    // ---- timeline (frames at 60fps) ----
    static final int START = 4;       // first mote's start frame
    static final int LIFE  = 16;      // frames per mote

    // mote offsets from the hit point {col, row}; col mirrored by direction
    private static final int[][] OFFS = {{0, 0}, {-1, -1}, {-1, 1}, {0, -1}};

    // tail opacity steps
    private static final double[] TAIL_A = {0.45, 0.25, 0.12};

    private long seed;
    private int wx, wy;
    private int dir = -1;
    private int motes = 1;

    // proportions of the reference body used for the hit point
    static final double PROTO_W     = 12;
    static final double PROTO_H     = 15;
    static final double PROTO_INSET = 1;
    static final double PROTO_CHEST = 9;

    public void reset(long seed, int hitX, int hitY, int toHero, int gold, boolean kill) {
        // Keeps the seed within the 31-bit state that nextUnit works on.
        this.seed = seed & 0x7FFFFFFFL;
        this.wx = hitX;
        this.wy = hitY;
        // A toHero of zero counts as +1.
        dir = toHero >= 0 ? 1 : -1;
        this.motes = moteCount(gold, kill);
        count = 0;
    }

    /** Gold amount and kill to mote count. */
    public static int moteCount(int gold, boolean kill) {
        // below 6: 1, below 12: 2, else 3; a kill adds one
        int n = gold < 6 ? 1 : gold < 12 ? 2 : 3;
        // For example, 8 gold with a kill gives 3. The most is 4, which matches the OFFS length
        // and the dim fourth mote.
        return kill ? n + 1 : n;
    }

    /** The frame at which the last mote ends. */
    public static int endFrame(int motes) {
        // Mote i starts at frame START + 2i; 4 motes end at 4 + 6 + 16 = 26 frames, about 0.433s.
        return START + 2 * (motes - 1) + LIFE;
    }

    public int motes() {
        return motes;
    }

    @Override public double duration() {
        return endFrame(motes) / 60.0;
    }

    /** Frame index at 60fps; the epsilon keeps exact frame times from rounding down. */
    public static int frameOf(double t) {
        // Without the epsilon, t = 0.05 can give 2.9999999 and floor to frame 2.
        return (int) Math.floor(t * 60.0 + 1e-9);
    }

    /** Hit column: inset from the body edge facing the hero. */
    public static int hitX(double bodyX, double bodyW, int toHero) {
        // Inset is 1/12 of the body width, rounded: width 12 gives 1 and width 24 gives 2.
        int inset = (int) Math.floor(bodyW * PROTO_INSET / PROTO_W + 0.5);
        if (toHero < 0) {
            return (int) Math.floor(bodyX + 0.5) + inset;
        }
        // Rounds the right edge, then steps 1px back to the last column inside the body before
        // insetting.
        return (int) Math.floor(bodyX + bodyW + 0.5) - 1 - inset;
    }
    /** Hit row: at chest height of the body. */
    public static int hitY(double bodyY, double bodyH) {
        // Chest is 9/15 of the height down, floored; bodyH 15 gives 9 rows.
        return (int) Math.floor(bodyY + 0.5) + (int) Math.floor(bodyH * PROTO_CHEST / PROTO_H);
    }

    private double nextUnit() {
        rngState = (rngState * 1103515245L + 12345L) & 0x7FFFFFFFL;
        return rngState / 2147483647.0;
    }

    private int randomInt(int min, int max) {
        // Both ends are included; if max is not above min, min is returned.
        return max > min ? min + (int) (nextUnit() * (max - min + 1)) : min;
    }

    private long rngState;

    @Override protected void draw(double time) {
        int frame = frameOf(time);
        int mirror = -dir;   // offsets are authored for toHero = -1

        // ---- brief gold flash at the hit point ----
        if (START <= frame && frame < START + 2) {
            double ha = 0.45;
            px(wx, wy, GOLD, ha);
        }

        // ---- motes, one starting every 2 frames ----
        rngState = seed;
        for (int i = 0; i < motes; i++) {
            // Only the first mote gets a random offset; the others use their fixed slot.
            int[] o = i == 0 ? OFFS[(i + randomInt(0, 3)) % OFFS.length] : OFFS[i % OFFS.length];
            // Rise is 3 to 5px.
            int rise = 3 + (i * 2 + randomInt(0, 2)) % 3;
            int drift = randomInt(0, 1) == 0 ? -1 : 0;
            int k = frame - (START + 2 * i);
            if (k < 0 || k >= LIFE) {
                continue;
            }

            double tt = k / (double) LIFE;
            // climb eases out: 1 - (1 - t)^2
            double u = 1 - tt;
            // For example, rise 4 at tt 0.5 gives 1 - 0.25 = 0.75, so 3px up.
            int y = wy + o[1] - (int) Math.floor(rise * (1 - u * u) + 0.5);
            int x = wx + mirror * (o[0] + (tt >= 0.5 ? drift : 0));

            int colour; double alpha;
            if (tt < 0.2) { colour = RING; alpha = 0.85; }
            else if (tt < 0.55) { colour = GOLD; alpha = 0.70; }
            else {
                colour = GD_M;
                // Splits tt 0.55 to 1 into three steps; tt 0.8 gives index 1, opacity 0.25.
                alpha = TAIL_A[Math.min(2, (int) ((tt - 0.55) / 0.45 * 3))];
            }
            if (i == 3) {
                // the fourth (kill) mote is dimmer
                alpha *= 0.6;
            }
            px(x, y, colour, alpha);
        }
    }
}
