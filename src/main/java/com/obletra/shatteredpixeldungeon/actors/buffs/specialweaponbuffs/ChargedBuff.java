/*
 * Gives a Hero a positive, unannounced buff tied to a ChargeWeapon, for subclasses to extend
 * through executeChargedAction. getWeapon finds the weapon lazily from the hero's equipment and
 * caches it in the weapon field. The icon, the name and the description are all drawn from that
 * weapon, and act removes the buff once the hero no longer has it equipped.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.ChargeWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.utils.PointF;

public abstract class ChargedBuff extends Buff {
    {
        type = Buff.buffType.POSITIVE;
        announced = false;
    }

    /**
     * Cached charge weapon; filled by getWeapon on first use and kept afterwards, even if a
     * different weapon is equipped later.
     */
    public ChargeWeapon weapon;

    public ChargeWeapon getWeapon() {
        // The main weapon slot is checked before the second slot, so when both hold a ChargeWeapon
        // the main one is used; this stays null for non-hero targets.
        if (weapon != null) return weapon;
        if (target instanceof Hero) {
            Hero hero = (Hero) target;
            if (hero.belongings.weapon instanceof ChargeWeapon) {
                weapon = (ChargeWeapon) hero.belongings.weapon;
            } else if (hero.belongings.secondWep instanceof ChargeWeapon) {
                weapon = (ChargeWeapon) hero.belongings.secondWep;
            }
        }
        return weapon;
    }

    @Override
    public int icon() {
        return 45;
    }

    @Override
    public void tintIcon(Image icon) {
        // With no weapon found the icon is left untouched; otherwise the weapon's item sprite
        // replaces it, so the buff shows the weapon itself.
        ChargeWeapon wep = getWeapon();
        if (wep != null) {
            ItemSprite temp = new ItemSprite();
            temp.view(wep);
            icon.copy(temp);
            
            // Small buff icons are scaled down to 7/16 of the item sprite, and large ones keep
            // full size.
            if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
                icon.scale = new PointF(7/16f, 7/16f);
            } else {
                icon.scale = new PointF(1, 1);
            }
            icon.tint(0x7F7F7F, 0.85f);
        }
    }

    @Override
    public boolean act() {
        ChargeWeapon wep = getWeapon();
        // Only a hero target can lose the buff here, by unequipping the weapon; any other target
        // goes through diactivate instead.
        if (target instanceof Hero && (wep == null || !wep.isEquipped((Hero)target))) {
            detach();
        } else {
            diactivate();
        }
        return true;
    }

    @Override
    public String name() {
        ChargeWeapon wep = getWeapon();
        // Each subclass may define its own string; an empty result, or one starting with "???" or
        // "Ms:", counts as not defined and falls back to the shared ChargedBuff string, which
        // includes the weapon name when one is found.
        String specific = Messages.get(this, "name");
        if (!specific.isEmpty() && !specific.startsWith("???") && !specific.startsWith("Ms:")) return specific;
        return wep != null ? Messages.get(ChargedBuff.class, "name_with_wep", wep.name()) : Messages.get(ChargedBuff.class, "name");
    }

    @Override
    public String desc() {
        ChargeWeapon wep = getWeapon();
        // Uses the same fallback rule as name, applied to the description keys.
        String specific = Messages.get(this, "desc");
        if (!specific.isEmpty() && !specific.startsWith("???") && !specific.startsWith("Ms:")) return specific;
        return wep != null ? Messages.get(ChargedBuff.class, "desc_with_wep", wep.name() ) : Messages.get(ChargedBuff.class, "desc");
    }

    public abstract void executeChargedAction(final Hero hero, final Integer target);
}
