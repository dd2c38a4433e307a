package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;

/**
 * The target flies over chasms, traps and water; on landing it occupies its cell again.
 */
public class Levitation extends FlavourBuff {

	public static final float DURATION = 20f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	/** Movement speed factor while levitating; only a factor above 1 changes speed. */
	public float speedFactor = 1f;

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			target.flying = true;
			return true;
		}
		return false;
	}

	@Override
	public void detach() {
		Char ch = target;
		super.detach();
		if (ch != null) {
			ch.flying = false;
			if (Dungeon.level != null && ch.isAlive()) Dungeon.level.occupyCell( ch );
		}
	}
}
