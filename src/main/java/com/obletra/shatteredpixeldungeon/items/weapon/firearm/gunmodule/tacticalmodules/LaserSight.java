package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

/**
 * A laser sight: shots from the gun it is mounted on are a quarter more accurate.
 */
public class LaserSight extends TacticalModules {

	{
		image = Firearms.LASER_SIGHT;
	}

	@Override
	public float addAcc() {
		return 1.25f;
	}
}
