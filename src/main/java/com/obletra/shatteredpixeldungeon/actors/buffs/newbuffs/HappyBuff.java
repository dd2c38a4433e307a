/*
 * A timed positive buff whose only effect runs through StatProvider. Its text shows the remaining
 * turns through dispTurns.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

/** 获得后，持有者的治疗倍率翻倍。 */
public class HappyBuff extends FlavourBuff implements StatProvider {
    public HappyBuff() {
        type = buffType.POSITIVE;
        announced = true;
    }

    @Override
    public void contributeStats(Char ch, StatType type, StatAccumulator out) {
        // Queries about other chars or other stats add nothing, so the factor applies only to the
        // holder's healing.
        if (type == StatType.HEALING_MULTIPLIER && ch == target) {
            out.addMultiplier(this, "Happy", 2f);
        }
    }

    @Override
    public int icon() {
        return 44;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 62);
    }

	@Override
	public String toString() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc", dispTurns());
	}
}
