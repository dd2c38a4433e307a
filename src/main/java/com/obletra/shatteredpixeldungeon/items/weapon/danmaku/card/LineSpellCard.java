/*
 * A fast big-shot card with a 9-tile range. It always deals pierce damage and draws a trail at
 * double speed. Its action adds one turn of delay and puts the card itself on a 3-turn cooldown.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * Line Spell: 1.0x delay, 9-tile range, fast trailing shot with a 3-turn cooldown.
 * shotStyle = LINE.
 */
public class LineSpellCard extends SpellCard {

    public LineSpellCard() {
        image = 3;
        // The damage type is fixed here. Unlike the heart card, this class never re-picks it per
        // defender.
        currentDamageType = "PIERCE_TYPE";
    }

    @Override
    public String desc() {
        return danmakuDesc("1.0", 9, txt("effect"));
    }

    @Override public boolean isBigShot() { return true; }
    /**
     * At level 2 this rolls between 18 and 30.
     */
    @Override public int minDamage() { return 12 + 3 * level(); }
    @Override public int maxDamage() { return 20 + 5 * level(); }
    @Override public DanmakuShotStyle shotStyle() { return DanmakuShotStyle.LINE; }
    @Override public int range() { return 9; }

    @Override
    public void styleProjectile(DanmakuProjectile projectile) {
        projectile.trail = true;
        // Speed is multiplied rather than set, so a factor already applied to the projectile is
        // kept and doubled.
        projectile.speedMult *= 2.0f;
    }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                ctx.totalDelay += 1.0f;
                // The cooldown is written on the card itself, not on the cast context, each time
                // this action runs.
                LineSpellCard.this.cooldown = 3;
            }
        };
    }
}
