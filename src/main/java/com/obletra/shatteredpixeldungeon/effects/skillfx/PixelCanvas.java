/*
 * Provides a fixed w×h ARGB pixel buffer for effect drawing. plot maps logical coordinates through
 * the floored origin, multiplies in gAlpha, rounds, clips to the buffer, and composites with over.
 * line is built from repeated plot calls. The static easing and hash helpers are pure functions of
 * their inputs.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import java.util.Arrays;

/**
 * 特效用的像素画布：ARGB 像素数组，带平移原点和整体透明度，逐像素做 source-over 混合。
 */
public class PixelCanvas {

	public final int w, h;
	public final int[] px;	// ARGB，按行存放

	/* 逻辑坐标到画布坐标的平移：画布 x = 逻辑 x − ox。 */
	public float ox, oy;

	/** 整体透明度（0~1），由 {@link #plot} 统一乘上。 */
	public float gAlpha = 1f;

	public PixelCanvas(int w, int h) {
		this.w = w; this.h = h;
		// Row-major layout: pixel (ix, iy) is at iy·w + ix.
		this.px = new int[w * h];
	}

	/** 清为全透明。 */
	public void clear() { Arrays.fill(px, 0); }

	/** 设置平移原点，向下取整到整数像素。 */
	public void origin(float x, float y) { ox = (float)Math.floor(x); oy = (float)Math.floor(y); }

	/**
	 * 以 source-over 方式点亮一个像素；坐标四舍五入到整数格，越界忽略。
	 * @param a 覆盖率，超过 1 时按 1 处理
	 */
	public void plot(float x, float y, int rgb, float a) {
		a *= gAlpha;
		// The negated comparison also rejects NaN coverage.
		if (!(a > 0.004f)) return;
		int ix = Math.round(x - ox), iy = Math.round(y - oy);
		if (ix < 0 || iy < 0 || ix >= w || iy >= h) return;
		over(iy * w + ix, rgb, Math.min(1f, a));
	}

	public void plot(float x, float y, int rgb) { plot(x, y, rgb, 1f); }

	/**
	 * 两点间画 1px 宽的线，按较长轴逐像素取点。
	 * @param a 覆盖率
	 */
	public void line(float x0, float y0, float x1, float y1, int rgb, float a) {
		float dx = x1 - x0, dy = y1 - y0;
		// The step count is the longer axis length, at least 1; (0,0) to (3,1) gives n = 3 and
		// plots 4 points.
		int n = Math.max(1, Math.round(Math.max(Math.abs(dx), Math.abs(dy))));
		for (int i = 0; i <= n; i++) { float s = (float)i / n; plot(x0 + dx * s, y0 + dy * s, rgb, a); }
	}

	/** 读取画布坐标处的 ARGB 值。 */
	public int get(int ix, int iy) { return px[iy * w + ix]; }

	private void over(int i, int rgb, float a) {
		int dst = px[i];
		float da = (dst >>> 24 & 0xFF) / 255f;
		// This is Porter-Duff source-over: oa is the result alpha, and colours are divided by oa
		// to stay non-premultiplied. Half coverage over an opaque pixel gives oa = 1 with equal
		// weights.
		float oa = a + da * (1f - a);
		if (oa <= 0f) return;
		int dr = dst >> 16 & 0xFF, dg = dst >> 8 & 0xFF, db = dst & 0xFF;
		int sr = rgb >> 16 & 0xFF, sg = rgb >> 8 & 0xFF, sb = rgb & 0xFF;
		float k = da * (1f - a);
		int r = Math.round((sr * a + dr * k) / oa);
		int g = Math.round((sg * a + dg * k) / oa);
		int b = Math.round((sb * a + db * k) / oa);
		int A = Math.round(oa * 255f);
		px[i] = (A << 24) | (r << 16) | (g << 8) | b;
	}

	/* ================= 缓动（输入夹在 [0,1]）================= */

	public static float clamp(float t) { return t < 0 ? 0 : t > 1 ? 1 : t; }

	/** 三次缓出：先快后慢。 */
	public static float easeOut(float t) { t = clamp(t); float u = 1 - t; return 1 - u * u * u; }
	public static float easeIn(float t) { t = clamp(t); return t * t; }

	/** 由 (a,b) 得到 [0,1) 内的确定性伪随机值，同样的输入总得到同样的结果。 */
	public static float hash(int a, int b) {
		// The final 24 bits divided by 2²⁴ keep the result in [0,1).
		int h = a * 374761393 + b * 668265263;
		h = (h ^ (h >>> 13)) * 1274126177;
		h = h ^ (h >>> 16);
		return (h & 0xFFFFFF) / (float)0x1000000;
	}

}
