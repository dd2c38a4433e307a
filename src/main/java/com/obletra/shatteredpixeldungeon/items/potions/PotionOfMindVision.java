/*
 * Drinking identifies the potion and attaches MindVision to the hero for DURATION (20). It then
 * calls Dungeon.observe, so the view is recomputed with the buff already in place, and logs the
 * see_mobs message.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MindVision;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class PotionOfMindVision extends Potion {

	public static final float DURATION = 20f;

	@Override
	public void apply(Hero hero) {
		identify();
		Buff.affect(hero, MindVision.class, DURATION);
		Dungeon.observe();
		GLog.i(Messages.get(this, "see_mobs"));
	}
}
