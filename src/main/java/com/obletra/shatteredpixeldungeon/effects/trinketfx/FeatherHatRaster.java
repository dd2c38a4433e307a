package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * Feather hat effect: a dust puff at the hero's feet and three feathers that
 * rise above the head, sway and drift down, fading out.
 */
public final class FeatherHatRaster extends TrinketFxRaster {

    // ---- palette ----
    static final int DUST    = 0x8A7A5A;

    /** The feather, two frames mirrored for the sway direction. */
    static final TrinketFxRaster.Glyph[] FEATHER = {
            TrinketFxRaster.Glyph.of(new String[]{
                    "w..",
                    ".wg",
                    "..w"},
                    'w', 0xF4F4F0, 'g', 0xC8B4FF),
            TrinketFxRaster.Glyph.of(new String[]{
                    "..w",
                    "gw.",
                    "w.."},
                    'w', 0xF4F4F0, 'g', 0xC8B4FF),
    };

    /** Per feather {dx, rise height, solid duration}. */
    private static final double[][] FEATHERS = {
            {-6, 8, 0.70},
            { 4, 11, 0.80},
            { 9, 6, 0.65},
    };
    private static final int[] SWAY = {0, 1, 2, 1, 0, -1, -2, -1};  // one step per 0.09s
    private static final int[] PUFF = {2, 4, 5};                      // dust spread
    private static final double[] FADE = {0.66, 0.33, 0.15};          // fade-out steps

    private int hx, hy;  // hero sprite top-left

    public void reset(int heroX, int heroY) {
        hx = heroX;
        hy = heroY;
        count = 0;
    }

    @Override public double duration() {
        // The second feather ends last: 0.02 start + 0.80 solid + 0.15 fade = 0.97s.
        return 0.9700000000000001;
    }

    @Override protected void draw(double time) {
        int cx = hx + 6;
        int gy = hy + 15;  // the floor row

        // ---- the dust puff at the feet ----
        if (time < 0.3) {
            // The spread steps every 0.04s through 2, 4 and 5, then holds 5 from 0.08s.
            int puff = PUFF[Math.min(2, (int) (time / 0.04))];
            double a = fade3(time, 0.12, 0.18);
            for (int s = -1; s <= 1; s += 2) {
                // s is -1 then +1, so the pixels are mirrored; puff 2 puts them 7px and 5px from
                // the center.
                px(cx + s * (puff + 5), gy - 1, DUST, a);
                px(cx + s * (puff + 3), gy - 2, DUST, a * 0.66);
            }
        }

        // ---- the feathers: rise, then drift down swaying; starts staggered by 0.02s ----
        for (int i = 0; i < FEATHERS.length; i++) {
            double sx = FEATHERS[i][0], up = FEATHERS[i][1], dur = FEATHERS[i][2];
            double elapsed = time - 0.02 * i;
            // Skips a feather before its staggered start and after its fade, which is three 0.05s
            // steps.
            if (elapsed < 0 || elapsed >= dur + 0.15) {
                continue;
            }
            int y;
            if (elapsed < 0.1) {
                // Reaches `up` px above the sprite top at 0.1s; for example 11px for the second
                // feather.
                y = hy - (int) (up * elapsed / 0.1);       // rising
            } else {
                // falling at 40px/s, stopping just above the floor
                y = Math.min(gy - 3, hy - (int) up + (int) ((elapsed - 0.1) * 40));
            }
            // One step every 0.09s, so the sway repeats every 0.72s.
            int sway = SWAY[(int) (elapsed / 0.09) % 8];
            // Frame 0 covers zero and rightward sway, and the mirrored frame covers leftward sway.
            Glyph fr = FEATHER[sway >= 0 ? 0 : 1];
            // solid until its duration ends, then fades in 0.05s steps
            double a = elapsed < dur ? 1.0
                    : FADE[Math.min(2, (int) ((elapsed - dur) / 0.05))];
            // The -1 centers the 3px-wide glyph on its column.
            glyph(fr, cx + sx + sway - 1.0, y, a);

        }
    }
}
