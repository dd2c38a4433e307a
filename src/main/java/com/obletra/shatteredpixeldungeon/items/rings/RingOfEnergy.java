package com.obletra.shatteredpixeldungeon.items.rings;

/** Speeds up the recharge of wands and artifacts by 17.5% per bonus level, compounding. */
public class RingOfEnergy extends Ring {

	@Override
	protected RingBuff buff() {
		return new Energy();
	}

	public class Energy extends RingBuff {
	}
}
