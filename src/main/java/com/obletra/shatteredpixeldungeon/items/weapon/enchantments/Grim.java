package com.obletra.shatteredpixeldungeon.items.weapon.enchantments;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.Random;

/** May slay a wounded target outright; the lower its health, the likelier. */
public class Grim extends Weapon.Enchantment {

	private static ItemSprite.Glowing BLACK = new ItemSprite.Glowing(0x000000);

	@Override
	public int proc(Weapon weapon, Char attacker, Char defender, int damage) {

		int level = Math.max(0, weapon.buffedLvl());

		int enemyHealth = defender.HP - damage;
		if (enemyHealth <= 0) return damage; //no point in proccing if they're already dead.

		//scales from 0 - 50% based on how low hp the enemy is, plus 0-5% per level
		float maxChance = 0.5f + .05f * level;
		maxChance *= procChanceMultiplier(attacker);
		float chanceMulti = (float) Math.pow(((defender.HT - enemyHealth) / (float) defender.HT), 2);

		if (Random.Float() < maxChance * chanceMulti) {
			defender.damage(defender.HP, this);
		}

		return damage;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return BLACK;
	}
}
