/*
 * Spends armour charge to put a ten-turn positive tracker on the hero. The tracker's two methods
 * halve damage taken and multiply damage dealt by 1.5, but they only take effect where other code
 * calls them.
 */
package com.obletra.shatteredpixeldungeon.actors.hero.abilities.warrior;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.ArmorAbility;
import com.obletra.shatteredpixeldungeon.items.armor.ClassArmor;

/**
 * For a few turns the hero takes half damage and hits half again as hard.
 */
public class Endure extends ArmorAbility {

	{
		// Costlier than the 35 of the other abilities here: one heroic energy point brings it to
		// 50 × 0.88 = 44.
		baseChargeUse = 50f;
	}

	@Override
	protected void activate( ClassArmor armor, Hero hero, Integer target ) {
		armor.charge -= chargeUse(hero);
		ClassArmor.updateQuickslot();
		Buff.prolong(hero, EndureTracker.class, EndureTracker.DURATION);
		if (hero.sprite != null) hero.sprite.operate(hero.pos);
		Invisibility.dispel();
		hero.spendAndNext(1f);
	}

	@Override
	public int icon() {
		return 1;
	}

	@Override
	public Talent[] talents() {
		return new Talent[]{Talent.HEROIC_ENERGY};
	}

	public static class EndureTracker extends FlavourBuff {

		public static final float DURATION = 10f;

		{
			type = buffType.POSITIVE;
		}

		/** Damage the hero takes while enduring. */
		public int adjustDamageTaken( int dmg ){
			// Integer division rounds down, so 7 becomes 3 and a 1-point hit becomes 0.
			return dmg / 2;
		}

		/** Damage the hero deals while enduring. */
		public float damageFactor( float dmg ){
			// A 10-damage hit becomes 15.
			return dmg * 1.5f;
		}
	}
}
