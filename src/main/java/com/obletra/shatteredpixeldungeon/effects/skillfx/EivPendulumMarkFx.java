/*
 * Draws a pendulum mark over a character on layered smooth canvases, then a shatter burst when the
 * mark is released. Static factories build either an attached instance that plays at once or a
 * headless one placed by explicit coordinates. The anchor follows the target's sprite, or its tile
 * centre when there is no sprite, and the canvases are re-centred on it before drawing. While
 * active, the pendulum swings for LOCK_T seconds and then holds with a periodic jitter.
 * triggerShatter or dismissQuietly switch it to the shatter phase, and the effect ends once that
 * phase runs out or the target dies.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;

public class EivPendulumMarkFx extends SmoothSkillFx {

	private static final int C_INK = 0x14141C;
	private static final int C_SOOT = 0x444652;
	private static final int C_ASH = 0x8A8C98;
	private static final int C_SILT = 0xC0B8AA;
	private static final int C_MIST = 0xD0D4DE;
	private static final int C_PEARL = 0xEEF0F6;
	private static final int C_WHT = 0xFFFFFF;
	private static final int C_BRASS = 0xD4AE68;
	private static final int C_GOLD = 0xF8DC92;

	/**
	 * Seconds of free swing before the pendulum locks at 0.44 rad; update also uses it to keep
	 * full-rate redraws for the first 0.83 s.
	 */
	private static final float LOCK_T = 0.48f;
	/**
	 * Length of the shatter phase in seconds; finished waits a further 0.04 s past it.
	 */
	private static final float SHATTER_DUR = 1.2f;

	/**
	 * Each row holds x offset, y offset, radius, seed, and a layer flag where a value above 0.5
	 * selects the front canvas.
	 */
	private static final float[][] WISP_SPECS = {
			{-8.6f, -4.2f, 2.3f, 301, 0f},
			{8.8f, -5.8f, 2.1f, 307, 0f},
			{-6.2f, -10.0f, 1.7f, 313, 1f}
	};

	/**
	 * Each row holds start x, start y, drift x, drift y, spin rate and shard length.
	 */
	private static final float[][] SHARD_SPECS = {
			{-1.5f, -18f, -0.95f, -0.55f, 1.2f, 4.4f},
			{2.0f, -16.5f, 0.9f, -0.60f, -1.3f, 3.6f},
			{-5.0f, -1.0f, -0.75f, 0.55f, 1.0f, 4.0f},
			{5.5f, -0.5f, 0.85f, 0.45f, -1.1f, 3.8f}
	};

	private final Char target;
	private float anchorX, anchorY;

	private boolean active = true;
	private boolean shattering = false;
	/**
	 * Time base of the shatter start; it is only read after shattering becomes true.
	 */
	private float shatterStart = -10f;

	/**
	 * Seconds since the last full redraw, used to throttle drawing in the idle phase.
	 */
	private float redrawAccum = 0f;

	/**
	 * Scratch point buffers for crescentArc; 20 slots cap an arc at 19 steps.
	 */
	private final float[] tmpX = new float[20];
	private final float[] tmpY = new float[20];
	private final float[] tmpW = new float[20];

	/**
	 * Returns null for a null target; otherwise the effect starts playing right away.
	 */
	public static EivPendulumMarkFx attachTo(Char target) {
		if (target == null) return null;
		EivPendulumMarkFx fx = new EivPendulumMarkFx(target, false, 0, 0);
		fx.play();
		return fx;
	}

	/**
	 * Not played here; the caller drives it and moves it with setAnchorHeadless.
	 */
	public static EivPendulumMarkFx createHeadless(float mx, float my) {
		return new EivPendulumMarkFx(null, true, mx, my);
	}

	/**
	 * Off the render thread, the anchor stays at zero until onGlReady syncs it.
	 */
	private EivPendulumMarkFx(Char target, boolean headless, float mx, float my) {
		super(112, 120, true, 3.0f, 1.5f, headless);
		this.target = target;
		if (headless) {
			anchorX = mx;
			anchorY = my;
			recenterCanvas();
		} else if (Game.isRenderThread()) {
			syncAnchor();
			recenterCanvas();
			redraw();
		}
	}

	@Override
	protected void onGlReady() {
		syncAnchor();
		recenterCanvas();
	}

	/**
	 * With a sprite at x 100 and width 16, anchorX is 108; anchorY sits 82% down the sprite.
	 * Without a sprite, pos 65 on a 32-wide level is column 1, row 2, giving 1.5 tiles across and
	 * 2.5 tiles plus 2 down. If neither source is available, the previous anchor is kept.
	 */
	private void syncAnchor() {
		if (headless || target == null) return;
		if (target.sprite != null) {
			anchorX = target.sprite.x + target.sprite.width() * 0.5f;
			anchorY = target.sprite.y + target.sprite.height() * 0.82f;
		} else if (Dungeon.level != null && target.pos >= 0) {
			// Clamped to 1 so a zero width cannot cause division by zero.
			int w = Math.max(1, Dungeon.level.width());
			anchorX = (target.pos % w + 0.5f) * DungeonTilemap.SIZE;
			anchorY = (target.pos / w + 0.5f) * DungeonTilemap.SIZE + 2f;
		}
	}

	/**
	 * Places the anchor at (56, 68) in canvas-local space, which leaves room above for the pivot
	 * drawn 22.8 units higher.
	 */
	private void recenterCanvas() {
		originAll(anchorX - 56f, anchorY - 68f);
	}

	public void setAnchorHeadless(float mx, float my) {
		anchorX = mx;
		anchorY = my;
		recenterCanvas();
	}

	/**
	 * Runs on the render thread. Repeat calls are ignored once shattering, and the anchor is
	 * refreshed so the burst starts where the target stands now.
	 */
	public void triggerShatter() {
		postToRender(() -> {
			if (shattering) return;
			syncAnchor();
			active = false;
			shattering = true;
			shatterStart = time;
		});
	}

	/**
	 * Back-dates the start by SHATTER_DUR, so dtSh begins at SHATTER_DUR. Render then draws
	 * nothing, and finished returns true 0.04 s later.
	 */
	public void dismissQuietly() {
		postToRender(() -> {
			active = false;
			shattering = true;
			shatterStart = time - SHATTER_DUR;
		});
	}

	@Override
	protected boolean finished(float t) {
		// An attached effect ends as soon as its target is missing or dead, whatever phase it is
		// in.
		if (!headless && (target == null || !target.isAlive())) return true;
		return shattering && (t - shatterStart) >= (SHATTER_DUR + 0.04f);
	}

	@Override
	public void update() {
		boolean fast = shattering || (time < LOCK_T + 0.35f);
		redrawAccum += Game.elapsed;
		// outside the animated phases, redraw only at a reduced rate
		if (fast || redrawAccum >= 0.042f) {
			redrawAccum = 0f;
			super.update();
			return;
		}
		// Idle path: no redraw happens, but the canvases are moved so the last frame keeps
		// following the target.
		if (!headless && Game.isRenderThread()) {
			syncAnchor();
			recenterCanvas();
			syncVisualOrigins();
		}
		// Time must still advance here, or the jitter cycle and the finish check would stall
		// between redraws.
		time += Game.elapsed;
		if (finished(time)) end();
	}

	@Override
	protected void render(float t) {
		if (!headless) {
			// An invisible sprite skips drawing only; time keeps running.
			if (target == null || target.sprite == null || !target.sprite.visible) return;
			syncAnchor();
		}
		recenterCanvas();

		if (active) {
			// The mark fades in over the first 0.18 s.
			float markAlpha = SmoothCanvas.smoothstep(t / 0.18f);
			drawPendulumMark(anchorX, anchorY, t, markAlpha);
		} else if (shattering) {
			float dtSh = t - shatterStart;
			// The old mark fades out linearly over 0.10 s; at dtSh 0.05 its alpha is 0.5.
			if (dtSh >= 0f && dtSh < 0.10f) {
				drawPendulumMark(anchorX, anchorY, t, 1f - dtSh / 0.10f);
			}
			if (dtSh >= 0f && dtSh < SHATTER_DUR) {
				drawPendulumShatter(anchorX, anchorY, dtSh);
			}
		}
	}

	/**
	 * Samples steps+1 points on an elliptical arc from a0 to a1. Each point's width is
	 * maxW·sin(πu)^0.72, which is zero at both ends and full at mid-arc.
	 */
	private void crescentArc(SmoothCanvas c, float cx, float cy, float rx, float ry, float a0, float a1,
			float maxW, int rgb, float a, int steps) {
		if (a <= 0.004f || maxW <= 0.04f) return;
		int n = Math.min(steps, tmpX.length - 1);
		for (int i = 0; i <= n; i++) {
			float u = (float) i / n;
			float ang = a0 + (a1 - a0) * u;
			tmpX[i] = cx + (float) Math.cos(ang) * rx;
			tmpY[i] = cy + (float) Math.sin(ang) * ry;
			tmpW[i] = maxW * (float) Math.pow(Math.sin(u * Math.PI), 0.72);
		}
		c.taperedRibbon(tmpX, tmpY, tmpW, n + 1, rgb, a);
	}

	/**
	 * Two crossed diamonds form the star; the second is turned 90° and drawn smaller and fainter.
	 */
	private void star4(SmoothCanvas c, float cx, float cy, float rMaj, float rMin, float ang,
			int rgb, float a) {
		if (a <= 0.004f || rMaj <= 0.15f) return;
		c.diamond(cx, cy, rMaj, rMin, ang, rgb, a);
		c.diamond(cx, cy, rMaj * 0.7f, rMin * 0.8f, ang + (float) Math.PI / 2f, rgb, a * 0.85f);
	}

	private void drawPendulumMark(float mx, float my, float dt, float alphaMul) {
		if (alphaMul <= 0.01f || dt < 0f) return;

		// openU reaches 1 over 0.22 s and grows the ring from 72% to full size, so rx goes from
		// 6.34 to 8.8.
		float openU = SmoothCanvas.easeOut(SmoothCanvas.clamp(dt / 0.22f));
		float fy = my + 1.0f;
		float rx = 8.8f * (0.72f + 0.28f * openU);
		float ry = 3.7f * (0.72f + 0.28f * openU);

		crescentArc(back, mx, fy + 0.3f, rx, ry, -0.45f, 2.15f, 0.95f, C_INK, 0.48f * alphaMul, 18);
		crescentArc(back, mx, fy, rx, ry, -0.45f, 2.15f, 0.74f, C_BRASS, 0.78f * alphaMul, 18);
		crescentArc(back, mx, fy, rx * 0.95f, ry * 0.95f, 2.65f, 5.15f, 0.64f, C_SILT, 0.64f * alphaMul, 16);

		// Four short ticks cross the ring at 0°, 90°, 180° and 270°, alternating gold and pearl.
		for (int k = 0; k < 4; k++) {
			float ang = (k * (float) Math.PI / 2f);
			float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
			float x0 = mx + ca * (rx - 1.3f), y0 = fy + sa * (ry - 0.55f);
			float x1 = mx + ca * (rx + 0.95f), y1 = fy + sa * (ry + 0.45f);
			back.line(x0, y0, x1, y1, (k % 2 == 0) ? C_GOLD : C_PEARL, 0.80f * alphaMul, 0.42f);
		}

		// Clamping to LOCK_T freezes the wisp drift and mote swirl at the lock moment; swirl
		// reaches zero exactly at LOCK_T.
		float tEff = Math.min(dt, LOCK_T);
		float freezeU = SmoothCanvas.clamp(dt / LOCK_T);

		for (float[] ws : WISP_SPECS) {
			float wx0 = ws[0], wy0 = ws[1], wrad = ws[2];
			int wseed = (int) ws[3];
			SmoothCanvas lyr = ws[4] > 0.5f ? front : back;
			float dx = (float) Math.sin(tEff * 3.8f + wseed) * 1.4f * (1f - 0.5f * freezeU);
			float dy = (float) Math.cos(tEff * 3.1f + wseed) * 0.9f * (1f - 0.5f * freezeU);
			lyr.dustBillow(mx + wx0 + dx, my + wy0 + dy, wrad * openU,
					C_SOOT, C_SILT, C_MIST, C_PEARL, 0.44f * alphaMul, wseed);
		}

		for (int i = 0; i < 10; i++) {
			float ang = (i / 10f) * (float) Math.PI * 2f + 0.25f * SmoothCanvas.hash(i, 19);
			float radX = 7.4f + 3.2f * SmoothCanvas.hash(i, 23);
			float radY = 4.6f + 3.4f * SmoothCanvas.hash(i, 29);
			float swirl = (LOCK_T - tEff) * 1.8f * ((i % 2 == 0) ? 1 : -1);
			float dx = (float) Math.cos(ang + swirl) * radX;
			float dy = -6.0f + (float) Math.sin(ang + swirl) * radY;
			float r = 0.34f + 0.24f * SmoothCanvas.hash(i, 37);
			int col = (i % 4 == 0) ? C_GOLD : ((i % 2 == 0) ? C_PEARL : C_SILT);
			(i % 2 == 0 ? front : back).ellipseFill(mx + dx, my + dy, r, r, col, 0.85f * alphaMul);
		}

		float px = mx, py = my - 22.8f;
		float pendAng;
		// Before the lock, the angle ramps linearly toward 0.44 rad with a cosine swing added, and
		// that swing's amplitude shrinks from 0.72 to about 0.35.
		if (dt < LOCK_T) {
			float uSw = dt / LOCK_T;
			float swing = (float) Math.cos(uSw * Math.PI * 2.35) * (1f - 0.52f * uSw) * 0.72f;
			pendAng = 0.44f * uSw + swing;
		} else {
			// After the lock, every 0.85 s cycle starts with a 0.13 s sine twitch of up to 0.085
			// rad that decays to zero.
			float cyc = (dt - LOCK_T) % 0.85f;
			float jitter = (cyc < 0.13f) ? (float) Math.sin(cyc * 56f) * 0.085f * (1f - cyc / 0.13f) : 0f;
			pendAng = 0.44f + jitter;
		}

		float pendLen = 6.6f * openU;
		float rScale = pendLen + 1.5f;
		// The scale arc spans π/2 ± 0.88 rad, so it hangs below the pivot, which is where the bob
		// swings.
		crescentArc(front, px, py + 0.25f, rScale, rScale * 0.92f, 0.69115037f, 2.4504423f, 0.82f, C_INK, 0.54f * alphaMul, 16);
		crescentArc(front, px, py, rScale, rScale * 0.92f, 0.69115037f, 2.4504423f, 0.56f, C_BRASS, 0.86f * alphaMul, 16);

		float[] ticks = {-0.48f, 0f, 0.48f};
		for (float tk : ticks) {
			float ta = (float) Math.PI / 2f + tk;
			front.line(px + (float) Math.cos(ta) * (rScale - 0.7f), py + (float) Math.sin(ta) * (rScale * 0.92f - 0.6f),
					px + (float) Math.cos(ta) * (rScale + 0.9f), py + (float) Math.sin(ta) * (rScale * 0.92f + 0.8f),
					(tk == 0f) ? C_GOLD : C_PEARL, 0.82f * alphaMul, 0.38f);
		}

		front.line(px - 2.2f * openU, py, px + 2.2f * openU, py, C_INK, 0.55f * alphaMul, 0.68f);
		front.line(px - 2.0f * openU, py, px + 2.0f * openU, py, C_BRASS, 0.85f * alphaMul, 0.38f);
		front.ellipseFill(px, py, 1.25f, 1.25f, C_INK, 0.76f * alphaMul);
		front.ellipseFill(px, py, 0.88f, 0.88f, C_GOLD, 0.96f * alphaMul);

		// The angle is measured from straight down, because +y points downward here.
		float realAng = (float) Math.PI / 2f + pendAng;
		float bx = px + (float) Math.cos(realAng) * pendLen;
		float by = py + (float) Math.sin(realAng) * pendLen;
		front.line(px, py, bx, by, C_INK, 0.68f * alphaMul, 0.82f);
		front.line(px, py, bx, by, C_GOLD, 0.96f * alphaMul, 0.42f);
		front.diamond(bx, by, 1.6f, 1.175f, realAng, C_INK, 0.72f * alphaMul);
		front.diamond(bx, by, 1.275f, 0.875f, realAng, C_BRASS, 0.96f * alphaMul);
		front.diamond(bx, by, 0.70f, 0.45f, realAng, C_PEARL, 0.98f * alphaMul);

		// A gold and white star flares at the bob for 0.32 s after the lock, widening as it fades.
		if (dt >= LOCK_T && dt < LOCK_T + 0.32f) {
			float lu = (dt - LOCK_T) / 0.32f;
			float la = (float) Math.pow(1f - lu, 1.4) * alphaMul;
			float flareScale = 0.45f + 0.65f * SmoothCanvas.easeOut(lu);
			star4(frontGlow, bx, by, 5.4f * flareScale, 0.82f * la, 0f, C_GOLD, 0.88f * la);
			star4(front, bx, by, 4.0f * flareScale, 0.48f * la, 0f, C_WHT, 0.98f * la);
		}
	}

	/**
	 * Four stages overlap. A slash and star last until 0.34 s, shards until 0.68 s and dust until
	 * 0.80 s. Twenty motes each start after a delay of up to 0.05 s and live 0.68 to 1.08 s, so
	 * all finish within SHATTER_DUR.
	 */
	private void drawPendulumShatter(float mx, float my, float dt) {
		float cx = mx, cy = my - 6.0f;

		if (dt < 0.34f) {
			float fu = dt / 0.34f;
			float fa = (float) Math.pow(1f - fu, 1.35);
			float angCut = -0.58f;
			float L = 12.0f * (0.45f + 0.65f * SmoothCanvas.easeOut(fu));
			front.diamond(cx, cy, L, 1.15f * fa, angCut, C_INK, 0.56f * fa);
			front.diamond(cx, cy, L * 0.925f, 0.70f * fa, angCut, C_PEARL, 0.98f * fa);
			frontGlow.diamond(cx, cy, L * 1.05f, 1.20f * fa, angCut, C_GOLD, 0.68f * fa);
			float stU = SmoothCanvas.easeOut(SmoothCanvas.clamp(fu * 1.4f));
			star4(frontGlow, cx, cy, (9.0f * stU) * fa + 2.0f * fa, 1.15f * fa, 0f, C_GOLD, 0.90f * fa);
			star4(front, cx, cy, (6.4f * stU) * fa + 1.4f * fa, 0.64f * fa, 0f, C_WHT, 0.98f * fa);
		}

		if (dt < 0.68f) {
			float su = dt / 0.68f;
			// Shard alpha rises over the first 8% of the stage and fades from 34% onward.
			float sa = SmoothCanvas.smoothstep(su / 0.08f) * (1f - SmoothCanvas.smoothstep((su - 0.34f) / 0.66f));
			for (int idx = 0; idx < SHARD_SPECS.length; idx++) {
				float[] sh = SHARD_SPECS[idx];
				float sx = mx + sh[0] + sh[2] * (10.5f * SmoothCanvas.easeOut(su));
				// The squared term adds a falling drop of up to 5.2 units by the end of the stage.
				float sy = my + sh[1] + sh[3] * (8.5f * SmoothCanvas.easeOut(su)) + 5.2f * su * su;
				float ang = idx * 1.3f + su * sh[4] * 4.5f;
				float slen = sh[5];
				float shrink = 1.0f - 0.25f * su;
				front.diamond(sx, sy, slen * shrink * 0.5f, 0.525f, ang, C_INK, 0.60f * sa);
				front.diamond(sx, sy, slen * 0.86f * shrink * 0.5f, 0.36f, ang,
						(idx % 2 == 0) ? C_GOLD : C_BRASS, 0.94f * sa);
			}
		}

		if (dt < 0.80f) {
			float du = dt / 0.80f;
			// Dust fades in over the first 9% of its stage and out from 26%; each billow gets a
			// fixed seed of 720 + 17i.
			float df = SmoothCanvas.smoothstep(du / 0.09f) * (1f - SmoothCanvas.smoothstep((du - 0.26f) / 0.74f));
			for (int i = 0; i < 8; i++) {
				float ang = (i / 8f) * (float) Math.PI * 2f + SmoothCanvas.hash(i, 41) * 0.35f;
				float dist = (4.2f + 10.5f * SmoothCanvas.hash(i, 47)) * SmoothCanvas.easeOut(du);
				float px = cx + (float) Math.cos(ang) * dist;
				float py = cy + (float) Math.sin(ang) * dist * 0.68f - 2.4f * SmoothCanvas.easeOut(du) + 3.0f * du * du;
				float rad = (2.1f + 1.4f * SmoothCanvas.hash(i, 53)) * (0.58f + 0.76f * SmoothCanvas.easeOut(du));
				(i % 2 == 0 ? front : back).dustBillow(px, py, rad, C_SOOT, C_SILT, C_MIST, C_PEARL,
						0.68f * df, 720 + i * 17);
			}
		}

		for (int i = 0; i < 20; i++) {
			float delay = SmoothCanvas.hash(i, 61) * 0.05f;
			float pdt = dt - delay;
			float life = 0.68f + 0.40f * SmoothCanvas.hash(i, 67);
			// Skips motes still in their delay and motes past their own life.
			if (pdt <= 0f || pdt >= life) continue;
			float pu = pdt / life;
			// Each mote fades in over 8% of its life and out over the last 34%.
			float pe = SmoothCanvas.smoothstep(pu / 0.08f) * SmoothCanvas.smoothstep((1f - pu) / 0.34f);
			float ang = SmoothCanvas.hash(i, 73) * (float) Math.PI * 2f;
			float dist = (4.5f + 13.0f * SmoothCanvas.hash(i, 79)) * SmoothCanvas.easeOut(SmoothCanvas.clamp(pu * 1.2f));
			float px = cx + (float) Math.cos(ang) * dist + (float) Math.sin(pdt * 5f + i) * 1.1f * pu;
			float py = cy + (float) Math.sin(ang) * dist * 0.70f - 4.4f * SmoothCanvas.easeOut(pu)
					+ (6.6f + 3.2f * SmoothCanvas.hash(i, 83)) * pu * pu;
			float r = (0.26f + 0.34f * SmoothCanvas.hash(i, 89)) * (1f - 0.28f * pu);
			int col = (i % 4 == 0) ? C_GOLD : ((i % 3 == 0) ? C_PEARL : ((i % 2 == 0) ? C_SILT : C_MIST));
			(i % 2 == 0 ? front : back).ellipseFill(px, py, r, r, col, 0.88f * pe);
		}
	}
}
