/*
 * An effector module whose action sets the projectile's phasing steps to 4 on the cast context. It
 * takes no parameter.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/** Phasing Pass: sets the projectile's phasing steps to 4. */
public class PhasingPassEffectorCard extends SpellCard {

    public PhasingPassEffectorCard() {
        image = 51;
    }

    @Override
    public String desc() {
        return moduleDesc(txt("effect"));
    }

    @Override
    public boolean needsParameter() {
        return false;
    }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                // The value is assigned rather than added, so several of these cards in one cast
                // still give 4.
                ctx.phasingSteps = 4;
            }
        };
    }
}
