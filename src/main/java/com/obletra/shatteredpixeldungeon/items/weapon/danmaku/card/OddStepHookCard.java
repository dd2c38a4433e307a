/*
 * A hook module that fires on odd step counts. Its action leaves the cast context untouched.
 * hookTrigger reports ODD_STEP, evaluateCondition supplies the per-step result, and
 * HookParameterType.NONE means there is no value to set.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/** Odd Step Hook: selects odd-numbered steps (1,3,5...). */
public class OddStepHookCard extends SpellCard {

    public OddStepHookCard() {
        image = 34;
    }

    @Override
    public String desc() {
        return moduleDesc(txt("effect"));
    }

    @Override
    public HookTrigger hookTrigger() {
        return HookTrigger.ODD_STEP;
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
        // Returns 1 for odd counts, e.g. 1 and 5, and 0 for even ones. With Java's signed %, -1 %
        // 2 is -1, so a negative odd count gives 0.
        return (totalTraveled % 2 == 1) ? 1f : 0f;
    }

    @Override
    public HookParameterType getHookParameterType() {
        return HookParameterType.NONE;
    }
}
