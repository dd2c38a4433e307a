/*
 * Adds flat evasion to the hero equal to how far strength exceeds the average strength requirement
 * of the worn armor and inner armor, capped at the evasion already accumulated. Example: STR 16
 * with requirements 13 and 15 gives an average of 14 and a difference of 2. A base evasion of 10
 * then gains +2, while a base of 1 gains only +1.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;

public class AgilityTrait extends Trait implements StatProvider {

    @Override public int icon() { return 10; }

    @Override
    public void contributeStats(Char ch, StatType type, StatAccumulator out) {
        if (type != StatType.EVASION) return;
        if (!isActive()) return;
        if (!(ch instanceof Hero hero)) return;
        if (hero.belongings == null) return;

        // 只在已有闪避时生效（闪避为0不生效），通过 baseValue 取当前闪避值来判断
        float currentEvasion = out.baseValue();
        if (currentEvasion <= 0f) return;

        float sumReq = 0f;
        int count = 0;
        if (hero.belongings.armor() != null) {
            sumReq += hero.belongings.armor().STRReq();
            count++;
        }
        if (hero.belongings.innerArmor() != null) {
            sumReq += hero.belongings.innerArmor().STRReq();
            count++;
        }
        // With neither armor slot filled there is nothing to average, so no bonus.
        if (count == 0) return;

        float avgReq = sumReq / count;
        float diff = hero.STR() - avgReq;
        if (diff <= 0f) return;

        // The cap means the bonus can at most double the current evasion.
        float bonus = Math.min(diff, currentEvasion);
        out.addFlat(this, "Agility", bonus);
    }
}
