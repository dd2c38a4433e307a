package com.obletra.shatteredpixeldungeon.sprites.clocktower;

/**
 * The Dial Ballista.
 *   Row 0: idle   —— 2 fr
 *   Row 1: run    —— 4 fr
 *   Row 2: attack —— 5 fr
 *   Row 3: die    —— 4 fr
 *
 * 贴图："xbow.png"。
 */
public class DialBallistaSprite extends ClockSprite {

	/**
	 * Rates are frames per second. Idle's two frames at 3fps loop in about 0.67s. zap shares the
	 * attack frames.
	 */
	public DialBallistaSprite() {
		clockSheet("xbow.png");

		idle   = row(3f,  true,  0, 2);
		run    = row(10f, true,  1, 4);
		attack = row(15f, false, 2, 5);
		zap    = attack.clone();
		die    = row(10f, false, 3, 4);

		play(idle);
	}

}
