/*
 * Spider sprite that can sit in a disguise loop. disguise(false) plays a one-shot unfold, and
 * while disguised, idle() replays the disguise loop instead of the normal idle.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.watabou.noosa.MovieClip;

public class ChandelierSpiderSprite extends ClockSprite {

	private MovieClip.Animation disguise, unfold;
	private boolean disguised = false;

	public ChandelierSpiderSprite() {
		clockSheet("spider.png");

		disguise = row( 3, true, 0, 2 );
		unfold = oneShot( frames( 8, false, 1, 0, 0 ) );

		idle = row( 4, true, 2, 2 );
		run = row( 12, true, 3, 4 );
		attack = row( 12, false, 4, 3 );
		// A separate copy, so ClockSprite's zap-completion check (anim == zap) does not fire the
		// Shooter callback after ordinary attacks.
		zap = attack.clone();
		die = row( 10, false, 5, 4 );

		play( idle );
	}

	public void disguise(boolean on) {
		disguised = on;
		play( on ? disguise : unfold );
	}

	@Override
	public void idle() {
		if (disguised) {
			play(disguise);
		} else {
			super.idle();
		}
	}
}
