package com.obletra.shatteredpixeldungeon.items.rings;

/** Raises evasion by 12.5% per bonus level, compounding. */
public class RingOfEvasion extends Ring {

	@Override
	protected RingBuff buff() {
		return new Evasion();
	}

	public class Evasion extends RingBuff {
	}
}
