package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * Melted into the shadows: unseen until the target moves.
 */
public class Shadows extends Invisibility {

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	/** Hidden while standing still in the dark; moving ends it. */
	private int pos = -1;

	@Override
	public boolean act() {
		if (pos == -1) pos = target.pos;
		if (target.pos != pos) {
			detach();
		} else {
			spend( TICK );
		}
		return true;
	}
}
