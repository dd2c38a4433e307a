/*
 * Counts the hero's dodges and turns every sixth into one more stack of SpiritForm, stopping at
 * MAX_STACKS, with the running count saved with the trait.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.SpiritForm;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

public class IncorporealTrait extends Trait implements CombatHook {

    /**
     * Dodges since the last stack was granted; reset to 0 on reaching six and also whenever the
     * buff is already full, so dodges made at the cap never carry over.
     */
    private int dodgeCount = 0;
    public static final int MAX_STACKS = 3;
    private static final String DODGE_COUNT = "dodge_count";

    @Override
    public int icon() { return 9; }

    @Override
    public String traitDesc() {
        return Messages.get(this, "desc", dodgeCount);
    }

    @Override
    public void onHeroDodge(Hero hero, Char enemy) {
        if (!isActive() || hero == null) return;

        // 已达最大层时不再累计，也不刷新满层时长
        SpiritForm cur = hero.buff(SpiritForm.class);
        if (cur != null && cur.stacks >= MAX_STACKS) {
            dodgeCount = 0;
            return;
        }

        dodgeCount++;
        // The threshold of six is fixed here and is separate from MAX_STACKS.
        if (dodgeCount >= 6) {
            dodgeCount = 0;
            SpiritForm sf = hero.buff(SpiritForm.class);
            // An existing buff gains one stack; otherwise a new one is attached through
            // Buff.affect.
            if (sf != null) sf.addStacks(1);
            else Buff.affect(hero, SpiritForm.class);

            if (hero.sprite != null) {
                pop(hero);
            }
        }
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(DODGE_COUNT, dodgeCount);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        dodgeCount = bundle.getInt(DODGE_COUNT);
    }
}
