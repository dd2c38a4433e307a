/*
 * Raises wand spell damage by 40% when the wand is at full charge, playing a lightning sound and a
 * spark burst. The transient overloadShown flag limits those effects to the first damage roll
 * after a cast. onWandCast clears the flag so the next cast can show them again.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;
import com.watabou.noosa.audio.Sample;

public class OverflowingOverloadTrait extends Trait implements WandHook {

    private transient boolean overloadShown;

    public OverflowingOverloadTrait() {
        overloadShown = false;
    }

    @Override
    public int icon() {
        return 27;
    }

    @Override
    public int modifySpellDamage(Hero hero, Wand wand, Char target, int damageRoll) {
        if (!isActive() || wand == null) return damageRoll;
        // Only a full wand qualifies, so a wand with 3 of 4 charges returns the roll unchanged.
        if (wand.curCharges < wand.maxCharges) return damageRoll;

        if (!overloadShown) {
            overloadShown = true;
            if (hero.sprite != null) {
                pop(hero);
            }
            Sample.INSTANCE.play("sounds/lightning.mp3");
            CellEmitter.center(hero.pos).burst(Speck.factory(2), 7);
        }

        // Rounds to the nearest integer: a roll of 10 becomes 14, and a roll of 7 becomes 10 (9.8
        // rounded).
        return Math.round(damageRoll * 1.40f);
    }

    @Override
    public void onWandCast(Hero hero, Wand wand) {
        overloadShown = false;
    }
}
