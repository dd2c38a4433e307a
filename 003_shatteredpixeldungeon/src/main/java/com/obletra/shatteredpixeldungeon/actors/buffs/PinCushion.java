package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Holds thrown weapons stuck in the target; they drop where it dies.
 */
public class PinCushion extends Buff {

	{
		type = buffType.NEUTRAL;
	}

	private ArrayList<MissileWeapon> items = new ArrayList<>();

	/** Keeps a thrown weapon stuck in the target until it dies. */
	public void stick( MissileWeapon projectile ) {
		items.add( projectile );
	}

	@Override
	public void detach() {
		if (target != null && Dungeon.level != null) {
			for (Item item : items) {
				Dungeon.level.drop( item, target.pos ).sprite.drop();
			}
		}
		items.clear();
		super.detach();
	}

	private static final String ITEMS = "items";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( ITEMS, items );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		items = new ArrayList<>();
		for (Bundlable b : bundle.getCollection( ITEMS )) {
			items.add( (MissileWeapon)b );
		}
	}
}
