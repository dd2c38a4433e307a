package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * A buff that only lasts: it does nothing each turn and detaches when its time comes.
 */
public class FlavourBuff extends Buff {

	@Override
	public boolean act() {
		detach();
		return true;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)visualcooldown() );
	}
}
