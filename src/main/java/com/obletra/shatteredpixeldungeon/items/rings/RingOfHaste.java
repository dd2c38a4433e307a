package com.obletra.shatteredpixeldungeon.items.rings;

/** Raises movement speed by 17.5% per bonus level, compounding. */
public class RingOfHaste extends Ring {

	@Override
	protected RingBuff buff() {
		return new Haste();
	}

	public class Haste extends RingBuff {
	}
}
