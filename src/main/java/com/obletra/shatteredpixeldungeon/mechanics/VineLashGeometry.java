/*
 * Picks the vine lash direction on a 15-degree grid fanned around the bearing from the caster to
 * the landing cell. choose() projects each grid angle out to AIM_RADIUS with endpoint(), scores
 * each endpoint through the caller's Openness query, and keeps the side with the larger total.
 * Within that side it keeps the deepest angle. The code is pure static math; Openness is its only
 * outside input.
 */
package com.obletra.shatteredpixeldungeon.mechanics;

/**
 * 藤蔓鞭的角度抉择几何（纯逻辑、无引擎依赖）。
 *
 * <p>攻击方向在{@link #ANGLE_STEP}为步长的角度网格上选：
 * 在 ±{@link #ANGLE_STEP}..±{@link #MAX_ANGLE} 的正负两侧里，比较两侧各角度可用段的总和，
 * 选总和更大的一侧；打平时按调用方给的优先侧。侧内取可用段最深的角，打平时偏向
 * ±{@link #PREFERRED_ANGLE}，由调用方消费返回的 {@code side}。
 */
public final class VineLashGeometry {

	/**
	 * Static helpers only; never instantiated.
	 */
	private VineLashGeometry() {}

	/** 角度网格上限（度，相对基准）。 */
	public static final float MAX_ANGLE    = 60f;
	/** 角度网格步长（度）。 */
	public static final float ANGLE_STEP   = 15f;
	/** 侧内打平时偏向的首选差值（度）。 */
	public static final float PREFERRED_ANGLE = 30f;
	/** 选向用的标准射程。 */
	public static final int     AIM_RADIUS = 6;

	/** 角度→网格终点之间的直线占用查询。 */
	public interface Openness {
		/** 从 {@code t}（受影响格）出发沿直线往 (endX,endY) 走，连续的可用格数（不含 {@code t}）。 */
		int freeCells(int tx, int ty, int endX, int endY);
	}

	public static class Result {
		/** 选定角（弧度）。 */
		public final double angle;
		/** 选定角相对基准的正差（度），0..MAX_ANGLE。 */
		public final float offset;
		/** 选定侧：+1 正 / -1 负。 */
		public final int side;
		/** 标准射程上选定角的网格终点。 */
		public final int endX, endY;
		/** 选定终点的直线可用段（终点与落地格重合时为 0）。 */
		public final int openness;

		/**
		 * Package-private, so only choose() builds results.
		 */
		Result(double angle, float offset, int side, int endX, int endY, int openness) {
			this.angle = angle;
			this.offset = offset;
			this.side = side;
			this.endX = endX;
			this.endY = endY;
			this.openness = openness;
		}
	}

	/**
	 * 沿射角、{@code radius} 射程的网格终点——按主轴缩放使该轴恰达 radius，再钳到地图内。
	 */
	public static int[] endpoint(int tx, int ty, double angle, int radius, int width, int height) {
		double dx = Math.cos(angle);
		double dy = Math.sin(angle);
		double max = Math.max(Math.abs(dx), Math.abs(dy));
		// Scaling by the larger component puts the endpoint exactly radius cells out on the major
		// axis: at 30° dx≈0.866, dy=0.5, max=0.866, so radius 6 gives offsets (6, round(3.46)=3).
		int ex = tx + (int) Math.round(radius * dx / max);
		int ey = ty + (int) Math.round(radius * dy / max);
		// Clamping can shorten the ray, down to the landing cell itself.
		ex = Math.max(0, Math.min(width - 1, ex));
		ey = Math.max(0, Math.min(height - 1, ey));
		return new int[]{ex, ey};
	}

	/**
	 * 选向。
	 *
	 * @param hx,hy      施放者（仅用于算基准方位）
	 * @param tx,ty      藤蔓落地（基准点）
	 * @param width,height 地图尺寸
	 * @param open       角度→网格终点的直线可用段查询
	 * @param tieBreakSide 两侧总和打平时的优先侧：≥0 取正侧、<0 取负侧
	 */
	public static Result choose(int hx, int hy, int tx, int ty, int width, int height,
								Openness open, int tieBreakSide) {
		// If caster and landing cell coincide, atan2(0,0) is 0 and the base points along +x.
		double base = Math.atan2(ty - hy, tx - hx);
		// round(60/15)=4, so k covers offsets 0, 15, 30, 45 and 60 degrees.
		int steps = Math.round(MAX_ANGLE / ANGLE_STEP);
		// score[side][k]：side 0=正、1=负；k=0 为基准方向，不计入两侧总和
		int[][] score = new int[2][steps + 1];
		int[][][] ends = new int[2][steps + 1][];
		for (int si = 0; si < 2; si++) {
			int side = si == 0 ? 1 : -1;
			for (int k = 0; k <= steps; k++) {
				// k=0 为基准方向，两侧共用同一结果
				if (si == 1 && k == 0) {
					// The base direction is the same for both sides, so Openness is queried for it
					// only once.
					score[1][0] = score[0][0];
					ends[1][0] = ends[0][0];
					continue;
				}
				double a = base + side * Math.toRadians(k * ANGLE_STEP);
				int[] e = endpoint(tx, ty, a, AIM_RADIUS, width, height);
				ends[si][k] = e;
				// An endpoint clamped back onto the landing cell scores 0 without calling
				// Openness.
				score[si][k] = (e[0] == tx && e[1] == ty)
						? 0 : open.freeCells(tx, ty, e[0], e[1]);
			}
		}
		// 比较两侧整条网格的总可用段，打平取 tieBreakSide
		int sumPos = 0, sumNeg = 0;
		for (int k = 1; k <= steps; k++) { sumPos += score[0][k]; sumNeg += score[1][k]; }
		// Equal sums, e.g. 7 and 7, fall to tieBreakSide; 0 counts as positive.
		int si = sumPos != sumNeg ? (sumPos > sumNeg ? 0 : 1) : (tieBreakSide >= 0 ? 0 : 1);
		int side = si == 0 ? 1 : -1;
		// 侧内取最深角；打平取最接近首选差值
		int bestK = 0;
		// bestK starts at the base, which wins only if it strictly beats every side angle.
		// All-equal scores end on k=2 (30°). Scores base 3 then 2,5,5,1 pick k=2, because k=3 ties
		// but sits 15° from 30.
		for (int k = 1; k <= steps; k++) {
			if (score[si][k] > score[si][bestK]) {
				bestK = k;
			} else if (score[si][k] == score[si][bestK]) {
				float dNew = Math.abs(k * ANGLE_STEP - PREFERRED_ANGLE);
				float dOld = Math.abs(bestK * ANGLE_STEP - PREFERRED_ANGLE);
				// Strict less-than keeps the smaller angle when 15° and 45° tie.
				if (dNew < dOld) bestK = k;
			}
		}
		float offset = bestK * ANGLE_STEP;
		// When bestK is 0 the side sign has no effect and angle equals base.
		double angle = base + side * Math.toRadians(offset);
		int[] e = ends[si][bestK];
		return new Result(angle, offset, side, e[0], e[1], score[si][bestK]);
	}
}
