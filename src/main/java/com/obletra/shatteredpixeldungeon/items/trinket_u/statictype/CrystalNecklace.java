/*
 * Weakens the hero's resistance multipliers while the necklace is equipped. applyResist is a
 * static helper that pulls a damage-reduction factor back toward 1, choosing the strength by
 * element string. modifyResist is the ElementalHook callback and does the same for effect classes,
 * leaving Elements subclasses unchanged so that applyResist handles them. Both use 1 - (1 - base)
 * * factor: a factor of 0.5 halves the protection and 0.8 keeps 80% of it.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfElements;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.ElementalHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/** 被动：其他元素抗性效果削弱 20%，圣光/黑暗抗性削弱 50%。 */
public class CrystalNecklace extends StaticTrinket implements ElementalHook {
    public CrystalNecklace() { image = 6; }
    @Override public void activate(Char ch) {}
    @Override public String desc() { return Messages.get(this, "desc"); }

    // 其他原生元素：抗性削弱 20%
    private static final String[] OTHER_ELEMENTS = {
            "FIRE_ELEMENT", "ICE_ELEMENT", "CORROSION_ELEMENT",
            "ELECTRICITY_ELEMENT", "DISINTEGRATE_ELEMENT"
    };

    /**
     * 对外工具：根据元素标识对一个“减伤系数”做削弱。
     * 计算为 1 - (1 - base) * factor，即把“更强的保护”削弱回来。
     *
     * @param element 元素标识
     * @param base 原系数
     */
    public static float applyResist(String element, float base) {
        if (element == null) return base;
        // 圣光/黑暗/高能 → 抗性 (系数越接近 0 越强) 削弱 50%：强度 = 1 - (1-base)*0.5
        if (element.equals("LIGHT_ELEMENT") || element.equals("DARK_ELEMENT") || element.equals("HIGH_ENERGY_ELEMENT")) {
            // For example, base 0.4 (60% protection) becomes 1 - 0.6 * 0.5 = 0.7, so 30%
            // protection remains.
            return 1f - (1f - base) * 0.5f;
        }
        for (String e : OTHER_ELEMENTS) {
            // For example, base 0.4 becomes 1 - 0.6 * 0.8 = 0.52. Element strings that match
            // neither list fall through and return base unchanged.
            if (e.equals(element)) return 1f - (1f - base) * 0.8f;
        }
        return base;
    }

    /**
     * True only for an Elements instance whose getElement() is the high-energy tag; null or any
     * other type fails the instanceof check and gives false.
     */
    public static boolean isHighEnergy(Object src) {
        return src instanceof com.obletra.shatteredpixeldungeon.elemental.Elements
                && "HIGH_ENERGY_ELEMENT".equals(((com.obletra.shatteredpixeldungeon.elemental.Elements) src).getElement());
    }

    /** 圣光/黑暗系效果来源，抗性额外削弱 50%。 */
    private static final Class<?>[] LIGHT_DARK_SOURCES = {
            com.obletra.shatteredpixeldungeon.actors.mobs.CrystalWisp.LightBeam.class,
            com.obletra.shatteredpixeldungeon.actors.mobs.YogFist.BrightFist.LightBeam.class,
            com.obletra.shatteredpixeldungeon.actors.mobs.Warlock.DarkBolt.class,
            com.obletra.shatteredpixeldungeon.actors.mobs.YogFist.DarkFist.DarkBolt.class,
            com.obletra.shatteredpixeldungeon.items.wands.WandOfPrismaticLight.class,
            com.obletra.shatteredpixeldungeon.items.bombs.HolyBomb.HolyDamage.class
    };

    private static boolean isLightDarkSource(Class<?> cls) {
        for (Class<?> c : LIGHT_DARK_SOURCES) {
            // isAssignableFrom matches the listed class and any subclass of it, so subclasses of
            // these sources are weakened too.
            if (c.isAssignableFrom(cls)) return true;
        }
        return false;
    }

    /** 元素之戒可抵抗的效果来源。 */
    private static boolean isElementRingResist(Class<?> cls) {
        for (Class<?> c : RingOfElements.RESISTS) {
            if (c.isAssignableFrom(cls)) return true;
        }
        return false;
    }

    @Override
    public float modifyResist(Hero hero, Class<?> effectClass, float result) {
        // When the necklace is not equipped or the class is null, the incoming result passes
        // through untouched.
        if (!isEquipped(hero) || effectClass == null) return result;

        // Elements 类效果由 applyResist 处理，这里不再改动
        if (Elements.class.isAssignableFrom(effectClass)) {
            return result;
        }

        // 圣光/黑暗 → 再削弱 50%
        if (isLightDarkSource(effectClass)) {
            // The light/dark check runs before the ring check, so a class in both lists gets only
            // the 50% weakening, never both.
            return 1f - (1f - result) * 0.5f;
        }

        // 抗性元素戒指（其他 5 元素为主）→ 再削弱 20%
        if (isElementRingResist(effectClass)) {
            return 1f - (1f - result) * 0.8f;
        }

        return result;
    }
}
