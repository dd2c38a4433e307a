/*
 * Reduces damage taken by 5% for each full 10% of max HP the hero has lost, up to 35%, and shows
 * how much was prevented.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class SilentEnduranceTrait extends Trait implements CombatHook {

    private static final float STEP_HP_LOST = 0.10f;
    private static final float STEP_DR = 0.05f;
    private static final float MAX_DR = 0.35f;

    @Override
    public int icon() {
        return 34;
    }

    @Override
    public int modifyDamageTaken(Hero hero, Object src, int damage) {
        if (!isActive() || hero == null || damage <= 0 || hero.HT <= 0) return damage;

        float lostPercent = 1f - (hero.HP / (float) hero.HT);
        // Losses of 5% of HT or less skip the reduction entirely.
        if (lostPercent <= 0.05f) return damage;

        // Integer math counts whole tenths lost: with HT 50 and HP 32 it gives 18 × 10 / 50 = 3,
        // so a 15% reduction. Losing 70% reaches the 35% cap.
        int intervals = (hero.HT - hero.HP) * Math.round(1f / STEP_HP_LOST) / hero.HT;
        float drPercent = Math.min(MAX_DR, intervals * STEP_DR);

        if (drPercent <= 0f) return damage;
        // At least 1 damage always gets through, and 20 damage at 15% becomes 17.
        int reduced = Math.max(1, Math.round(damage * (1f - drPercent)));
        int mitigated = damage - reduced;

        if (mitigated > 0 && hero.sprite != null) {
            popThrottled(hero);
            hero.sprite.showStatus(0x00FF00, Messages.get(this, "mitigated_status", mitigated));
        }

        return reduced;
    }
}
