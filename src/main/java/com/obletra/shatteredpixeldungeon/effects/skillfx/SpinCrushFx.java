/*
 * Draws a spinning flail around the hero onto two 128-pixel canvases that stay centred on the
 * hero's sprite. Each step reads the spin count from the Source, turns the ball's angle at a speed
 * for that tier, and draws on the front canvas when the ball passes in front of the hero and on
 * the back canvas otherwise. Calling slam freezes the spin count and angle, then runs a timed
 * strike at the target: the ball falls, cracks and shockwave appear, debris flies, and the ball
 * returns to the hand. The effect ends when the hero's sprite is gone or the hero dies, 0.64 s
 * after a slam, or once the spin count falls to zero.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.PointF;

/**
 * 绕身旋转的链球效果: 一根链条拴着一铁球绕主角转, 圈数越多转得越快。
 *
 * <p>{@link Source#spins()} 大于 0 且主角精灵还在时一直在场。
 * 三档: 1 圈只有链和球加短拖尾; 2 圈拖尾更长并多一道内圈; 满档时地上一圈尘点、
 * 铁球发热并甩出火星。
 *
 * <p>{@link #slam} 让球从手上砸到目标身上, 留下裂纹、冲击环和飞溅的碎石, 然后收回。
 */
public class SpinCrushFx extends SkillFx {

    private static final int WHT     = 0xFFFAEC;
    private static final int IRON_D  = 0x1E1E28;   // ball frame edge
    private static final int IRON_M  = 0x5C6070;
    private static final int IRON_L  = 0xBEC4D2;
    private static final int CHAIN   = 0x9698A4;
    private static final int CRACK   = 0x181214;   // ground crack
    private static final int CRACK2  = 0x786E64;   // crack underside
    private static final int DUST    = 0xBEB096;   // dust ring
    private static final int ROCK    = 0x6E6460;   // debris thrown up by the slam
    private static final int ROCK2   = 0x46403E;
    private static final int[] HOT   = { 0xAAB0BE, 0xF0F0FA, 0xFFB046 };

    /** 各档转速 (弧度/秒)。 */
    private static final float[] SPEED = { 0f, 8f, 14f, 22f };
    /** 各档拖尾长度 (球身后面留几颗残影)。 */
    private static final int[] TRAIL = { 0, 3, 6, 10 };

    private static final float SLAM_FALL = 0.08f;
    private static final float SLAM_HIT  = 0.36f;
    private static final float SLAM_BACK = 0.28f;

    /** 画布边长。 */
    private static final int    SIZE  = 128;

    private final Char hero;
    private final Source src;

    /** 转角 (弧度)。 */
    private float angle = 0f;
    /**
     * Spin count cached each step until a slam starts; render picks the tier from it.
     */
    private int spins;

    /**
     * Starts far in the past, so the white stack ring cannot show until stack() is called.
     */
    private float stackT = -9f;

    /** 砸出去那一下开始的时间 + 目标点。 */
    private float slamT = -1f, tx, ty;
    /**
     * Spin count at the moment of the slam, at least 1; it scales crack length, ring size and
     * debris count.
     */
    private int slamSpins;

    public interface Source {
        /** 自旋圈数; {@code &gt; 0} 就说明还在转。 */
        int spins();
    }

    /**
     * Reads the spin count and positions the canvases at once, so the first frame is drawn at the
     * hero with the right tier.
     */
    public SpinCrushFx( Char hero, Source src ) {
        super(SIZE, SIZE, true);
        this.hero = hero;
        this.src = src;
        this.spins = src.spins();
        place();
        redraw();
    }

    /**
     * Keeps the 128x128 canvas centred on the hero; the back canvas copies the front origin so
     * both layers line up.
     */
    private void place() {
        if (hero.sprite == null) return;
        PointF hc = hero.sprite.center();
        front.origin(hc.x - SIZE / 2, hc.y - SIZE / 2);
        back .origin(front.ox, front.oy);
    }

    /** 叠层那一下: 记下时刻, 画一圈从身边扩散的白环。 */
    public void stack() {
        stackT = time;
    }

    public boolean slamming() {
        return slamT >= 0;
    }

    /** 把球从手上砸到目标身上, 之后不再转动。 */
    public void slam( Char target ) {
        // A second slam while one is running is ignored, as is a target with no sprite.
        if (slamT >= 0 || target == null || target.sprite == null) return;
        slamT = time;
        slamSpins = Math.max(1, spins);
        PointF c = target.sprite.center();
        tx = c.x; ty = c.y;
    }

    @Override
    protected void step( float prev, float now ) {
        if (slamT < 0) {
            // 砸出之后既不再转, 也不再刷新圈数
            spins = src.spins();
            angle += SPEED[Math.min(3, Math.max(0, spins))] * (now - prev);
        }
        place();
    }

    @Override
    protected boolean finished( float t ) {
        if (hero.sprite == null || !hero.isAlive()) return true;
        // After a slam, ending depends only on elapsed time, because the spin count is no longer
        // refreshed.
        if (slamT >= 0) return t - slamT >= 0.64f;
        return spins <= 0;
    }

    @Override
    public void update() {
        shown(hero.sprite != null && ((CharSprite)hero.sprite).visible);
        super.update();
    }

    // ---- 画 ----

    /** 链条在主角手上的起点。 */
    private float hx() { return hero.sprite.center().x + 3; }
    private float hy() { return hero.sprite.center().y - 1; }
    /** 转角 a 处铁球的位置 (绕身的椭圆轨道)。 */
    private float ox( float a ) { return hero.sprite.center().x + 11 * (float)Math.cos(a); }
    /**
     * The ball orbits on an ellipse 22 px wide and 10 px tall, centred 4 px below the hero; a
     * positive sine puts it on the lower, front half.
     */
    private float oy( float a ) { return hero.sprite.center().y + 4 + 5 * (float)Math.sin(a); }

    @Override
    protected void render( float t ) {
        PixelCanvas f = front, b = back;
        PointF hc = hero.sprite.center();

        if (slamT < 0) {
            int st = Math.min(3, spins);
            if (st <= 0) return;

            if (st >= 3) {
                // 满档时地上一圈转动的尘点
                for (int k = 0; k < 16; k++) {
                    double a = k / 16.0 * Math.PI * 2 + t * 8f;
                    b.plot(hc.x + 13 * (float)Math.cos(a),
                           hc.y + 6 + 5 * (float)Math.sin(a), DUST, 0.35f);
                }
            }

            // 拖尾: 转得越快留得越长, 颜色随档升温 — 滞后的角度记录, 不是几何粒子
            int m = TRAIL[st] * 3;
            // The tier here is always 1 to 3, so it indexes the three heat colours directly.
            int col = HOT[st - 1];
            for (int i = m; i > 0; i--) {
                float aa = angle - i * 0.08f;
                PixelCanvas c = Math.sin(aa) > 0 ? f : b;   // sin > 0 在身前, 否则画在背面层
                // Older samples fade linearly: at tier 2, i = 1 gives (18/19) × 0.85 ≈ 0.81 and i
                // = 18 gives about 0.045.
                float al = (1 - i / (float)(m + 1)) * (0.55f + 0.15f * st);
                c.plot(ox(aa), oy(aa), col, al);
                if (st >= 2) c.plot(hc.x + 9.35f * (float)Math.cos(aa),
                                    hc.y + 4 + 4.25f * (float)Math.sin(aa), col, al * 0.6f);
            }

            // The chain and ball use the same front/back rule as the trail, so they hide behind
            // the hero on the far half of the orbit.
            PixelCanvas front2 = Math.sin(angle) > 0 ? f : b;
            chain(front2, hx(), hy(), ox(angle), oy(angle));
            ball(front2, ox(angle), oy(angle), st >= 3 ? 0.9f : 0f);

            if (st >= 3) {
                // 火星甩飞: 只在满档有
                int base = (int)(t * 30);
                for (int j = 0; j < 6; j++) {
                    int id = base - j;
                    float t0 = id / 30f, dt = t - t0, life = 0.15f + 0.15f * PixelCanvas.hash(id, 9);
                    if (dt < 0 || dt >= life) continue;
                    // Rewinds the angle to where the ball was when the spark was born, assuming
                    // full-tier speed.
                    float a0 = angle - (t - t0) * SPEED[3];
                    float sp = 14f + 14f * PixelCanvas.hash(id, 8);
                    // The spark flies along the orbit tangent (vertical part halved to match the
                    // flat ellipse) and falls by 30·dt².
                    float px = ox(a0) - (float)Math.sin(a0) * sp * dt * 3f;
                    float py = oy(a0) + (float)Math.cos(a0) * sp * 0.5f * dt * 3f + 30 * dt * dt;
                    f.plot(px, py, HOT[2], 1 - dt / life);
                }
            }

            // 叠层那一下: 从身边扩散开的一圈白环
            float p = (t - stackT) / 0.22f;
            if (p >= 0 && p < 1) {
                for (int k = 0; k < 20; k++) {
                    double a = k / 20.0 * Math.PI * 2;
                    f.plot(hc.x + (6 + 10 * PixelCanvas.easeOut(p)) * (float)Math.cos(a),
                           hc.y + 4 + (3 + 4 * PixelCanvas.easeOut(p)) * (float)Math.sin(a),
                           WHT, (1 - p) * 0.8f);
                }
            }
            return;
        }

        // ---- 砸敌: 球从手上甩到 tx,ty ----
        float st = t - slamT;
        float hit = 0.08f;

        if (st >= hit) {
            // 地面裂纹: 伸展后淡出
            float fade = 1 - PixelCanvas.clamp((st - hit - 0.25f) / 0.25f);
            float grow = PixelCanvas.easeOut((st - hit) / 0.06f);
            for (int k = 0; k < 7; k++) {
                double a = Math.toRadians(k * 51 + 10);
                // Seven cracks spread 51° apart starting at 10°; with slamSpins 3, crack k = 2 is
                // 7 + 8 + 3 = 18 px long.
                int L = 7 + 4 * (k % 3) + slamSpins;   // 转得越多裂得越长
                for (int d = 2; d < 2 + L * grow; d++) {
                    float wig = (float)Math.sin(d * 1.7 + k) * 0.8f;
                    float x = tx + (float)Math.cos(a) * d + wig, y = ty + 5 + (float)Math.sin(a) * d * 0.5f;
                    b.plot(x, y, CRACK, 0.9f * fade);
                    b.plot(x, y + 1, CRACK2, 0.4f * fade);
                }
            }
        }

        // 球的位置: 落下、停在目标上、收回手里
        float bx, by;
        if (st < hit) {
            // The fall runs 0.08 s from (tx-2, ty-22) to (tx, ty-3); squaring the eased value
            // makes it start slowly and hit hard.
            float k = PixelCanvas.easeOut(st / hit);
            k *= k;
            bx = tx  - 2 + 2 * k;
            by = ty - 22 + 19 * k;
            for (int i = 1; i < 6; i++)     // 下落时的小暖尾
                f.plot(bx, by - i * 2.2f, HOT[2], 0.7f - i * 0.12f);
        } else if (st < hit + 0.12f) {
            bx = tx; by = ty - 3;
        } else {
            // After a 0.12 s hold on the target, the ball returns to (hx+2, hy+4) over 0.28 s.
            float p = PixelCanvas.easeOut((st - hit - 0.12f) / 0.28f);
            bx = tx + (hx() + 2 - tx) * p;
            by = ty - 3 + (hy() + 4 - ty + 3) * p;
        }
        // The chain and ball disappear 0.48 s after the slam; later only the impact effects
        // remain.
        if (st < hit + 0.12f + 0.28f) {
            chain(f, hx(), hy(), bx, by);       // 手 → 球
            ball(f, bx, by, st < hit + 0.12f ? 0.8f : 0);
        }
        if (st < hit) return;

        float it = st - hit;

        // 落点十字闪
        if (it < 0.06f) {
            for (int d = -6; d <= 6; d++) {
                // Cross-flash alpha falls off with distance from the centre: 1 at the centre and
                // 1/7 at 6 px.
                float ang = 1 - Math.abs(d) / 7f;
                f.plot(tx + d, ty, WHT, ang);
                f.plot(tx, ty + d * 0.6f, WHT, ang);
            }
        }

        // 冲击环
        float p = PixelCanvas.clamp(it / 0.36f);
        if (p < 1) {
            // The ring scales with spins: slamSpins 2 gives s = 1.0, ending 20 px wide and 9 px
            // tall in radius; it is white for its first 30 %.
            float s = 0.8f + 0.1f * slamSpins;
            for (int k = 0; k < 28; k++) {
                double a = k / 28.0 * Math.PI * 2;
                b.plot(tx + (4 + 16 * s * PixelCanvas.easeOut(p)) * (float)Math.cos(a),
                       ty + 4 + (2 + 7 * s * PixelCanvas.easeOut(p)) * (float)Math.sin(a),
                       p < 0.3f ? WHT : DUST, 1 - p);
            }
        }

        // 被带起的石子 & 块
        int n = 8 + slamSpins * 3;
        for (int i = 0; i < n; i++) {
            float ang = -3f * PixelCanvas.hash(i, 21);
            float sp = 18f + 22f * PixelCanvas.hash(i, 22);
            float life = 0.25f + 0.2f * PixelCanvas.hash(i, 23);
            if (it >= life) continue;
            float px = tx + (float)Math.cos(ang) * sp * it * 2.2f;
            // Debris arcs outward and is pulled down by 120·it².
            float py = ty + 2 + (float)Math.sin(ang) * sp * it * 1.6f + 120 * it * it;
            f.plot(px, py, ROCK, 1);
            f.plot(px + 1, py, ROCK2, 0.8f);
        }
    }

    /**
     * 一截直链: 从 (ax, ay) 到 (bx, by) 每隔 2px 画一节。
     */
    private static void chain( PixelCanvas f, float ax, float ay, float bx, float by ) {
        // Steps two pixels at a time, so a 10 px span gives n = 11 and links at 0, 2, …, 10.
        int n = (int)Math.hypot(bx - ax, by - ay) + 1;
        for (int i = 0; i < n; i += 2) {
            float s = i / (float)n;
            f.plot(ax + (bx - ax) * s, ay + (by - ay) * s, CHAIN, 1);
        }
    }

    /**
     * 铁球: 3x3 的芯 + 深色边框和四个尖, 左上高光。
     *
     * @param hot 发热 0~1, 大于 0 时右下一点烧上热色。
     */
    private static void ball( PixelCanvas f, float x, float y, float hot ) {
        // Rounding keeps the small sprite on whole pixels, so the pattern stays sharp at any orbit
        // position.
        x = Math.round(x); y = Math.round(y);
        int[][] tips = { {0, -2}, {-2, 0}, {2, 0}, {0, 2} };
        for (int[] p : tips) f.plot(x + p[0], y + p[1], IRON_D);
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                f.plot(x + dx, y + dy, IRON_M);
        int[][] rim = { {-2, -1}, {-2, 1}, {2, -1}, {2, 1},
                        {-1, -2}, {1, -2}, {-1, 2}, {1, 2} };
        // The rim plus the four axis tips leave the (±2, ±2) corners empty, which makes a rounded
        // five-pixel outline.
        for (int[] p : rim) f.plot(x + p[0], y + p[1], IRON_D);
        // 左上高光
        f.plot(x - 1, y - 1, IRON_L);
        f.plot(x,     y - 1, IRON_L, 0.6f);
        if (hot > 0) f.plot(x + 1, y + 1, HOT[2], hot);
    }
}
