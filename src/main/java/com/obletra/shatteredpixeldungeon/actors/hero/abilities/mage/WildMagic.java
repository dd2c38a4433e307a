/*
 * Spends armour charge to put a positive tracker buff on the hero for three turns, which the wands
 * check elsewhere; activation takes one turn.
 */
package com.obletra.shatteredpixeldungeon.actors.hero.abilities.mage;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.ArmorAbility;
import com.obletra.shatteredpixeldungeon.items.armor.ClassArmor;

/**
 * For a few turns the hero's wands cast without using charges (the wands check the tracker).
 */
public class WildMagic extends ArmorAbility {

	{
		baseChargeUse = 35f;
	}

	@Override
	protected void activate( ClassArmor armor, Hero hero, Integer target ) {
		// This is the same formula that use checked, so when reached through use the charge does
		// not drop below zero. At 35 base with one heroic energy point, the cost is 30.8.
		armor.charge -= chargeUse(hero);
		ClassArmor.updateQuickslot();
		Buff.prolong(hero, WildMagicTracker.class, WildMagicTracker.DURATION);
		if (hero.sprite != null) hero.sprite.operate(hero.pos);
		Invisibility.dispel();
		hero.spendAndNext(1f);
	}

	@Override
	public int icon() {
		return 4;
	}

	@Override
	public Talent[] talents() {
		// Its single talent, heroic energy, lowers the charge cost in the base class.
		return new Talent[]{Talent.HEROIC_ENERGY};
	}

	public static class WildMagicTracker extends FlavourBuff {

		public static final float DURATION = 3f;

		{
			type = buffType.POSITIVE;
		}
	}
}
