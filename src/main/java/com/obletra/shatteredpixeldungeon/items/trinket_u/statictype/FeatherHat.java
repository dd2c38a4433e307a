/*
 * While equipped, triples Levitation duration and cuts fall damage to 20% through two hooks: one
 * for Chasm damage sources and one for bleed-fall damage. The static helpers equipped and
 * crippleDuration let other code check for the hat and scale a cripple duration without going
 * through a hook.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * Trinket [羽毛帽子]: passive hooks.
 *  - 漂浮（Levitation）效果时长 x3
 *  - 跌落伤害减 80%（Chasm / BleedFall）
 */
public class FeatherHat extends StaticTrinket implements CombatHook, WorldAndDropHook {

    public FeatherHat() { image = 4; }

    @Override public void activate(Char ch) {}
    @Override public String desc() { return Messages.get(this, "desc"); }

    /** 跌落减伤系数：命中时伤害 * FALL_FACTOR（即减 80%）。 */
    public static final float FALL_FACTOR = 0.2f;

    /** 判断 hero 是否穿戴羽毛帽子。 */
    public static boolean equipped(Hero hero) {
        // A null hero, null belongings or a null trinket list all count as not equipped.
        if (hero == null || hero.belongings == null || hero.belongings.equippedTrinkets == null) return false;
        for (Object t : hero.belongings.equippedTrinkets) {
            if (t instanceof FeatherHat) return true;
        }
        return false;
    }

    /** 工具：根据穿戴情况缩短 cripple 时长。 */
    public static float crippleDuration(float base, boolean equipped) {
        // Uses the same 0.2 as FALL_FACTOR; for example, a base of 10 becomes 2.
        return equipped ? base * 0.2f : base;
    }

    /** Levitation 持续时间 x3。 */
    @Override
    public float modifyBuffDuration(Hero hero, Class<? extends Buff> cls, float current) {
        if (!isEquipped(hero)) return current;
        // This is an exact class comparison, so Levitation subclasses are not extended. For
        // example, 10 turns becomes 30.
        if (cls == Levitation.class) return current * 3f;
        return current;
    }

    /** 掉坑伤害 x0.2 → 减 80%。只对 Chasm 源生效。 */
    @Override
    public int modifyDamageTaken(Hero hero, Object src, int dmg) {
        if (!isEquipped(hero) || !(src instanceof Chasm)) return dmg;
        // The result is rounded: 12 damage gives 2.4, which rounds to 2, and 2 damage gives 0.4,
        // which rounds to 0, so small falls can deal nothing.
        return Math.round(dmg * FALL_FACTOR);
    }

    /** BleedFall：同样 80% 减免。 */
    @Override public int modifyBleedFallDamage(Hero hero, int dmg) {
        if (!isEquipped(hero)) return dmg;
        return Math.round(dmg * FALL_FACTOR);
    }
}
