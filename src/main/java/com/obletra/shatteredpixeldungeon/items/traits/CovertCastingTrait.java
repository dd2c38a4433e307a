/*
 * While the hero is invisible, lets wand casts keep invisibility and raises spell damage by 35%;
 * both checks need the trait active and hero.invisible above zero.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;

/**
 * Covert Casting — 隐身时不解除隐身 +35% 法术伤害
 */
public class CovertCastingTrait extends Trait implements WandHook {

	@Override
	public int icon() {
		return 29;
	}

	@Override
	public boolean preventInvisDispelOnWandCast(Hero hero, Wand wand) {
		boolean result = isActive() && hero != null && hero.invisible > 0;
		return result;
	}

	@Override
	public int modifySpellDamage(Hero hero, Wand wand, Char target, int damage) {
		if (isActive() && hero != null && hero.invisible > 0) {
			if (hero.sprite != null) {
				popThrottled(hero);
			}
			// Rounds to the nearest integer: damage 10 gives 13.5, which rounds to 14, and damage
			// 0 stays 0.
			return Math.round(damage * 1.35f);
		}
		return damage;
	}
}
