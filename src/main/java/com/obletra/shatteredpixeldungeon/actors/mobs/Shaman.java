/*
 * Sets up a bolt-casting mob: 35 health, defense 15, 5-10 damage and attack skill 18. Its bolt()
 * gives BoltCaster an EarthenBolt, whose element is physical.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.watabou.utils.Random;

/** A caster of bolts (see BoltCaster). */
public class Shaman extends BoltCaster {

	{
		HP = HT = 35;
		defenseSkill = 15;
		EXP = 8;
		maxLvl = 16;
	}

	/** Marks damage dealt by this caster's bolt. */
	public static class EarthenBolt implements Elements {
		@Override
		public String getElement() {
			return PHYSICAL_ELEMENT;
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

	/**
	 * Returns a new EarthenBolt on each call; the object only carries the element.
	 */
	@Override
	protected Object bolt() {
		return new EarthenBolt();
	}
}
