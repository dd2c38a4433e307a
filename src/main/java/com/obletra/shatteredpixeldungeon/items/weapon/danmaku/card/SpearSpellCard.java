/*
 * A big-shot danmaku card with a 9-tile range that always deals pierce damage. It adds one turn of
 * delay per cast and puts the card on a 3-turn cooldown. On hit it adds only a blood particle
 * burst, with no status effect.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.effects.particles.BloodParticle;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/**
 * Spear Spell: 1.0x delay, 9-tile range, 3-turn cooldown.
 * shotStyle = SPEAR.
 */
public class SpearSpellCard extends SpellCard {

    public SpearSpellCard() {
        image = 6;
        // The damage type is fixed in the constructor and never re-picked per defender.
        currentDamageType = "PIERCE_TYPE";
    }

    @Override
    public String desc() {
        return danmakuDesc("1.0", 9, txt("effect"));
    }

    @Override public boolean isBigShot() { return true; }
    /**
     * At level 0 this rolls between 12 and 20, and at level 2 between 18 and 30.
     */
    @Override public int minDamage() { return 12 + 3 * level(); }
    @Override public int maxDamage() { return 20 + 5 * level(); }
    @Override public DanmakuShotStyle shotStyle() { return DanmakuShotStyle.SPEAR; }
    @Override public int range() { return 9; }

    @Override
    public void onHit(Char attacker, Char defender, int damage) {
        // Purely visual. It is skipped when the defender has no sprite or emitter.
        if (defender.sprite != null && defender.sprite.emitter() != null)
            defender.sprite.emitter().burst(BloodParticle.BURST, 6);
    }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                ctx.totalDelay += 1.0f;
                // The cooldown is set on this card instance rather than on the context, each time
                // the action executes.
                SpearSpellCard.this.cooldown = 3;
            }
        };
    }
}
