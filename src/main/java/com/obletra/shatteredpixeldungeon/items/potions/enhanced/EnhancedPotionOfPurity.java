package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.BlobImmunity;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ResistBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfPurity;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Drunk: gas immunity plus three stacks of resistance that each cancel one debuff. Thrown: clears
 * gases over twice the regular distance.
 */
public class EnhancedPotionOfPurity extends EnhancedPotion {

	@Override
	public void apply(Hero hero) {
		identify();
		Buff.prolong(hero, BlobImmunity.class, 20f);
		ResistBuff.gain(hero, 3);
		GLog.i(Messages.get(this, "protected"));
	}

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (Dungeon.level.heroFOV[cell]) identify();
		PotionOfPurity.purify(cell, PotionOfPurity.DISTANCE * 2);
	}
}
