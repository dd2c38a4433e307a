/*
 * Action-bar entry for an umbrella weapon held in either weapon slot. Each method looks up the
 * equipped umbrella and defers to it: the action toggles it, the label reads open or close, the
 * overlay shows its charge and the icon is its item sprite, with fallbacks when none is held.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.UmbrellaWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.noosa.Image;

public class UmbrellaBuff extends SpecialWeaponBuffs {
    /**
     * The main weapon slot is checked first, so if both slots hold umbrellas the main one is used.
     */
    private UmbrellaWeapon getEquippedUmbrella() {
        if (Dungeon.hero == null) return null;
        if (Dungeon.hero.belongings.weapon instanceof UmbrellaWeapon) {
            return (UmbrellaWeapon) Dungeon.hero.belongings.weapon;
        }
        if (Dungeon.hero.belongings.secondWep instanceof UmbrellaWeapon) {
            return (UmbrellaWeapon) Dungeon.hero.belongings.secondWep;
        }
        return null;
    }

    @Override
    public void doAction() {
        UmbrellaWeapon wep = getEquippedUmbrella();
        // Does nothing when no umbrella is equipped.
        if (wep == null || Dungeon.hero == null) return;
        wep.onUmbrellaAction(Dungeon.hero);
        // Refreshes the bar so the label and charge match the umbrella's new state.
        updateWeaponBuffUI();
    }

    @Override
    public int icon() {
        return 127;
    }

    @Override
    public Image getIcon() {
        UmbrellaWeapon wep = getEquippedUmbrella();
        if (wep != null) return new ItemSprite(wep);
        return super.getIcon();
    }

    @Override
    public String actionName() {
        UmbrellaWeapon wep = getEquippedUmbrella();
        if (wep != null) {
            return Messages.get(this, wep.isOpen() ? "close" : "open");
        }
        return Messages.get(this, "default");
    }

    @Override
    public String getOverlayText() {
        UmbrellaWeapon wep = getEquippedUmbrella();
        if (wep != null) return String.valueOf(wep.getCharge());
        // Without an umbrella the overlay is blank.
        return "";
    }
}
