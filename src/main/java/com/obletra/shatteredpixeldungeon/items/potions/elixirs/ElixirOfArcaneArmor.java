package com.obletra.shatteredpixeldungeon.items.potions.elixirs;

import com.obletra.shatteredpixeldungeon.actors.blobs.Electricity;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.CursedWand;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfWarding;

import java.util.HashSet;

/** Wraps the drinker in arcane armour that resists magical harm for a long while. */
public class ElixirOfArcaneArmor extends Elixir {

	@Override
	public void apply(Hero hero) {
		Buff.affect(hero, ArcaneArmor.class, ArcaneArmor.DURATION);
	}

	/** Resists wand bolts, ward shots, cursed magic and electricity. */
	public static class ArcaneArmor extends FlavourBuff {

		public static final float DURATION = 150f;

		{
			type = buffType.POSITIVE;
		}

		@Override
		public HashSet<Class> resistances() {
			HashSet<Class> resists = super.resistances();
			resists.add(Wand.class);
			resists.add(WandOfWarding.Ward.class);
			resists.add(CursedWand.Backfire.class);
			resists.add(Electricity.class);
			return resists;
		}
	}
}
