/*
 * A bolt caster with fixed stats whose hits are marked as light damage.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.watabou.utils.Random;

/** A caster of bolts (see BoltCaster). */
public class CrystalWisp extends BoltCaster {

	{
		HP = HT = 30;
		defenseSkill = 16;
		EXP = 7;
		// Under Mob.die, experience stops past hero level 15 and loot past 17.
		maxLvl = 15;
	}

	/** Marks damage dealt by this caster's bolt. */
	public static class LightBeam implements Elements {
		@Override
		public String getElement() {
			return LIGHT_ELEMENT;
		}
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 5, 10 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 18;
	}

	@Override
	protected Object bolt() {
		// A new marker is made for every bolt.
		return new LightBeam();
	}
}
