/*
 * A slowing debuff whose level rises while the target stays in glue and falls by one on each turn
 * spent outside it. onInGlue raises the level and sets inGas, which the next act uses up in place
 * of a decrement. speedFactor turns the level into a speed multiplier. Burning removes the buff
 * outright.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class StickyBuff extends Buff {

    public static final int MAX_LEVEL = 5;
    
    private int level = 1;
    /**
     * Set by onInGlue and cleared by the next act, so that turn costs no level.
     */
    private boolean inGas = false;

    private static final String LEVEL = "level";

    public StickyBuff() {
        type = buffType.NEGATIVE;
        announced = true;
    }

    @Override
    public void storeInBundle( Bundle bundle ) {
        super.storeInBundle(bundle);
        bundle.put(LEVEL, level);
    }

    @Override
    public void restoreFromBundle( Bundle bundle ) {
        super.restoreFromBundle(bundle);
        level = bundle.getInt(LEVEL);
    }

    public void onInGlue() {
        inGas = true;
        // The level stops at MAX_LEVEL, so further calls at 5 only set inGas again.
        if (level < MAX_LEVEL) {
            level++;
        }
    }

    public int getLevel() {
        return level;
    }

    // 每层减速15%，满层时速度为0.25倍
    public float speedFactor() {
        // For example, level 3 gives 1 - 0.75 * 0.6 = 0.55, and level 5 already gives 0.25, so the
        // floor only matters for a level above MAX_LEVEL.
        float factor = 1.0f - (0.75f * (level / (float)MAX_LEVEL));
        return Math.max(0.25f, factor); // 速度不低于0.25倍
    }

    @Override
    public boolean act() {
        // 燃烧时粘液清除
        if (target != null && target.buff(Burning.class) != null) {
            detach();
            return true;
        }

        if (inGas) {
            inGas = false; // 本回合处于胶液中，不扣层
        } else {
            // Outside glue, a level 1 buff detaches on this act without spending a tick.
            level--;
            if (level <= 0) {
                detach();
                return true;
            }
        }

        spend(TICK);
        return true;
    }

    @Override
    public int icon() {
        return 7;
    }

    @Override
    public void tintIcon( Image icon ) {
        icon.texture("fpd/png/newbuffs.png");
        icon.frame(NewBuffsSpriteSheet.getFilm().get(2));
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(7 / 16f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        return String.valueOf(level);
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        // The slow is shown as the percent of speed lost: level 3 gives round(45) = 45.
        int slowPct = Math.round((1f - speedFactor()) * 100f);
        return Messages.get(this, "desc", slowPct);
    }
}
