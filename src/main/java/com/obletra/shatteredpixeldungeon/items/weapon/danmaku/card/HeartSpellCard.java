/*
 * A big-shot danmaku card with a 5-tile range. It adds 1.2 turns of delay per cast and blinds the
 * defender for 3 turns on hit with a small particle burst. Before damage it picks pierce or blunt
 * per defender, whichever that defender resists less, storing the choice in currentDamageType.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * Heart Spell: 1.2x delay, 5-tile range, blinds the target on hit.
 * shotStyle = HEART.
 */
public class HeartSpellCard extends SpellCard {

    public HeartSpellCard() {
        image = 1;
    }

    // Uses whichever of pierce or blunt the defender resists less
    @Override
    public void updateDamageType(Char defender) {
        float pierceResist = defender.getElementalResistance("PIERCE_TYPE");
        float bluntResist = defender.getElementalResistance("BLUNT_TYPE");
        // The comparison is strict, so equal resistances go to BLUNT_TYPE. For example, pierce 0.2
        // against blunt 0.5 picks PIERCE_TYPE.
        currentDamageType = (pierceResist < bluntResist) ? "PIERCE_TYPE" : "BLUNT_TYPE";
    }

    @Override
    public String desc() {
        // The "1.2" and 5 shown here are text only. They mirror the delay added in getAction and
        // the value of range().
        return danmakuDesc("1.2", 5, txt("effect"));
    }

    @Override public boolean isBigShot() { return true; }
    @Override public int minDamage() { return 4 + level(); }
    /**
     * At level 1 this rolls between 5 and 13.
     */
    @Override public int maxDamage() { return 10 + 3 * level(); }
    @Override public DanmakuShotStyle shotStyle() { return DanmakuShotStyle.HEART; }
    @Override public int range() { return 5; }

    @Override
    public void onHit(Char attacker, Char defender, int damage) {
        // Blindness lasts 3 turns and is applied even when no sprite exists. Only the particle
        // burst below needs one.
        Buff.affect(defender, Blindness.class, 3f);
        // The burst is skipped when there is no sprite or emitter to draw on.
        if (defender.sprite != null && defender.sprite.emitter() != null)
            defender.sprite.emitter().burst(Speck.factory(11), 3);
    }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                // Adds to the cast's accumulated delay rather than replacing it.
                ctx.totalDelay += 1.2f;
            }
        };
    }
}
