/*
 * Increases hero damage by up to 10%, in proportion to how much of its HP the enemy is missing.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;

public class WolfFangBadge extends Relic implements CombatHook {

	public static final float MAX_BONUS = 0.10f;

	{ image = 5; }

	public static float multiplier(int hp, int ht) {
		// Returning 1 when ht is zero or less avoids dividing by zero.
		if (ht <= 0) return 1f;
		// HP is clamped to [0, ht]; for example, 25 of 100 gives 0.75 missing and a 1.075
		// multiplier.
		float missing = 1f - (float) Math.max(0, Math.min(hp, ht)) / ht;
		return 1f + MAX_BONUS * missing;
	}

	@Override
	public int modifyDamageDealt(Hero hero, Char enemy, int currentDamage) {
		// null-safe; scales with the enemy's current share of missing hp.
		if (enemy == null) return currentDamage;
		// For example, 20 damage at 1.075 becomes 21.5, which rounds to 22.
		return Math.round(currentDamage * multiplier(enemy.HP, enemy.HT));
	}
}
