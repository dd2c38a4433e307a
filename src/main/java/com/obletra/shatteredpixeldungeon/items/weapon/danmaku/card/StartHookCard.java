/*
 * Defines a hook card that triggers at the START of a shot. Its condition reports full completion
 * only while the projectile has not yet traveled. Its action leaves the cast context unchanged,
 * and it takes no parameter.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.HookTrigger;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class StartHookCard extends SpellCard {

    {
        image = 32;
    }


    @Override
    public String desc() { return moduleDesc(txt("effect")); }

    @Override
    public HookTrigger hookTrigger() { return HookTrigger.START; }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                // 无操作
            }
        };
    }

    @Override
    public Float evaluateCondition(CastContext ctx, int totalTraveled, int maxRange, boolean hitWall) {
        // 达成判定：traveled==0表示弹道刚从角色位置发射
        return (totalTraveled == 0) ? 1.0f : 0.0f;
    }

    @Override
    public SpellCard.HookParameterType getHookParameterType() { return SpellCard.HookParameterType.NONE; }
}
