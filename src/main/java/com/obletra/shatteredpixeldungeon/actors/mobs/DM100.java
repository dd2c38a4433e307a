/*
 * A weaker bolt caster whose hits are marked as electricity damage.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.watabou.utils.Random;

/** A caster of bolts (see BoltCaster). */
public class DM100 extends BoltCaster {

	{
		HP = HT = 20;
		defenseSkill = 8;
		EXP = 6;
		// A hero above level 13 gets no experience from it, and one above 15 gets no loot.
		maxLvl = 13;
	}

	/** Marks damage dealt by this caster's bolt. */
	public static class LightningBolt implements Elements {
		@Override
		public String getElement() {
			return ELECTRICITY_ELEMENT;
		}
	}

	@Override
	public int damageRoll() {
		// Rolled between 2 and 8; BoltCaster uses this same roll for the bolt's damage.
		return Random.NormalIntRange( 2, 8 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 11;
	}

	@Override
	protected Object bolt() {
		return new LightningBolt();
	}
}
