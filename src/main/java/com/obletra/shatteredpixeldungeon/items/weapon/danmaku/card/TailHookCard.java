/*
 * Defines a hook card that uses the base END trigger. It is met only when the shot covers its full
 * range without hitting a wall, and its action leaves the cast context unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class TailHookCard extends SpellCard {

    {
        image = 30;
    }


    @Override
    public String desc() { return moduleDesc(txt("effect")); }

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
        // 达成判定：弹道走完最大距离且没有撞墙
        return (totalTraveled >= maxRange && !hitWall) ? 1.0f : 0.0f;
    }

    @Override
    public SpellCard.HookParameterType getHookParameterType() { return SpellCard.HookParameterType.NONE; }

}
