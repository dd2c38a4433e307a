/*
 * Defines the starburst effector, which turns one shot into eight. Its action multiplies the
 * projectile count by 8 and scales damage by a quarter, its split angles spread the children
 * evenly in 45-degree steps, and each child is drawn at a quarter of its size.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

public class StarburstEffectorCard extends SpellCard {


    {
        image = 49;
    }

    @Override
    public String desc() { return moduleDesc(txt("effect")); }

    @Override
    public boolean needsParameter() {
        // This returns true, unlike the base default, so the card needs a danmaku parameter.
        return true;  // ★ 需要弹幕参数
    }

    @Override
    public float splitChildScale() { return 0.25f; }

    /** 八方向均匀分布 */
    @Override
    public double[] getSplitAngles(SpellCard hookCard) {
        // The angles are in radians, and hookCard is ignored, so splitHitsOrigin returns true for
        // this card.
        return new double[]{
            0,
            Math.PI / 4,
            Math.PI / 2,
            3 * Math.PI / 4,
            Math.PI,
            5 * Math.PI / 4,
            3 * Math.PI / 2,
            7 * Math.PI / 4
        };
    }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                // 复制8份
                ctx.projectilesToFire *= 8;
                // 每份伤害变为1/4
                ctx.damageMultiplier *= 0.25f;
            }
        };
    }
}
