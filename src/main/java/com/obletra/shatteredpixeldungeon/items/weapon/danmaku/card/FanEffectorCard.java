/*
 * A modifier card that triples the projectile count, halves damage, and supplies the angles at
 * which split children spread. Children are further scaled by splitChildScale of 0.5.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/** Fan Module: fires three times the projectiles, all at 0.5 damage. */
public class FanEffectorCard extends SpellCard {

    public FanEffectorCard() {
        image = 45;
    }

    @Override
    public String desc() {
        return moduleDesc(txt("effect"));
    }

    @Override
    public float splitChildScale() { return 0.5f; }

    @Override
    public double[] getSplitAngles(SpellCard hookCard) {
        // The hook card's own angles take priority. A null hook card, or one returning null, falls
        // back to three directions in radians: -45°, 0 and +45°.
        double[] angles = hookCard != null ? hookCard.hookAngles() : null;
        if (angles == null) {
            // Default: +/-45 degrees
            angles = new double[] { -Math.PI/4, 0, Math.PI/4 };
        }
        return angles;
    }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                // Triple the projectile count
                ctx.projectilesToFire *= 3;
                // Both changes multiply, so two fan cards give 9 projectiles at 0.25 damage.
                ctx.damageMultiplier *= 0.5f;
            }
        };
    }

    @Override
    public boolean needsParameter() {
        return true;
    }
}
