package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FlightBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Weightlessness;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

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

	/** Whether the target flew on its own before levitating, so landing keeps it flying. */
	private boolean wasInnateFlying = false;

	@Override
	public boolean attachTo( Char target ) {
		boolean flew = target.flying && target.buff( Levitation.class ) == null
				&& target.buff( FlightBuff.class ) == null && target.buff( Weightlessness.class ) == null;
		if (super.attachTo( target )) {
			wasInnateFlying = flew;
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
			boolean keepFlying = wasInnateFlying;
			for (Buff b : ch.buffs()) {
				if (b instanceof Levitation || b instanceof FlightBuff || b instanceof Weightlessness) {
					keepFlying = true;
					break;
				}
			}
			ch.flying = keepFlying;
			if (!keepFlying && Dungeon.level != null && ch.isAlive()) Dungeon.level.occupyCell( ch );
		}
	}

	private static final String INNATE = "innate_flying";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( INNATE, wasInnateFlying );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		wasInnateFlying = bundle.getBoolean( INNATE );
	}

	@Override
	public int icon() {
		return BuffIndicator.LEVITATION;
	}
}
