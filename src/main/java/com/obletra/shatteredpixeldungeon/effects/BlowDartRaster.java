/*
 * Renders a blow-dart shot as per-frame pixel commands: a dart flying from the muzzle to the
 * target, a fading kapok smoke trail, a muzzle puff and, on impact, splinters plus a trembling
 * embedded dart that fades out. reset fixes the geometry, the seeded generator and the trail, and
 * must come before frame. frame must then be called with f = 0, 1, 2 … in order, because particles
 * spawn on particular frames and are advanced once per call. Each call rewrites out/count from
 * zero, and the caller reads count pixels of six doubles each from out.
 */
package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

/**
 * 吹箭的像素光栅：按帧输出逐像素命令（x, y, rgb, alpha），
 * 含飞行中的箭身、烟迹、发射口尘烟与命中碎屑。
 */
public final class BlowDartRaster {
	// -------------------------------- 调色板 ----------------------------------

	public static final int FPS = 30;
	public static final double SPEED = 720.0;
	/**
	 * Frames after impact. The dart is gone by 12 frames after impact, and the remaining frames
	 * show only particles and the trail.
	 */
	public static final int LINGER = 16;              // flight + LINGER = total

	private static double[] rgb(int c) {
		return new double[]{(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF};
	}

	static final double[] TIP = rgb(0xDDD5B8), SHAFT = rgb(0xA8874F), SHAFT_D = rgb(0x7A5E34),
			KAPOK = rgb(0xE6DECB), KAPOK_D = rgb(0xB3A88F), PUFF = rgb(0xD0D6C8),
			SHADOW = rgb(0x0C140C), SPLINT = rgb(0xC9B07C), SPLINT_D = rgb(0x8A6D40);
	static final double[] TIP_SHAFT = {(TIP[0] + SHAFT[0]) / 2, (TIP[1] + SHAFT[1]) / 2,
			(TIP[2] + SHAFT[2]) / 2};            // TIP 与 SHAFT 的均值

	// -------------------------------- 输出 -----------------------------------

	public double[] out = new double[64 * 12];
	/**
	 * Number of pixels written by the last frame call; out may hold stale data beyond count*6.
	 */
	public int count;

	static int rnd(double v) {                 // 四舍五入（.5 向上）
		return (int) Math.floor(v + 0.5);
	}

	/** x, y, rgb(0..255), alpha. */
	private void px(int x, int y, double[] c, double a) {
		// The negated test also rejects NaN, not only zero or negative alpha; alpha is then capped
		// at 1.
		if (!(a > 0)) return;
        if (a > 1) a = 1;
		// Doubles the buffer when the next six slots would not fit, so out may be reassigned and
		// callers must not keep an old reference.
		if (count*6+6 > out.length) out = Arrays.copyOf(out, out.length*2);
		int p = count*6;
		out[p] = x; out[p+1] = y; out[p+2] = c[0]; out[p+3] = c[1];
        out[p+4] = c[2]; out[p+5] = a; count++;
	}

	// -------------------------------- 流程 -----------------------------------

	private int mx, my, tx, ty;
	private double ux, uy, dist, vstep;
	public int flight, total;
	/**
	 * Trail points along the muzzle-to-target line: pixel position and distance from the muzzle.
	 * The arrays grow in buildTrail when the shot is long.
	 */
	private int[] trailX = new int[TRAIL_BASE], trailY = new int[TRAIL_BASE]; private double[] trailD = new double[TRAIL_BASE]; private int trailN;

	public void reset(int mx, int my, int tx, int ty, long seed) {
		this.mx = mx; this.my = my; this.tx = tx; this.ty = ty;
		double d = Math.hypot(tx - mx, ty - my);
		// Targets closer than one pixel fall back to a unit distance aimed along +x, so the
		// division cannot be by zero.
		if (d < 1) { d = 1; ux = 1; uy = 0; } else { ux = (tx-mx)/d; uy = (ty-my)/d; }
		// vstep is 720/30 = 24 pixels per frame; a 100-pixel shot gives flight = ceil(100/24) = 5
		// and total = 21.
		dist = d; vstep = SPEED/FPS; flight = Math.max(1, (int) Math.ceil(d/vstep)); total = flight + LINGER;
		// The seed is masked to 31 bits, and the particle pool and output are cleared so a reused
		// instance starts empty.
		rng = seed & 2147483647L; pN = 0; count = 0; buildTrail();
	}

	private long rng;
	/**
	 * Linear congruential generator kept in 31 bits; the result lies in [0, 1].
	 */
	private double rnd() { rng = (rng*1103515245L + 12345L) & 2147483647L; return (double) rng/2147483647.0; }
	private double rng(double a, double b) { return a + (b-a)*rnd(); }

	private static final double[] AMP = {2, -2, 1.5, -1.5, 1, -1, 0.5, -0.5};
	// -------------------------------- 贴片 -----------------------------------

	private static final int TRAIL_BASE = 64;

	private void buildTrail() {
		// One sample per pixel along the longer axis, e.g. (0,0)→(10,4) gives n = 10 and 11 points
		// at t = 0, 0.1 … 1.
		int n = (int) Math.max(Math.abs(tx-mx), Math.abs(ty-my));
		trailN = 0; if (n < 1) return;
		if (trailX.length < n + 1) { trailX = new int[n+1]; trailY = new int[n+1]; trailD = new double[n+1]; }
		double L = Math.hypot(tx-mx, ty-my);
		for (int i = 0; i <= n; i++) {
			double t = (double) i/n;
			trailX[i] = rnd(mx + (tx-mx)*t); trailY[i] = rnd(my + (ty-my)*t); trailD[i] = L*t;
		}
		trailN = n + 1;
	}

	/** 从尖端沿 -(ux, uy) 整数步进，长度 length，返回点数。*/
	private final int[] offX = new int[16], offY = new int[16];
	/**
	 * Steps are scaled by 1/m so each one moves exactly one pixel along the dominant axis. Length
	 * 8 gives 8 points when aligned with an axis and round(5.66 + 0.44) = 6 on a diagonal, which
	 * keeps the dart near 8 pixels long. The 16-slot arrays must hold every point.
	 */
	private int lineOffsets(double ux, double uy, double length) {
		double m = Math.max(Math.abs(ux), Math.abs(uy));
		int n = Math.max(2, rnd(length*m + (1-m)*1.5));
		for (int i = 0; i < n; i++) { offX[i] = rnd(-i*ux/m); offY[i] = rnd(-i*uy/m); }
		return n;
	}

	// —— 线段的垂直方向（取整到像素格）——
	private int perpX, perpY;

	private void perp(double ux, double uy) {
		double px = -uy, py = ux;
		// Flips the perpendicular so its y part is never positive, so the side pixels of the tail
		// fall on a consistent side whichever way the dart points.
		if (py > 0 || (py == 0 && px > 0)) { px = -px; py = -py; }
		int a = rnd(px), b = rnd(py);
		if (a == 0 && b == 0) { a = 0; b = -1; }           // 取整后为零向量时兜底
		perpX = a; perpY = b;
	}

	private void dartPx(int tipX, int tipY, int i, int sx, double[] c, double a, double alpha) {
		px(tipX + offX[i] + sx*perpX, tipY + offY[i] + sx*perpY, c, a*alpha);
	}

	private void drawDart(int tipX, int tipY, double ux, double uy, int embed, double alpha, boolean clip) {
		int n = lineOffsets(ux, uy, 8);
		perp(ux, uy);
		boolean shadow = true, tail = true;
		if (clip) {
			int vis = 0;
			for (int i = 0; i < n; i++) {
				// Counts body pixels whose projection on the flight direction is not behind the
				// muzzle, so the dart never pokes out backward while leaving.
				if ((tipX + offX[i] - mx)*ux + (tipY + offY[i] - my)*uy >= -0.5) vis++;
			}
			// When part of the dart is hidden, it is shortened and drawn without shadow or tail.
			if (vis < n) { n = Math.max(2, vis); shadow = tail = false; }
		}
		if (shadow && embed == 0) {
			// Shadow sits two pixels below the body and is skipped for an embedded dart.
			for (int i = 1; i < n-2; i++) px(tipX + offX[i], tipY + offY[i] + 2, SHADOW, 0.32*alpha);
		}
		// embed skips the first pixels, which hides the tip buried in the target. Colours: index 0
		// tip, 1 tip/shaft blend, then every third pixel darker.
		for (int i = embed; i < n-2; i++) {
			double[] c = i == 0 ? TIP : i == 1 ? TIP_SHAFT : (i % 3 == 0 ? SHAFT_D : SHAFT);
			dartPx(tipX, tipY, i, 0, c, 1, alpha);
		}
		if (!tail) {                                        // 尾部被裁：只画箭杆，不画木棉尾
			for (int i = Math.max(embed, n-2); i < n; i++) dartPx(tipX, tipY, i, 0, SHAFT, 1, alpha);
			return;
		}
		// The last two points form the kapok tuft, widened by one pixel each side along the
		// perpendicular.
		dartPx(tipX, tipY, n-2, 0, KAPOK, 1, alpha);
		dartPx(tipX, tipY, n-2, 1, KAPOK, 1, alpha);
		dartPx(tipX, tipY, n-2, -1, KAPOK_D, 1, alpha);
		dartPx(tipX, tipY, n-1, 0, KAPOK_D, 1, alpha);
		dartPx(tipX, tipY, n-1, 1, KAPOK_D, 0.5, alpha);
	}

	// —— 粒子 ——
	private static final int MAXP = 16;
	private final double[] pX = new double[MAXP], pY = new double[MAXP], pVX = new double[MAXP], pVY = new double[MAXP],
			pGrav = new double[MAXP], pDrag = new double[MAXP], pA0 = new double[MAXP];
	private final int[] pLife = new int[MAXP], pMax = new int[MAXP];
	private final double[][] pCol = new double[MAXP][];
	private int pN;

	private void addParticle(double x, double y, double vx, double vy, int life, double[] col,
							 double grav, double drag, double a0) {
		// Pool holds 16 particles. Extra spawns are dropped silently.
		if (pN >= MAXP) return;
		int i = pN++; pX[i]=x; pY[i]=y; pVX[i]=vx; pVY[i]=vy; pLife[i]=life; pMax[i]=life;
		pCol[i]=col; pGrav[i]=grav; pDrag[i]=drag; pA0[i]=a0;
	}

	private void makePuff() {                   // 发射口尘烟：6 粒，沿飞行方向喷散
		double px = -uy, py = ux;
		for (int k = 0; k < 6; k++) {
			double fv = rng(0.35, 1)*1.7, s = rng(-0.35, 0.35);
			double x = mx + ux*rng(0, 1.5), y = my + uy*rng(0, 1.5);
			// Each particle keeps its speed for its whole life and fades with it.
			int life = (int) rng(4, 7);
			addParticle(x, y, ux*fv + px*s, uy*fv + py*s, life, PUFF, -0.04, 0.78, 0.9);
		}
	}

	private void makeSplinters() {              // 命中碎屑：5 块反弹→坠落
		double px = -uy, py = ux, back = 1.3;
		for (int k = 0; k < 5; k++) {
			double side = rng(-1.4, 1.4), fv = rng(0.6, 1.3);
			// Splinters fly back along the shot with a random sideways spread and a small upward
			// kick; positive gravity pulls them down later.
			double vx = (-ux*back + px*side)*fv, vy = (-uy*back + py*side)*fv - 0.4;
			int life = (int) rng(4, 8);
			addParticle(tx, ty, vx, vy, life, k % 2 == 0 ? SPLINT : SPLINT_D, 0.22, 0.85, 1);
		}
	}

	private void stepParticles() {
		int w = 0;
		for (int i = 0; i < pN; i++) {
			// Drawn before moving, with alpha fading linearly: a0 times life/max.
			if (pLife[i] > 0) px(rnd(pX[i]), rnd(pY[i]), pCol[i], pA0[i]*pLife[i]/pMax[i]);
			// Drag multiplies both velocity parts, then gravity is added to vy.
			pX[i] += pVX[i]; pY[i] += pVY[i]; pVX[i] *= pDrag[i]; pVY[i] = pVY[i]*pDrag[i] + pGrav[i];
			pLife[i]--;
			if (pLife[i] > 0) {
				// Survivors are compacted in place, preserving order, so pN stays the count of
				// live particles.
				if (w != i) { pX[w] = pX[i]; pY[w] = pY[i]; pVX[w] = pVX[i]; pVY[w] = pVY[i]; pLife[w] = pLife[i]; pMax[w] = pMax[i]; pCol[w] = pCol[i]; pGrav[w] = pGrav[i]; pDrag[w] = pDrag[i]; pA0[w] = pA0[i]; }
				w++;
			}
		}
		pN = w;
	}

	public void frame(int f) {
		count = 0;
		if (f == 0) makePuff();
		// Distance the head has covered, capped at the target.
		double head = Math.min(dist, f*vstep);
		for (int i = 0; i < trailN; i++) {                 // 烟迹：按经过后的帧数淡出
			double d = trailD[i];
			if (d > head - 4) continue;                    // 箭头附近及前方留空
			// With vstep 24, f = 3 gives head = 72. A point at d = 24 has age 2, so a = 0.62 × 5/7
			// × (0.45 + 0.55 × 24/72) ≈ 0.28. Points fade out about 7 frames after the head passes
			// them.
			double age = f - d/vstep;                      // 该点被经过后的帧数
			double a = 0.62*(1 - age/7.0);
			a *= 0.45 + 0.55*(d/Math.max(1, head));
			if (a > 0.02) px(trailX[i], trailY[i], KAPOK, a);
		}
		if (f < flight) {
			// The half-frame offset keeps the tip short of the target until impact: flight 5 and f
			// = 0 give t ≈ 0.09.
			double t = Math.min(1.0, (f+0.5)/(flight+0.5));
			drawDart(rnd(mx + (tx-mx)*t), rnd(my + (ty-my)*t), ux, uy, 0, 1, true);
		} else {
			int g = f - flight;
			int tipX = tx, tipY = ty;
			if (g == 0) makeSplinters();
			if (g == 0 || g == 1) {                        // 命中闪光（命中/+1 各一帧）
				int rr = g == 0 ? 2 : 3; double a = g == 0 ? 1 : 0.5;
				px(tipX + rr, tipY + rr, TIP, a); px(tipX + rr, tipY - rr, TIP, a);
				px(tipX - rr, tipY + rr, TIP, a); px(tipX - rr, tipY - rr, TIP, a);
			}
			if (g < 12) {                                  // 箭杆震颤 + 淡出
				// AMP gives a decaying left/right swing for the first 8 frames after impact,
				// scaled to radians by 0.17.
				double amp = g < 8 ? AMP[g] : 0;
				double ang = Math.atan2(uy, ux) + amp*0.17;
				// Alpha stays 1 through g = 8, then (12 − g)/4 gives 0.75, 0.5 and 0.25 for g = 9
				// to 11.
				drawDart(tipX, tipY, Math.cos(ang), Math.sin(ang), 2, g < 9 ? 1 : (12-g)/4.0, false);
			}
		}
		stepParticles();
	}

}
