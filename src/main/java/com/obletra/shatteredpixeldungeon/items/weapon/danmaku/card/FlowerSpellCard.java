/*
 * A basic danmaku shot with a 5-tile range and damage that grows with level. Casting it adds one
 * turn to the cast's total delay, and each hit roots the defender for one turn.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * Flower Spell: 1x delay, 5-tile range, roots the target on hit.
 * shotStyle = FLOWER.
 */
public class FlowerSpellCard extends SpellCard {

    public FlowerSpellCard() {
        image = 5;
    }

    @Override
    public String desc() {
        // The "1.0" and 5 are display text only. They must be kept in step with range() and with
        // the delay added in getAction.
        return danmakuDesc("1.0", 5, txt("effect"));
    }

    /**
     * At level 2 this rolls between 5 and 12; at level 0, between 3 and 8.
     */
    @Override public int minDamage() { return 3 + level(); }
    @Override public int maxDamage() { return 8 + 2 * level(); }
    @Override public DanmakuShotStyle shotStyle() { return DanmakuShotStyle.FLOWER; }
    @Override public int range() { return 5; }

    @Override
    public void onHit(Char attacker, Char defender, int damage) {
        // Roots are applied for 1 turn on every hit, regardless of the damage dealt.
        Buff.affect(defender, Roots.class, 1f);
    }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                // The delay is added rather than assigned, so the delays of several spell cards in
                // one cast sum.
                ctx.totalDelay += 1.0f;
            }
        };
    }
}
