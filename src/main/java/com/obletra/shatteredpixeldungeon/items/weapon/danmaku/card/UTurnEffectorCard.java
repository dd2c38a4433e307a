/*
 * Defines a U-turn effector card that takes no parameter and whose action leaves the cast context
 * unchanged. Because it is listed in isEffector, it cannot be upgraded and is not treated as
 * danmaku.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class UTurnEffectorCard extends SpellCard {

    {
        image = 48;
    }

    @Override
    public String desc() { return moduleDesc(txt("effect")); }

    @Override
    public boolean needsParameter() {
        return false;  // 不需要参数
    }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                // 无操作
            }
        };
    }
}
