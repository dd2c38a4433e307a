/*
 * Weapon enchantment that, on a hit, rolls a level-scaled chance either to set the defender alight
 * with Burning or, if it already burns, to deal extra fire damage. The hit's own damage is
 * returned unchanged in both cases, so the effect adds to it.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.enchantments;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.Random;

/** Sets the target on fire, or burns an already burning target harder. */
public class Blazing extends Weapon.Enchantment {

	private static ItemSprite.Glowing ORANGE = new ItemSprite.Glowing(0xFF4400);

	@Override
	public int proc(Weapon weapon, Char attacker, Char defender, int damage) {
		// The level is clamped at 0, so a negative-level weapon uses the level 0 chance of 1/3
		// before the multiplier.
		int level = Math.max(0, weapon.buffedLvl());

		// lvl 0 - 33%
		// lvl 1 - 50%
		// lvl 2 - 60%
		float procChance = (level + 1f) / (level + 3f) * procChanceMultiplier(attacker);
		if (Random.Float() < procChance) {

			// A target that is already burning takes bonus damage instead. With HT 120 the roll is
			// 1 to 6, and a 6 deals round(4.02) = 4.
			if (defender.buff(Burning.class) != null) {
				int burnDamage = Random.NormalIntRange(1, 3 + defender.HT / 40);
				defender.damage(Math.round(burnDamage * 0.67f), this);
			} else {
				Buff.affect(defender, Burning.class).reignite(defender);
			}
		}

		return damage;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return ORANGE;
	}
}
