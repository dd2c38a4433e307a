/*
 * While worn, it attaches an Accuracy buff, and the summed buffed bonus of all such buffs sets
 * accuracyMultiplier.
 */
package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.actors.Char;

/** Raises accuracy by 30% per bonus level, compounding. */
public class RingOfAccuracy extends Ring {

	@Override
	protected RingBuff buff() {
		return new Accuracy();
	}

	public static float accuracyMultiplier(Char target) {
		// 1.3 raised to the bonus: 2 gives 1.69, while a cursed ring's negative bonus pulls the
		// multiplier below 1.
		return (float) Math.pow(1.3, getBuffedBonus(target, Accuracy.class));
	}

	public class Accuracy extends RingBuff {
	}
}
