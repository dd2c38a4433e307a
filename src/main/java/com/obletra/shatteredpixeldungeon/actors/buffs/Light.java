/*
 * Timed positive buff that raises its target's view distance to at least DISTANCE while attached.
 * On detach it sets the distance back to the level's own value. Both steps refresh what is seen
 * through Dungeon.observe.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Lights the surroundings, widening the target's view.
 */
public class Light extends FlavourBuff {

	public static final float DURATION = 250f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	public static final int DISTANCE = 6;

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo( target )) {
			if (Dungeon.level != null) {
				// Takes the larger value, so a level that already sees farther than 6 keeps its
				// range.
				target.viewDistance = Math.max( Dungeon.level.viewDistance, DISTANCE );
				Dungeon.observe();
			}
			return true;
		}
		return false;
	}

	@Override
	public void detach() {
		// The target is saved first so it can still be updated after the base detach runs.
		Char ch = target;
		super.detach();
		if (ch != null && Dungeon.level != null) {
			// This sets the level's distance, not a saved earlier value, so any other change to
			// viewDistance is overwritten too.
			ch.viewDistance = Dungeon.level.viewDistance;
			Dungeon.observe();
		}
	}

	@Override
	public int icon() {
		return BuffIndicator.LIGHT;
	}
}
