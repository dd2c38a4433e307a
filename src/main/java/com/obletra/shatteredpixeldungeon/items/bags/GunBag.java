/*
 * Inventory bag that admits only firearm-related items, with its icon drawn from a firearm texture
 * and film supplied through CustomItemTexture rather than the item sprite sheet.
 */
package com.obletra.shatteredpixeldungeon.items.bags;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModuleAble;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.noosa.TextureFilm;

public class GunBag extends Bag implements CustomItemTexture {

	{
		// Frame index into Firearms.film, the film that itemFilm() returns for the texture below.
		image = Firearms.GUN_BACKPACK;
	}

	@Override
	public Object itemTexture() {
		return "fpd/png/itemsfire.png";
	}

	@Override
	public TextureFilm itemFilm() {
		return Firearms.film;
	}

	@Override
	public boolean canHold(Item item) {
		// Both parts must pass: the item must be a GunModuleAble, GunModule or Bullet, and the
		// base Bag check must also accept it.
		return (item instanceof GunModuleAble
				|| item instanceof GunModule
				|| item instanceof Bullet)
				&& super.canHold(item);
	}

	@Override
	public int capacity() {
		return 24;
	}

	@Override
	public int value() {
		return 40;
	}

}
