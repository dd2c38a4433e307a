package com.obletra.shatteredpixeldungeon.sprites.clocktower;

/**
 * The Hourglass Golem.
 *   Row 0: idle   ——  3 fr
 *   Row 1: run    ——  4 fr
 *   Row 2: attack —— 3 fr
 *   Row 3: die    —— 4 fr
 *
 * 贴图：sand.png。
 */
public class HourglassGolemSprite extends ClockSprite {

	/**
	 * Idle's three frames at 4fps loop every 0.75s. zap shares the attack frames.
	 */
	public HourglassGolemSprite() {
		clockSheet("sand.png");

		idle   = row(4f,  true,  0, 3);
		run    = row(10f, true,  1, 4);
		attack = row(12f, false, 2, 3);
		zap    = attack.clone();
		die    = row(10f, false, 3, 4);

		play(idle);
	}

}
