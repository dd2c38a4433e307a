/*
 * Defines how each danmaku shot looks: an abstract base with body drawing, a default ramp,
 * optional trail and segment-start hooks and a default ring impact, plus eight shared anonymous
 * style instances. Each frame, drawBody plots onto a PixelCanvas from the body's position,
 * direction (dx, dy), age, alpha and colour ramp. The trail, segment-start and impact callbacks
 * add effect objects to the DanmakuFxLayer, stamped with L.time(). Every style whose trailSpacing
 * is 0 keeps the empty trail() and draws its streak inside drawBody instead.
 */
package com.obletra.shatteredpixeldungeon.effects.danmakufx;

import com.obletra.shatteredpixeldungeon.effects.skillfx.PixelCanvas;
import com.watabou.utils.Random;

/** Per-shot visual style: body art, trail and impact. */
public abstract class DanmakuShotStyle {

    /**
     * Styles index b.ramp up to [3], so any ramp given to a body needs at least four colours,
     * ordered from index 0 outward.
     */
    public abstract void drawBody(PixelCanvas c, DanmakuFxLayer.Body b, float t);

    /** Emits trail particles for a moving body. */
    public void trail(DanmakuFxLayer L, DanmakuFxLayer.Body b) { }

    /** Hook for the start of a movement segment. */
    public void onSegmentStart(DanmakuFxLayer L, DanmakuFxLayer.Body b) { }

    /**
     * Default hit: one ring centred on the hit point, growing from radius 2 to 9 * sc in ramp[1],
     * so sc scales the whole effect.
     */
    public void impact(DanmakuFxLayer L, float x, float y, DanmakuFxLayer.Body b, float sc) {
        L.add(new Dfx.Ring(L.time(), 0.25f, x, y, 2, 9 * sc, 1f, b.ramp[1], 0.06f, 0.9f, false));
    }

    public abstract int[] defaultRamp();

    /**
     * Base spacing for trail emission; styles override it, and the ones returning 0 emit no trail
     * particles of their own.
     */
    public float trailSpacing() { return 6f; }

    // --- concrete styles -------------------------------------------------

    /** Default shot: small diamond. */
    public static final DanmakuShotStyle BASIC = new DanmakuShotStyle() {
        public int[] defaultRamp() { return DanmakuPalette.BASIC; }
        public void drawBody(PixelCanvas c, DanmakuFxLayer.Body b, float t) {
            int[] r = b.ramp;
            // Walks a 5x5 grid and colours it by Manhattan distance d from the centre; d <= 3
            // drops the four corners (d = 4), which leaves a diamond. Example: (0,0) gets r[0],
            // (1,-1) gets r[2], (2,1) gets r[3], and (2,2) is skipped.
            for (int j = -2; j <= 2; j++)
                for (int i = -2; i <= 2; i++) {
                    int d = Math.abs(i) + Math.abs(j);
                    if (d <= 3) c.plot(b.x + i, b.y + j,
                            d == 3 ? r[3] : d == 2 ? r[2] : d == 1 ? r[1] : r[0], b.alpha);
                }
        }
        public void trail(DanmakuFxLayer L, DanmakuFxLayer.Body b) {
            // The mote is placed three direction steps behind the body, with zero velocity, so it
            // stays where it was dropped.
            L.add(new Dfx.Mote(L.time(), .25f,
                    b.x - b.dx * 3, b.y - b.dy * 3, 0, 0, 0, b.ramp[1], b.ramp[3]));
        }
    };

    public static final DanmakuShotStyle STAR = new DanmakuShotStyle() {
        public int[] defaultRamp() { return DanmakuPalette.GOLD; }
        public float trailSpacing() { return 5f; }
        public void drawBody(PixelCanvas c, DanmakuFxLayer.Body b, float t) {
            Dfx.star(c, b.x, b.y, b.age * 14, b.ramp, b.alpha, 1.15f);
        }
        public void trail(DanmakuFxLayer L, DanmakuFxLayer.Body b) {
            // Each sparkle picks one of these four colours at random, mixing the ramp with dust
            // tones and a near-white.
            int[] cols = {b.ramp[1], Dfx.DUST[0], Dfx.DUST[1], 0xFFFAEC};
            L.add(new Dfx.Sparkle(L.time(),
                    b.x - b.dx * 6, b.y - b.dy * 6 + Random.Float(-3, 3),
                    cols[Random.Int(4)], Random.Float()));
        }
        public void impact(DanmakuFxLayer L, float x, float y, DanmakuFxLayer.Body b, float sc) {
            float t = L.time();
            L.add(new Dfx.Rays(t, x, y, b.ramp[1], sc, .30f));
            L.add(new Dfx.Flash(t, .06f, x, y, 0, b.ramp, b.age * 14, b.alpha));
            int[] cols = {b.ramp[1], Dfx.DUST[0], Dfx.DUST[1]};
            // The burst count scales with sc and is rounded: sc = 1 gives 9 bursts, sc = 0.5 gives
            // round(4.5) = 5. Each burst gets a random angle over the full circle and a speed of
            // 20 to 46 times sc.
            for (int i = 0; i < Math.round(9 * sc); i++)
                L.add(new Dfx.Burst(t, .32f, x, y, 1, b.ramp, cols[Random.Int(3)],
                        Random.Float(6.283f), Random.Float(20, 46) * sc));
        }
    };

    public static final DanmakuShotStyle HEART = new DanmakuShotStyle() {
        public int[] defaultRamp() { return DanmakuPalette.PINK; }
        public float trailSpacing() { return 9f; }
        // Vertical wobble of up to ±1.6 px, driven by age, shared by the body and its trail hearts
        // so the two line up.
        float bob(float age) { return 1.6f * (float) Math.sin(age * 18); }
        public void drawBody(PixelCanvas c, DanmakuFxLayer.Body b, float t) {
            // True during the first 0.07 s of every 0.22 s, which selects the big heart map as a
            // pulse. Example: age 0.25 gives 0.25 % 0.22 = 0.03 < 0.07, so it beats.
            boolean beat = (b.age % 0.22f) < 0.07f;
            Dfx.heartMap(c, beat ? Dfx.HEART_B : Dfx.HEART_S, b.x, b.y + bob(b.age), b.ramp, true, b.alpha);
        }
        public void trail(DanmakuFxLayer L, DanmakuFxLayer.Body b) {
            L.add(new Dfx.MiniHeart(L.time(),
                    b.x - b.dx * 5 + Random.Float(-2, 2), b.y + bob(b.age), b.ramp, Random.Float()));
        }
        public void impact(DanmakuFxLayer L, float x, float y, DanmakuFxLayer.Body b, float sc) {
            float t = L.time();
            L.add(new Dfx.Ring(t, .36f, x, y, 3 * sc, 16 * sc, .8f, b.ramp[1], .09f, .9f, false));
            L.add(new Dfx.Flash(t, .08f, x, y, 1, b.ramp, 0, 1));
            // Six bursts spaced about 60 degrees apart (1.047 rad) cover the circle. A fixed sine
            // term shifts each one by at most 0.2 rad, so the pattern is irregular but the same on
            // every hit.
            for (int i = 0; i < 6; i++)
                L.add(new Dfx.Burst(t, .36f, x, y, 0, b.ramp, 0,
                        i * 1.047f + .2f * (float) Math.sin(i * 3), 18 * sc));
        }
    };

    public static final DanmakuShotStyle SPEAR = new DanmakuShotStyle() {
        public int[] defaultRamp() { return DanmakuPalette.STEEL; }
        public float trailSpacing() { return 0; }
        public void drawBody(PixelCanvas c, DanmakuFxLayer.Body b, float t) {
            int[] r = b.ramp;
            // The tail is capped at traveledPx + 2, so a freshly fired spear never streaks behind
            // its launch point. Example: speedMult 1 and 5 px travelled gives min(22, 7) = 7
            // samples.
            float tail = Math.min(14 + 8 * b.speedMult, b.traveledPx + 2);
            for (int s = 0; s < (int) tail; s++) {
                // k fades from 1 at the head to near 0 at the tail end, dimming each sample along
                // the streak.
                float k = 1 - s / tail;
                c.plot(b.x - b.dx * (3 + s), b.y - b.dy * (3 + s), s < 6 ? r[1] : r[2], 0.9f * k * b.alpha);
                if (s < 10) {
                    // speed-lines
                    c.plot(b.x - b.dx * (3 + s) - b.dy, b.y - b.dy * (3 + s) + b.dx, r[3], .35f * k * b.alpha);
                }
            }
            // (nx, ny) is the direction rotated 90 degrees; it offsets the side pixels that widen
            // the spearhead.
            float nx = -b.dy, ny = b.dx;   // tiny held cross-section spear
            c.plot(b.x + b.dx, b.y + b.dy, r[1], b.alpha);
            c.plot(b.x, b.y, r[0], b.alpha);
            c.plot(b.x - b.dx, b.y - b.dy, r[0], b.alpha);
            c.plot(b.x - b.dx * 2, b.y - b.dy * 2, r[1], b.alpha);
            c.plot(b.x - b.dx + nx, b.y - b.dy + ny, r[2], b.alpha);
            c.plot(b.x - b.dx - nx, b.y - b.dy - ny, r[2], b.alpha);
            c.plot(b.x - b.dx * 2 + nx, b.y - b.dy * 2 + ny, r[3], b.alpha);
            c.plot(b.x - b.dx * 2 - nx, b.y - b.dy * 2 - ny, r[3], b.alpha);
        }
        public void impact(DanmakuFxLayer L, float x, float y, DanmakuFxLayer.Body b, float sc) {
            float t = L.time();
            L.add(new Dfx.Tick(t, .06f, x + b.dx * 2, y + b.dy * 2, -b.dy, b.dx, 4, 0xFFFAEC));
            // Angle of travel; the blood-coloured sprays fan out within ±0.6 rad of it, round(8 *
            // sc) of them.
            float base = (float) Math.atan2(b.dy, b.dx);
            for (int i = 0; i < Math.round(8 * sc); i++)
                L.add(new Dfx.Spray(t, .40f, x + b.dx * 4, y + b.dy * 4,
                        base + Random.Float(-.6f, .6f), Random.Float(30, 70), 60f, 0xC81E28, 0x78101E, i % 2 == 0));
        }
    };

    public static final DanmakuShotStyle BLADE = new DanmakuShotStyle() {
        public int[] defaultRamp() { return DanmakuPalette.SILVER; }
        public float trailSpacing() { return 0; }
        public void drawBody(PixelCanvas c, DanmakuFxLayer.Body b, float t) {
            // Alphas for the ghost copies; k = 3 (farthest) gets ga[0] = .16 and k = 1 gets .45,
            // so nearer ghosts are brighter.
            float[] ga = {.16f, .28f, .45f};
            // Ghosts sit 7, 14 and 21 direction steps behind and appear only once traveledPx
            // reaches 7 * k. They are drawn far to near, with the solid blade last, so the blade
            // ends up on top.
            for (int k = 3; k >= 1; k--)
                if (!(b.traveledPx < 7*k))
                    Dfx.blade(c, b.x - b.dx*7*k, b.y - b.dy*7*k, b.dx, b.dy, b.ramp, ga[3-k]*b.alpha, true);
            Dfx.blade(c, b.x, b.y, b.dx, b.dy, b.ramp, b.alpha, false);
        }
        public void impact(DanmakuFxLayer L, float x, float y, DanmakuFxLayer.Body b, float sc) {
            float t = L.time();
            L.add(new Dfx.XSlash(t, x + 3, y - 1, b.ramp, sc));
            float base = (float) Math.atan2(b.dy, b.dx);
            for (int i = 0; i < Math.round(6 * sc); i++)
                L.add(new Dfx.Spray(t, .30f, x + 3, y - 1, base + Random.Float(-1.2f, 1.2f),
                        Random.Float(30, 60), 40f, b.ramp[0], b.ramp[2], false));
        }
    };

    public static final DanmakuShotStyle BOOMERANG = new DanmakuShotStyle() {
        public int[] defaultRamp() { return DanmakuPalette.AMBER; }
        public float trailSpacing() { return 0; }
        public void drawBody(PixelCanvas c, DanmakuFxLayer.Body b, float t) {
            // Both the spin sign and dir flip on the way back, so the arc keeps trailing behind
            // the arms whichever way the boomerang turns.
            float spin = b.returning ? -22f : 22f;
            float ang = b.age * spin;
            float dir = b.returning ? -1 : 1;
            // faint arc trailing each arm
            for (int arm = 0; arm < 2; arm++) {
                double da = arm == 0 ? 0 : Math.toRadians(100);
                for (int k = 0; k < 9; k++) {
                    // Two arms sit 100 degrees apart. For each arm, nine points on a 5.5 px circle
                    // lag 9 degrees further behind each step, fading by 1 - k/9.
                    double aa = ang + da - dir * k * Math.toRadians(9);
                    c.plot(b.x + (float) Math.cos(aa) * 5.5f, b.y + (float) Math.sin(aa) * 5.5f,
                            b.ramp[2], b.alpha * (1 - k / 9f) * 0.55f);
                }
            }
            Dfx.boomerang(c, b.x, b.y, ang, b.ramp, b.alpha);
        }
        public void impact(DanmakuFxLayer L, float x, float y, DanmakuFxLayer.Body b, float sc) {
            // A returning hit draws a small catch ring. An outbound hit draws a clack whose angle
            // uses age * 22, the same angle the body spins with.
            if (b.returning)
                L.add(new Dfx.Ring(L.time(), .12f, x, y, 2, 5, 1f, b.ramp[1], 0, 1, false));  // catch flash
            else
                L.add(new Dfx.Clack(L.time(), x, y, b.ramp, sc, b.age * 22));
        }
    };

    public static final DanmakuShotStyle FLOWER = new DanmakuShotStyle() {
        public int[] defaultRamp() { return DanmakuPalette.SAKURA; }
        public float trailSpacing() { return 8f; }
        // 4x4 pixel map where '.' is transparent, the letters map to ramp entries or greens in the
        // switch below, and any other character falls to the default green.
        final String[] BUD = {".Pp.", "PPMp", "PMMD", ".gG."};
        public void drawBody(PixelCanvas c, DanmakuFxLayer.Body b, float t) {
            int[] r = b.ramp;
            // Rounding the sine before scaling means the sway can only be -0.6, 0 or 0.6.
            float sway = Math.round((float) Math.sin(b.age * 20)) * 0.6f;
            // Top-left corner placed 2 px up and left of the body, so the 4x4 bud sits roughly
            // centred on it.
            int ox = Math.round(b.x - 2), oy = Math.round(b.y - 2 + sway);
            for (int y = 0; y < 4; y++)
                for (int x = 0; x < 4; x++) {
                    char ch = BUD[y].charAt(x);
                    if (ch != '.') {
                        int col;
                        switch (ch) {
                            case 'D': col = r[3]; break;
                            case 'M': col = r[2]; break;
                            case 'P': col = r[1]; break;
                            case 'p': col = r[0]; break;
                            case 'g': col = 0x96D26E; break;
                            default: col = 0x509650; break;
                        }
                        // The shadow goes one pixel down and right of the current cell. That cell
                        // is always visited later in row-major order, so wherever the bud has a
                        // pixel, its colour is plotted over the shadow.
                        c.plot(ox + x + 1, oy + y + 1, 0x1E1622, 0.35f * b.alpha);
                        c.plot(ox + x, oy + y, col, b.alpha);
                    }
                }
        }
        public void trail(DanmakuFxLayer L, DanmakuFxLayer.Body b) {
            L.add(new Dfx.Petal(L.time(),
                    b.x - b.dx * 3, b.y + Random.Float(-1.5f, 1.5f), b.ramp, Random.Float()));
        }
        public void impact(DanmakuFxLayer L, float x, float y, DanmakuFxLayer.Body b, float sc) {
            L.add(new Dfx.Bloom(L.time(), x + 2, y - 1, b.ramp, sc));
        }
    };

    public static final DanmakuShotStyle LINE = new DanmakuShotStyle() {
        public int[] defaultRamp() { return DanmakuPalette.VIOLET; }
        public float trailSpacing() { return 0; }   // thread IS the trail
        // Each new movement segment starts a fresh thread anchored at the current position. It is
        // stored on the body and added to the layer, which ties the thread to the body's path.
        public void onSegmentStart(DanmakuFxLayer L, DanmakuFxLayer.Body b) {
            Dfx.Thread th = new Dfx.Thread(L.time(), b, b.x, b.y, b.ramp);
            b.thread = th;
            L.add(th);
        }
        public void drawBody(PixelCanvas c, DanmakuFxLayer.Body b, float t) {
            int[] r = b.ramp;
            // Near-white core with ramp pixels ahead, behind and to both sides, forming a small
            // cross.
            c.plot(b.x, b.y, 0xFFFAEC, b.alpha);     // marble
            c.plot(b.x - b.dx, b.y - b.dy, r[0], b.alpha);
            c.plot(b.x - b.dx * 2, b.y - b.dy * 2, r[1], b.alpha);
            c.plot(b.x + b.dx, b.y + b.dy, r[1], b.alpha);
            c.plot(b.x - b.dy, b.y + b.dx, r[1], b.alpha);
            c.plot(b.x + b.dy, b.y - b.dx, r[1], b.alpha);
        }
        public void impact(DanmakuFxLayer L, float x, float y, DanmakuFxLayer.Body b, float sc) {
            float t = L.time();
            // The end tick is perpendicular to travel, like the spear's, but longer (7) and
            // longer-lived (.22 s), and uses the ramp colour.
            L.add(new Dfx.Tick(t, .22f, x + b.dx * 2, y + b.dy * 2, -b.dy, b.dx, 7, b.ramp[1]));
        }
    };
}
