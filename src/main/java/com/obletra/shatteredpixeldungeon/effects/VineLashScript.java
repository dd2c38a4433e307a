package com.obletra.shatteredpixeldungeon.effects;

/**
 * The Vine Lash animation script: maps time in seconds to vine pose, hole opening and wrap amount, and renders
 * each frame into the ground and front rasterizers.
 *
 * Timeline (seconds): burst 0.18 · whip 0.23 · impact 0.35 · throw 0.49 · yank end 0.64 · retract 0.73 ·
 * linger 1.03 (hole closes, vine gone) · end 1.38.
 */
public class VineLashScript {

	// timeline (seconds)
	public static final float T_BURST = 0.18f, T_WHIP = 0.23f, T_IMPACT = 0.35f, T_THROW = 0.49f,
			PUSH_TIME = 0.15f, T_YANK_END = 0.64f, T_RETRACT = 0.73f, T_LINGER = 1.03f, T_END = 1.38f;

	// how far behind the live pose the afterimage is drawn while the whip extends
	private static final float GHOST_LAG = 0.04f;

	public final float rootX, rootY;
	/** Target position captured on the first render — where the dust trail starts. */
	private float startX = Float.NaN, startY;
	/**
	 * Fixed once so the wrap does not flip if the target later crosses the root's x.
	 */
	private int sgn = 1;   // ±1 wrap direction, fixed on the first render by which side the root is on

	public VineLashScript(float rootX, float rootY) {
		this.rootX = rootX;
		this.rootY = rootY;
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * Math.max(0f, Math.min(1f, t));
	}

	/** Ease-out quad; u clamped to [0,1]. */
	private static float easeOut(float u) {
		u = Math.max(0f, Math.min(1f, u));
		return 1f - (1f - u) * (1f - u);
	}

	/** Vine pose at time t: {length fraction for drawVine, slack for the control points}. */
	public static float[] vinePose(float t) {
		if (t < T_WHIP)                return new float[]{0f, 1.6f};    // not emerged yet
		if (t < T_IMPACT) {   // eased whip out
			float u = (t - T_WHIP) / (T_IMPACT - T_WHIP);
			return new float[]{0.35f + 0.65f * easeOut(u), 1.6f - 0.6f * u};
		}
		if (t < T_THROW)      return new float[]{1f, lerp(1.0f, 0.6f, (t - T_IMPACT) / ((T_THROW - T_IMPACT)))};
		if (t < T_YANK_END)   return new float[]{1f, 0.15f};    // yank held
		if (t < T_RETRACT)    return new float[]{1f, 0.25f};
		// Length falls from 1 to 0 over 0.30 s; at t = 0.88 it is 0.5.
		if (t < T_LINGER)     return new float[]{1f - (t - T_RETRACT) / ((T_LINGER - T_RETRACT)), 0.4f};   // retracting
		return new float[]{0f, 0.4f};
	}

	/** How far the hole is open at time t. */
	public static float holeOpen(float t) {
		if (t < T_BURST)  return 0f;
		if (t < T_WHIP)   return 0.6f;
		if (t < T_RETRACT) return 1f;    // hole stays open through the yank
		// Closes from fully open to 0.2 across the retract.
		if (t < T_LINGER) return 1f - 0.8f * (t - T_RETRACT) / (T_LINGER - T_RETRACT);
		return 0.2f;
	}

	/** Wrap amount: ramps in right after impact, holds, then unwinds during the retract. */
	public static float hookAmount(float t) {
		if (t < T_IMPACT)  return 0f;
		// Fully wrapped 0.05 s after impact, at t = 0.40.
		if (t < T_RETRACT) return Math.min(1f, (t - T_IMPACT) / 0.05f);
		// Unwinds at twice the retract rate, so it reaches 0 halfway through, at t = 0.88.
		return Math.max(0f, 1f - 2f * (t - T_RETRACT) / ((T_LINGER - T_RETRACT)));
	}

	public boolean finished(float t) {
		return t >= T_END;
	}

	/** Render this frame: ground layer first, then front layer. */
	public void render(float t, float tgtX, float tgtY, VineRasterizer ground, VineRasterizer front) {
		// NaN marks "not yet rendered"; the constructor's redraw makes this happen on the first
		// frame.
		if (Float.isNaN(startX)) {
			startX = tgtX;
			startY = tgtY;
			sgn = rootX >= tgtX ? 1 : -1;
		}
		final float hx = rootX, hy = rootY + 4f;      // where the vine leaves the ground
		final float cx = rootX, cy = rootY;   // hole centre: the tile centre

		// --- before the burst: bulging ground and cracks ---
		if (t < T_BURST) {
			// k goes 0, 1, 2 in 0.06 s steps, so the cracks grow and the bulge alternates
			// direction.
			int k = Math.min(2, (int) (t / 0.06f));
			ground.drawCracks(cx, cy, 0f, 1 + k, 1f);
			ground.drawBulge(cx, cy, 1 + k, k % 2 == 0 ? -1 : 1);
			return;
		}

		// --- ground layer: hole and cracks, fading out after the linger point ---
		float ho = holeOpen(t);
		// Ground fades from 1 at T_LINGER to 0 at T_END, over 0.35 s.
		float godA = t < T_LINGER ? 1f : Math.max(0f, 1f - (t - T_LINGER) / ((T_END - T_LINGER)));

		ground.drawCracks(cx, cy, ho, 0f, godA);
		ground.drawHole(cx, cy, ho, godA);

		// dust trail from the captured start position to the current target
		if (t >= T_THROW && t < T_LINGER) {
			float da = t < T_RETRACT ? 1f : 1f - ((t - T_RETRACT) / ((T_LINGER - T_RETRACT)));
			ground.drawDustTrail(startX, startY, tgtX, tgtY, da);
		}

		// --- front layer ---
		float[] pose = vinePose(t);
		if (pose[0] > 0f) {
			// faint afterimage trailing the vine while it whips out
			if (t < T_IMPACT) {
				// The afterimage starts only once its lagged time has passed T_WHIP, from t =
				// 0.27.
				float go = t - GHOST_LAG;
				if (go >= T_WHIP) {
					float[] gp = vinePose(go);
					front.drawVine(VineRasterizer.controlPoints(hx, hy, rootX, rootY, tgtX, tgtY, gp[1]), gp[0], 0.35f);
				}
			}
			front.drawVine(VineRasterizer.controlPoints(hx, hy, rootX, rootY, tgtX, tgtY, pose[1]), pose[0], 1f);

			// wrap around the target
			float h = hookAmount(t);
			if (h > 0f) {
				front.drawWrap(tgtX, tgtY, h, sgn, 1f);
			}
		}

		if (t < T_LINGER) front.drawFrontLip(cx, cy, ho);    // front edge of the hole, drawn over the vine

		// Impact progress is 0.10 at T_IMPACT and grows 2.2 per second.
		if (t >= T_IMPACT) front.drawImpact(tgtX, tgtY, 0.10f + (t - T_IMPACT) * 2.2f);

		// Clod progress is 0.10 at the burst and reaches 1 near t = 0.52; before the burst this
		// line is never reached.
		front.drawClods(cx, cy, 0.10f + (t - T_BURST) / 0.38f);
	}
}
