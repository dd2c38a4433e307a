/*
 * Works like the regular potion, but MindVision lasts PotionOfMindVision.DURATION × 3, which is 60
 * with the shown 20. Observe runs after the buff is attached, so the view updates at once.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MindVision;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfMindVision;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Mind vision for three times as long as the regular potion. */
public class EnhancedPotionOfMindVision extends EnhancedPotion {

	@Override
	public void apply(Hero hero) {
		identify();
		Buff.affect(hero, MindVision.class, PotionOfMindVision.DURATION * 3);
		Dungeon.observe();
		GLog.i(Messages.get(this, "see_mobs"));
	}
}
