/*
 * A hook module that triggers at the midpoint of the projectile's track. evaluateCondition reports
 * progress as a percentage of maxRange. HookParameterType.FIXED, with a threshold of 50 and the
 * label "1/2", marks the value the engine works with.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/** Half-Track Hook: selects halfway point of track. */
public class HalfTrackHookCard extends SpellCard {

    public HalfTrackHookCard() {
        image = 31;
    }

    @Override
    public String desc() {
        return moduleDesc(txt("effect"));
    }

    @Override
    public HookTrigger hookTrigger() {
        return HookTrigger.HALF;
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
        // Progress along the track as a percentage, compared against the fixed threshold
        return maxRange > 0 ? (totalTraveled * 100f) / maxRange : 0f;
    }

    @Override
    public HookParameterType getHookParameterType() {
        return HookParameterType.FIXED;
    }

    @Override
    public String getHookFixedValueDisplay() {
        // Display label only. It should match the 50% returned by getHookFixedThreshold.
        return "1/2";
    }

    @Override
    public float getHookFixedThreshold() {
        // Uses the same percent units as evaluateCondition, so 50 means half of maxRange.
        return 50f;
    }
}
