/*
 * Plays a procedural dust-weapon attack effect between a hero and an enemy, and fires gameplay
 * callbacks at per-form moments of its timeline so damage lines up with what is drawn. The
 * playSynced entry points build a world box around the hero, the enemy and the optional dash and
 * weave cells, then pick padding and pixels-per-unit for each form. The constructor captures
 * positions, scales and direction vectors into a DustFxContext that the renderer classes read.
 * Each step fires swing, strike, follow-ups, splash and done at most once through boolean flags,
 * while render dispatches to the drawing for the form. onEnd fires whatever the timeline did not
 * reach, and attackHit gates shake, follow-ups, splash and the hammer squash.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.effects.ScreenDim;
import com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustBasicFormRenderer;
import com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustEvolvedFormRenderer;
import com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustFxContext;
import com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustFxPrimitives;
import com.obletra.shatteredpixeldungeon.effects.skillfx.dust.DustWeaponFormRenderer;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Local procedural skill/combo VFX. Supports optional timed logic callbacks so gameplay
 * (follow-up, AoE, animation, next-step) matches the visible moment of strike/splash/done.
 * All follow-ups / splashes respect {@link #attackHit} so misses do not deal extra damage.
 */
public class DustManipulationFx extends SmoothSkillFx {

	private static final int C_GOLD = 0xEED498;

	/**
	 * Receives 1 for the first evolved follow-up and 2 for the second, from step or from onEnd.
	 */
	public interface FollowupCallback {
		void onHit(int stepIndex);
	}

	/** Optional gameplay wiring for synced effects & evolved multi-hits. */
	public static class Options {
		/**
		 * Filtered in the constructor: null entries, the primary enemy and the hero are dropped,
		 * but duplicates are kept.
		 */
		public List<Char> splashTargets = null;
		/**
		 * An open umbrella (false) gets wider padding, a 1.38 duration instead of 1.18, and is
		 * centered on the hero when no weave cell is given.
		 */
		public boolean umbrellaClosed = true;
		public boolean evolved = false;
		/**
		 * Read only for FORGED_BLADE, where it widens the box slightly and moves the strike later
		 * (hitAt 0.40 instead of 0.14).
		 */
		public boolean remoteWave = false;
		/**
		 * -1 means no dash; any cell >= 0 is turned into a tile-center world point and widens the
		 * bounding box.
		 */
		public int dashCell = -1;
		public int weaveFromCell = -1;
		/**
		 * Makes doneAt earlier for every form, so the done callback can start the next step while
		 * the effect is still drawing.
		 */
		public boolean hasNextCombo = false;
		public int comboStepIndex = 0;
		public int comboTotal = 1;
		/** Called on each evolved follow-up hit with its step index. */
		public FollowupCallback onFollowupHit = null;
	}

	/**
	 * Passes no callbacks, so holdQueue is skipped and only the visuals play.
	 */
	public static DustManipulationFx play(Char hero, Char enemy,
										  DustChargeBuff.Form form,
										  List<Char> splashTargets) {
		return playSynced(hero, enemy, form, splashTargets, null, null, null);
	}

	/**
	 * Wraps the splash list in a default Options, so the form is treated as basic with a closed
	 * umbrella.
	 */
	public static DustManipulationFx playSynced(Char hero, Char enemy,
												 DustChargeBuff.Form form,
												 List<Char> splashTargets,
												 Callback onStrike,
												 Callback onSplash,
												 Callback onDone) {
		Options o = new Options();
		o.splashTargets = splashTargets;
		return playSynced(hero, enemy, form, o, onStrike, onSplash, onDone);
	}

	/**
	 * Returns null without calling any callback when WeaponTypeFx.visible rejects the pair or the
	 * form is null or NONE. Callers that need onStrike or onDone must handle that case themselves.
	 */
	public static DustManipulationFx playSynced(Char hero, Char enemy,
												 DustChargeBuff.Form form,
												 Options opts,
												 Callback onStrike,
												 Callback onSplash,
												 Callback onDone) {
		if (!WeaponTypeFx.visible(hero, enemy) || form == null || form == DustChargeBuff.Form.NONE) {
			return null;
		}
		Options o = opts != null ? opts : new Options();

		PointF hc = hero.sprite.center();
		PointF ec = enemy.sprite.center();
		PointF dc = o.dashCell >= 0 ? DungeonTilemap.tileCenterToWorld(o.dashCell) : null;
		PointF wc = o.weaveFromCell >= 0 ? DungeonTilemap.tileCenterToWorld(o.weaveFromCell) : null;

		// Axis-aligned bounds of all anchor points; the box and its center are derived from these.
		float minX = Math.min(hc.x, ec.x);
		float maxX = Math.max(hc.x, ec.x);
		float minY = Math.min(hc.y, ec.y);
		float maxY = Math.max(hc.y, ec.y);
		if (dc != null) {
			minX = Math.min(minX, dc.x);
			maxX = Math.max(maxX, dc.x);
			minY = Math.min(minY, dc.y);
			maxY = Math.max(maxY, dc.y);
		}
		if (wc != null) {
			minX = Math.min(minX, wc.x);
			maxX = Math.max(maxX, wc.x);
			minY = Math.min(minY, wc.y);
			maxY = Math.max(maxY, wc.y);
		}

		// Defaults used by every form that the chain below does not change.
		int padX = 44;
		int padY = 40;
		int maxDim = 184;
		float ppu = 3f;
		if (form == DustChargeBuff.Form.WAR_HAMMER) {
			padX = 48;
			padY = 48;
			ppu = 2.5f;
			if (o.evolved) {
				maxDim = 216;
			}
		} else if (form == DustChargeBuff.Form.SCYTHE) {
			padX = 52;
			padY = 48;
			ppu = 2.5f;
		} else if (form == DustChargeBuff.Form.DUST_UMBRELLA && !o.umbrellaClosed) {
			padX = 50;
			padY = 46;
			ppu = 2.5f;
		} else if (form == DustChargeBuff.Form.FORGED_BLADE && o.remoteWave) {
			padX = 42;
			padY = 38;
		} else if (form == DustChargeBuff.Form.BRIDGE) {
			padX = o.evolved ? 46 : 36;
			padY = o.evolved ? 38 : 36;
			if (o.evolved) {
				maxDim = 256;
			}
		}

		// Span plus padding on both sides, floored at 88x80 and capped at maxDim. Example: a hero
		// at x=100 and an enemy at x=116 with the default padX 44 gives 16+88=104, and the same y
		// gives max(80, 0+80)=80.
		int worldW = Math.min(maxDim, Math.max(88, Math.round(maxX - minX) + padX * 2));
		int worldH = Math.min(maxDim, Math.max(80, Math.round(maxY - minY) + padY * 2));
		// The caps stack and only ever lower ppu. Example: an evolved WAR_HAMMER box 160 wide
		// passes the 120 and 152 checks, so ppu drops from 2.5 to 2.0.
		if (Math.max(worldW, worldH) > 120) {
			ppu = Math.min(ppu, 2.5f);
		}
		if (Math.max(worldW, worldH) > 152) {
			ppu = Math.min(ppu, 2.0f);
		}
		if (Math.max(worldW, worldH) > 208) {
			ppu = Math.min(ppu, 1.5f);
		}

		float cx;
		float cy;
		// A basic war hammer centers on the enemy and an open umbrella with no weave centers on
		// the hero. All other cases use the box middle. The -1 y shift matches the one the
		// constructor applies to every anchor.
		if (form == DustChargeBuff.Form.WAR_HAMMER && !o.evolved) {
			cx = ec.x;
			cy = ec.y - 1f;
		} else if (form == DustChargeBuff.Form.DUST_UMBRELLA && !o.umbrellaClosed && wc == null) {
			cx = hc.x;
			cy = hc.y - 1f;
		} else {
			cx = (minX + maxX) * 0.5f;
			cy = (minY + maxY) * 0.5f - 1f;
		}

		DustManipulationFx fx = new DustManipulationFx(hero, enemy, form, o, hc, ec, dc, wc,
				cx, cy, worldW, worldH, ppu, false, onStrike, onSplash, onDone);
		// Paired with releaseQueue in finishLogic, which runs once doneAt is reached or from
		// onEnd.
		if (onStrike != null || onDone != null) {
			fx.holdQueue();
		}
		fx.play();
		return fx;
	}

	/** Preview machinery — same kernel, no main-view side effects. */
	public static DustManipulationFx createHeadlessForPreview(DustChargeBuff.Form form, Options opts,
																PointF hc, PointF ec,
																PointF dc, PointF wc,
																float centerX, float centerY,
																int worldW, int worldH, float ppu) {
		// The caller supplies all geometry. The hero and enemy are null, so masks fall back to
		// null, the sprite-derived sizes use defaults, and the constructor skips turnTo and
		// redraw.
		Options o = opts != null ? opts : new Options();
		return new DustManipulationFx(null, null, form, o, hc, ec, dc, wc,
				centerX, centerY, worldW, worldH, ppu, true,
				null, null, null);
	}

	// ---- instance ----
	private final Char hero, enemy;
	private final DustChargeBuff.Form form;
	private final Callback onStrike, onSplash, onDone;
	private final FollowupCallback onFollowupHit;
	private final boolean umbrellaClosed;
	private final boolean evolved;
	private final boolean remoteWave;
	private final boolean hasDash;
	private final boolean hasWeave;
	private final boolean hasNextCombo;

	private final SpriteMask heroMask;
	/**
	 * (dx,dy) is the unit vector from hero to enemy, (nx,ny) is its left-hand perpendicular, and
	 * attackAng is its angle in radians from atan2.
	 */
	private final float hx, hy, ex, ey, dx, dy, nx, ny, attackAng, spanDist;
	/**
	 * A screen direction that is never close to parallel with the attack line.
	 */
	private final float upX, upY;
	/**
	 * Half of the scaled hero sprite size; defaults to 6 with unit scale when there is no sprite.
	 */
	private final float heroHalfW, heroHalfH, heroSx, heroSy;
	private final float dashX, dashY, weaveX, weaveY;
	private final float duration;

	private final SpriteMask enemyMask;
	/**
	 * Top-left of the enemy sprite after scaling about its origin, as captured when the effect
	 * starts.
	 */
	private final float enemyLeft, enemyTop, enemySx, enemySy;
	/**
	 * Unsigned originals kept so restoreSquash can put the sprite back after the hammer squash.
	 */
	private final float baseScaleX, baseScaleY, baseOrigX, baseOrigY;

	private final List<Char> splashTargets;
	private final List<SpriteMask> splashMasks;
	/**
	 * Parallel arrays indexed like splashTargets.
	 */
	private final float[] splashX, splashY, splashLeft, splashTop, splashSx, splashSy;

	private final DustFxContext ctx;

	// ---- timed logic firing flags ----
	private boolean swingPlayed = false;
	/**
	 * Each flag makes its event fire at most once, in either step or onEnd.
	 */
	private boolean struck = false;
	private boolean followup1Done = false;
	private boolean followup2Done = false;
	private boolean splashedDone = false;
	private boolean logicDone = false;
	/**
	 * Defaults to a hit, so a miss must be reported through setAttackHit before the relevant
	 * timestamps pass.
	 */
	private boolean attackHit = true;

	private DustManipulationFx(Char hero, Char enemy, DustChargeBuff.Form form, Options o,
							   PointF hc, PointF ec, PointF dc, PointF wc,
							   float centerX, float centerY, int worldW, int worldH, float ppu,
							   boolean headless,
							   Callback onStrike, Callback onSplash, Callback onDone) {
		super(worldW, worldH, true, ppu, ppu * 0.5f, headless);
		this.hero = hero;
		this.enemy = enemy;
		this.form = form;
		this.onStrike = onStrike;
		this.onSplash = onSplash;
		this.onDone = onDone;
		this.onFollowupHit = o.onFollowupHit;
		this.umbrellaClosed = o.umbrellaClosed;
		this.evolved = o.evolved;
		this.remoteWave = o.remoteWave;
		this.hasNextCombo = o.hasNextCombo;

		// Every anchor is lifted 1 unit in y to match the center offset used in playSynced.
		hx = hc.x; hy = hc.y - 1f;
		ex = ec.x; ey = ec.y - 1f;
		hasDash = dc != null;
		// Missing dash or weave points fall back to the hero point, so renderers can read them
		// without null checks.
		dashX = hasDash ? dc.x : hx;
		dashY = hasDash ? dc.y - 1f : hy;
		hasWeave = wc != null;
		weaveX = hasWeave ? wc.x : hx;
		weaveY = hasWeave ? wc.y - 1f : hy;

		heroMask = hero != null && hero.sprite != null ? SpriteMask.of(hero.sprite) : null;
		if (hero != null && hero.sprite != null) {
			heroSx = Math.abs(hero.sprite.scale.x);
			heroSy = Math.abs(hero.sprite.scale.y);
			// Width times absolute scale, halved; abs keeps a flipped sprite from giving a
			// negative size.
			heroHalfW = hero.sprite.width * heroSx * 0.5f;
			heroHalfH = hero.sprite.height * heroSy * 0.5f;
		} else {
			heroSx = heroSy = 1f;
			heroHalfW = heroHalfH = 6f;
		}

		float vx = ex - hx;
		float vy = ey - hy;
		// Clamped to at least 1 so the division is defined when hero and enemy coincide; then
		// dx=dy=0. Example: vector (3,4) gives span 5, d=(0.6,0.8), n=(-0.8,0.6).
		spanDist = (float) Math.max(1, Math.hypot(vx, vy));
		dx = vx / spanDist;
		dy = vy / spanDist;
		nx = -dy;
		ny = dx;
		attackAng = (float) Math.atan2(dy, dx);

		// A mostly horizontal attack (|dx| >= 0.25) uses screen-up (0,-1). A near-vertical one
		// uses (1,0) so "up" does not run along the attack line.
		if (Math.abs(dx) >= 0.25f) {
			upX = 0f;
			upY = -1f;
		} else {
			upX = 1f;
			upY = 0f;
		}

		enemyMask = enemy != null && enemy.sprite != null ? SpriteMask.of(enemy.sprite) : null;
		if (enemy != null && enemy.sprite != null) {
			baseScaleX = enemy.sprite.scale.x;
			baseScaleY = enemy.sprite.scale.y;
			baseOrigX = enemy.sprite.origin.x;
			baseOrigY = enemy.sprite.origin.y;
			enemySx = Math.abs(baseScaleX);
			enemySy = Math.abs(baseScaleY);
			// Scaling about the origin shifts the left edge by origin*(1-scale). Example: x=10,
			// origin 8, scale 1.5 gives 10 + 8*(-0.5) = 6.
			enemyLeft = enemy.sprite.x + baseOrigX * (1f - baseScaleX);
			enemyTop = enemy.sprite.y + baseOrigY * (1f - baseScaleY);
		} else {
			baseScaleX = baseScaleY = 1f;
			baseOrigX = baseOrigY = 0f;
			enemyLeft = enemyTop = 0f;
			enemySx = enemySy = 1f;
		}

		splashTargets = new ArrayList<Char>();
		splashMasks = new ArrayList<SpriteMask>();
		if (o.splashTargets != null) {
			for (Char c : o.splashTargets) {
				if (c != null && c != enemy && c != hero) {
					splashTargets.add(c);
					splashMasks.add(c.sprite != null ? SpriteMask.of(c.sprite) : null);
				}
			}
		}
		int sn = splashTargets.size();
		splashX = new float[sn];
		splashY = new float[sn];
		splashLeft = new float[sn];
		splashTop = new float[sn];
		splashSx = new float[sn];
		splashSy = new float[sn];
		for (int i = 0; i < sn; i++) {
			Char t = splashTargets.get(i);
			// A splash target without a sprite uses its tile center and keeps left/top at 0 with
			// unit scale.
			PointF p = (t.sprite != null) ? t.sprite.center() : DungeonTilemap.tileCenterToWorld(t.pos);
			splashX[i] = p.x;
			splashY[i] = p.y - 1f;
			if (t.sprite != null) {
				splashSx[i] = Math.abs(t.sprite.scale.x);
				splashSy[i] = Math.abs(t.sprite.scale.y);
				splashLeft[i] = t.sprite.x + t.sprite.origin.x * (1f - t.sprite.scale.x);
				splashTop[i] = t.sprite.y + t.sprite.origin.y * (1f - t.sprite.scale.y);
			} else {
				splashSx[i] = splashSy[i] = 1f;
			}
		}

		// Total timeline length; finished ends the effect once t reaches it, and every per-form
		// event time in step is below it.
		switch (form) {
			case SHORT_SWORD: duration = evolved ? 1.24f : 1.18f; break;
			case RAPIER:      duration = evolved ? 1.32f : 1.20f; break;
			case BRIDGE:      duration = evolved ? 1.36f : 1.24f; break;
			case WAR_HAMMER:  duration = evolved ? 1.48f : 1.26f; break;
			case SCYTHE:      duration = 1.72f; break;
			case FORGED_BLADE: duration = remoteWave ? 1.28f : 0.96f; break;
			case GREAT_CONE:  duration = 1.22f; break;
			case CHAIN:       duration = 1.26f; break;
			case DUST_UMBRELLA: duration = umbrellaClosed ? 1.18f : 1.38f; break;
			default:          duration = 0.60f; break;
		}

		ctx = new DustFxContext(this, front, frontGlow, back, backGlow, hero, enemy,
				hx, hy, ex, ey, dx, dy, nx, ny, attackAng, spanDist,
				upX, upY, umbrellaClosed, evolved, remoteWave,
				o.hasNextCombo, hasDash, dashX, dashY, hasWeave, weaveX, weaveY,
				heroMask, heroSx, heroSy, heroHalfW, heroHalfH,
				enemyMask, enemyLeft, enemyTop, enemySx, enemySy,
				splashTargets, splashMasks, splashX, splashY, splashLeft, splashTop, splashSx, splashSy);

		// Places the box's top-left so that (centerX, centerY) sits in its middle.
		originAll(centerX - worldW * 0.5f, centerY - worldH * 0.5f);
		if (!headless) {
			if (hero != null && hero.sprite != null && enemy != null) {
				hero.sprite.turnTo(hero.pos, enemy.pos);
			}
			redraw();
		}
	}

	public float getDuration() { return duration; }
	/**
	 * Mirrored into ctx so renderers see the same result. Events already fired are not
	 * re-evaluated, so a late call only affects events still ahead.
	 */
	public void setAttackHit(boolean hit) {
		attackHit = hit;
		if (ctx != null) ctx.attackHit = hit;
	}

	@Override
	protected void step(float prev, float now) {
		// Defaults for forms not listed in the switch. A time of -1 disables that event, and every
		// time uses the same timeline units as duration.
		float swingAt = 0.10f;
		float hitAt = 0.20f;
		float splashAt = -1f;
		float doneAt = 0.35f;
		float followup1At = -1f;
		float followup2At = -1f;
		float shakeMag = 1.0f;
		float shakeDur = 0.06f;

		switch (form) {
			case SHORT_SWORD:
				swingAt = evolved ? 0.18f : 0.22f;
				hitAt = evolved ? 0.24f : 0.28f;
				followup1At = evolved ? 0.430f : -1f;
				// Done fires well before the visual ends. Example: a basic short sword with a next
				// combo is done at 0.38 of its 1.18 timeline.
				doneAt = hasNextCombo ? (evolved ? 0.64f : 0.38f) : (evolved ? 0.70f : 0.42f);
				shakeMag = evolved ? 1.3f : 1.0f;
				shakeDur = evolved ? 0.07f : 0.06f;
				break;
			case RAPIER:
				swingAt = evolved ? 0.10f : 0.23f;
				hitAt = evolved ? 0.145f : 0.29f;
				followup1At = evolved ? 0.285f : -1f;
				followup2At = evolved ? 0.515f : -1f;
				doneAt = hasNextCombo ? (evolved ? 0.66f : 0.38f) : (evolved ? 0.74f : 0.44f);
				shakeMag = evolved ? 0.9f : 1.0f;
				shakeDur = evolved ? 0.05f : 0.06f;
				break;
			case BRIDGE:
				swingAt = evolved ? 0.360f : 0.15f;
				hitAt = evolved ? 0.455f : 0.26f;
				doneAt = hasNextCombo ? (evolved ? 0.64f : 0.36f) : (evolved ? 0.72f : 0.40f);
				shakeMag = evolved ? 2.4f : 1.0f;
				shakeDur = evolved ? 0.10f : 0.06f;
				break;
			case WAR_HAMMER:
				swingAt = evolved ? 0.10f : 0.19f;
				hitAt = evolved ? 0.24f : 0.26f;
				splashAt = evolved ? -1f : 0.38f;
				followup1At = evolved ? 0.50f : -1f;
				followup2At = evolved ? 0.790f : -1f;
				doneAt = hasNextCombo ? (evolved ? 0.94f : 0.44f) : (evolved ? 1.02f : 0.48f);
				shakeMag = evolved ? 0.9f : 2.0f;
				shakeDur = evolved ? 0.05f : 0.08f;
				break;
			case SCYTHE:
				swingAt = 0.41f;
				hitAt = 0.47f;
				doneAt = hasNextCombo ? 0.84f : 0.90f;
				shakeMag = 2.4f;
				shakeDur = 0.10f;
				break;
			case FORGED_BLADE:
				if (remoteWave) {
					swingAt = 0.350f;
					hitAt = 0.400f;
					splashAt = 0.430f;
					doneAt = hasNextCombo ? 0.52f : 0.58f;
				} else {
					swingAt = 0.090f;
					hitAt = 0.140f;
					splashAt = 0.170f;
					doneAt = hasNextCombo ? 0.34f : 0.42f;
				}
				shakeMag = 1.4f;
				shakeDur = 0.07f;
				break;
			case GREAT_CONE:
				swingAt = 0.15f;
				hitAt = 0.20f;
				doneAt = hasNextCombo ? 0.44f : 0.50f;
				shakeMag = 2.0f;
				shakeDur = 0.08f;
				break;
			case CHAIN:
				swingAt = 0.06f;
				hitAt = 0.14f;
				doneAt = hasNextCombo ? 0.42f : 0.48f;
				shakeMag = 1.4f;
				shakeDur = 0.07f;
				break;
			case DUST_UMBRELLA:
				if (umbrellaClosed) {
					swingAt = 0.13f;
					hitAt = 0.18f;
					doneAt = hasNextCombo ? 0.40f : 0.46f;
				} else {
					swingAt = 0.08f;
					hitAt = 0.14f;
					doneAt = hasNextCombo ? 0.40f : 0.48f;
					shakeMag = 0.6f;
					shakeDur = 0.04f;
				}
				break;
			default:
				break;
		}

		// Compared with >= rather than equality, so a long frame that jumps past the time still
		// fires the event once.
		if (!swingPlayed && now >= swingAt) {
			swingPlayed = true;
			// Melee-style swing on the attacker.
			if (onStrike != null && enemy != null) {
				// The swing animation plays only for synced calls that pass a strike callback.
				SkillFx.attackAnim(hero, enemy.pos);
			}
		}
		if (!struck && now >= hitAt) {
			struck = true;
			// onStrike fires on a hit or a miss; only the shake depends on attackHit.
			if (onStrike != null) onStrike.call();
			if (attackHit && shakeMag > 0.1f) {
				PixelScene.shake(shakeMag, shakeDur);
			}
		}

		// Scythe: extra screen hit-stop on the slam tail.
		if (form == DustChargeBuff.Form.SCYTHE) {
			float stopAt = 0.78f;
			// A crossing test between prev and now fires once without needing a flag.
			if (attackHit && prev < stopAt && now >= stopAt) {
				PixelScene.shake(1.8f, 0.08f);
			}
		}

		// Evolved multi-strike forms apply follow hits on visible hit frames — gated on hit.
		if (followup1At > 0 && !followup1Done && now >= followup1At) {
			// The flag is set even on a miss, so a missed follow-up is used up and onEnd will not
			// fire it.
			followup1Done = true;
			if (attackHit && onFollowupHit != null) {
				onFollowupHit.onHit(1);
				// Short sword gets a stronger shake (1.8) than rapier and war hammer (1.2).
				PixelScene.shake(form == DustChargeBuff.Form.SHORT_SWORD ? 1.8f : 1.2f, 0.07f);
			}
		}
		if (followup2At > 0 && !followup2Done && now >= followup2At) {
			// Only evolved RAPIER and WAR_HAMMER set followup2At.
			followup2Done = true;
			if (attackHit && onFollowupHit != null) {
				onFollowupHit.onHit(2);
				PixelScene.shake(2.2f, 0.09f);
			}
		}

		// Only the basic war hammer and both FORGED_BLADE variants set splashAt.
		if (splashAt > 0 && !splashedDone && now >= splashAt) {
			splashedDone = true;
			if (attackHit && onSplash != null) onSplash.call();
		}

		if (!logicDone && now >= doneAt) {
			finishLogic();
		}

		// Basic war hammer: squash the struck enemy sprite, then let it spring back.
		if (form == DustChargeBuff.Form.WAR_HAMMER && !evolved && attackHit) {
			// Squash phase from 0.26 to 0.32 pulls height toward 0.72. The rebound from 0.32 to
			// 0.54 eases back to 1 with a sine bump of up to 0.04, and sx widens by 0.42 of the
			// height loss (sy 0.72 gives sx about 1.12).
			if (enemy != null && enemy.isAlive() && enemy.sprite != null) {
				if (now >= 0.26f && now < 0.56f) {
					float sy;
					if (now < 0.32f) {
						sy = 1f - 0.28f * SmoothCanvas.smoothstep((now - 0.26f) / 0.03f);
					} else {
						float p = SmoothCanvas.clamp((now - 0.32f) / 0.22f);
						sy = 0.72f + 0.28f * SmoothCanvas.smoothstep(p) + 0.04f * (float) Math.sin(p * Math.PI);
					}
					float sx = 1f + (1f - sy) * 0.42f;
					// Origin at bottom-center so the sprite compresses onto its feet instead of
					// around its middle.
					enemy.sprite.origin.set(enemy.sprite.width * 0.5f, enemy.sprite.height);
					enemy.sprite.scale.set(baseScaleX * sx, baseScaleY * sy);
					squashed = true;
				} else if (squashed) {
					restoreSquash();
				}
			}
		}
	}

	/**
	 * Idempotent; the queue is released before onDone runs, so onDone runs after the hold is
	 * lifted.
	 */
	private void finishLogic() {
		if (logicDone) return;
		logicDone = true;
		releaseQueue();
		if (onDone != null) onDone.call();
	}

	@Override
	protected void onEnd() {
		// Fires any event the step loop did not reach, so gameplay still gets its strike,
		// follow-ups, splash and done even if the effect ends early.
		if (!struck) {
			struck = true;
			if (onStrike != null) onStrike.call();
		}
		// If the step loop never reached the follow-up timestamps,
		// still fire pending evolved follow-ups once.
		if (evolved && attackHit && onFollowupHit != null) {
			// Follow-ups fired here skip the screen shake that step would add.
			if (!followup1Done && (form == DustChargeBuff.Form.SHORT_SWORD
					|| form == DustChargeBuff.Form.RAPIER
					|| form == DustChargeBuff.Form.WAR_HAMMER)) {
				followup1Done = true;
				onFollowupHit.onHit(1);
			}
			if (!followup2Done && (form == DustChargeBuff.Form.RAPIER
					|| form == DustChargeBuff.Form.WAR_HAMMER)) {
				followup2Done = true;
				onFollowupHit.onHit(2);
			}
		}
		// For both forms the splash fires here, gated on attackHit, whenever step has not already
		// fired it.
		if ((form == DustChargeBuff.Form.WAR_HAMMER
				|| form == DustChargeBuff.Form.FORGED_BLADE)
				&& !splashedDone) {
			splashedDone = true;
			if (attackHit && onSplash != null) onSplash.call();
		}
		finishLogic();
		// Runs last so the enemy sprite keeps no leftover squash scale or origin.
		restoreSquash();
	}

	/**
	 * Restores the scale and origin captured in the constructor, not the values at the time of the
	 * call.
	 */
	private void restoreSquash() {
		if (!squashed) return;
		squashed = false;
		if (enemy != null && enemy.sprite != null) {
			enemy.sprite.scale.set(baseScaleX, baseScaleY);
			enemy.sprite.origin.set(baseOrigX, baseOrigY);
		}
	}

	/**
	 * Exposes the inherited screenDim so callers outside the class can dim the screen for this
	 * effect.
	 */
	public ScreenDim dimScreen(int color) {
		return screenDim(color);
	}

	@Override
	protected boolean finished(float t) {
		return t >= duration;
	}

	/**
	 * True only while the enemy sprite carries modified scale and origin from the hammer squash.
	 */
	private boolean squashed = false;

	@Override
	protected void render(float t) {
		// The weave ribbon is drawn before the form whenever a weave cell was given; forms missing
		// from the switch draw only that ribbon.
		if (hasWeave) DustFxPrimitives.drawWeaveRibbon(ctx, t);
		switch (form) {
			case SHORT_SWORD:
				if (evolved) DustEvolvedFormRenderer.renderCrossSlash(ctx, t);
				else DustBasicFormRenderer.renderShortSword(ctx, t);
				break;
			case RAPIER:
				if (evolved) DustEvolvedFormRenderer.renderSwordDance(ctx, t);
				else DustBasicFormRenderer.renderRapier(ctx, t);
				break;
			case BRIDGE:
				if (evolved) DustEvolvedFormRenderer.renderSpiralSnipe(ctx, t);
				else DustBasicFormRenderer.renderBridge(ctx, t);
				break;
			case WAR_HAMMER:
				if (evolved) DustEvolvedFormRenderer.renderDustBarrage(ctx, t);
				else DustBasicFormRenderer.renderWarHammer(ctx, t);
				break;
			case SCYTHE:           DustWeaponFormRenderer.renderScythe(ctx, t); break;
			case FORGED_BLADE:     DustWeaponFormRenderer.renderForgedBlade(ctx, t); break;
			case GREAT_CONE:       DustWeaponFormRenderer.renderGreatCone(ctx, t); break;
			case CHAIN:            DustWeaponFormRenderer.renderChain(ctx, t); break;
			case DUST_UMBRELLA:
				if (umbrellaClosed) DustWeaponFormRenderer.renderUmbrellaShut(ctx, t);
				else DustWeaponFormRenderer.renderUmbrellaOpen(ctx, t);
				break;
		}
	}
}
