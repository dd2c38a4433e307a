/*
 * Blinds whoever stands on the trap for 10 and cripples them for 20. The screen flashes even when
 * nobody is there.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/** A blinding flash that also leaves its victim hobbled; it can go off again. */
public class FlashingTrap extends Trap {

	{
		color = 7;
		shape = 3;

		// With disarmedByActivation off, trigger never disarms this trap, so it fires again each
		// time it is set off.
		disarmedByActivation = false;
		avoidsHallways = true;
	}

	@Override
	public void activate() {
		Char c = Actor.findChar( pos );
		if (c != null) {
			Buff.prolong( c, Blindness.class, 10f );
			Buff.prolong( c, Cripple.class, 20f );
		}
		GameScene.flash( 0x80FFFFFF );
	}
}
