package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

/**
 * The plain round every firearm takes, and the base that special rounds are made from.
 */
public class BasicBullet extends Bullet {

	{
		image = Firearms.BASIC_BULLET;
	}
}
