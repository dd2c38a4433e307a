package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.ChromaDiceEffect;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.utils.Random;

/**
 * A pair of dice, blue and yellow, rolled for every bullet of the gun in whose tactical slot
 * (5) it sits: the bullet deals 10% more damage for each pip the blue die shows above the yellow,
 * and 10% less for each pip below.
 */
public class ChromaDice extends TacticalModules implements FirearmHook {

	{
		image = Firearms.CHROMA_DICE;
	}

	@Override
	public int modifyFirearmBulletDamage(Hero hero, Firearm firearm, int damage) {
		if (firearm.modules.get(5) != this) return damage;

		int blue = Random.IntRange(1, 6);
		int yellow = Random.IntRange(1, 6);

		Char shown = hero.getLastFirearmTargetEnemy();
		ChromaDiceEffect.show(shown != null ? shown : hero, blue, yellow);

		return Math.max(0, Math.round(damage * (1f + 0.1f * (blue - yellow))));
	}
}
