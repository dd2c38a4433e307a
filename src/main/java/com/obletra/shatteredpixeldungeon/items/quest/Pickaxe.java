package com.obletra.shatteredpixeldungeon.items.quest;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A miner's pickaxe: a crude tier-2 weapon whose blows chip like mining strikes. */
public class Pickaxe extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SOMETHING;
		hitSound = "sounds/hit_crush.mp3";
		tier = 2;
		unique = true;
		bones = false;
	}

	@Override
	public int value() {
		return quantity * 50;
	}
}
