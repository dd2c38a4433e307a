/*
 * A stackable frost shield with its own integer pool, saved in the bundle. affect creates the buff
 * or adds to its pool, and absorbDamage takes damage out of the pool and detaches the buff when it
 * is empty. reflectChill turns a total of absorbed damage into Chill on the attacker. Every change
 * to the pool flags the target's needsShieldUpdate. The damage cost of each chill turn grows with
 * the dungeon region, and desc shows the same figure that reflectChill divides by.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class FrostBarrier extends Buff {
    public int shield = 0;
    private static final String SHIELD = "shield";

    public FrostBarrier() {
        type = buffType.POSITIVE;
        announced = true;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(SHIELD, shield);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        shield = bundle.getInt(SHIELD);
    }

    public int shielding() {
        return shield;
    }

    public void setShield(int val) {
        shield = val;
        if (target != null) target.needsShieldUpdate = true;
    }

    public void incShield(int val) {
        shield += val;
        if (target != null) target.needsShieldUpdate = true;
    }

    public void reflectChill(int totalShieldAbsorbed, Object src) {
        if (totalShieldAbsorbed <= 0) return;

        // Region is 1 for depths 1-5, 2 for depths 6-10, and so on. Without a loaded level it
        // stays 1.
        int region = 1;
        if (Dungeon.level != null) {
            region = Math.max(1, ((Dungeon.depth - 1) / 5) + 1);
        }

        // At depth 7 the region is 2, so 12 absorbed gives ceil(12 / 10) = 2 chill turns. At depth
        // 1, even 3 absorbed still gives 1.
        int chillTurns = (int) Math.ceil(totalShieldAbsorbed / (5f * region));

        // Non-Char sources are ignored.
        if (src instanceof Char && chillTurns > 0) {
            Char attacker = (Char) src;
            if (!attacker.isAlive()) return;
            Buff.prolong(attacker, Chill.class, chillTurns);
            if (attacker.sprite != null) {
                attacker.sprite.emitter().burst(Speck.factory(2), 3);
            }
        }
    }

    /**
     * Returns the damage left after the pool. reflectChill is not called here, so the caller must
     * pass it the absorbed total.
     */
    public int absorbDamage(int dmg, Object src) {
        if (dmg <= 0 || shield <= 0) return dmg;

        // With 6 shield and 10 damage, 4 is returned and the buff detaches.
        int absorbed = Math.min(dmg, shield);
        shield -= absorbed;
        dmg -= absorbed;

        if (shield <= 0) {
            detach();
        }
        if (target != null) target.needsShieldUpdate = true;
        return dmg;
    }

    public static FrostBarrier affect(Char target, int shieldAmount) {
        FrostBarrier fb = target.buff(FrostBarrier.class);
        // An existing barrier has the amount added to its pool rather than replaced.
        if (fb == null) {
            fb = Buff.affect(target, FrostBarrier.class);
            fb.setShield(shieldAmount);
        } else {
            fb.incShield(shieldAmount);
        }
        return fb;
    }

    @Override
    public int icon() {
        return 15;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/newbuffs.png");
        icon.frame(NewBuffsSpriteSheet.getFilm().get(14));
        // Small buff-bar icons are scaled to 0.4375, and large ones are drawn at full size.
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(0.4375f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        return shield > 0 ? String.valueOf(shield) : "";
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        int region = 1;
        if (Dungeon.level != null) {
            region = Math.max(1, ((Dungeon.depth - 1) / 5) + 1);
        }
        // The second argument is the absorbed damage needed per chill turn, the same divisor
        // reflectChill uses.
        return Messages.get(this, "desc", shield, 5 * region);
    }
}
