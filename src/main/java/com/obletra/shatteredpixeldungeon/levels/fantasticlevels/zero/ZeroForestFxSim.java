/*
 * Simulates and rasterizes a waterfall, stream and pool scene into two ARGB pixel buffers, with no
 * GPU code. The constructor indexes the terrain grid into pixel lists and seeds falling streaks
 * and fireflies from a seeded Random. It then runs 40 steps of 0.05 s so particles already exist.
 * step advances the clock and the particle lists, spawning and expiring entries. render clears
 * both buffers and redraws from the clock and particle state alone, so repeated calls between
 * steps give the same picture. All drawing goes through over(), which clips to the buffer and
 * blends with straight alpha.
 */
package com.obletra.shatteredpixeldungeon.levels.fantasticlevels.zero;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * 零层森林场景动态水效的纯仿真部分：不依赖 libGDX / 纹理，只生成 ARGB 像素缓冲。
 * 贴图上传见 {@link ZeroForestFx}。
 *
 * 两个输出层：ground（河道/瀑布/拍击池上的水效）与 front（喷雾、白雾、落叶、萤火虫）。
 * 像素缓冲存非预乘 alpha 的 0xAARRGGBB。
 */
public class ZeroForestFxSim {

    // ---- 层尺寸 ----
    public static final int GW = 304, GH = 144;   // ground 层分辨率
    public static final int FW = 368, FH = 208;   // front 层分辨率

    /**
     * Terrain codes stored in kind; 0 means land.
     */
    public static final byte STREAM = 1;   // 河道水
    public static final byte FALL   = 2;   // 瀑布落水柱
    public static final byte POOL   = 3;   // 瀑布下的拍击池

    // 水色带，深(index0)→浅(高光,index6)
    static final int[] WP = {
        0x0C1E26, 0x122C34, 0x183A40, 0x204A4C, 0x2E5E5A, 0x467C70, 0x76A692
    };
    static final int[] FOAM = { 0x84B0A0, 0xBADACA, 0xE8F6EC };  // 暗 / 亮 / 最亮泡沫色

    // 瀑布落到池面的主冲击点（ground 层像素坐标）
    static final float FOOT_X = 246.5f, FOOT_Y = 118f;

    // 输出像素缓冲（0xAARRGGBB）
    public final int[] ground = new int[GW * GH];
    public final int[] front = new int[FW * FH];

    // 静态地貌：0=陆, STREAM, FALL, POOL
    private final byte[] kind;
    /**
     * Flat indices x + y*GW of stream pixels, and of pool pixels above row 133; both are fixed
     * after construction.
     */
    private final int[] streamPx, poolPx;
    // 每行的 STREAM 像素 x，用于生成河中泡沫
    private final int[][] streamRows;
    private final Random rnd;
    /**
     * Simulated seconds; render derives all noise scrolling, flicker and oscillation from it.
     */
    private float clock;

    // 粒子（小量）
    private final ArrayList<float[]> spray = new ArrayList<>();      // 落水喷溅 [x,y,vx,vy,age,life]
    private final ArrayList<float[]> flecks = new ArrayList<>();     // 河中游动泡沫 [x,y,vy,len,age,life]
    private final ArrayList<float[]> rings = new ArrayList<>();      // 拍击池同心涟漪 [cx,cy,age]
    private final ArrayList<float[]> leaves = new ArrayList<>();     // 叶片飘落 [x,y,swayPhase,age]
    private final float[][] columns;                                  // 落水细柱 [x,y,len,speed]
    private final float[][] flies;                                    // 萤火虫 [x,y,phase,speed]

    /**
     * kind must hold at least GW*GH entries indexed x + y*GW, as decodeMask returns; the array is
     * kept, not copied.
     */
    public ZeroForestFxSim(byte[] kind, long seed) {
        this.kind = kind;
        this.rnd = new Random(seed);

        // Counts first to size the arrays, then fills them. The row-below-133 pool test must match
        // in both passes, or the fill would not fit poolPx.
        int nStream = 0, nPool = 0;
        for (int i = 0; i < kind.length; i++) {
            if (kind[i] == STREAM) { nStream++; }
            else if (kind[i] == POOL && i / GW < 133) { nPool++; }   // 只取第 133 行以上的池面
        }
        streamPx = new int[nStream];
        poolPx = new int[nPool];
        int[] rowCount = new int[GH];
        int ps = 0, pp = 0;
        for (int i = 0; i < kind.length; i++) {
            if (kind[i] == STREAM) { streamPx[ps++] = i; rowCount[i / GW]++; }
            else if (kind[i] == POOL && i / GW < 133) { poolPx[pp++] = i; }
        }
        streamRows = new int[GH][];
        for (int r = 0; r < GH; r++) streamRows[r] = new int[rowCount[r]];
        int[] fill = new int[GH];
        // x is the outer loop, so each row's x list comes out in ascending order.
        for (int x = 0; x < GW; x++) {
            for (int y = 0; y < GH; y++) {
                if (kind[x + y * GW] == STREAM) streamRows[y][fill[y]++] = x;
            }
        }

        // 落水细柱：沿瀑布铺开，每个 x 两条
        columns = new float[30][];
        for (int i = 0; i < 30; i++) {
            // i/2 pairs the 30 streaks onto x 240 to 254, two per column.
            float cx = 240 + (i / 2);
            columns[i] = new float[] { cx, uniform(80, 120), 3 + rnd.nextInt(6), uniform(45, 75) };
        }
        flies = new float[9][];
        for (int i = 0; i < flies.length; i++) {
            flies[i] = new float[] { uniform(10, 330), uniform(30, 190), uniform(0, 6.28f), uniform(0.5f, 1.2f) };
        }
        // 预跑到稳态，避免冷启动时粒子为空
        for (int w = 0; w < 40; w++) step(0.05f);
    }

    private float uniform(float a, float b) { return a + rnd.nextFloat() * (b - a); }

    public float time() { return clock; }

    // ---- 模拟 tick ----
    public void step(float dt) {
        clock += dt;

        // 喷溅：每步 1~2 个；life 0.3~0.6，受重力下落
        int nSplash = rnd.nextFloat() < 0.6f ? 1 : 2;
        for (int i = 0; i < nSplash; i++) {
            spray.add(new float[] { uniform(238, 255), uniform(FOOT_Y - 4, FOOT_Y + 2),
                    uniform(-12, 12), uniform(-22, -6), 0f, uniform(0.3f, 0.6f) });
        }
        // Lists are walked backwards so remove(i) does not skip the next element.
        for (int i = spray.size() - 1; i >= 0; i--) {
            float[] p = spray.get(i);
            // Gravity turns a drop launched at vy -22 downward after about 0.37 s.
            p[0] += p[2] * dt; p[1] += p[3] * dt; p[3] += 60f * dt; p[4] += dt;   // 重力 60 px/s²
            if (p[4] >= p[5]) spray.remove(i);
        }
        int tries = 0;
        // Keeps up to 14 flecks. The 50-try cap ends the loop when sampled rows hold no stream
        // pixels. fy in [78, 140) always indexes inside GH = 144.
        while (flecks.size() < 14 && tries++ < 50) {   // 河中泡沫：在随机一行的河道像素上生成
            float fy = uniform(78, 140);
            int[] row = streamRows[(int) fy];
            if (row.length > 0) flecks.add(new float[] { row[rnd.nextInt(row.length)], fy, uniform(9, 20),
                    1 + rnd.nextInt(3), 0f, uniform(0.8f, 2.2f) });
        }
        for (int i = flecks.size() - 1; i >= 0; i--) {
            float[] f = flecks.get(i);
            f[1] += f[2] * dt; f[4] += dt;
            // Two values in five nudge the fleck half a pixel right or left.
            int j = rnd.nextInt(5);
            if (j == 3) f[0] += 0.5f;
            else if (j == 4) f[0] -= 0.5f;
            // Also dropped on reaching the bottom row.
            if (f[4] >= f[5] || f[1] >= GH - 1) flecks.remove(i);
        }
        // 落水细柱：下落到底后回到顶部重新开始
        for (float[] c : columns) {
            c[1] += c[3] * dt;
            // Recycles once the streak's top end (y - len) passes row 122; the new head y lies in
            // 60..92.
            if (c[1] - c[2] > 122) { c[1] = uniform(80, 92) - uniform(0, 20); c[2] = 3 + rnd.nextInt(6); c[3] = uniform(45, 75); }
        }
        // 拍击池涟漪：冲击点附近 + 池面随机位置
        if (rnd.nextFloat() < dt * 1.3f) rings.add(new float[] { FOOT_X + uniform(-4, 4), FOOT_Y + 1, 0f });
        // Spawn chances scale with dt: about 1.3 impact rings and 0.35 random pool rings per
        // second. Random rings start at age 0.6, so they appear already widened.
        if (poolPx.length > 0 && rnd.nextFloat() < dt * 0.35f) {
            int p = poolPx[rnd.nextInt(poolPx.length)];
            rings.add(new float[] { p % GW, p / GW, 0.6f });
        }
        for (int i = rings.size() - 1; i >= 0; i--) {
            float[] r = rings.get(i);
            r[2] += dt;
            // Rings live 2 s, and render fades them to zero alpha by then.
            if (r[2] >= 2.0f) rings.remove(i);
        }
        // ---- 树叶飘落（前景装饰：自上而下飘落并左右摇曳）----
        if (rnd.nextFloat() < dt * 0.9f) leaves.add(new float[] { uniform(40, 320), uniform(10, 60),
                uniform(0, 6.28f), 0f });   // x, y, swayPhase, age
        for (int i = leaves.size() - 1; i >= 0; i--) {
            float[] l = leaves.get(i);
            l[3] += dt;
            l[1] += 9f * dt;                                              // 缓缓下落
            // Integrating 10·sin(2.4t) gives drift of about ±4 px around the start x.
            l[0] += (float) Math.sin(l[3] * 2.4f + l[2]) * 10f * dt;      // 横向摇曳
            // At 9 px/s, a leaf falls 72 px over its 8 s life.
            if (l[3] >= 8f) leaves.remove(i);
        }
    }

    // ---- 渲染 ----
    public void render() {
        // A full clear each call: nothing accumulates between frames.
        Arrays.fill(ground, 0);
        Arrays.fill(front, 0);

        // 1) 河道：随时间上移的值噪声亮斑
        for (int idx : streamPx) {
            int x = idx % GW, y = idx / GW;
            // A fixed noise feature shows at y = 2·(ny + 5.5·clock), so the pattern moves toward
            // larger y by 11 px/s. Halving y stretches the highlights vertically.
            float ny = y * 0.5f - clock * 5.5f;
            float lac = vnoise(x * 0.9f, ny, 3f, 301);
            // Only noise above 0.78 is drawn, leaving sparse highlights.
            if (lac > 0.78f) plotGround(x, y, WP[4], 70);
        }
        // 1b) 河中游动泡沫（淡入淡出，顶端更亮）
        for (float[] f : flecks) {
            int L = (int) f[3];
            // Example: at age 0.1 s, a0 is 0.3. It reaches 1 after a third of a second and falls
            // back to 0 over the last third of life.
            float a0 = Math.min(1f, f[4] * 3f) * Math.min(1f, (f[5] - f[4]) * 3f);
            for (int k = 0; k < L; k++) {
                int px = (int) f[0], py = (int) f[1] - k;
                // The head pixel k = 0 takes the lighter shade. The tail runs up from the head,
                // its alpha falling linearly along L pixels.
                if (isKind(px, py, STREAM)) plotGround(px, py, k == 0 ? WP[5] : WP[4],
                        (int) (170 * (1f - (float) k / L) * a0));
            }
        }

        // 2) 瀑布落水柱
        for (float[] c : columns) {
            int px = (int) c[0], L = (int) c[2];
            for (int k = 0; k < L; k++) {
                int py = (int) c[1] - k;
                // Clipped to FALL pixels, so streaks show only inside the waterfall column.
                if (!isKind(px, py, FALL)) continue;
                plotGround(px, py, k < 2 ? FOAM[1] : WP[5], (int) (150 * (1f - (float) k / L)));
            }
        }
        // 2a) 瀑布顶端(y=86)闪烁的泡沫线
        int lipPhase = (int) (clock * 12f);
        for (int lx = 240; lx < 256; lx++) {
            // lipPhase changes 12 times a second, reshuffling which of the 16 x positions pass the
            // hash, about 55% of them each frame.
            if (h2(lx, lipPhase, 2) > 0.45f) plotGround(lx, 86, FOAM[2], 230);
        }

        // 2b) 池面闪光
        for (int idx : poolPx) {
            int x = idx % GW, y = idx / GW;
            // The hash keeps about 2.5% of pool pixels. Each kept pixel glints while its own
            // phase-shifted sine exceeds 0.7.
            if (h2(x, y, 11) <= 0.975f) continue;
            if (Math.sin(clock * 2.6f + h2(x, y, 12) * 40f) <= 0.7f) continue;
            plotGround(x, y, WP[6], 200);
        }

        // 3) 拍击池涟漪（扩散的同心椭圆）
        for (float[] r : rings) {
            // Over the 2 s life, the radius grows from 2 to 20 while alpha drops from 120 to 0; a
            // vertical scale of 0.45 flattens the ellipse.
            float rad = 2f + r[2] * 9f;
            int a = (int) (120 * Math.max(0f, 1f - r[2] / 2f));
            final int S = 40;   // 椭圆上的采样点数
            for (int k = 0; k < S; k++) {
                double th = 2 * Math.PI * k / S;
                int px = (int) Math.round(r[0] + Math.cos(th) * rad);
                int py = (int) Math.round(r[1] + Math.sin(th) * rad * 0.45f);
                if (isKind(px, py, POOL)) plotGround(px, py, WP[5], a);
            }
        }

        // 4) 瀑布脚下的泡沫：冲击点周围半椭圆内的随机点
        int frame = (int) (clock * 14f);
        // The point count oscillates between 24 and 44.
        int NF = (int) (34 + 10 * Math.sin(clock * 1.3f));
        for (int i = 0; i < NF; i++) {
            // An angle in [0, π] keeps sin ≥ 0, so points lie at or below FOOT_Y. The 0.6 power
            // pushes radii outward, and rr under 0.5 selects the brightest foam.
            double a = h2(i, frame, 30) * Math.PI;
            double rr = Math.pow(h2(i, frame, 31), 0.6);
            float px = (float) (FOOT_X + Math.cos(a) * rr * 13), py = (float) (FOOT_Y + Math.sin(a) * rr * 6);
            if (isKind((int) px, (int) py, POOL)) plotGround((int) px, (int) py, rr < 0.5 ? FOAM[2] : FOAM[1], 210);
        }
        // 5) 落水喷溅粒子
        for (float[] p : spray) {
            // Alpha fades linearly over the drop's life.
            plotFront(p[0], p[1], FOAM[2], (int) (220 * (1f - p[4] / p[5])));
        }
        // 6) 落水白雾（sin 摆动，循环上升）
        for (int j = 0; j < 18; j++) {
            // Each wisp climbs 8 px from y = 115 in a 2 s cycle, staggered by j.
            float py = 115 - ((clock * 4f + j * 1.7f) % 8);
            float px = (float) (FOOT_X + Math.sin(clock * 0.7f + j) * 10 + (j % 5 - 2) * 3);
            plotFront(px, py, 0xD2E8E2, 40);
        }
        // 7) ---- 树叶飘落 ----（前景；两种叶色，底部一像素暗色翻动）
        for (float[] l : leaves) {
            // The parity of (int)(phase*10) picks one of the two leaf colours.
            int col = (((int) (l[2] * 10) % 2 == 1) ? 0xB07430 : 0x96963A);
            // Subtracts 40 from red and green and 20 from blue; for example, 0x96963A gives
            // 0x6E6E26, and no channel goes negative for either colour.
            int dark = ((((col >> 16) & 0xff) - 40) << 16) | ((((col >> 8) & 0xff) - 40) << 8) | ((col & 0xff) - 20);
            // t cycles 0..3 six steps a second: the dark pixel sits diagonally right for t < 2,
            // directly below for t ≥ 2.
            int t = (int) (l[3] * 6f) % 4;   // 翻叶动画
            plotFront(l[0], l[1], col, 255);
            plotFront(l[0] + 1, l[1], col, 230);
            plotFront(l[0] + (t < 2 ? 1 : 0), l[1] + 1, dark, 200);
        }
        // 8) ---- 萤火虫 ---- (呼吸闪烁 + 游移)
        for (float[] f : flies) {
            float fx = (float) (f[0] + Math.sin(clock * 0.6f * f[3] + f[2]) * 14);
            float fy = (float) (f[1] + Math.sin(clock * 0.9f * f[3] + f[2] * 1.7f) * 6);
            // glow spans 0..1; at values below 0.15 the fly is skipped entirely.
            float glow = (float) (0.5 + 0.5 * Math.sin(clock * 2.2f * f[3] + f[2] * 3f));
            if (glow < 0.15f) continue;
            // 软光晕(小核+外圈)
            for (int gx = -2; gx <= 2; gx++) for (int gy = -2; gy <= 2; gy++) {
                // d of 1, 2, 4 or 5 selects 20 halo pixels at alpha 110, 55 or 25, times glow. The
                // centre (d = 0) and the corners (d = 8) are excluded.
                int d = gx * gx + gy * gy;
                if (d <= 5 && d > 0) plotFront(fx + gx, fy + gy, 0xBEE864, (int) ((d == 1 ? 110 : d == 2 ? 55 : 25) * glow));
            }
            plotFront(fx, fy, 0xFFFCC8, (int) (255 * glow));   // 核心亮点
        }
    }

    // ---- 像素工具 ----
    // color 为 0xRRGGBB，alpha 单独传入；over() 按 alpha 合成到已有像素上。
    private boolean isKind(int x, int y, byte k) { return x >= 0 && y >= 0 && x < GW && y < GH && kind[x + y * GW] == k; }
    private void plotGround(int x, int y, int color, int a) { over(ground, GW, GH, x, y, color, a); }
    /**
     * Float coordinates truncate toward zero, so values in (-1, 0) still land on column or row 0.
     */
    private void plotFront(float x, float y, int color, int a) { over(front, FW, FH, (int) x, (int) y, color, a); }

    /** 非预乘 alpha 的 src-over：out.a = A + dstA*(1-A)（A=alpha/255），
     *  out = (src*A + dst*dstA*(1-A)) / out.a。越界或 alpha≤0 时不写；目标透明时直接覆写。 */
    static void over(int[] buf, int w, int h, int x, int y, int color, int a) {
        if (x < 0 || y < 0 || x >= w || y >= h || a <= 0) return;
        if (a > 255) a = 255;
        int i = x + y * w, d = buf[i], dA = d >>> 24;
        if (dA == 0) { buf[i] = (a << 24) | (color & 0xFFFFFF); return; }
        // Example: black at alpha 128 over 0x80FFFFFF gives nA ≈ 0.752. Each channel becomes
        // round(63.75 / 0.752) = 85, and the stored alpha is 192.
        float sA = a / 255f, dAn = dA / 255f, nA = sA + dAn * (1 - sA);
        int r = mixChannel((color >> 16) & 0xFF, (d >> 16) & 0xFF, sA, dAn, nA);
        int g = mixChannel((color >> 8) & 0xFF, (d >> 8) & 0xFF, sA, dAn, nA);
        int b = mixChannel(color & 0xFF, d & 0xFF, sA, dAn, nA);
        buf[i] = (Math.round(nA * 255) << 24) | (r << 16) | (g << 8) | b;
    }

    /** 单通道 src-over 合成。 */
    private static int mixChannel(int s, int d, float sA, float dAn, float nA) {
        // min caps any rounding result above 255.
        return Math.min(255, Math.round((s * sA + d * dAn * (1 - sA)) / nA));
    }

    // 整数坐标哈希 → [0,1]
    static float h2(int x, int y, int seed) {
        // Masking keeps the hash in 32 unsigned bits after each multiply. Only the low 16 bits
        // form the result, so it lies in [0, 1] in steps of 1/65535.
        long h = (x * 374761393L + y * 668265263L + seed * 1442695041L) & 0xFFFFFFFFL;
        h = (h ^ (h >>> 13)) * 1274126177L & 0xFFFFFFFFL;
        h = h ^ (h >>> 16);
        return (h & 0xFFFF) / 65535f;
    }

    // 值噪声：格点哈希 + smoothstep 双线性插值
    static float vnoise(float x, float y, float scale, int seed) {
        float gx = x / scale, gy = y / scale;
        // floor rather than a cast sends negative coordinates to the lower lattice cell; ny turns
        // negative as the clock grows.
        int ix = (int) Math.floor(gx), iy = (int) Math.floor(gy);
        float fx = gx - ix, fy = gy - iy;
        // Example: fx of 0.25 eases to 0.15625.
        fx = fx * fx * (3f - 2f * fx);   // smoothstep
        fy = fy * fy * (3f - 2f * fy);
        float n00 = h2(ix, iy, seed), n10 = h2(ix + 1, iy, seed);
        float n01 = h2(ix, iy + 1, seed), n11 = h2(ix + 1, iy + 1, seed);
        return (n00 * (1 - fx) + n10 * fx) * (1 - fy) + (n01 * (1 - fx) + n11 * fx) * fy;
    }

    /** RGBA8888 掩膜像素 → 地貌模板：A≥128 时，R>128=STREAM，否则 G>128=FALL，否则 B>128=POOL；其余为陆。 */
    public static byte[] decodeMask(int[] argb, int w, int h) {
        byte[] out = new byte[GW * GH];
        // Mask pixels outside GW×GH are ignored; a smaller mask leaves the remaining cells as
        // land.
        for (int y = 0; y < Math.min(h, GH); y++) {
            for (int x = 0; x < Math.min(w, GW); x++) {
                int c = argb[x + y * w];
                // Alpha is the lowest byte and red the highest. Red takes priority over green, and
                // green over blue.
                if (((c >>> 0) & 0xFF) >= 128) {   // A
                    if (((c >>> 24) & 0xFF) > 128) out[x + y * GW] = STREAM;          // R
                    else if (((c >>> 16) & 0xFF) > 128) out[x + y * GW] = FALL;       // G
                    else if (((c >>> 8) & 0xFF) > 128) out[x + y * GW] = POOL;        // B
                }
            }
        }
        return out;
    }
}
