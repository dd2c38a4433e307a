/*
 * Draws the Vine mob from row 3 of the forest sheet and camouflages it until Vine.revealed is set.
 * Until then, alpha drops and the health bar, sleep, alert and lost icons are hidden.
 * applyVisibility recomputes visibility from the hero's field of view on every update, draw and
 * colour reset, so later alpha changes are overwritten. While the mob is in its SLEEPING state, a
 * single-frame sleep animation replaces idle. Death is left alone.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Vine;
import com.obletra.shatteredpixeldungeon.effects.EmoIcon;
import com.obletra.shatteredpixeldungeon.ui.CharHealthIndicator;
import com.watabou.noosa.TextureFilm;

public class VineSprite extends MobSprite {

	/**
	 * Single held frame (frame 0 of the row), used instead of idle while the mob sleeps.
	 */
	private Animation sleep;

	public VineSprite() {
		super();

		texture( "fpd/png/forest_mobs.png" );

		// 16x16 sprites
		TextureFilm frames = new TextureFilm( texture, 16, 16 );

		int row = 3; // Vine sprite in row 3

		idle = new Animation( 2, true );
		idle.frames( frames, row * 16 + 0, row * 16 + 0, row * 16 + 0, row * 16 + 1 );

		sleep = new Animation( 1, false );
		sleep.frames( frames, row * 16 + 0 );

		run = new Animation( 10, true );
		run.frames( frames, row * 16 + 6, row * 16 + 7, row * 16 + 8, row * 16 + 9, row * 16 + 10 );

		attack = new Animation( 15, false );
		attack.frames( frames, row * 16 + 2, row * 16 + 3, row * 16 + 4, row * 16 + 5, row * 16 + 0 );

		die = new Animation( 10, false );
		die.frames( frames, row * 16 + 11, row * 16 + 12, row * 16 + 13, row * 16 + 14 );

		play( sleep );
	}

	@Override
	public void idle() {
		// Expects ch to be a Mob; a sleeping living mob shows the sleep frame instead of idle.
		if (ch != null && ch.isAlive() && ((com.obletra.shatteredpixeldungeon.actors.mobs.Mob)ch).state ==
				((com.obletra.shatteredpixeldungeon.actors.mobs.Mob)ch).SLEEPING) {
			play(sleep);
		} else {
			play(idle);
		}
	}

	public void revealSelf() {
		visible = true;
		alpha(1f);

		if (health != null) {
			((CharHealthIndicator) health).visible = true;
		}
	}

	@Override
	public void resetColor() {
		super.resetColor();
		applyVisibility();
	}

	@Override
	public void showSleep() {
		// An unrevealed Vine cancels the bubble instead of showing it; showAlert and showLost
		// below follow the same rule.
		if (ch instanceof Vine && !((Vine) ch).revealed) {
			hideSleep();
		} else {
			super.showSleep();
		}
	}

	@Override
	public void showAlert() {
		if (ch instanceof Vine && !((Vine) ch).revealed) {
			hideAlert();
		} else {
			super.showAlert();
		}
	}

	@Override
	public void showLost() {
		if (ch instanceof Vine && !((Vine) ch).revealed) {
			hideLost();
		} else {
			super.showLost();
		}
	}

	@Override
	public void draw() {
		applyVisibility();
		super.draw();
	}

	@Override
	public void update() {
		// Force sleep animation while in SLEEPING state, but preserve death animation.
		boolean isSleeping = ch != null && ch.isAlive() &&
				((com.obletra.shatteredpixeldungeon.actors.mobs.Mob)ch).state ==
				((com.obletra.shatteredpixeldungeon.actors.mobs.Mob)ch).SLEEPING;
		if (isSleeping) {
			// Skipped while die plays, so a death is never replaced by the sleep frame.
			if (curAnim != sleep && curAnim != die) {
				play(sleep, true);
			}
		} else if (curAnim == sleep) {
			// No longer sleeping: go back to idle.
			play(idle, true);
		}

		// Cleared before super.update so the parent sees no sleep flag; it is cleared again
		// afterward, together with the emotion icon, in case one appeared anyway.
		if (ch instanceof Vine && !((Vine) ch).revealed) {
			sleeping = false; // keep the sleep bubble hidden while camouflaged
		}
		applyVisibility();
		super.update();
		if (ch instanceof Vine && !((Vine) ch).revealed) {
			sleeping = false;
			hideSleep(); // cancel any sleep bubble shown during super.update()
			// The lock on EmoIcon.class guards the emo read and hide.
			synchronized (EmoIcon.class) {
				if (emo != null)
					((com.obletra.shatteredpixeldungeon.effects.EmoIcon) emo).visible = false;
			}
		}
		applyVisibility();
	}

	/**
	 * Only a Vine is handled. Outside the hero's view, the sprite and its health bar are hidden
	 * whatever the reveal state.
	 */
	private void applyVisibility() {
		if (!(ch instanceof Vine)) return;
		Vine vine = (Vine) ch;

		if (Dungeon.level != null && Dungeon.level.heroFOV[ch.pos]) {
			visible = true;
			if (vine.revealed) {
				alpha(1f);
				if (health != null) ((CharHealthIndicator) health).visible = true;
			} else {
				// Use Vine's own camouflage alpha as the base, defaulting to 0.2.
				float camAlpha = (vine.camouflageAlpha > 0f) ? vine.camouflageAlpha : 0.2f;
				if (Dungeon.hero != null && Dungeon.hero.mindVisionEnemies.contains(vine)) {
					// Mind Vision: more visible, and the health bar is shown
					alpha(Math.max(0.5f, camAlpha + 0.3f));
					if (health != null) ((CharHealthIndicator) health).visible = true;
				} else {
					alpha(camAlpha);
					if (health != null) ((CharHealthIndicator) health).visible = false;
				}
			}
		} else {
			visible = false;
			if (health != null) ((CharHealthIndicator) health).visible = false;
		}
	}
}
