/*
 * Holds one gun's tunable values for muzzle flash, tracer, casing, smoke, shake and hit effects,
 * and offers static presets that start from the defaults and override a few fields. drawFlash
 * chooses a machine-gun flash, a fan or a cone, and plots it onto a PixelCanvas; drawTracer either
 * moves a bright head with a fading tail along a pellet's path or, when hitscan is set, draws a
 * whole line followed by a drifting vapour trail. Each stage is picked by elapsed time t in 0.02 s
 * windows, so callers pass the time since the shot on every redraw. drawFlash and drawTracer draw
 * nothing for negative t.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

/**
 * 枪械"手感参数包"(每把枪一份)——把枪口闪光、追光等观感做成数值可调。
 * 调枪就只改这里的 preset 数值:
 *   tracerSpeed 追光飞行速度、tracerTail 尾迹长度、hitscan 是否瞬影+汽化尾、vaporLife 汽化尾寿命;
 *   flash 外形(CONE 锥形 / FAN 扇形)、flashSize 闪光长度、recoil 后坐、shake 震屏幅度、shakeTime 震屏时长、
 *   tracerEvery 追光发射间隔、smoke 枪口残烟、casing 弹壳种类、casingDelay 出壳滞后、overheatGlow 枪管过热发光;
 *   impactScale 命中闪光放大、hitFlash 命中额外闪一下、hitFlashCooldown 命中闪冷却、jolt 命中相机抖;
 *   autoFlashSize/autoSmoke/autoInterval 持续射击(机枪)的闪/烟/间隔——区别于点射枪。
 */
public class GunFireStyle implements Cloneable {

    /**
     * Gives a separate instance that can be tweaked per weapon; every field is a primitive or an
     * enum, so the field-by-field clone shares nothing mutable. If clone throws, it falls back to
     * default values.
     */
    public GunFireStyle copy() {
        try { return (GunFireStyle) clone(); } catch (CloneNotSupportedException e) { return new GunFireStyle(); }
    }

    public enum Casing {NONE, BRASS, SHELL}

    /** 枪口闪光外形:CONE 锥形喷口 / FAN 扇形爆开(霰弹) */
    public enum Flash {CONE, FAN}

    /** 追光飞行速度 */
    public float tracerSpeed = 960f;
    /** 追光尾迹长度(像素条数),越大越长 */
    public int tracerTail = 6;
    /** true=瞬影+汽化尾丝(狙击);false=追光飞行(其余) */
    public boolean hitscan = false;
    /** 瞬影后的汽化尾丝寿命(秒,仅 hitscan) */
    public float vaporLife = 0.6f;
    /** 枪口闪光外形:CONE 锥形 / FAN 扇形(霰弹) */
    public Flash flash = Flash.CONE;
    /** 枪口闪光长度(像素前伸距离):手枪/SMG 1、步枪/霰弹 2、狙击 3 */
    public int flashSize = 1;
    /** 枪管后坐像素 */
    public int recoil = 1;
    public float shake = 0f, shakeTime = 0.06f;   // 震屏幅度(0 关)与时长(秒)
    public Casing casing = Casing.BRASS;   // 弹壳种类(NONE/BRASS/SHELL)
    /** 出壳滞后(秒):扣扳→壳弹出的间隔;越大=出壳越晚。 */
    public float casingDelay = 0.01f;
    /** 枪口残烟 puff 数量;0 关 */
    public int smoke = 3;
    /** 命中额外明亮闪光时长(秒;0 关) */
    public float hitFlash = 0.03f;
    /** 命中闪光冷却(秒);两次命中闪之间的最小间隔 */
    public float hitFlashCooldown = 0.35f;
    /** 命中相机抖(0=关 / 1~3 幅度) */
    public int jolt = 1;
    /** 命中闪光半径倍率(1=普通) */
    public float impactScale = 1f;
    /** 持续射击(机枪)专用枪口闪光长度(像素) */
    public int autoFlashSize = 0;
    /** 持续射击(机枪)追光取样步长(每几发出一条追光) */
    public int tracerEvery = 3;
    /** 持续射击(机枪)枪口残烟 puff 数量 */
    public int autoSmoke = 1;
    /** 持续射击(机枪)射速(秒/发) */
    public float autoInterval = 0.065f;
    /** 枪管过热发光开关 */
    public boolean overheatGlow = true;

    // 闪光调色板 0xRRGGBB
    protected static final int WHT = 0xFFFCEC, YEL = 0xFFDE78, ORG = 0xF6963C, RED = 0xC84628;

    // ===== 枪种预设 =====
    public static GunFireStyle pistol() {
        // 手枪即默认参数
        GunFireStyle s = new GunFireStyle();
        // Returns the untouched defaults, so changing a field initializer changes the pistol and
        // also the base that every other preset overrides.
        return s;
    }
    public static GunFireStyle rifle() {
        GunFireStyle s = new GunFireStyle();
        s.tracerSpeed = 1700f; s.tracerTail = 11; s.flashSize = 2; s.recoil = 2; s.shake = 1f; s.casingDelay = 0.26f; s.jolt = 2;
        return s;
    }
    public static GunFireStyle autoRifle() {       // 以步枪为底的持续射击版
        // Built on rifle(), so it keeps tracerSpeed 1700, tracerTail 11, flashSize 2 and jolt 2,
        // and only resets casing delay, shake and recoil.
        GunFireStyle s = rifle();
        s.casingDelay = 0.01f;                      // 持续射击出壳不滞后
        s.shake = 0f; s.recoil = 1;
        return s;
    }
    public static GunFireStyle sniper() {
        GunFireStyle s = new GunFireStyle();
        // Because hitscan is set, drawTracer takes its instant-line branch for this preset and
        // never reads tracerTail or the pellet's duration.
        s.hitscan = true; s.tracerSpeed = 6000f; s.flashSize = 3; s.recoil = 2;   // 瞬达
        s.shake = 2f; s.shakeTime = 0.12f;
        s.casingDelay = 0.52f;                        // 狙击出壳最慢
        s.smoke = 5; s.hitFlash = 0.05f; s.jolt = 3; s.impactScale = 1.5f;
        return s;
    }
    public static GunFireStyle smg() {
        GunFireStyle s = new GunFireStyle();
        s.tracerSpeed = 1200f; s.tracerTail = 7; s.flashSize = 1; s.recoil = 1; s.jolt = 1;
        return s;
    }
    public static GunFireStyle shotgun() {              // 扇形枪口闪光 + 霰弹壳
        GunFireStyle s = new GunFireStyle();
        s.tracerSpeed = 900f; s.tracerTail = 4; s.flash = Flash.FAN;
        s.flashSize = 2; s.recoil = 3; s.shake = 2f; s.shakeTime = 0.1f; s.casing = Casing.SHELL; s.casingDelay = 0.42f;
        s.smoke = 6; s.hitFlash = 0.05f; s.jolt = 2; s.impactScale = 0.5f;
        return s;
    }

    /** 枪口闪光:枪口 (cx,cy),方向 (dx,dy),t 为开火后经过的时间。 */
    public void drawFlash(PixelCanvas c, float cx, float cy, float dx, float dy, float t, boolean burst, int salt) {
        if (t < 0) return;
        if (burst) {                                   // 持续射击(机枪):更短闪光,每隔一发长度 +1
            // The burst path ignores flash and flashSize. With the default autoFlashSize 0, an
            // even salt gives length 0 and an odd salt gives 1. The second window passes t=0.025
            // so that cone lands in its orange afterglow branch; from 0.04 s on nothing is drawn.
            if (t < 0.02f) cone(c, cx, cy, dx, dy, salt % 2 == 0 ? autoFlashSize : autoFlashSize + 1, 0f);
            else if (t < 0.04f) cone(c, cx, cy, dx, dy, autoFlashSize, 0.025f);
            return;
        }
        if (flash == Flash.FAN) {
            fan(c, cx, cy, dx, dy, t);
        } else {
            cone(c, cx, cy, dx, dy, flashSize, t);     // 锥形闪光:白芯 → 黄 → 橙尾
        }
    }

    /** 锥形枪口闪光:白芯锥 + 黄侧翼,随后橙黄余焰与暗红余烬,按 t 衰减。 */
    public static void cone(PixelCanvas c, float cx, float cy, float dx, float dy, int size, float t) {
        // (px,py) is the direction turned 90°, used to spread pixels sideways; with a unit
        // (dx,dy), each step of f or s moves one pixel.
        float px = -dy, py = dx;
        if (t < 0.02f) {                               // 白热爆闪
            // Cone length grows with size: size 1 gives L=4 and f=0..4. Half-width starts at 1.5
            // and shrinks by (1-f/5)^0.7, down to about 0.49 at f=4, a single pixel.
            int L = 2 + 2 * size;
            for (int f = 0; f <= L; f++) {
                float half = (size + 0.5f) * (float) Math.pow(1f - f / (float) (L + 1), 0.7);
                for (int s = -(int) half; s <= (int) half; s++) {
                    // White only in the first 45% of the length and the inner 60% of the width,
                    // yellow up to 80%, orange beyond; for L=4, f 0–1 may be white, f 2–3 are
                    // yellow and f=4 is orange.
                    int col = (f < L * 0.45f && Math.abs(s) < half * 0.6f) ? WHT : (f < L * 0.8f ? YEL : ORG);
                    c.plot(cx + dx * f + px * s, cy + dy * f + py * s, col, Math.abs(s) < half ? 1f : 0.6f);
                }
            }
            for (int f = 1; f <= size + 1; f++) {      // 两侧斜向外冒的黄翼
                // The sideways offset f+size grows with f, so each wing slants outward from the
                // cone's edge.
                c.plot(cx + dx * f + px * (f + size), cy + dy * f + py * (f + size), YEL, 0.7f);
                c.plot(cx + dx * f - px * (f + size), cy + dy * f - py * (f + size), YEL, 0.7f);
            }
        } else if (t < 0.04f) {                        // 橙黄余焰
            for (int f = 0; f <= size + 1; f++) c.plot(cx + dx * f, cy + dy * f, ORG, 0.9f);
            c.plot(cx + px, cy + py, ORG, 0.6f);
            c.plot(cx - px, cy - py, ORG, 0.6f);
            c.plot(cx + dx, cy + dy, YEL, 1f);
        } else if (t < 0.06f) {
            c.plot(cx, cy, RED, 0.6f);                 // 暗红余烬
        }
    }

    /** 霰弹扇形闪光:5 缕放射(±20°),中间最长 */
    public void fan(PixelCanvas c, float cx, float cy, float dx, float dy, float t) {
        // Lasts 0.06 s like the cone, but has no dark-red ember stage.
        if (t >= 0.06f) return;
        float base = (float) Math.atan2(dy, dx);
        for (int j = 0; j < 5; j++) {
            // Rays sit at -20, -10, 0, 10 and 20 degrees from the firing direction.
            double ang = base + Math.toRadians(-20 + j * 10);
            // Base length is 6 during the white flash and 3 after, scaled by 1-|j-2|/4: the centre
            // ray is 6, the next pair 4.5 and the outer pair 3.
            float len = (t < 0.02f ? 6 : 3) * (1f - Math.abs(j - 2) / 4f);
            for (int f = 0; f <= (int) len; f++) {
                int col = f < len * 0.5f && t < 0.02f ? WHT : (t < 0.04f ? YEL : ORG);
                c.plot(cx + f * (float) Math.cos(ang), cy + f * (float) Math.sin(ang), col, t < 0.04f ? 1f : 0.6f);
            }
        }
        if (t < 0.02f) {
            c.plot(cx - dy, cy + dx, WHT, 1f); c.plot(cx + dy, cy - dx, WHT, 1f);   // 扇心两侧白点
        }
    }

    /** 追光(从枪口沿弹道飞行的亮头 + 尾迹),hitscan 时改为瞬影整线 + 汽化尾。 */
    public void drawTracer(PixelCanvas c, GunShotFx.Pellet p, float t, BulletLook look, boolean burst) {
        // 颜色取自弹丸外观;非 burst 时整体降一档
        int core = burst ? look.core : look.mid, mid = burst ? look.mid : look.tail, tail = look.tail;
        // d is clamped to at least 1 so a zero-length pellet does not divide by zero below.
        float vx = p.x1 - p.x0, vy = p.y1 - p.y0, d = (float) Math.max(1, Math.hypot(vx, vy));
        float ux = vx / d, uy = vy / d;
        if (hitscan) {
            if (t >= 0 && t < 0.02f) c.line(p.x0 + ux * 2, p.y0 + uy * 2, p.x1, p.y1, core, 1f);   // 瞬影整线,从枪口前 2px 起
            if (t >= 0.02f && t < 0.02f + vaporLife) {   // 汽化尾:沿弹道的烟点上浮、摇摆并变稀
                // Example: with vaporLife 0.6 and t=0.32, a=0.3 and f=0.5.
                float a = t - 0.02f, f = a / vaporLife;   // f=0 刚显形(浓)→ f=1 消散(稀)
                float nx = -uy, ny = ux;                 // 横向单位向量(左右摇摆用)
                int n = (int) (d / 2f);                 // 沿弹道每 2px 一点
                for (int i = 1; i < n; i++) {
                    float s = 2f * i + 1f;
                    // Alpha fades as (1-f)^1.3 and is multiplied by 0.6, 0.8 or 1.0 from i*7%3, so
                    // neighbouring points differ in density.
                    float fa = 0.55f * (float) Math.pow(1f - f, 1.3) * (0.6f + 0.2f * (i * 7 % 3));
                    // Sideways wobble grows with f up to 0.8 px; the pellet seed shifts the phase
                    // so parallel pellets differ.
                    float wob = (float) Math.sin(i * 0.8f + p.seed + 12f * a) * 0.8f * f;
                    float rise = a * 5f * (1f + (i % 3) * 0.3f);   // 上浮,错落参差
                    // Subtracting rise from y lifts the points, and 3a along the path drifts them
                    // forward.
                    c.plot(p.x0 + ux * s + nx * wob + 3f * a * ux, p.y0 + uy * s + ny * wob - rise, look.vapor, fa);
                }
            }
            return;
        }
        // The head moves linearly from x0 at t=0 to x1 at t=p.dur and is hidden outside that span.
        if (t < 0 || t > p.dur) return;
        float prog = t / p.dur;
        float hx = p.x0 + vx * prog, hy = p.y0 + vy * prog;
        // A single shot uses a tail 2 shorter but at least 3: the default 6 becomes 4, and the
        // shotgun's 4 becomes 3.
        int L = burst ? tracerTail : Math.max(3, tracerTail - 2);
        float travelled = d * prog;                    // 已飞距离
        for (int k = 0; k < L; k++) {
            // Stops the tail once it would reach back past the start point.
            if (travelled - k < 0) break;              // 尾迹不越过枪口
            // The first quarter is core (at least one pixel), up to 60% is mid, and the rest is
            // tail; for L=6, k0 is core, k1–3 are mid and k4–5 are tail.
            int col = k < Math.max(1, L / 4) ? core : (k < L * 0.6f ? mid : tail);
            c.plot(hx - ux * k, hy - uy * k, col, (1f - k / (float) L) * (burst ? 1f : 0.7f));
        }
    }

}
