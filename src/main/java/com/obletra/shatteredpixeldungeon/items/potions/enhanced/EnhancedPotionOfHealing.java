/*
 * Drinking identifies the potion first, so even the challenge path reveals it. Under challenge 4
 * only pharmacophobiaProc runs and nothing heals. Otherwise it cures and heals as the regular
 * potion does, then sets a VitalRegeneration pool of HT / 2; HT 45 gives 22 by integer division.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.VitalRegeneration;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Heals like a healing potion, then keeps regenerating from a pool of half the drinker's max HP. */
public class EnhancedPotionOfHealing extends EnhancedPotion {

	@Override
	public void apply(Hero hero) {
		identify();
		if (Dungeon.isChallenged(4)) {
			PotionOfHealing.pharmacophobiaProc(hero);
			return;
		}
		PotionOfHealing.cure(hero);
		PotionOfHealing.heal(hero);
		Buff.affect(hero, VitalRegeneration.class).set(hero.HT / 2);
		GLog.p(Messages.get(this, "heal"));
	}
}
