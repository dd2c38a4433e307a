/*
 * Hero-side hooks that adjust resistance to an effect class and the multipliers used when an
 * element's intensity or layers are converted; each one returns its input unchanged by default.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

public interface ElementalHook extends GameHook {

    default float modifyResist(Hero hero, Class<?> effectClass, float currentResist) {
        return currentResist;
    }

    default float modifyElementIntensityConversion(Hero hero, String element, Object src, float currentMultiplier) {
        return currentMultiplier;
    }

    default float modifyElementLayerConversion(Hero hero, String element, Object src, float currentMultiplier) {
        return currentMultiplier;
    }
}
