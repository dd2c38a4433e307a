/*
 * Ties the weapon-buff button to a PanProjectileWeapon held in the hero's main or second weapon
 * slot. Pressing it recalls that weapon's ammo, and the button shows the weapon's own sprite with
 * an "ammo/maxAmmo" overlay. Each method looks the weapon up again through getEquippedPanWeapon,
 * so swapping weapons is reflected without extra state.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.PanProjectileWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.noosa.Image;

public class PanProjectileBuff extends SpecialWeaponBuffs {

	/**
	 * The main slot is checked first, so if both slots hold a pan weapon the main one is used;
	 * returns null with no hero.
	 */
	private PanProjectileWeapon getEquippedPanWeapon() {
		if (Dungeon.hero == null) return null;
		if (Dungeon.hero.belongings.weapon instanceof PanProjectileWeapon) {
			return (PanProjectileWeapon) Dungeon.hero.belongings.weapon;
		}
		if (Dungeon.hero.belongings.secondWep instanceof PanProjectileWeapon) {
			return (PanProjectileWeapon) Dungeon.hero.belongings.secondWep;
		}
		return null;
	}

	@Override
	public void doAction() {
		PanProjectileWeapon wep = getEquippedPanWeapon();
		if (wep != null) {
			wep.recallAmmo();
		}
	}

	@Override
	public int icon() {
		return 127;
	}

	@Override
	public Image getIcon() {
		PanProjectileWeapon wep = getEquippedPanWeapon();
		if (wep != null) {
			return new ItemSprite(wep);
		}
		// Falls back to the base class's DynamicIcon when no pan weapon is equipped.
		return super.getIcon();
	}

	@Override
	public String actionName() {
		return Messages.get(this, "action_name");
	}

	@Override
	public String getOverlayText() {
		PanProjectileWeapon wep = getEquippedPanWeapon();
		if (wep != null) {
			return wep.ammo + "/" + wep.maxAmmo;
		}
		// With no pan weapon equipped the overlay text is empty.
		return "";
	}

}
