/*
 * Strikes an enemy mob that steps out of melee reach of the hero, dealing 75% of a hero damage
 * roll and crippling it for two turns if it survives. onCharMove is called for character moves and
 * acts only when all of these hold: the mover started adjacent to the hero, it ends farther away,
 * the hero is neither paralysed nor magically asleep, and the hero can see the destination cell.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicalSleep;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.watabou.noosa.audio.Sample;

public class InterceptionThrustTrait extends Trait implements MovementHook {

    // 避免在截击过程中触发重入
    private boolean intercepting = false;

    @Override
    public int icon() {
        return 19;
    }

    @Override
    public void onCharMove(Char ch, int fromCell, int toCell) {
        if (!isActive() || intercepting) return;
        if (Dungeon.hero == null || !Dungeon.hero.isAlive()) return;
        final Hero hero = Dungeon.hero;

        // 仅针对敌对单位的移动
        if (!(ch instanceof Mob) || !ch.isAlive() || ch.alignment != Char.Alignment.ENEMY) {
            return;
        }
        if (Dungeon.level == null) return;

        boolean wasAdjacent = Dungeon.level.adjacent(fromCell, hero.pos);
        int oldDist = Dungeon.level.distance(fromCell, hero.pos);
        int newDist = Dungeon.level.distance(toCell, hero.pos);
        boolean heroCanAct = hero.paralysed == 0 && hero.buff(MagicalSleep.class) == null &&
                hero.fieldOfView != null && hero.fieldOfView[toCell];

        // newDist <= oldDist excludes moves that stay close; for instance, sliding diagonally
        // around the hero keeps distance 1 and does not trigger.
        if (!wasAdjacent || newDist <= oldDist || !heroCanAct) return;

        // 触发：对拉开距离的单位进行截击突刺
        intercepting = true;
        try {
            if (hero.sprite != null) {
                pop(hero);
            }
            Sample.INSTANCE.play("sounds/hit_stab.mp3");
            // Rounded with a floor of 1: a roll of 1 gives round(0.75) = 1, and a roll of 5 gives
            // round(3.75) = 4.
            int dmg = Math.max(1, Math.round(hero.damageRoll() * 0.75f));
            ch.damage(dmg, hero);
            if (ch.isAlive()) {
                Buff.prolong(ch, Cripple.class, 2f);
            }
        } finally {
            intercepting = false;
        }
    }
}
