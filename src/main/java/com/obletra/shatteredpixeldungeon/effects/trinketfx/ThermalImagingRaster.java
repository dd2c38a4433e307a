package com.obletra.shatteredpixeldungeon.effects.trinketfx;

/**
 * Thermal imaging trinket effect as a {@link TrinketFxRaster}: a heat footprint
 * below the anchor, four corner brackets and a small outlined critter. It locks
 * in with an upward scanline, pulses while sustained and cools down on dismiss.
 */
public final class ThermalImagingRaster extends TrinketFxRaster {

    // ---- Palette ---------------------------------------------------------
    static final int OUTLINE = 0x16040A;
    static final int DARK_IR = 0x620A22;
    static final int MAG_IR = 0xA21646;
    static final int RED = 0xE2202E;
    static final int ORANGE = 0xFF6E1A;
    static final int GOLD = 0xFFD238;
    static final int WHITE = 0xFFF5CC;

    // ---- Timings (s) -----------------------------------------------------
    public static final double T_LOCK_END = 0.27;
    public static final double SUSTAIN_PERIOD = 0.90;
    public static final double GLIDE_DUR = 0.18; // ease-out quadratic glide
    public static final double WAKE_DUR = 0.21; // wake trail at the old anchor
    public static final double COOL_DUR = 0.27; // cooldown after dismiss

    // ---- Triggered pulse (s) ---------------------------------------------
    public static final double PULSE_DUR = 0.30;

    /**
     * Steps used by fadeCool, one per quarter of the duration. With dur 0.27 and lt 0.10, q is
     * about 0.37, so the index is 1 and the value is 0.66.
     */
    private static final double[] FADE4 = {0.86, 0.66, 0.44, 0.22};

    // Critter art: '.' is transparent, digits are core keys (1 or 2).
    private static final String[] CORE_REST = {
            "121", "121", "121",
            ".2.",
            ".1.",
            "...",
            ".2."};

    // Stretched frame: one extra top row.
    private static final String[] CORE_STRETCH = {
            "121", "121", "121", "121",
            ".2.",
            ".1.",
            "...",
            ".2."};

    // ---- Outlined grids built once from the art --------------------------
    private static final int[][] GRID_REST = buildOutlinedGrid(CORE_REST);
    /**
     * The art is 3 wide, so the rest grid is 5 by 9 and the stretched grid is 5 by 10. The frame
     * offsets in draw depend on these sizes.
     */
    private static final int[][] GRID_STRETCH = buildOutlinedGrid(CORE_STRETCH);
    private static final int W_REST = GRID_REST[0].length;
    private static final int H_REST = GRID_REST.length;
    private static final int W_STRETCH = GRID_STRETCH[0].length;
    private static final int H_STRETCH = GRID_STRETCH.length;

    /**
     * Builds the grid with a 1-px border: 0 = transparent, -1 = outline,
     * otherwise the core key from the art.
     */
    private static int[][] buildOutlinedGrid(String[] coreRows) {
        int h = coreRows.length;
        // Width comes from the first row. Shorter later rows throw, and extra characters in longer
        // rows are ignored.
        int w = coreRows[0].length();
        int W = w + 2, H = h + 2;
        int[][] grid = new int[H][W]; // all zeros (transparent)
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (coreRows[y].charAt(x) == '.') continue;
                // Outline is written before the core pass, so core pixels next to each other
                // overwrite the outline again. Swapping the passes would turn inner core pixels
                // into outline.
                for (int[] d : dirs) grid[y + 1 + d[1]][x + 1 + d[0]] = -1;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char ch = coreRows[y].charAt(x);
                if (ch == '.') continue;
                // Any character other than '.' becomes ch - '0'. coreColor treats 2 as the hot key
                // and any other value like 1.
                grid[y + 1][x + 1] = ch - '0';
            }
        }
        return grid;
    }

    // ---- Events and runtime state ----------------------------------------
    private int fromX, fromY, targetX, targetY; // glide anchors
    /**
     * -1 means no event. Every check tests for >= 0.
     */
    private double moveT = -1, pulseT = -1, dismissT = -1;
    private boolean sustainedOnly; // skips the lock-in intro

    public void reset(int cx, int cy) {
        fromX = targetX = cx;
        fromY = targetY = cy;
        moveT = pulseT = dismissT = -1;
        sustainedOnly = false;
        // Clears the quads recorded for the last frame.
        count = 0;
    }

    /** Skips the lock-in intro and starts directly in the sustain state. */
    public void setSustainedOnly(boolean v) {
        sustainedOnly = v;
    }

    /** Glide to a new anchor from wherever we are now. */
    public void glideTo(double atTime, int nx, int ny) {
        // Asking for the current target again does not restart the glide or the wake trail.
        if (nx == targetX && ny == targetY) return;
        // Starts from the on-screen position, so retargeting mid-glide does not jump.
        int[] cur = currentCenter(atTime);
        fromX = cur[0];
        fromY = cur[1];
        targetX = nx;
        targetY = ny;
        moveT = atTime;
    }

    public void triggerPulse(double atTime) {
        pulseT = atTime;
    }

    public void dismiss(double atTime) {
        // The first dismiss wins. Later calls cannot push the cooldown back.
        if (dismissT < 0) dismissT = atTime;
    }

    public boolean isDismissing() {
        return dismissT >= 0;
    }

    public double dismissTime() {
        return dismissT;
    }

    /** Shifts every timestamp back by d, dropping move and pulse events that are already over. */
    public void shiftTimestamps(double d) {
        if (moveT >= 0) {
            if (moveT + Math.max(GLIDE_DUR, WAKE_DUR) <= d) {
                moveT = -1;
                fromX = targetX;
                fromY = targetY;
            } else moveT -= d;
        }
        if (pulseT >= 0) {
            if (pulseT + PULSE_DUR <= d) pulseT = -1;
            else pulseT -= d;
        }
        if (dismissT >= 0) dismissT -= d;
    }

    /** 4-step fade: full until {@code start}, then 0.86 / 0.66 / 0.44 / 0.22, then 0. */
    public static double fadeCool(double lt, double start, double dur) {
        if (lt < start) return 1.0;
        double q = (lt - start) / dur;
        if (q >= 1.0) return 0.0;
        // q is below 1 here, so the index is 0 to 3. dur must be positive.
        return FADE4[Math.min(3, (int) (q * 4))];
    }

    @Override
    public double duration() {
        // Runs until dismissed, then ends COOL_DUR (0.27 s) after the dismiss time.
        return dismissT >= 0 ? dismissT + COOL_DUR : Double.POSITIVE_INFINITY;
    }

    /** Current anchor at time {@code t}, following the glide. */
    public int[] currentCenter(double t) {
        if ((moveT < 0) || t < moveT) return new int[]{fromX, fromY};
        double mt = t - moveT;
        if (mt < GLIDE_DUR) {
            double q = mt / GLIDE_DUR;
            // Example: q = 0.5 gives e = 0.75, so a glide of 8 px has covered 6 px at half time.
            double e = 1 - (1 - q) * (1 - q); // ease-out quadratic
            return new int[]{(int) Math.rint(fromX + (targetX - fromX) * e),
                    (int) Math.rint(fromY + (targetY - fromY) * e)};
        }
        return new int[]{targetX, targetY};
    }

    @Override
    protected void draw(double t) {
        // frame() already stops at duration(). This keeps direct calls past the cooldown empty as
        // well.
        if (dismissT >= 0 && t >= dismissT + COOL_DUR) return;

        // Repeats the glide maths of currentCenter. Both must stay in step or the critter and the
        // anchor drift apart.
        int cx = fromX, cy = fromY;
        if ((moveT >= 0) && t >= moveT) {
            double mt = t - moveT;
            if (mt < GLIDE_DUR) {
                double q = mt / GLIDE_DUR;
                double e = 1 - (1 - q) * (1 - q);
                cx = (int) Math.rint(fromX + (targetX - fromX) * e);
                cy = (int) Math.rint(fromY + (targetY - fromY) * e);
            } else {
                cx = targetX;
                cy = targetY;
            }
            // Wake trail at the old anchor, fading out.
            if (mt < WAKE_DUR) {
                double wa = fadeCool(mt, 0.0, WAKE_DUR) * 0.65;
                // The trail is red for the first 0.09 s, then dark.
                int wcol = mt < 0.09 ? RED : DARK_IR;
                rect(fromX - 2, fromY + 4, 5, 1, wcol, wa);
                if (mt < 0.12) rect(fromX - 1, fromY + 3, 3, 3, DARK_IR, wa * 0.65);
            }
        }

        // Retrigger pulse: a half-sine bump over PULSE_DUR.
        double retriggerBoost = 0.0;
        if (pulseT >= 0 && t >= pulseT && t < pulseT + PULSE_DUR) {
            double p = (t - pulseT) / PULSE_DUR;
            // 0 at both ends and 1 at the middle, 0.15 s after the trigger.
            retriggerBoost = Math.sin(Math.PI * p);
        }

        // Lock scanline sweeping upward during the intro.
        Integer scanY = null;
        if (!sustainedOnly && t < 0.15) {
            double q = t / 0.15;
            double e = 1 - (1 - q) * (1 - q);
            // Sweeps from cy+6 up to cy-9 in 0.15 s. cy-9 is the top row of the rest critter, so
            // the whole critter is revealed by the end.
            scanY = (int) Math.rint(cy + 6 - 15 * e);
        }

        // Sustain heartbeat: a half-sine over part of each period.
        double hbStrength = 0.0;
        double hbWavePos = -1; // 0..1 while the heartbeat is active; -1 = none this frame
        if (sustainedOnly || t >= T_LOCK_END) {
            // Phase counts from T_LOCK_END, or from 0 when the intro is skipped. Example: t = 0.5
            // gives u ≈ 0.256, p ≈ 0.27 and hbStrength ≈ 0.75.
            double u = ((t - (sustainedOnly ? 0.0 : T_LOCK_END)) % SUSTAIN_PERIOD) / SUSTAIN_PERIOD;
            // Java % keeps the sign of the dividend. This folds a negative remainder back into
            // 0..1.
            if (u < 0) u += 1;
            // The beat fills 0.12 to 0.62 of each period, which is 0.45 s of the 0.90.
            if (0.12 <= u && u < 0.62) {
                double p = (u - 0.12) / 0.50;
                hbStrength = Math.sin(Math.PI * p);
                hbWavePos = p;
            }
        }
        // The stronger of the two wins. A lone retrigger peaks at 0.85.
        double pulse = Math.max(hbStrength, retriggerBoost * 0.85);

        // Time since dismiss, or null while not dismissing.
        Double coolLt = (dismissT >= 0 && t >= dismissT) ? (t - dismissT) : null;

        // ---- Footprint below the emitter ----------------------------------
        int fy = cy + 4;
        if (coolLt != null) {
            double a = fadeCool(coolLt, 0.0, COOL_DUR);
            if (coolLt < 0.07) {
                drawFootprint(cx, fy, 2, ORANGE, a * 0.88, null);
            } else if (coolLt < 0.14) {
                drawFootprint(cx, fy, 1, RED, a * 0.92, null);
            } else if (coolLt < 0.21) {
                rect(cx - 2, fy, 5, 1, MAG_IR, a * 0.92);
                px(cx, fy, RED, a);
            } else {
                rect(cx - 1, fy, 3, 1, MAG_IR, a);
            }
        } else if (scanY != null) {
            // Only the part the scanline has already passed is drawn.
            if (scanY <= fy + 1) {
                // The scanline is on row fy or fy+1, so only a thin hot line shows.
                if (scanY > fy - 1) {
                    rect(cx - 2, fy, 5, 1, RED, 0.72);
                    px(cx, fy, ORANGE, 0.9);
                } else {
                    drawFootprint(cx, fy, 2, ORANGE, 0.85, scanY);
                }
            }
        } else if (!sustainedOnly && t < T_LOCK_END) {
            drawFootprint(cx, fy, 2, t < 0.21 ? GOLD : ORANGE, 0.84, null);
        } else {
            // Sustain: hotter core while the pulse is strong.
            int coreCol;
            double fa;
            // Gold only on the rising half of the beat, unless a strong retrigger is running.
            // hbWavePos = -1 also passes the < 0.5 test.
            if (pulse > 0.7 && (hbWavePos < 0.5 || retriggerBoost > 0.4)) {
                coreCol = GOLD;
                fa = 0.88;
            } else if (pulse > 0.2) {
                coreCol = ORANGE;
                fa = 0.8;
            } else {
                coreCol = ORANGE;
                fa = 0.72;
            }
            drawFootprint(cx, fy, 2, coreCol, fa, null);
        }

        // Corner brackets.
        int bx = cx, by = cy - 1;
        int rx, ry, bcol;
        double ba;
        if (coolLt != null) {
            double a = fadeCool(coolLt, 0.0, COOL_DUR);
            // At 0.14 s into the cooldown, the brackets step one pixel outward and turn magenta.
            rx = coolLt >= 0.14 ? 7 : 6;
            ry = coolLt >= 0.14 ? 8 : 7; // widens on the way out
            bcol = coolLt >= 0.14 ? MAG_IR : RED;
            ba = a;
        } else if (scanY != null) {
            // Brackets start wide and close in during the scan.
            if (t < 0.05) {
                rx = 8;
                ry = 9;
                bcol = MAG_IR;
                ba = 0.70;
            } else if (t < 0.10) {
                rx = 7;
                ry = 8;
                bcol = RED;
                ba = 0.88;
            } else {
                rx = 6;
                ry = 7;
                bcol = RED;
                ba = 0.96;
            }
        } else if (!sustainedOnly && t < 0.21) {
            rx = 5;
            ry = 7;
            bcol = ORANGE;
            ba = 1.0; // snap in
        } else if (!sustainedOnly && t < T_LOCK_END) {
            rx = 6;
            ry = 7;
            bcol = RED;
            ba = 0.86; // back to rest
        } else {
            rx = 6;
            ry = 7;
            bcol = retriggerBoost > 0.65 ? ORANGE : RED;
            ba = 0.62 + 0.26 * pulse; // brighter on pulse
        }
        drawBrackets(bx, by, rx, ry, bcol, ba);

        // ---- Outlined critter above the emitter ----------------------------
        // Uses the stretched frame between 0.15 and 0.21 of the intro.
        boolean isStretch = !sustainedOnly && coolLt == null && 0.15 <= t && t < WAKE_DUR;
        int[][] grid = isStretch ? GRID_STRETCH : GRID_REST;
        int gw = isStretch ? W_STRETCH : W_REST;
        int gh = isStretch ? H_STRETCH : H_REST;
        int yOff = isStretch ? -1 : 0; // stretched frame is raised by 1px
        // Rest frame: gx0 = cx-2 and gy0 = cy-9. Stretched frame: gy0 = cy-11.
        int gx0 = cx - gw / 2, gy0 = cy - 5 - gh / 2 + yOff;

        double gAlpha = coolLt == null ? 1.0 : fadeCool(coolLt, 0.0, COOL_DUR);
        if (gAlpha > 0) {
            for (int row = 0; row < gh; row++) {
                int wy = gy0 + row;
                // Rows above the scanline are not revealed yet.
                if (scanY != null && wy < scanY) continue;
                for (int col = 0; col < gw; col++) {
                    int val = grid[row][col];
                    if (val == 0) continue;
                    int wx = gx0 + col;
                    if (val == -1) {
                        px(wx, wy, OUTLINE, gAlpha * 0.94);
                        continue;
                    }
                    // Only core keys reach here. 0 and -1 were handled above.
                    int c = coreColor(t, row, gh, val, wy, scanY, coolLt, pulse, hbWavePos, sustainedOnly);
                    px(wx, wy, c, gAlpha);
                }
            }
        }

        // Scanline bar: widths 11, 7, 3 and a white centre pixel.
        if (scanY != null) {
            rect(cx - 5, scanY, 11, 1, MAG_IR, 0.42);
            rect(cx - 3, scanY, 7, 1, ORANGE, 0.85);
            rect(cx - 1, scanY, 3, 1, GOLD, 1.0);
            px(cx, scanY, WHITE, 1.0);
        }

        // Gold flare: two warm pixels beside the critter at the start of the stretch.
        if (!sustainedOnly && coolLt == null && 0.15 <= t && t < 0.18) {
            // Two rows below the top of the grid.
            int fy2 = gy0 + 2;
            px(cx - 3, fy2, GOLD, 0.9);
            px(cx + 3, fy2, GOLD, 0.9);
        }

        // Catchlight at the top of the critter late in each heartbeat.
        if (coolLt == null && (sustainedOnly || t >= T_LOCK_END) && hbWavePos >= 0.72) {
            double ca = hbWavePos < 0.86 ? 0.75 : 0.38;
            int ccol = hbWavePos < 0.86 ? ORANGE : MAG_IR;
            px(cx, gy0, ccol, ca);
        }
    }

    /**
     * Colour of a solid critter pixel. Cools down step by step after dismiss,
     * brightens at the scanline and during the lock-in, and in the sustain a
     * heartbeat wave (hbWavePos) heats the rows it passes.
     */
    private static int coreColor(double t, int row, int gh, int val, int wy, Integer scanY, Double coolLt,
            double pulse, double hbWavePos, boolean sustainedOnly) {
        if (coolLt != null) {
            // The cooldown cools in 0.07 s steps, in step with the footprint stages in draw.
            if (coolLt < 0.07) return val == 2 ? ORANGE : RED;
            if (coolLt < 0.14) return val == 2 ? RED : MAG_IR;
            if (coolLt < 0.21) return val == 2 ? MAG_IR : DARK_IR;
            return DARK_IR;
        }
        if (scanY != null) {
            if (wy == scanY) return val == 2 ? WHITE : GOLD;
            if (wy == scanY + 1) return val == 2 ? GOLD : ORANGE;
            return val == 2 ? ORANGE : RED;
        }
        if (!sustainedOnly) {
            if (0.15 <= t && t < 0.18) return val == 2 ? WHITE : GOLD;
            if (0.18 <= t && t < 0.24) return val == 2 ? GOLD : ORANGE;
            if (t < T_LOCK_END) return val == 2 ? ORANGE : RED;
        }
        // Sustain: rows near the heartbeat wave position get hotter.
        if (hbWavePos < 0) {
            if (pulse > 0.65) return val == 2 ? GOLD : ORANGE;
            return val == 2 ? ORANGE : RED;
        }
        // vpos is 1 on the top row and 0 on the bottom, so the wave climbs as hbWavePos grows.
        // Example: with gh 9, row 4 gives 0.5. Math.max avoids dividing by zero for a one-row
        // grid.
        double vpos = 1 - row / (double) Math.max(1, gh - 1);
        double dist = Math.abs(vpos - hbWavePos);
        if (val == 2) {
            if (dist < 0.18 && pulse > 0.72) return WHITE;
            if (dist < 0.30 && pulse > 0.35) return GOLD;
            return ORANGE;
        }
        return dist < 0.22 && pulse > 0.55 ? ORANGE : RED;
    }

    // ---- Primitive helpers ------------------------------------------------

    /**
     * Footprint around ({@code cx}, {@code fy}): a dark base of three rows plus a
     * hot core (stage 1 a single row, stage 2 three rows). Rows above
     * {@code scanY}, if given, are skipped.
     */
    private void drawFootprint(int cx, int fy, int stage, int coreCol, double a, Integer scanY) {
        // Dark base.
        if (scanY == null || fy - 1 >= scanY) rect(cx - 2, fy - 1, 5, 1, DARK_IR, a * 0.50);
        // With a scanline, each row is drawn only at or below scanY.
        if (scanY == null || fy >= scanY) rect(cx - 3, fy, 7, 1, DARK_IR, a * 0.60);
        if (scanY == null || fy + 1 >= scanY) rect(cx - 2, fy + 1, 5, 1, DARK_IR, a * 0.45);
        if (stage >= 2) {
            // Hot core over three rows.
            if (scanY == null || fy - 1 >= scanY) rect(cx - 1, fy - 1, 3, 1, RED, a * 0.72);
            if (scanY == null || fy >= scanY) {
                rect(cx - 2, fy, 5, 1, RED, a * 0.85);
                // Drawn after the red row so the core colour sits on top.
                rect(cx - 1, fy, 3, 1, coreCol, a * 0.95);
            }
            if (scanY == null || fy + 1 >= scanY) rect(cx - 1, fy + 1, 3, 1, RED, a * 0.65);
        } else {
            if (scanY == null || fy >= scanY) {
                rect(cx - 2, fy, 5, 1, RED, a * 0.75);
                px(cx, fy, coreCol, a * 0.90);
            }
        }
    }

    /**
     * Four L-shaped corner brackets at ±{@code rx}, ±{@code ry} around the
     * centre, each with a dark outline on its outer side.
     */
    private void drawBrackets(int cx, int cy, int rx, int ry, int col, double a) {
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sy = -1; sy <= 1; sy += 2) {
                // Corners sit at cx±rx and cy±ry. Each arm points one pixel inward and the outline
                // lies one pixel outward. Example: rx 6, ry 7 around cy-1 puts the corners at cx±6
                // on rows cy-8 and cy+6.
                int kx = cx + sx * rx, ky = cy + sy * ry;
                px(kx + sx, ky, OUTLINE, a * 0.65);
                px(kx, ky + sy, OUTLINE, a * 0.65);
                px(kx, ky, col, a);
                px(kx - sx, ky, col, a * 0.85);
                px(kx, ky - sy, col, a * 0.85);
            }
    }
}
