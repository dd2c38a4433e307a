package com.obletra.shatteredpixeldungeon.items.weapon.missiles.darts;

import com.obletra.shatteredpixeldungeon.items.weapon.melee.Crossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A light dart. Thrown while the hero holds a charged crossbow shot, it flies as part of that
 * charged shot.
 */
public class Dart extends MissileWeapon {

	{
		image = ItemSpriteSheet.DART;
		hitSound = "sounds/hit_arrow.mp3";
		hitSoundPitch = 1.3f;

		tier = 1;

		//infinite, even with penalties
		baseUses = 1000;

		setDamageTypeId(PIERCE_TYPE);
	}

	//true while this dart's throw is part of a crossbow's charged shot
	protected boolean processingChargedShot = false;

	@Override
	public int min(int lvl) {
		return 1 + lvl;
	}

	@Override
	public int max(int lvl) {
		return 2 + 2 * lvl;
	}

	@Override
	protected void onThrow(int cell) {
		processingChargedShot = curUser != null && curUser.buff(Crossbow.ChargedShot.class) != null;
		super.onThrow(cell);
		processingChargedShot = false;
	}

	@Override
	public int value() {
		return super.value() / 2; //half normal value
	}
}
