/*
 * A hook module that fires on even step counts. Its action leaves the cast context untouched.
 * hookTrigger reports EVEN_STEP, evaluateCondition supplies the per-step result, and
 * HookParameterType.NONE means there is no value to set.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/** Even Step Hook: selects even-numbered steps (0,2,4...). */
public class EvenStepHookCard extends SpellCard {

    public EvenStepHookCard() {
        image = 35;
    }

    @Override
    public String desc() {
        return moduleDesc(txt("effect"));
    }

    @Override
    public HookTrigger hookTrigger() {
        return HookTrigger.EVEN_STEP;
    }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
            }
        };
    }

    @Override
    public Float evaluateCondition(CastContext ctx, int totalTraveled, int maxRange, boolean hitWall) {
        // Returns 1 when the tiles travelled are even and 0 otherwise, e.g. 0 gives 1, 3 gives 0,
        // 4 gives 1. With Java's signed %, -2 still gives 1.
        return (totalTraveled % 2 == 0) ? 1f : 0f;
    }

    @Override
    public HookParameterType getHookParameterType() {
        return HookParameterType.NONE;
    }
}
