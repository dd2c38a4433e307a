/*
 * Sets up a tougher bolt caster: 70 health, 12-18 damage, attack skill 25. Its bolt() gives
 * BoltCaster a DarkBolt, tagged with the dark element.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.watabou.utils.Random;

/** A caster of bolts (see BoltCaster). */
public class Warlock extends BoltCaster {

	{
		HP = HT = 70;
		defenseSkill = 18;
		EXP = 11;
		maxLvl = 21;
	}

	/** Marks damage dealt by this caster's bolt. */
	public static class DarkBolt implements Elements {
		@Override
		public String getElement() {
			return DARK_ELEMENT;
		}
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 12, 18 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 25;
	}

	@Override
	protected Object bolt() {
		return new DarkBolt();
	}
}
