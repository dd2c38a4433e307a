package com.obletra.shatteredpixeldungeon.items.weapon.enchantments;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;

/** Extends the weapon's reach; thrown weapons with it fly past obstacles to their target. */
public class Projecting extends Weapon.Enchantment {

	private static ItemSprite.Glowing GREY = new ItemSprite.Glowing(0x888888);

	@Override
	public int proc(Weapon weapon, Char attacker, Char defender, int damage) {
		//the effect is in the weapon's reach, not in its hits
		return damage;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return GREY;
	}
}
