/*
 * Renders a 96×64 RGBA animation of a plant being felled, from one 32×32 sprite frame. init
 * composites the shadow rim, the frame and the lit rim into baseSrc and finds the lowest solid
 * row. It then picks bush or trunk mode and splits the image into upperSrc and stumpSrc, painting
 * heartwood-coloured rows along the cut. Each render(t) clears px and redraws from scratch: a
 * ground shadow, then the stump, then the upper piece through an inverse-mapped rotate/scale
 * sampler that can dissolve pixels. init must run before render, and calling init again resets
 * every buffer and field, so an instance can be reused.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import java.util.Arrays;

/**
 * 砍树倒下动画的逐像素 2D 渲染工具。
 *
 * 树干型树：在切口处把贴图分成上木片与树桩，上木片绕切口旋转倒下，
 *   落地后压扁回弹，最后与树桩一起按渐变 + 噪声抖动消散；根部带椭圆投影。
 *
 * 灌木（草莓丛、菠萝，或未知树种且底部较宽）：整张贴图视作单片，
 *   受砍时抖动，随后倾倒、压扁并消散。
 *
 * 输出写入 96×64 的 RGBA 缓冲 px。
 */
public final class TreeFellRaster {

	// 源贴图按 32×32 缓冲处理；输出 raster 是 96×64，
	// 渲染时按锚点 SRC_OX/SRC_OY 放置。
	public static final int SRC_W = 32;
	public static final int SRC_H = 32;
	public static final int RASTER_W = 96;
	public static final int RASTER_H = 64;
	/**
	 * 32+32+32 = 96, so the source sits centred with 32 free columns on each side for the piece to
	 * fall into, and 16 free rows above it.
	 */
	public static final int SRC_OX = 32;
	public static final int SRC_OY = 16;

	/**
	 * Trunk timeline, in the same units as render's t: wind-up until 0.14, fall until 0.58, impact
	 * squash and stump shrink until 0.82, dissolve until 1.22.
	 */
	public static final float TRUNK_PHASE1_END = 0.14f;
	public static final float TRUNK_IMPACT_TIME = 0.58f;
	public static final float TRUNK_STUMP_END = 0.82f;
	public static final float TRUNK_TOTAL_DUR = 1.22f;

	/**
	 * Bush timeline: shake until 0.14, tip over until 0.44, hold the pose until 0.48, dissolve
	 * until 0.88.
	 */
	public static final float BUSH_PHASE1_END = 0.14f;
	public static final float BUSH_IMPACT_TIME = 0.44f;
	public static final float BUSH_DISSOLVE_START = 0.48f;
	public static final float BUSH_TOTAL_DUR = 0.88f;

	// 横切带：木芯高光/主木色/边木色/命中闪光
	private static final int HEARTWOOD_LIGHT = 0xF0BF82_FF;
	private static final int HEARTWOOD_MID   = 0xD49454_FF;
	private static final int HEARTWOOD_EDGE  = 0xDCA464_FF;
	/**
	 * Colours are packed RRGGBBAA. This alpha, E6 (230), is below the 250 cutoff in blendOverRGBA,
	 * so the slash mixes with the pixels under it instead of replacing them.
	 */
	private static final int SLASH_FLASH     = 0xFFF5C8_E6;

	/**
	 * A 4×4 ordered-dither matrix holding 0–15 once each; bayer4 turns an entry into a threshold
	 * in (0,1).
	 */
	private static final int[] BAYER4 = {
			 0,  8,  2, 10,
			12,  4, 14,  6,
			 3, 11,  1,  9,
			15,  7, 13,  5
	};

	/**
	 * Row-major output, indexed y*RASTER_W+x, with alpha in the low byte; every render call
	 * rewrites all of it.
	 */
	public final int[] px = new int[RASTER_W * RASTER_H];

	/**
	 * baseSrc is the lit composite; upperSrc and stumpSrc are disjoint parts of it, and in bush
	 * mode stumpSrc stays all zero.
	 */
	private final int[] baseSrc = new int[SRC_W * SRC_H];
	private final int[] upperSrc = new int[SRC_W * SRC_H];
	private final int[] stumpSrc = new int[SRC_W * SRC_H];

	private int fallDir = 1;
	private int treeWidthTiles = 1;
	private int yBot = SRC_H - 1;
	private int cutY = SRC_H - 5;
	private boolean bushMode = false;

	/**
	 * Sprite arrays are 32×32, row-major RGBA; a null or short array reads as transparent past its
	 * end. fallDirection is reduced to its sign, with zero counting as rightward, and a
	 * treeWidthTiles below 1 is raised to 1.
	 */
	public void init(int[] srcFrameRGBA, TreeType treeType, int treeWidthTiles, int fallDirection,
	                 int[] shadowRimRGBA, int[] rimRGBA,
	                 float lightIntensity, float sunR, float sunG, float sunB) {
		this.fallDir = fallDirection < 0 ? -1 : 1;
		this.treeWidthTiles = Math.max(1, treeWidthTiles);

		// 合成基底：边缘阴影 → 原帧 → rim 高光。
		Arrays.fill(baseSrc, 0);
		Arrays.fill(upperSrc, 0);
		Arrays.fill(stumpSrc, 0);
		Arrays.fill(px, 0);

		// At intensity 0.01 or less, both the shadow rim and the rim highlight are dropped and
		// only the frame is used.
		boolean applyLight = lightIntensity > 0.01f;
		for (int i = 0; i < SRC_W * SRC_H; i++) {
			int acc = 0;
			// 边缘阴影，alpha 随光照强度缩放。
			if (applyLight && shadowRimRGBA != null && i < shadowRimRGBA.length) {
				int sc = shadowRimRGBA[i];
				int sa = sc & 0xFF;
				if (sa > 0) {
					// Only the alpha is rescaled and the colour bits are kept, e.g. sa 200 at
					// intensity 0.5 gives round(95.0) = 95.
					int scaledA = Math.min(255, Math.round(sa * lightIntensity * 0.95f));
					acc = (sc & 0xFFFFFF00) | scaledA;
				}
			}
			int tc = (srcFrameRGBA != null && i < srcFrameRGBA.length) ? srcFrameRGBA[i] : 0;
			// A fully transparent frame pixel is skipped, so the shadow rim alone stays visible
			// there.
			if ((tc & 0xFF) > 0) acc = blendOverRGBA(acc, tc);
			// rim 高光，按太阳色加亮。
			if (applyLight && rimRGBA != null && i < rimRGBA.length) {
				int rc = rimRGBA[i];
				int ra = rc & 0xFF;
				if (ra > 0) acc = addRimRGBA(acc, rc, ra, lightIntensity, sunR, sunG, sunB);
			}
			baseSrc[i] = acc;
		}

		// yBot：第一个 opaque 行（自底向上扫）
		int yb = SRC_H - 1;
		// Alpha above 20 counts as solid, so faint edge pixels do not lower the base; if no row
		// qualifies, yBot stays 31.
		for (int y = SRC_H - 1; y >= 0; y--) {
			boolean hasOpaque = false;
			int rowOff = y * SRC_W;
			for (int x = 0; x < SRC_W; x++) {
				if ((baseSrc[rowOff + x] & 0xFF) > 20) { hasOpaque = true; break; }
			}
			if (hasOpaque) { yb = y; break; }
		}
		this.yBot = yb;

		// 判定 bush vs trunk：
		//   1) 草莓丛/菠萝一律视作 bush；
		//   2) 树种未知时，yBot 上方第 4 行的宽度>18 视作 bush；
		//   3) 其余走 trunk 路径。
		boolean bushByType;
		if (treeType == TreeType.STRAWBERRY_BUSH || treeType == TreeType.PINEAPPLE_PLANT) {
			bushByType = true;
		} else if (treeType == null) {
			// The row measured is 4 above the base, and any gaps inside count toward the span,
			// e.g. solid pixels from x=6 to x=26 give 21 > 18, which means bush.
			int sy = Math.max(0, yBot - 4);
			int minX = SRC_W, maxX = -1;
			int off = sy * SRC_W;
			for (int x = 0; x < SRC_W; x++) {
				if ((baseSrc[off + x] & 0xFF) > 20) {
					if (x < minX) minX = x;
					if (x > maxX) maxX = x;
				}
			}
			bushByType = (maxX - minX + 1) > 18;
		} else {
			bushByType = false;
		}
		this.bushMode = bushByType;

		if (bushMode) {
			// bush：整盆贴图作为单 upper piece
			this.cutY = yBot;
			System.arraycopy(baseSrc, 0, upperSrc, 0, SRC_W * SRC_H);
		} else {
			// The clamp keeps at least 8 rows in the falling piece, e.g. yBot 31 gives cutY 27,
			// while yBot 10 gives 8 rather than 6.
			this.cutY = Math.max(8, yBot - 4);
			for (int y = 0; y < SRC_H; y++) {
				int rowOff = y * SRC_W;
				for (int x = 0; x < SRC_W; x++) {
					int c = baseSrc[rowOff + x];
					// Rows above cutY go to the upper piece; the cut row and everything below it
					// go to the stump.
					if ((c & 0xFF) == 0) continue;
					if (y < cutY) upperSrc[rowOff + x] = c;
					else          stumpSrc[rowOff + x] = c;
				}
			}
			// The upper piece's bottom row and the stump's top row are adjacent, so the two
			// coloured faces meet at the cut.
			paintCutBevel(upperSrc, cutY - 1, false);
			paintCutBevel(stumpSrc, cutY, true);
		}
	}

	/**
	 * 给 upper/stump 沿切口的像素行刷上木芯色。
	 * isStump: true=树桩沿顶面 HEARTWOOD_MID；false=上木片沿底面 HEARTWOOD_LIGHT。
	 */
	private static void paintCutBevel(int[] buf, int rowY, boolean isStump) {
		if (rowY < 0 || rowY >= SRC_H) return;
		int rowOff = rowY * SRC_W;

		// 该行不透明像素 ≥3 时，最左与最右之间刷 bevel 色（mid/light）；
		// 不足 3 个时整段刷 HEARTWOOD_EDGE。
		int count = 0;
		int first = -1, last = -1;
		for (int x = 0; x < SRC_W; x++) {
			if ((buf[rowOff + x] & 0xFF) > 20) {
				if (first < 0) first = x;
				last = x;
				count++;
			}
		}

		// The outermost solid pixels keep their bark colour as an outline, e.g. solid pixels at
		// 10..20 get 11..19 recoloured; with only 1 or 2 solid pixels there is no interior, so all
		// of them get the edge colour.
		if (count >= 3) {
			// 中间 bevel
			for (int x = first + 1; x < last; x++) {
				if ((buf[rowOff + x] & 0xFF) > 20) {
					buf[rowOff + x] = isStump ? HEARTWOOD_MID : HEARTWOOD_LIGHT;
				}
			}
		} else if (count >= 1) {
			for (int x = first; x <= last; x++) {
				if ((buf[rowOff + x] & 0xFF) > 20) {
					buf[rowOff + x] = HEARTWOOD_EDGE;
				}
			}
		}

		// 上木片额外在切口上一行刷一条 HEARTWOOD_MID 木芯，
		// 避免视觉上"切口直接接树皮"的生硬。仅上木片使用。
		if (!isStump && rowY - 1 >= 0) {
			int prevOff = (rowY - 1) * SRC_W;
			int c2 = 0, f2 = -1, l2 = -1;
			for (int x = 0; x < SRC_W; x++) {
				if ((buf[prevOff + x] & 0xFF) > 20) {
					if (f2 < 0) f2 = x;
					l2 = x;
					c2++;
				}
			}
			// Requiring 4 pixels leaves at least two interior pixels to recolour once the ends are
			// kept.
			if (c2 >= 4) {
				for (int x = f2 + 1; x < l2; x++) {
					if ((buf[prevOff + x] & 0xFF) > 20) {
						buf[prevOff + x] = HEARTWOOD_MID;
					}
				}
			}
		}
	}

	public boolean isBushMode()  { return bushMode; }
	public int yBot()             { return yBot; }
	public int cutY()             { return cutY; }
	public int fallDir()          { return fallDir; }
	/**
	 * These pick the bush or trunk constant from the mode that init chose.
	 */
	public float phase1End()      { return bushMode ? BUSH_PHASE1_END : TRUNK_PHASE1_END; }
	public float impactTime()     { return bushMode ? BUSH_IMPACT_TIME : TRUNK_IMPACT_TIME; }
	public float totalDuration()  { return bushMode ? BUSH_TOTAL_DUR  : TRUNK_TOTAL_DUR; }

	/** 返回 false 表示动画已结束。 */
	public boolean render(float t) {
		// px is cleared before the end check, so a call at or past the duration returns false and
		// leaves a blank frame.
		Arrays.fill(px, 0);
		if (t < 0) t = 0;
		float dur = totalDuration();
		if (t >= dur) return false;
		if (bushMode) renderBush(t); else renderTrunkTree(t);
		return true;
	}

	// ---- 树干型树：上木片 + 树桩 + 根部投影 ----

	private void renderTrunkTree(float t) {
		// Wider plants get a wider base shadow: 13 instead of 10.
		float baseRx = treeWidthTiles > 1 ? 13f : 10f;
		if (t < TRUNK_IMPACT_TIME) {
			// impact 之前：根部投影随倒下进度向倒向侧移动并变宽。
			float fallU = t < TRUNK_PHASE1_END ? 0f
					: (float) Math.pow((t - TRUNK_PHASE1_END) / (TRUNK_IMPACT_TIME - TRUNK_PHASE1_END), 2.15);
			// 48 is the centre of the source (SRC_OX+16). For example, at t=0.36 the fall progress
			// u=0.5 eases to 0.5^2.15 ≈ 0.225, so a rightward shadow is centred near x=51.6 with
			// radius about 11.
			float shCX = 48f + fallDir * 16f * fallU;
			float shRX = baseRx + 4.5f * fallU;
			drawEllipseShadow(shCX, SRC_OY + yBot - 2f, shRX, 3.8f, 110);
		} else {
			// impact 后：投影停在倒向位置，消散阶段逐渐淡出。
			float dp = Math.max(0f, (t - TRUNK_STUMP_END) / (TRUNK_TOTAL_DUR - TRUNK_STUMP_END));
			int shAlpha = Math.round(110f * (1f - dp));
			float shCX = 48f + fallDir * 16f;
			drawEllipseShadow(shCX, SRC_OY + yBot - 2f, baseRx + 4.5f, 3.8f, shAlpha);
		}

		// stump：impact 前静止；impact 后原位压缩、轻微抖动并消散，
		// 到 TRUNK_STUMP_END 后不再绘制。
		if (t < TRUNK_IMPACT_TIME) {
			blitDirect(stumpSrc, SRC_OX, SRC_OY);
		} else if (t < TRUNK_STUMP_END) {
			float spU = (t - TRUNK_IMPACT_TIME) / (TRUNK_STUMP_END - TRUNK_IMPACT_TIME);
			// During the first half of the stump phase, the stump shifts 1 px on every other tick
			// of t*60, which gives a short shudder.
			float sxJit = (spU < 0.5f && (((int)(t * 60f)) & 1) == 0) ? 1f : 0f;
			// 上木砸入后树桩纵向压缩。
			float scaleY = Math.max(0.45f, 1f - spU * 0.55f);
			rasterTransform(stumpSrc,
					SRC_W / 2f, yBot,
					SRC_OX + 16 + sxJit, SRC_OY + yBot,
					0f, 1f, scaleY, 1f, spU);
		}

		// upper：phase1 轻微预备震；phase2 加速旋下；impact 后压扁并回弹；
		// 最后侧倒原位消散。
		if (t < TRUNK_PHASE1_END) {
			float u = t / TRUNK_PHASE1_END;
			// For the first 35% the piece swings back up to 2.5° against the fall direction, then
			// leans forward, ending at exactly 7.5° at u=1 where the fall phase starts, so there
			// is no jump.
			float angMag = u < 0.35f
					? -2.5f * (float) Math.sin(u / 0.35f * Math.PI)
					: 7.5f * (float) Math.pow((u - 0.35f) / 0.65f, 1.4);
			rasterTransform(upperSrc,
					SRC_W / 2f, cutY,
					SRC_OX + SRC_W / 2f, SRC_OY + cutY,
					fallDir * angMag, 1f, 1f, 1f, -1f);
			// 切痕；仅前半段显示。
			if (t < TRUNK_PHASE1_END * 0.5f) {
				// The slash is 10 px centred on the source (x 43–52), one row above the cut, and
				// is drawn over the upper piece.
				int slashX0 = SRC_OX + SRC_W / 2 - 5;
				drawSlashLine(slashX0, SRC_OY + cutY - 1, 10);
			}
		} else if (t < TRUNK_IMPACT_TIME) {
			float u = (t - TRUNK_PHASE1_END) / (TRUNK_IMPACT_TIME - TRUNK_PHASE1_END);
			float fallU = (float) Math.pow(u, 2.2);
			// The angle eases from 7.5° to 90°, e.g. u=0.5 gives 0.5^2.2 ≈ 0.218, so about 25.5°.
			// At u=1 the pivot offsets (2.5 px sideways, 1.5 px down) and the 0.80 foreshortening
			// equal the fixed values used in the later phases.
			float ang = fallDir * (7.5f + (90f - 7.5f) * fallU);
			float absRad = (float) Math.abs(Math.toRadians(ang));
			float pivX = SRC_OX + SRC_W / 2f + fallDir * 2.5f * (float) Math.sin(absRad);
			float pivY = SRC_OY + cutY + 1.5f * (float) Math.pow(fallU, 0.85);
			// 倒下角度越大，局部 X 方向压缩越明显。
			float foreshorten = 1f - 0.20f * (float) Math.sin(absRad);
			rasterTransform(upperSrc,
					SRC_W / 2f, cutY,
					pivX, pivY,
					ang, foreshorten, 1f, 1f, -1f);
		} else if (t < TRUNK_STUMP_END) {
			float u = (t - TRUNK_IMPACT_TIME) / (TRUNK_STUMP_END - TRUNK_IMPACT_TIME);
			float ang = fallDir * 90f;
			float wSy = 1f;
			// In the first 28% the piece squashes vertically to 0.82 and back, from 28% to 68% it
			// bounces up by up to 5.5° and settles, and for the rest it lies at 90°.
			if (u < 0.28f) {
				float k = (float) Math.sin(u / 0.28f * Math.PI);
				wSy = 1f - 0.18f * k;
			} else if (u < 0.68f) {
				float k = (float) Math.sin((u - 0.28f) / 0.40f * Math.PI);
				ang = fallDir * (90f - 5.5f * k);
			}
			float pivX = SRC_OX + SRC_W / 2f + fallDir * 2.5f;
			float pivY = SRC_OY + cutY + 1.5f;
			rasterTransform(upperSrc, SRC_W / 2f, cutY, pivX, pivY, ang, 0.80f, 1f, wSy, -1f);
		} else {
			// dp runs from 0 to 1 over the last phase, and render stops once t reaches the total
			// duration.
			float dp = (t - TRUNK_STUMP_END) / (TRUNK_TOTAL_DUR - TRUNK_STUMP_END);
			float pivX = SRC_OX + SRC_W / 2f + fallDir * 2.5f;
			float pivY = SRC_OY + cutY + 1.5f;
			rasterTransform(upperSrc, SRC_W / 2f, cutY, pivX, pivY, fallDir * 90f, 0.80f, 1f, 1f, dp);
		}
	}

	// ---- 灌木：整体单片倾倒 ----

	private void renderBush(float t) {
		if (t < BUSH_PHASE1_END) {
			// phase1：受砍时角度高频抖动并轻微压扁。
			float u = t / BUSH_PHASE1_END;
			// The angle makes two full sine cycles, with an amplitude falling from 5° to 3.5°;
			// both the angle and the squash return to their rest values at u=1, matching the start
			// of the tip-over.
			float jit = (float) Math.sin(u * Math.PI * 4.0) * 5f * (1f - u * 0.3f);
			float wSy = 1f - 0.08f * Math.abs((float) Math.sin(u * Math.PI * 3.0));
			drawEllipseShadow(SRC_OX + SRC_W / 2f, SRC_OY + yBot - 1f, 13f, 3.5f, 110);
			rasterTransform(upperSrc,
					SRC_W / 2f, yBot,
					SRC_OX + SRC_W / 2f, SRC_OY + yBot,
					jit, 1f, 1f, wSy, -1f);
			// 切痕；仅前半段显示。
			if (t < BUSH_PHASE1_END * 0.5f) {
				int slashX0 = SRC_OX + SRC_W / 2 - 7;
				int slashY  = SRC_OY + yBot - 5;
				drawSlashLine(slashX0, slashY, 14);
			}
		} else if (t < BUSH_IMPACT_TIME) {
			// 树丛开始倒：平滑倾倒到 24°，同时纵向压扁。
			float u = (t - BUSH_PHASE1_END) / (BUSH_IMPACT_TIME - BUSH_PHASE1_END);
			// Smoothstep easing; at u=1 the angle (24°), squash (0.72), pivot offset (2.5), shadow
			// shift (4) and radius (15.5) equal the values held in the last phase.
			float ease = u * u * (3f - 2f * u);
			float ang = fallDir * 24f * ease;
			float wSy = 1f - 0.28f * ease;
			float pivX = SRC_OX + SRC_W / 2f + fallDir * 2.5f * ease;
			float pivY = SRC_OY + yBot + 0f;
			drawEllipseShadow(SRC_OX + SRC_W / 2f + fallDir * 4f * ease, SRC_OY + yBot - 1f,
					13f + 2.5f * ease, 3.5f, 110);
			rasterTransform(upperSrc,
					SRC_W / 2f, yBot,
					pivX, pivY,
					ang, 1f, 1f, wSy, -1f);
		} else {
			// 落地：保持倾倒姿态，随后逐渐消散。
			float dp = Math.max(0f, (t - BUSH_DISSOLVE_START) / (BUSH_TOTAL_DUR - BUSH_DISSOLVE_START));
			float pivX = SRC_OX + SRC_W / 2f + fallDir * 2.5f;
			float pivY = SRC_OY + yBot + 0f;
			drawEllipseShadow(SRC_OX + SRC_W / 2f + fallDir * 4f, SRC_OY + yBot - 1f,
					15.5f, 3.5f, Math.round(110f * (1f - dp)));
			rasterTransform(upperSrc, SRC_W / 2f, yBot, pivX, pivY,
					fallDir * 24f, 1f, 1f, 0.72f, dp);
		}
	}

	// ============================================================
	// 像素变换 / blit 工具
	// ============================================================

	/** 无变换地把 32×32 src 叠到 (ox, oy)。 */
	private void blitDirect(int[] src, int ox, int oy) {
		// Copies at 1:1 and clips to the raster; only fully transparent pixels are skipped.
		for (int sy = 0; sy < SRC_H; sy++) {
			int dy = oy + sy;
			if (dy < 0 || dy >= RASTER_H) continue;
			int sRow = sy * SRC_W;
			int dRow = dy * RASTER_W;
			for (int sx = 0; sx < SRC_W; sx++) {
				int c = src[sRow + sx];
				if ((c & 0xFF) == 0) continue;
				int dx = ox + sx;
				if (dx < 0 || dx >= RASTER_W) continue;
				px[dRow + dx] = blendOverRGBA(px[dRow + dx], c);
			}
		}
	}

	/**
	 * 带旋转/缩放/dissolve 的像素逆变换 blit。
	 * 对每个目标像素：相对 (dstPivotX,dstPivotY) 先除以 worldSy，再逆旋转，
	 * 再除以 localSx/localSy，加上 (srcPivotX,srcPivotY) 后 nearest-sample src。
	 *
	 * @param dissolveP 消散进度；≤0 不消散，≥1 不绘制。像素由行渐变
	 *                  + 块噪声 + Bayer 抖动决定是否被剔除。
	 */
	private void rasterTransform(int[] src,
	                             float srcPivotX, float srcPivotY,
	                             float dstPivotX, float dstPivotY,
	                             float angleDeg,
	                             float localSx, float localSy,
	                             float worldSy,
	                             float dissolveP) {
		if (dissolveP >= 1f) return;
		double rad = Math.toRadians(angleDeg);
		float cosA = (float) Math.cos(rad);
		float sinA = (float) Math.sin(rad);
		// Both local scales are at most 1 in every call, so maxR is ceil(hypot(32,32))+3 = 49; the
		// scan window is clamped to the raster.
		int maxR = (int) Math.ceil(Math.hypot(SRC_W * Math.max(1f, localSx), SRC_H * Math.max(1f, localSy))) + 3;
		int x0 = Math.max(0, (int)(dstPivotX - maxR));
		int x1 = Math.min(RASTER_W - 1, (int)(dstPivotX + maxR));
		int y0 = Math.max(0, (int)(dstPivotY - maxR));
		int y1 = Math.min(RASTER_H - 1, (int)(dstPivotY + maxR));

		for (int dy = y0; dy <= y1; dy++) {
			// Pixel centres are sampled. worldSy divides only the on-screen vertical offset, so it
			// squashes the rotated piece in screen space, e.g. at 0.72 a point 10 rows below the
			// pivot samples as if it were 13.9 away.
			float vy = (dy + 0.5f - dstPivotY) / worldSy;
			int dRow = dy * RASTER_W;
			for (int dx = x0; dx <= x1; dx++) {
				float vx = (dx + 0.5f) - dstPivotX;
				// This undoes the rotation. With y pointing down, a positive angle swings source
				// points above the pivot toward +x, which is why fallDir 1 falls to the right.
				float rx = vx * cosA + vy * sinA;
				float ry = -vx * sinA + vy * cosA;
				float ux = rx / localSx;
				float uy = ry / localSy;
				int sx = (int) Math.floor(ux + srcPivotX);
				int sy = (int) Math.floor(uy + srcPivotY);
				if (sx < 0 || sx >= SRC_W || sy < 0 || sy >= SRC_H) continue;
				int c = src[sy * SRC_W + sx];
				int a = c & 0xFF;
				// Near-transparent samples (alpha 10 or less) are dropped, which is stricter than
				// blitDirect's zero test.
				if (a <= 10) continue;

				if (dissolveP > 0f) {
					// 源行越靠下越先消，外加块噪声与 Bayer 抖动。
					float gPos = (1f - sy / (float) Math.max(1, SRC_H - 1)) * 0.42f;
					float noise = 0.55f * block2Noise(sx, sy) + 0.45f * bayer4(dx, dy);
					float field = gPos + noise * 0.58f;
					if (field < dissolveP * 1.04f) continue;
				}

				px[dRow + dx] = blendOverRGBA(px[dRow + dx], c);
			}
		}
	}

	// ============================================================
	// 像素画 overlay
	// ============================================================

	private void drawEllipseShadow(float cx, float cy, float rx, float ry, int alphaI) {
		if (alphaI <= 4 || rx < 1 || ry < 1) return;
		int y0 = Math.max(0, (int) Math.floor(cy - ry - 1));
		int y1 = Math.min(RASTER_H - 1, (int) Math.ceil(cy + ry + 1));
		int x0 = Math.max(0, (int) Math.floor(cx - rx - 1));
		int x1 = Math.min(RASTER_W - 1, (int) Math.ceil(cx + rx + 1));
		for (int y = y0; y <= y1; y++) {
			float ny = (y + 0.5f - cy) / ry;
			float ny2 = ny * ny;
			int row = y * RASTER_W;
			for (int x = x0; x <= x1; x++) {
				float nx = (x + 0.5f - cx) / rx;
				float d = nx * nx + ny2;
				if (d > 1f) continue;
				// The inner part (d ≤ 0.65) gets the full alpha and the outer ring gets 55%, e.g.
				// 110 gives (int)60.5 = 60; the colour stays fixed and only the alpha varies.
				int edgeA = d <= 0.65f ? alphaI : (int)(alphaI * 0.55f);
				int sh = 0x0A081600 | (edgeA & 0xFF);
				px[row + x] = blendOverRGBA(px[row + x], sh);
			}
		}
	}

	private void drawSlashLine(int x0, int y, int len) {
		// A single row of pixels; rows outside the raster are ignored and columns are clipped.
		if (y < 0 || y >= RASTER_H) return;
		int row = y * RASTER_W;
		for (int x = x0; x < x0 + len; x++) {
			if (x < 0 || x >= RASTER_W) continue;
			px[row + x] = blendOverRGBA(px[row + x], SLASH_FLASH);
		}
	}

	// ============================================================
	// 噪声工具
	// ============================================================

	private static float bayer4(int x, int y) {
		// The index is row (y&3)*4 plus column (x&3), so the threshold pattern tiles every 4
		// raster pixels.
		return (BAYER4[((y & 3) << 2) | (x & 3)] + 0.5f) / 16f;
	}

	private static float block2Noise(int x, int y) {
		// Halving the coordinates makes 2×2 source blocks share a value. The hash is
		// deterministic, so a given pixel vanishes at the same dp on every frame.
		int bx = x >> 1;
		int by = y >> 1;
		int h = bx * 73856093 ^ by * 19349663 ^ 0x9A45F729;
		return ((h & 0x7FFFFFFF) % 1000) / 1000f;
	}

	// ============================================================
	// RGBA 混合工具
	// ============================================================

	/** Src over Dst，RGBA 常量格式。 */
	private static int blendOverRGBA(int dst, int src) {
		int sa = src & 0xFF;
		if (sa == 0) return dst;
		// Source alpha of 250 or more is treated as opaque and replaces dst outright, and a
		// transparent dst takes src unchanged.
		if (sa >= 250 || (dst & 0xFF) == 0) return src;
		int da = dst & 0xFF;
		float fa = sa / 255f;
		float fb = da / 255f;
		float outA = fa + fb * (1f - fa);
		if (outA <= 0.001f) return 0;
		int sr = (src >>> 24) & 0xFF;
		int sg = (src >>> 16) & 0xFF;
		int sb = (src >>> 8 ) & 0xFF;
		int dr = (dst >>> 24) & 0xFF;
		int dg = (dst >>> 16) & 0xFF;
		int db = (dst >>> 8 ) & 0xFF;
		// 标准 "over" 公式：
		//   outA = fa + fb*(1-fa)
		//   outRGB = (src*fa + dst*fb*(1-fa)) / outA
		float inv = 1f - fa;
		// Colours are not premultiplied, e.g. white at alpha 128 over opaque black gives fa ≈
		// 0.502, outA = 1 and r = 128.
		int r = Math.min(255, Math.round((sr * fa + dr * fb * inv) / outA));
		int g = Math.min(255, Math.round((sg * fa + dg * fb * inv) / outA));
		int b = Math.min(255, Math.round((sb * fa + db * fb * inv) / outA));
		int a = Math.min(255, Math.round(outA * 255f));
		return (r << 24) | (g << 16) | (b << 8) | a;
	}

	/**
	 * 把 rim 像素按 rimA/255 * lightIntensity 强度、乘以太阳色后加到 dst 上，
	 * 保留 dst 的 alpha；dst 透明时直接输出 rim 加亮色。
	 */
	private static int addRimRGBA(int dst, int rim, int rimA, float lightIntensity, float sunR, float sunG, float sunB) {
		int da = dst & 0xFF;
		float k = (rimA / 255f) * lightIntensity;
		// The highlight is additive, e.g. rim red 200 with sunR 1, rimA 255 and intensity 0.5 adds
		// 100 to red, clamped at 255.
		int rr = Math.round(((rim >>> 24) & 0xFF) * sunR * k);
		int rg = Math.round(((rim >>> 16) & 0xFF) * sunG * k);
		int rb = Math.round(((rim >>> 8) & 0xFF) * sunB * k);
		// On a transparent pixel the rim colour stands alone, with alpha rimA*intensity.
		if (da == 0) {
			int oa = Math.min(255, Math.round(rimA * lightIntensity));
			return (Math.min(255, rr) << 24) | (Math.min(255, rg) << 16) | (Math.min(255, rb) << 8) | oa;
		}
		int r = Math.min(255, ((dst >>> 24) & 0xFF) + rr);
		int g = Math.min(255, ((dst >>> 16) & 0xFF) + rg);
		int b = Math.min(255, ((dst >>> 8) & 0xFF) + rb);
		return (r << 24) | (g << 16) | (b << 8) | da;
	}
}
