package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.SpiritDoll;

/**
 * Sprite for the Spirit Doll.
 * Wraps whichever look the Doll has.
 *   Row 0: idle   —— 4 fr
 *   Row 1: run    —— 2 fr
 *   Row 2: attack —— 4 fr
 *   Row 3: die    —— 帧 0-8，部分帧重复
 */
public class SpiritDollSprite extends ClockSprite {

	/**
	 * The first look is shown until link loads the doll's own look.
	 */
	public SpiritDollSprite() {
		load(SpiritDoll.LOOKS[0]);
	}

	private void load(String look) {
		clockSheet("doll_" + look + ".png");

		idle   = row(4f,  true,  0, 4);
		run    = row(6f, true,  1, 2);
		attack = row(12f, false, 2, 4);
		// Held frames pace the death: 16 entries at 12fps last about 1.33s.
		die    = frames(12f, false, 3,
				0, 0,
				1, 2,
				3, 3,
				4, 4,
				5,
				6, 6,
				7, 7, 7,
				8, 8
		);

		play(idle);
	}

	@Override
	public void link(Char ch) {
		if (ch instanceof SpiritDoll) {
			// Reloaded before super.link so the linked char gets the right sheet.
			load(((SpiritDoll) ch).look);
		}
		super.link(ch);
	}

	@Override
	public void onComplete(Animation anim) {
		// emerged fires only when the death animation finishes.
		if (anim == die && ch instanceof SpiritDoll) {
			((SpiritDoll)ch).emerged();
		}
		super.onComplete(anim);
	}
}
