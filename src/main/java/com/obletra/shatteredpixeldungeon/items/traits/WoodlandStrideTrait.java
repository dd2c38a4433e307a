/*
 * Gives the hero extra evasion while standing in tall grass and, as a FieldHook, asks that tall
 * grass the hero walks through stay standing. contributeStats is called per stat type and adds one
 * multiplier to the EVASION accumulator only when the trait is active, the owner is a Hero, a
 * level is loaded and the hero's cell holds high or furrowed grass.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * WOODLAND_STRIDE: 林行轻步 — 草地中回避率 ×1.25。
 * <p>
 * 同时通过 {@link FieldHook#preserveTallGrass} 在 hero 路过时阻止草地被清除，
 * 但不影响敌人踩。
 */
public class WoodlandStrideTrait extends Trait implements FieldHook, StatProvider {

    public static final float EVASION_MULTIPLIER = 1.25f;

    @Override public int icon() { return 41; }
    @Override public String name() { return Messages.get(this, "name"); }
    @Override public String traitDesc() {
        // Shows the bonus rather than the factor, so 1.25 becomes 25.
        return Messages.get(this, "desc", Math.round((EVASION_MULTIPLIER - 1f) * 100));
    }

    public static boolean isTallGrass(int terrain) {
        return terrain == Terrain.HIGH_GRASS || terrain == Terrain.FURROWED_GRASS;
    }

    @Override
    public boolean preserveTallGrass(Char trampler, int cell) {
        // Only a Hero keeps the grass; other chars return false, and so does a null trampler,
        // since instanceof is false for null.
        return trampler instanceof Hero;
    }

    @Override
    public void contributeStats(Char owner, StatType type, StatAccumulator acc) {
        if (type != StatType.EVASION || !isActive()) return;
        if (!(owner instanceof Hero)) return;
        if (Dungeon.level == null) return;
        Hero h = (Hero) owner;
        // 防御：hero 的 pos 不在地图范围内时直接跳过。
        if (h.pos < 0 || h.pos >= Dungeon.level.length()) return;
        if (!isTallGrass(Dungeon.level.map[h.pos])) return;
        // Added as a multiplier keyed by this trait and label, not as a flat evasion bonus.
        acc.addMultiplier(this, "WoodlandStride", EVASION_MULTIPLIER);
    }
}
