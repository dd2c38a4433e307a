/*
 * Draws an animated shield of dust strands, petals and motes around a character on two
 * SmoothCanvas layers, `back` and `front`, centred on an anchor taken from the character's sprite
 * or tile. `update` tracks the anchor and keeps a smoothed trailing copy (`lagX`/`lagY`) plus a
 * 0..1 `moveFade`, then throttles how often `super.update()` runs. `render` picks what to draw
 * from the shared `time`: the weave-in while forming, the held shield while `active`, and a side
 * flash after `triggerBrace`. After `triggerShatter` or `dismissQuietly` it draws a burst of
 * petals and dust until `finished` reports the end. A headless instance has no target and is fed
 * its position and motion through `setHeadlessMotion` and the two-argument `triggerShatter`.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import static com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas.clamp;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas.easeOut;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas.hash;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas.smootherstep;
import static com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas.smoothstep;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;

public class EivDustShieldFx extends SmoothSkillFx {

	// palette
	private static final int C_SOOT = 0x444652;
	private static final int C_ASH = 0x868894;
	private static final int C_SILT = 0xBAB2A6;
	private static final int C_MIST = 0xCCD0DA;
	private static final int C_PEARL = 0xECEEF4;
	private static final int C_PETAL = 0xE2BAC6;
	private static final int C_IVORY = 0xF4E8E0;
	private static final int C_GOLD = 0xEAD098;

	/**
	 * The shield weaves in and grows during this window; `formU` reaches 1 at 0.56 s.
	 */
	private static final float FORM_DUR = 0.56f;
	/**
	 * Length of the brace flash, drawn as a sine hump.
	 */
	private static final float BRACE_DUR = 0.18f;
	/**
	 * Shatter particles are drawn for this long; `finished` waits a further 0.04 s.
	 */
	private static final float SHATTER_DUR = 1.30f;

	private final Char target;

	private float anchorX, anchorY;
	private float prevAnchorX, prevAnchorY;
	/**
	 * Exponentially smoothed copy of the anchor; the vector from the anchor to this point gives
	 * the direction that wisps and petals trail while moving.
	 */
	private float lagX, lagY;
	/**
	 * 0..1 weight for the moving look. It rises over 0.14 s of motion and falls over 0.36 s of
	 * rest.
	 */
	private float moveFade = 0f;
	private boolean isMovingNow = false;
	private boolean active = true;
	private boolean shattering = false;

	/**
	 * Starting at -10 makes `t - start` far larger than any duration at t=0, so no brace or
	 * shatter shows before a trigger.
	 */
	private float shatterStart = -10f;
	private float braceStart = -10f;
	private float braceSide = 1f;

	/**
	 * Time accumulated since the last real redraw; it is only reset when a redraw goes through.
	 */
	private float redrawAccum = 0f;

	/**
	 * Shared scratch buffers for strands (up to 23 points), the brace arc (17) and wisps (11).
	 * Each draw fills and consumes them before the next one reuses them.
	 */
	private final float[] tmpX = new float[28];
	private final float[] tmpY = new float[28];
	private final float[] tmpW = new float[28];
	private final float[] petalX = new float[6];
	private final float[] petalY = new float[6];

	/**
	 * Columns per strand: tilt, x-radius scale, y-radius scale, angular speed, arc span, maximum
	 * width, base alpha.
	 */
	private static final float[][] STRANDS = {
			{-0.32f, 1.00f, 0.44f, 1.55f, 2.55f, 0.92f, 0.64f},
			{0.36f, 0.94f, 0.42f, -1.25f, 2.35f, 0.78f, 0.58f},
			{0.06f, 0.82f, 0.92f, 0.90f, 1.85f, 0.62f, 0.46f}
	};
	private static final int[] STRAND_COLS = { C_MIST, C_SILT, C_PEARL };

	/**
	 * Returns null for a null target; otherwise the effect starts playing at once.
	 */
	public static EivDustShieldFx attachTo(Char target){
		if (target == null) return null;
		EivDustShieldFx fx = new EivDustShieldFx(target, false, 0f, 0f);
		fx.play();
		return fx;
	}

	/**
	 * Not played here; the caller drives it through `setHeadlessMotion` and the trigger methods.
	 */
	public static EivDustShieldFx createHeadless(float ex, float ey){
		return new EivDustShieldFx(null, true, ex, ey);
	}

	/**
	 * Anchor setup only happens here for headless use or on the render thread; other threads leave
	 * it to `onGlReady`.
	 */
	private EivDustShieldFx(Char target, boolean headless, float ex, float ey){
		super(112, 112, true, 3f, 1.50f, headless);
		this.target = target;

		if (headless){
			anchorX = ex;
			anchorY = ey;
			lagX = ex; prevAnchorX = ex;
			lagY = ey; prevAnchorY = ey;
			recenterCanvas();
		} else if (Game.isRenderThread()){
			syncAnchor();
			prevAnchorX = lagX = anchorX;
			prevAnchorY = lagY = anchorY;
			recenterCanvas();
			redraw();
		}
	}

	/**
	 * Snaps the lag and previous anchor to the current anchor so the first frame shows no false
	 * trailing or movement.
	 */
	@Override protected void onGlReady(){
		syncAnchor();
		prevAnchorX = lagX = anchorX;
		prevAnchorY = lagY = anchorY;
		recenterCanvas();
	}

	/**
	 * Headless `update` skips tracking, so lag and `moveFade` come from the caller; `moveFade` is
	 * clamped into 0..1.
	 */
	public void setHeadlessMotion(float ex, float ey, float lagX, float lagY, float moveFade){
		this.anchorX = ex;
		this.anchorY = ey;
		this.prevAnchorX = ex;
		this.prevAnchorY = ey;
		this.lagX = lagX;
		this.lagY = lagY;
		this.moveFade = clamp(moveFade);
		recenterCanvas();
	}

	/**
	 * Uses the sprite's horizontal centre and a point 82% down its height. Without a sprite it
	 * falls back to the tile centre, 2 px lower. Example: width 32, pos 70 gives column 6 and row
	 * 2, so x = 6.5 × SIZE. `max(1, …)` avoids dividing by zero.
	 */
	private void syncAnchor(){
		if (headless || target == null) return;
		if (target.sprite != null){
			anchorX = target.sprite.x + target.sprite.width() * 0.5f;
			anchorY = target.sprite.y + target.sprite.height() * 0.82f;
		} else if (Dungeon.level != null && target.pos >= 0){
			int w = Math.max(1, Dungeon.level.width());
			anchorX = (target.pos % w + 0.5f) * DungeonTilemap.SIZE;
			anchorY = (target.pos / w + 0.5f) * DungeonTilemap.SIZE + 2f;
		}
	}

	private void recenterCanvas(){
		// 56 is half of the 112-pixel canvas, so the anchor sits at the canvas centre.
		originAll(anchorX - 56f, anchorY - 56f);
	}

	/**
	 * A sign ≥ 0 flashes the right side (angle 0); a negative sign flashes the left (angle π).
	 * Posting reads `time` on the render thread.
	 */
	public void triggerBrace(float sideSign){
		postToRender(() -> {
			braceSide = sideSign >= 0 ? 1f : -1f;
			braceStart = time;
		});
	}

	public void triggerShatter(){
		postToRender(() -> {
			// Repeat calls are ignored. `syncAnchor` fixes the burst at the character's position
			// at that moment.
			if (shattering) return;
			syncAnchor();
			active = false;
			shattering = true;
			shatterStart = time;
		});
	}

	// applies the brace and shatter start times directly, without posting to the render thread
	public void triggerShatter( float fromBraceStart, float fromShatterStart ){
		this.braceStart = fromBraceStart;
		this.active = false;
		this.shattering = true;
		this.shatterStart = fromShatterStart;
	}

	// ends the effect without playing the shatter animation
	public void dismissQuietly(){
		postToRender(() -> {
			active = false;
			shattering = true;
			// Backdating by `SHATTER_DUR` puts `dtSh` past the particle window at once, so nothing
			// is drawn and `finished` is true 0.04 s later.
			shatterStart = time - SHATTER_DUR;
		});
	}

	@Override protected boolean finished(float t){
		// A non-headless effect ends as soon as its target is gone or dead, without waiting for a
		// shatter.
		if (!headless && (target == null || !target.isAlive())){
			return true;
		}
		return shattering && t - shatterStart >= SHATTER_DUR + 0.04f;
	}

	@Override public void update(){
		float dt = Game.elapsed;
		if (!headless && target != null && Game.isRenderThread()){
			syncAnchor();
			// Clamping `dt` to 0.0001..0.1 keeps the speed division finite and stops one long
			// hitch from snapping the lag or fade.
			float safeDt = Math.max(0.0001f, Math.min(dt, 0.10f));
			float disp = (float)Math.hypot(anchorX - prevAnchorX, anchorY - prevAnchorY);
			float speed = disp / safeDt;
			// A displacement above 5 px/s counts as moving even when the sprite is not flagged as
			// moving.
			boolean moving = (target.sprite != null && target.sprite.isMoving) || speed > 5f;
			prevAnchorX = anchorX;
			prevAnchorY = anchorY;

			float lagRate = moving ? 10.5f : 13.0f;
			// Frame-rate-independent smoothing: at 60 fps with rate 13, aLag = 1 − e^(−0.217) ≈
			// 0.195 of the gap is closed per frame.
			float aLag = 1f - (float)Math.exp(-lagRate * safeDt);
			lagX += (anchorX - lagX) * aLag;
			lagY += (anchorY - lagY) * aLag;

			if (moving){
				moveFade = clamp(moveFade + safeDt / 0.14f);
			} else {
				moveFade = clamp(moveFade - safeDt / 0.36f);
			}
			isMovingNow = moving;
		}

		// Any visible change in progress selects the shorter redraw interval (0.032 s instead of
		// 0.048 s).
		boolean fast = shattering
				|| time < FORM_DUR
				|| (time - braceStart) < (BRACE_DUR + 0.05f)
				|| isMovingNow
				|| moveFade > 0.02f
				|| Math.hypot(lagX - anchorX, lagY - anchorY) > 0.35f;
		redrawAccum += dt;
		float minInterval = fast ? 0.032f : 0.048f;
		// A skipped redraw still recentres the canvas, advances `time` and checks for the end, so
		// timing does not stall.
		if (redrawAccum < minInterval) {
			if (!headless && Game.isRenderThread()) {
				recenterCanvas();
				syncVisualOrigins();
			}
			time += dt;
			if (finished(time)) end();
			return;
		}
		// When no redraw slot is granted, the skipped-frame path runs again and `redrawAccum`
		// keeps growing.
		if (!acquirePeriodicRedrawSlot(2)) {
			if (!headless && Game.isRenderThread()) {
				recenterCanvas();
				syncVisualOrigins();
			}
			time += dt;
			if (finished(time)) end();
			return;
		}
		redrawAccum = 0f;
		super.update();
	}

	@Override protected void render(float t){
		if (!headless){
			// Nothing is drawn while the target's sprite is missing or hidden.
			if (target == null || target.sprite == null || !((CharSprite)target.sprite).visible) return;
			syncAnchor();
		}
		recenterCanvas();

		float braceFlash = 0f;
		float bdt = t - braceStart;
		if (bdt >= 0 && bdt < BRACE_DUR){
			float u = clamp(bdt / BRACE_DUR);
			// Sine hump from 0 up to 1 and back; at bdt = 0.09 s, u = 0.5 and the flash is 1.
			braceFlash = (float)Math.sin(u * Math.PI);
		}

		if (t < FORM_DUR && active){
			drawShieldWeaveIn(anchorX, anchorY, t);
		}

		float formU = clamp(t / FORM_DUR);
		if (active){
			// The argument reaches 1 when `formU` is 0.55, about 0.31 s after the start.
			float e = smoothstep(formU / 0.55f);
			drawWovenDustShield(anchorX, anchorY, t, formU, e, braceFlash);
		} else if (shattering){
			float dtSh = t - shatterStart;
			if (dtSh >= 0 && dtSh < 0.16f){
				// For the first 0.16 s of a shatter, the finished shield flashes at an opacity
				// falling from 0.55 to 0.
				float flash = 1f - dtSh / 0.16f;
				drawWovenDustShield(anchorX, anchorY, t, 1f, 0.55f * flash, braceFlash);
			}
			if (dtSh >= 0 && dtSh < SHATTER_DUR){
				drawShieldShatterPetals(anchorX, anchorY, dtSh);
			}
		}
	}

	/**
	 * Builds a six-point outline along angle `ang`: the tail at −0.85·sz, the tip at +0.95·sz, and
	 * the widest points 0.55·sz off the axis. A highlight ellipse is placed toward the tip. It
	 * writes into the shared `petalX`/`petalY` arrays.
	 */
	private void drawFlowerPetal(SmoothCanvas c, float cx, float cy, float sz, float ang,
								  int colMain, int colHi, float a){
		if (a <= 0.005f || sz <= 0.15f) return;
		float ca = (float)Math.cos(ang), sa = (float)Math.sin(ang);
		float nx = -sa, ny = ca;

		petalX[0] = cx - ca*sz*0.85f;              petalY[0] = cy - sa*sz*0.85f;
		petalX[1] = cx - ca*sz*0.25f + nx*sz*0.55f; petalY[1] = cy - sa*sz*0.25f + ny*sz*0.55f;
		petalX[2] = cx + ca*sz*0.55f + nx*sz*0.45f; petalY[2] = cy + sa*sz*0.55f + ny*sz*0.45f;
		petalX[3] = cx + ca*sz*0.95f;              petalY[3] = cy + sa*sz*0.95f;
		petalX[4] = cx + ca*sz*0.55f - nx*sz*0.45f; petalY[4] = cy + sa*sz*0.55f - ny*sz*0.45f;
		petalX[5] = cx - ca*sz*0.25f - nx*sz*0.55f; petalY[5] = cy - sa*sz*0.25f - ny*sz*0.55f;

		c.poly(petalX, petalY, 6, colMain, a);
		c.ellipseFill(cx + ca*sz*0.35f, cy + sa*sz*0.35f, sz*0.28f, sz*0.22f, colHi, a*0.65f);
	}

	private void drawWovenDustShield(float cx, float cy, float t, float formU, float activeA, float braceFlash){
		if (activeA <= 0.01f) return;
		float mv = smootherstep(moveFade);
		// Movement dims the orbit to 10% at mv = 1 and a brace restores it: mv = 1 with braceFlash
		// = 1 gives 1 − 0.9 + 0.9 = 1.
		float orbitA = clamp(1f - 0.90f * mv + braceFlash * (0.90f * mv));
		float expand = 1f + 0.20f * mv * (1f - 0.70f * braceFlash);
		// The shield centre sits 6 px above the anchor and drifts a quarter of the way toward the
		// lag point while moving.
		float scx = cx + (lagX - cx) * (0.25f * mv);
		float scy = cy - 6f + (lagY - cy) * (0.25f * mv);
		float scaleIn = (0.72f + 0.28f * easeOut(formU)) * expand;
		float rxBase = 10.6f * scaleIn;
		float ryBase = 8.4f * scaleIn;
		float dxLag = (lagX - cx), dyLag = (lagY - cy);
		float lagLen = (float)Math.hypot(dxLag, dyLag);

		if (orbitA > 0.02f){
			for (int k = 0; k < 4; k++){
				float ang = t * 0.85f + k * ((float)Math.PI/2f);
				float px = scx + (float)Math.cos(ang) * (rxBase*0.88f);
				float py = scy + (float)Math.sin(ang) * (ryBase*0.72f);
				back.softPuff(px, py, 2.8f, 2.2f, (k%2==0)?C_ASH:C_SILT, 0.20f * activeA * orbitA);
			}
			for (int si = 0; si < STRANDS.length; si++){
				float tilt = STRANDS[si][0], rx = rxBase * STRANDS[si][1], ry = ryBase * STRANDS[si][2];
				float spd = STRANDS[si][3], span = STRANDS[si][4], wMax = STRANDS[si][5], ba = STRANDS[si][6];
				int col = STRAND_COLS[si];
				float breath = 0.86f + 0.14f * (float)Math.sin(t*2.2f + si*2.1f);
				float ct = (float)Math.cos(tilt), st = (float)Math.sin(tilt);
				float aStart = t*spd + si*2.1f + (1f - easeOut(formU))*2.4f;
				int steps = 22;
				// The back pass draws points where sin(ang) < 0 onto `back`, and the front pass
				// draws the rest onto `front`. Each contiguous run becomes its own segment, and
				// runs under two points are dropped.
				for (int pass = 0; pass < 2; pass++){
					boolean passFront = (pass == 1);
					int cnt = 0;
					for (int s = 0; s <= steps; s++){
						float u = s / (float)steps;
						float ang = aStart + span*u;
						float sa = (float)Math.sin(ang);
						if ((sa >= 0) == passFront){
							float lx = (float)Math.cos(ang) * rx, ly = sa * ry;
							tmpX[cnt] = scx + lx*ct - ly*st;
							tmpY[cnt] = scy + lx*st + ly*ct;
							tmpW[cnt] = wMax * (1f - 0.18f*mv + 0.35f*braceFlash) *
									(float)Math.pow(Math.max(0.0, Math.sin(u*Math.PI)), 0.7) * activeA * orbitA;
							cnt++;
						} else {
							if (cnt >= 2) emitStrandSegment(passFront?front:back, cnt, col, ba*(passFront?0.90f:0.50f)*activeA*orbitA*breath);
							cnt = 0;
						}
					}
					if (cnt >= 2) emitStrandSegment(passFront?front:back, cnt, col, ba*(passFront?0.90f:0.50f)*activeA*orbitA*breath);
				}
			}
		}

		// Trailing wisps start 1.5 px out from the anchor along the direction toward the lag point
		// and extend lagLen + 7 px.
		if (mv > 0.03f && lagLen > 0.4f){
			float ux = dxLag / lagLen, uy = dyLag / lagLen, nx = -uy, ny = ux;
			for (int wi = 0; wi < 2; wi++){
				float offN = (wi==0)?-2.2f:2.4f, offY = (wi==0)?-4.0f:-8.2f;
				for (int s = 0; s <= 10; s++){
					float u = s / 10f, d = 1.5f + (lagLen+7.0f)*u;
					float wave = (float)Math.sin(u*Math.PI*1.3f + t*5f + wi*1.8f) * (0.8f + 1.1f*u);
					tmpX[s] = cx + ux*d + nx*(offN+wave);
					tmpY[s] = cy + offY + uy*d + ny*(offN+wave);
					tmpW[s] = ((wi==0)?0.72f:0.55f) * (float)Math.pow(Math.max(0.0, Math.sin(u*Math.PI)), 0.85) * mv * activeA;
				}
				back.taperedRibbon(tmpX, tmpY, tmpW, 11, (wi==0)?C_PEARL:C_SILT, 0.52f * mv * activeA);
			}
			for (int mi = 0; mi < 5; mi++){
				// Each mote loops every 1/2.2 s, staggered by 0.21 of a cycle, fading in near
				// phase 0 and out near phase 1.
				float phase = ((t*2.2f + mi*0.21f) % 1f);
				float me = smoothstep(phase/0.18f) * smoothstep((1f-phase)/0.32f) * mv * activeA;
				float dist = phase * (lagLen + 7.5f);
				float lat = (hash(mi,91) - 0.5f) * 6.5f;
				float px = cx + ux*dist + nx*lat, py = cy - 6f + (hash(mi,93)-0.5f)*5f + uy*dist - phase*1.5f;
				if (mi % 2 == 0){
					drawFlowerPetal(back, px, py, 0.92f*(1f - phase*0.25f), t*2.5f+mi,
							(mi==0)?C_PETAL:C_IVORY, C_PEARL, 0.68f*me);
				} else {
					back.ellipseFill(px, py, 0.35f, 0.35f, (mi==1)?C_PEARL:C_SILT, 0.65f*me);
				}
			}
		}

		// Same rule as `orbitA` with a weaker 0.66 dimming, so petals stay partly visible while
		// moving.
		float petalA = clamp(1f - 0.66f * mv + braceFlash * (0.66f * mv));
		if (petalA > 0.02f){
			for (int pi = 0; pi < 5; pi++){
				float tilt = (pi%2==0)?-0.32f:0.36f;
				float ct = (float)Math.cos(tilt), st = (float)Math.sin(tilt);
				float ang = t*((pi%2==0)?1.35f:-1.10f) + pi*((float)Math.PI*0.4f);
				float lx = (float)Math.cos(ang) * (rxBase*0.98f), sa = (float)Math.sin(ang);
				float ly = sa * (ryBase*0.44f);
				float lagW = (0.35f + 0.12f*pi) * mv;
				float px = scx + lx*ct - ly*st + dxLag*lagW;
				float py = scy + lx*st + ly*ct + dyLag*lagW + (float)Math.sin(t*3.0f+pi)*0.6f;
				// Petals on the lower half of the ellipse (sin ≥ 0) go to the front layer and are
				// drawn larger and brighter.
				boolean isFront = sa >= 0;
				float sz = (isFront?1.15f:0.92f) * (0.85f + 0.15f*smoothstep(formU)) * (1f - 0.14f*mv);
				int colM = (pi%2==0)?C_PETAL:C_IVORY;
				int colH = (pi%2==0)?C_PEARL:C_GOLD;
				drawFlowerPetal(isFront?front:back, px, py, sz, ang*0.6f + t*1.4f + pi,
						colM, colH, (isFront?0.88f:0.52f)*activeA*petalA);
			}

			float moteMvA = 1f - 0.55f * mv;
			for (int di = 0; di < 8; di++){
				float ang = t*(0.95f+0.35f*(di%3)) * ((di%2==0)?1:-1) + hash(di,13)*6.2831853f;
				float radX = rxBase*(0.78f + 0.32f*hash(di,21)), radY = ryBase*(0.52f + 0.36f*hash(di,29));
				float sa = (float)Math.sin(ang);
				float lagW = (0.25f + 0.08f*(di%4)) * mv;
				float px = scx + (float)Math.cos(ang)*radX + dxLag*lagW;
				float py = scy + sa*radY + dyLag*lagW;
				// The 0.1 threshold keeps motes near the ellipse's sides on the back layer.
				boolean isFront = sa > 0.1f;
				float r = 0.30f + 0.28f*hash(di,37);
				int col = (di%3==0)?C_PEARL:(di%2==0)?C_SILT:C_ASH;
				SmoothCanvas layer = isFront ? front : back;
				layer.ellipseFill(px, py, r, r, col, (isFront?0.78f:0.48f)*activeA*moteMvA);
			}
		}

		if (braceFlash > 0.01f){
			int steps = 16;
			// The arc spans ±1.18 rad around the braced side.
			float centerAng = (braceSide >= 0) ? 0f : (float)Math.PI;
			for (int s = 0; s <= steps; s++){
				float u = s / (float)steps;
				float ang = centerAng - 1.18f + 2.36f*u;
				tmpX[s] = scx + (float)Math.cos(ang) * (rxBase*0.92f);
				tmpY[s] = scy + (float)Math.sin(ang) * (ryBase*0.96f);
				tmpW[s] = 2.6f * (float)Math.pow(Math.max(0.0, Math.sin(u*Math.PI)), 0.65) * braceFlash;
			}
			// Three passes share one set of points: a 1.55× wide soot underlay, the base silt
			// width, then a 0.55× pearl core. The division restores the base widths before the
			// silt pass.
			for (int s = 0; s <= steps; s++) tmpW[s] *= 1.55f;
			front.taperedRibbon(tmpX, tmpY, tmpW, steps+1, C_SOOT, 0.48f * braceFlash);
			for (int s = 0; s <= steps; s++) tmpW[s] /= 1.55f;
			front.taperedRibbon(tmpX, tmpY, tmpW, steps+1, C_SILT, 0.78f * braceFlash);
			for (int s = 0; s <= steps; s++) tmpW[s] *= 0.55f;
			front.taperedRibbon(tmpX, tmpY, tmpW, steps+1, C_PEARL, 0.94f * braceFlash);
			float hitX = scx + braceSide * rxBase * 0.86f, hitY = scy;
			front.dustBillow(hitX, hitY, 3.4f*braceFlash, C_SOOT, C_ASH, C_SILT, C_PETAL, 0.72f*braceFlash, 511);
		}
	}

	/**
	 * Draws a soot shadow 0.25 px lower and 15% wider, then restores the buffers in place before
	 * drawing the coloured strand. It relies on the first `cnt` entries of the tmp arrays being
	 * filled.
	 */
	private void emitStrandSegment(SmoothCanvas c, int cnt, int col, float a){
		for (int i = 0; i < cnt; i++){ tmpY[i] += 0.25f; tmpW[i] *= 1.15f; }
		c.taperedRibbon(tmpX, tmpY, tmpW, cnt, C_SOOT, a * 0.35f);
		for (int i = 0; i < cnt; i++){ tmpY[i] -= 0.25f; tmpW[i] /= 1.15f; }
		c.taperedRibbon(tmpX, tmpY, tmpW, cnt, col, a);
	}

	private void drawShieldWeaveIn(float cx, float cy, float dt){
		float u = dt / FORM_DUR;
		// Fades in over the first 18% of the forming window and out over its last 35%.
		float fade = smoothstep(u/0.18f) * smoothstep((1f - u)/0.35f);
		if (fade <= 0.01f) return;
		float scy = cy - 6f;

		for (int k = 0; k < 4; k++){
			float ang = (float)Math.PI/2f * k + u*4.2f;
			float rad = 2.0f + 8.2f * easeOut(u);
			float px = cx + (float)Math.cos(ang)*rad;
			// Petals spiral down from 12.5 px above the anchor to the shield centre 6 px above it,
			// while their radius grows from 2 to 10.2 px.
			float py = (cy - 12.5f) + (scy - (cy-12.5f))*easeOut(u) + (float)Math.sin(ang)*3.8f;
			drawFlowerPetal(front, px, py, 1.05f*fade, ang, (k%2==0)?C_PETAL:C_IVORY, C_PEARL, 0.85f*fade);
		}

		for (int k = 0; k < 5; k++){
			float ang = (float)Math.PI*0.4f*k + u*2.4f;
			float px = cx + (float)Math.cos(ang)*(4f + 4.5f*easeOut(u));
			float py = cy + 0.8f + (float)Math.sin(ang)*2.2f - u*5f;
			back.dustBillow(px, py, 1.8f*(0.7f+0.3f*u), C_SOOT, C_ASH, C_SILT, C_MIST, 0.42f*fade, 0x78+k*9);
		}
	}

	/**
	 * The shatter has three parts: dust billows for the first 0.78 s, 14 petals and 22 motes. Each
	 * petal or mote gets a start delay, lifetime and path from hash values that depend only on its
	 * index and a constant. The `pu²` and `mu²` terms pull particles downward, and the easeOut
	 * terms drift them left and up.
	 */
	private void drawShieldShatterPetals(float cx, float cy, float dt){
		float scy = cy - 6f;

		if (dt < 0.78f){
			float du = dt / 0.78f;
			// Ramps in over the first 8% of the 0.78 s window, then fades out from 22% onward.
			float dfade = smoothstep(du/0.08f) * (1f - smoothstep((du-0.22f)/0.78f));
			for (int i = 0; i < 9; i++){
				float ang = (i/9f)*6.2831853f + hash(i,41)*0.45f;
				float dist = (4.5f + 10.5f*hash(i,47)) * easeOut(du);
				float px = cx + (float)Math.cos(ang)*dist - 3.0f*easeOut(du);
				float py = scy + (float)Math.sin(ang)*dist*0.72f - 2.2f*easeOut(du) + 3.2f*du*du;
				float rad = (2.0f + 1.5f*hash(i,53)) * (0.55f + 0.85f*easeOut(du));
				boolean isFront = Math.sin(ang) >= -0.1;
				SmoothCanvas lyr = isFront ? front : back;
				int hi = (i%3==0)?C_PETAL:C_MIST;
				lyr.dustBillow(px, py, rad, C_SOOT, C_ASH, C_SILT, hi,
						((isFront?0.54f:0.64f))*dfade, 0x262 + i*19);
			}
		}

		for (int pi = 0; pi < 14; pi++){
			float delay = hash(pi,11) * 0.07f;
			float pdt = dt - delay;
			float life = 0.85f + 0.36f*hash(pi,17);
			// Petals start after a delay of up to 0.07 s and live 0.85–1.21 s; outside that window
			// they are skipped.
			if (pdt <= 0f || pdt >= life) continue;
			float pu = pdt / life;
			float pe = smoothstep(pu/0.08f) * smoothstep((1f - pu)/0.30f);
			if (pe <= 0.02f) continue;

			float ang = (pi/14f)*6.2831853f + (hash(pi,23)-0.5f)*0.55f;
			float dist = (6.0f + 13.5f*hash(pi,29)) * easeOut(clamp(pu*1.15f));
			float flutterX = (float)Math.sin(pdt * (5.2f + 2.5f*hash(pi,31)) + pi*1.9f) * (2.2f)*pu;
			float px = cx + (float)Math.cos(ang)*dist - 3.8f*easeOut(pu) + flutterX;
			float py = scy + (float)Math.sin(ang)*dist*0.68f - 4.8f*easeOut(pu) + (7.8f + 4.2f*hash(pi,37))*pu*pu;
			float rot = ang + pdt*((pi%2==0)? 3.8f : -4.2f);
			float sz = (0.95f + 0.45f*hash(pi,43)) * (1f - 0.28f*pu);
			int colM = (pi%3==0)?C_IVORY:C_PETAL;
			int colH = (pi%2==0)?C_PEARL:C_GOLD;
			// Every third petal (pi % 3 == 2) falls behind the character on the back layer.
			SmoothCanvas lyr = (pi%3==2)?back:front;
			drawFlowerPetal(lyr, px, py, sz, rot, colM, colH, 0.9f*pe);
		}

		for (int mi = 0; mi < 22; mi++){
			float delay = hash(mi,71) * 0.06f;
			float mdt = dt - delay;
			float life = 0.75f + 0.40f*hash(mi,73);
			// Motes start after a delay of up to 0.06 s and live 0.75–1.15 s.
			if (mdt <= 0f || mdt >= life) continue;
			float mu = mdt / life;
			float me = smoothstep(mu/0.08f) * smoothstep((1f - mu)/0.35f);
			if (me <= 0.02f) continue;

			float ang = hash(mi,79) * 6.2831853f;
			float dist = (5.0f + 14.5f*hash(mi,83)) * easeOut(clamp(mu*1.20f));
			float sway = (float)Math.sin(mdt*4.8f + mi) * 1.2f * mu;
			float px = cx + (float)Math.cos(ang)*dist - 2.6f*easeOut(mu) + sway;
			float py = scy + (float)Math.sin(ang)*dist*0.72f - 4.2f*easeOut(mu) + (6.8f + 3.5f*hash(mi, 89))*mu*mu;
			float r = (0.24f + 0.34f*hash(mi,97)) * (1f - 0.35f*mu);
			int col = (mi%4==0)?C_PEARL:(mi%2==0)?C_SILT:(mi%7==0)?C_PETAL:C_ASH;
			SmoothCanvas layer = (mi%2==0)?front:back;
			layer.ellipseFill(px, py, r, r, col, 0.84f*me);
		}
	}
}
