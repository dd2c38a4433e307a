/*
 * Base for umbrella weapons. It holds the open flag and charge that subclasses change in proc and
 * onUmbrellaAction, and picks the sprite frame from the open flag through two subclass hooks. It
 * saves both fields with the item and gives every umbrella the umbrella weapon type.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.UmbrellaType;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.watabou.utils.Bundle;

public abstract class UmbrellaWeapon extends MeleeWeapon implements CustomItemTexture {

	@Override
	public Object itemTexture() {
		return "fpd/png/new_melee_weapons.png";
	}

	@Override
	public com.watabou.noosa.TextureFilm itemFilm() {
		return NewColdWeapons.film;
	}

	protected boolean isOpen = false;
	/**
	 * Charge has no cap here; each subclass sets its own limit and spending rule.
	 */
	protected int charge = 0;

	@Override
	public int image() {
		return isOpen ? getOpenImage() : getClosedImage();
	}

	protected abstract int getOpenImage();

	protected abstract int getClosedImage();

	public boolean isOpen() {
		return isOpen;
	}

	public int getCharge() {
		return charge;
	}

	public abstract void onUmbrellaAction(Hero hero);

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("isOpen", isOpen);
		bundle.put("charge", charge);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// These keys must match those written in storeInBundle.
		isOpen = bundle.getBoolean("isOpen");
		charge = bundle.getInt("charge");
	}

	{
		addWeaponType(new UmbrellaType());
	}
}
