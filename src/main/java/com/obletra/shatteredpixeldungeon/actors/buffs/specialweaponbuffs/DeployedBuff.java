/*
 * Keeps a hero in a deployed stance while a deployable melee weapon is equipped and the hero stays
 * on the cell where the stance began. attachTo records that cell and the bundle saves it. Each act
 * rechecks both the main and second weapon slots and the hero's position, and it removes the buff
 * when either condition fails. The icon is drawn from the deployable weapon once act has found it.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.DeployableType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.PointF;

public class DeployedBuff extends Buff {
    {
        type = Buff.buffType.POSITIVE;
        announced = false;
    }

    /**
     * Not saved in the bundle: after a load it stays null until act finds the deployable weapon
     * again, and until then tintIcon leaves the icon unchanged.
     */
    public Item weapon;
    /**
     * Cell the stance is tied to; -1 means not yet set.
     */
    public int deployPos;

    private static final String POS_KEY = "deploy_pos";

    public DeployedBuff() {
        super();
        deployPos = -1;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put( POS_KEY, deployPos );
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        deployPos = bundle.getInt( POS_KEY );
    }

    @Override
    public boolean attachTo(Char target) {
        // Only filled while still -1, so a position loaded by restoreFromBundle, or set before
        // attaching, is kept rather than overwritten by the target's current cell.
        if (target != null && deployPos == -1) {
            deployPos = target.pos;
        }
        return super.attachTo(target);
    }


    @Override
    public boolean act() {
        if (target instanceof Hero) {
            Hero hero = (Hero) target;
            boolean hasDeployable = false;

            // The main slot is checked first, and the cached weapon is set only the first time one
            // is found.
            if (hero.belongings.weapon instanceof MeleeWeapon && ((MeleeWeapon)hero.belongings.weapon).hasWeaponType(DeployableType.class)) {
                hasDeployable = true;
                if (weapon == null) weapon = hero.belongings.weapon;
            } else if (hero.belongings.secondWep instanceof MeleeWeapon && ((MeleeWeapon)hero.belongings.secondWep).hasWeaponType(DeployableType.class)) {
                hasDeployable = true;
                if (weapon == null) weapon = hero.belongings.secondWep;
            }

            if (!hasDeployable) {
                detach();
                return true;
            }

            // Moving off the recorded cell ends the stance with a warning; an unset position never
            // triggers this.
            if (deployPos != -1 && hero.pos != deployPos) {
                detach();
                GLog.w( Messages.get(this, "moved_cancel") );
                return true;
            }

            // Acts again each turn so the checks above run every turn.
            spend(TICK);
        } else {
            detach();
        }
        return true;
    }

    @Override
    public int icon() {
        return 54;
    }

    @Override
    public void tintIcon(Image icon) {
        if (weapon != null) {
            ItemSprite temp = new ItemSprite();
            temp.view(weapon);
            icon.copy(temp);
            
            // Same sizing as other weapon buff icons: 7/16 scale when small, full size when large.
            if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
                icon.scale = new PointF(7/16f, 7/16f);
            } else {
                icon.scale = new PointF(1, 1);
            }
            icon.tint(0x49D13B, 0.85f);
        }
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }
}
