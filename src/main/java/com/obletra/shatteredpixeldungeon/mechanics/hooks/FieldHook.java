/*
 * Hooks for level and terrain interactions: traps, tall grass, loot from grass, enemy beams, mob
 * movement and the hero phasing through cells. Queries default to false, the chance and delay
 * modifiers return their input, and the move override defaults to PASS.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;

public interface FieldHook extends GameHook {

    default boolean onTrapTrigger(Hero hero, Trap trap, int cell) { return false; }

    default boolean preserveTallGrass(Char ch, int cell) { return false; }

    default float modifyGrassLootChance(Char trampler, GameHooks.GrassLoot loot, float chance) {
        return chance;
    }

    default boolean stopsEnemyBeamAt(Hero hero, int cell) { return false; }

    /**
     * The default PASS return leaves the mob's normal movement in place.
     */
    default GameHooks.MoveOverride onOverrideMobMove(Mob mob, int targetCell, boolean closer) {
        return GameHooks.MoveOverride.PASS;
    }

    default boolean canHeroPhaseThroughCell(Hero hero, int cell) { return false; }

    /**
     * Returns the step delay, which a hook may lengthen or shorten, for a cell the hero phases
     * through.
     */
    default float onHeroPhaseStepCell(Hero hero, int cell, float delay) { return delay; }

    default void onDisplacementInField(Char ch, Object cause) {}
}
