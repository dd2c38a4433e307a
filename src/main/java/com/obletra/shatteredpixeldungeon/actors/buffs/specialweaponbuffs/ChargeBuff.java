/*
 * Routes the weapon-skill slot to the ChargeWeapon the hero holds, checking the main hand first
 * and then the second weapon. The action, label, icon and overlay all come from that weapon. With
 * none held, it falls back to a default label, the inherited icon, an empty overlay and no action.
 * addTo attaches the buff only if it is absent, and removeFrom detaches it if present. Detaching
 * also removes every ChargedBuff from a Hero target.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.ChargeWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

public class ChargeBuff extends SpecialWeaponBuffs {

    public static void addTo(Hero hero) {
        if (hero.buff(ChargeBuff.class) == null) {
            Buff.affect(hero, ChargeBuff.class);
        }
    }

    public static void removeFrom(Hero hero) {
        ChargeBuff b = hero.buff(ChargeBuff.class);
        if (b != null) b.detach();
    }

    private ChargeWeapon getEquippedChargeWeapon() {
        if (Dungeon.hero == null) return null;

        if (Dungeon.hero.belongings.weapon instanceof ChargeWeapon) {
            return (ChargeWeapon) Dungeon.hero.belongings.weapon;
        }
        if (Dungeon.hero.belongings.secondWep instanceof ChargeWeapon) {
            return (ChargeWeapon) Dungeon.hero.belongings.secondWep;
        }
        return null;
    }

    @Override
    public void doAction() {
        ChargeWeapon wep = getEquippedChargeWeapon();
        if (wep != null && Dungeon.hero != null) {
            wep.onSpecialAction(Dungeon.hero);
            // The UI refreshes right after the weapon acts, so the label and overlay show the new
            // charge state.
            updateWeaponBuffUI();
        }
    }

    @Override
    public int icon() {
        return BuffIndicator.NONE;
    }

    @Override
    public com.watabou.noosa.Image getIcon() {
        ChargeWeapon wep = getEquippedChargeWeapon();
        // The icon is a fresh ItemSprite of the held weapon, so it follows weapon swaps between
        // hands.
        return (wep != null) ? new com.obletra.shatteredpixeldungeon.sprites.ItemSprite(wep) : super.getIcon();
    }

    @Override
    public String actionName() {
        ChargeWeapon wep = getEquippedChargeWeapon();
        if (wep != null) {
            return wep.actionName(Dungeon.hero);
        }
        return Messages.get(this, "charge");
    }

    @Override
    public String getOverlayText() {
        ChargeWeapon wep = getEquippedChargeWeapon();
        if (wep != null) {
            return wep.getOverlayText(Dungeon.hero);
        }
        return "";
    }

    @Override
    public void detach() {
        super.detach();
        // 同步移除蓄力相关的 ChargedBuff
        if (target instanceof Hero) {
            Hero h = (Hero) target;
            // Every ChargedBuff is detached with this buff, so none stays on the hero once the
            // charge skill is gone.
            for (ChargedBuff b : h.buffs(ChargedBuff.class)) {
                b.detach();
            }
        }
    }
}
