/*
 * Strengthens wand use at close range. Spell damage against a target within distance 2 of the hero
 * is scaled by 1.45. The first wand hit of a cast at that range also pushes every adjacent enemy
 * one cell away from the hero. onWandCast resets the once-per-cast flag, so it must run before the
 * hits of each cast; otherwise the flag stays set and no later shockwave fires.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

public class ArcaneFocusTrait extends Trait implements CombatHook, WandHook {

    @Override public int icon() { return 26; }

    // 每次施法只触发一次冲击波（避免多目标法术重复叠加）
    private boolean triggeredShockwaveThisTurn = false;

    @Override
    public void onWandCast(Hero hero, Wand wand) {
        triggeredShockwaveThisTurn = false;
    }

    @Override
    public void onWandHit(Hero hero, Wand wand, Char defender, int damage) {
        if (!isActive() || hero == null || defender == null || Dungeon.level == null) return;

        // Range is inclusive: a target exactly 2 cells away still triggers the shockwave.
        if (Dungeon.level.distance(hero.pos, defender.pos) <= 2) {
            if (!triggeredShockwaveThisTurn) {
                triggeredShockwaveThisTurn = true;

                if (hero.sprite != null) {
                    pop(hero);
                }

                Sample.INSTANCE.play(Assets.Sounds.BLAST);
                CellEmitter.center(hero.pos).burst(Speck.factory(101), 8);

                // The shockwave is centred on the hero, not on the struck target; the target
                // itself is pushed only if it is adjacent to the hero.
                for (int n : PathFinder.NEIGHBOURS8) {
                    int c = hero.pos + n;
                    Char ch = Actor.findChar(c);
                    if (ch != null && ch != hero && ch.isAlive() && ch.alignment == Char.Alignment.ENEMY) {
                        // 将相邻敌人沿远离英雄的方向推开 1 格
                        Ballistica trajectory = new Ballistica(
                                ch.pos,
                                ch.pos + (ch.pos - hero.pos),
                                Ballistica.MAGIC_BOLT
                        );
                        // The aim cell is the enemy's cell plus the hero-to-enemy offset, which
                        // continues the line outward. For example, with the hero at h and the
                        // enemy at h+1, the aim is h+2, and the enemy is thrown one cell along
                        // that line.
                        WandOfBlastWave.throwChar(ch, trajectory, 1, true, false, hero);
                    }
                }
            }
        }
    }

    @Override
    public int modifySpellDamage(Hero hero, Wand wand, Char target, int damage) {
        // 仅近距离（2 格内）法术伤害提升
        if (!isActive() || target == null || Dungeon.level == null) return damage;
        if (Dungeon.level.distance(hero.pos, target.pos) <= 2) {
            // Worked numbers: 10 becomes 14.5, which rounds to 15, and 7 becomes 10.15, which
            // rounds to 10.
            return Math.round(damage * 1.45f);
        }
        return damage;
    }
}
