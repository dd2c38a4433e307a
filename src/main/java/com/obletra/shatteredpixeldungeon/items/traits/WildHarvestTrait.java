/*
 * Raises the odds that trampled grass drops seeds and dew, acting as a FieldHook:
 * modifyGrassLootChance scales the base chance only when the trampler is the hero or null, and
 * returns it unchanged for other chars and loot kinds. traitDesc feeds the same multipliers, as
 * whole percentages, to the localized text.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * WILD_HARVEST: 收割本能 — 割草时草地更容易掉种子和露水。
 * <p>
 * 多重效应：{@link #modifyGrassLootChance} 对 SEED 类目 ×2、DEW ×1.5。
 * 仅当 trampler 是 hero / 无 char 时生效，敌人踩草不掉种子。
 */
public class WildHarvestTrait extends Trait implements FieldHook {

    public static final float SEED_MULTIPLIER = 2f;
    public static final float DEW_MULTIPLIER  = 1.5f;

    @Override public int icon() { return 42; }
    @Override public String name() { return Messages.get(this, "name"); }
    @Override public String traitDesc() {
        // Shows full percentages rather than bonuses: 2 becomes 200 and 1.5 becomes 150.
        return Messages.get(this, "desc",
                Math.round(SEED_MULTIPLIER * 100), Math.round(DEW_MULTIPLIER * 100));
    }

    @Override
    public float modifyGrassLootChance(Char trampler, GameHooks.GrassLoot loot, float baseChance) {
        // 不影响敌人 —— 只有 hero / 零 char 路过才算"我方收割"语义
        if (trampler != null && trampler != Dungeon.hero) return baseChance;
        switch (loot) {
            // Example: a base chance of 0.1 becomes 0.2 for seeds and 0.15 for dew. The result is
            // not clamped here, so a base above 0.5 yields a seed chance above 1.
            case SEED: return baseChance * SEED_MULTIPLIER;
            case DEW:  return baseChance * DEW_MULTIPLIER;
            default:   return baseChance;
        }
    }
}
