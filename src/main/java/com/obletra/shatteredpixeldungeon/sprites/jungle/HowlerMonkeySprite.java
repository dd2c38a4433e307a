/*
 * Builds idle, run, attack and death clips from rows of a 24x24 sheet, plus a howl clip that
 * howl() hands to playOnce with a target cell.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.watabou.noosa.MovieClip;

public class HowlerMonkeySprite extends JungleSprite {

	private MovieClip.Animation howl;

	public HowlerMonkeySprite() {
		sheet("howler.png", 24, 24);
		idle   = row(6f,  true, 0, 8);
		run    = row(10f, true, 1, 4);
		howl   = oneShot(row(10f, false, 2, 9));
		attack = row(14f, false, 3, 7);
		die    = row(10f, false, 4, 12);
		play(idle);
	}

	public void howl(int targetCell) {
		playOnce(howl, targetCell);
	}

}
