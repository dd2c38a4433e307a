/*
 * Spends armour charge to put a positive tracker buff on the hero for eight turns; the speed boost
 * is read from that buff elsewhere. The base class's use method checks the charge before activate
 * runs, and activation takes one turn.
 */
package com.obletra.shatteredpixeldungeon.actors.hero.abilities.huntress;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.ArmorAbility;
import com.obletra.shatteredpixeldungeon.items.armor.ClassArmor;

/**
 * For a few turns the hero moves twice as fast (more with growing power; the speed is applied
 * in HeroStatPipeline.evaluateMoveSpeed).
 */
public class NaturesPower extends ArmorAbility {

	{
		baseChargeUse = 35f;
	}

	@Override
	protected void activate( ClassArmor armor, Hero hero, Integer target ) {
		// The cost comes from the base chargeUse, so with two points of heroic energy it is 35 ×
		// 0.88² ≈ 27.1 charge.
		armor.charge -= chargeUse(hero);
		ClassArmor.updateQuickslot();
		Buff.prolong(hero, naturesPowerTracker.class, naturesPowerTracker.DURATION);
		if (hero.sprite != null) hero.sprite.operate(hero.pos);
		Invisibility.dispel();
		hero.spendAndNext(1f);
	}

	@Override
	public int icon() {
		return 10;
	}

	@Override
	public Talent[] talents() {
		// Heroic energy lowers the charge cost through the base chargeUse.
		return new Talent[]{Talent.GROWING_POWER, Talent.HEROIC_ENERGY};
	}

	public static class naturesPowerTracker extends FlavourBuff {

		public static final float DURATION = 8f;

		{
			type = buffType.POSITIVE;
		}
	}
}
