/*
 * Drinking adds the trait's permanent gain to STR, then sets a StrengthBuff of SURGE for
 * SURGE_TURNS. The status text adds both amounts, so a gain of 1 shows 3, while the log reports
 * hero.STR().
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StrengthBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.traits.PotentStrengthTrait;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** One point of strength for good, and a surge of two more for a while. */
public class EnhancedPotionOfStrength extends EnhancedPotion {

	public static final int SURGE = 2;
	public static final float SURGE_TURNS = 50f;

	{
		unique = true;
	}

	@Override
	public void apply(Hero hero) {
		identify();
		int gain = PotentStrengthTrait.strengthPerPotion(hero);
		hero.STR += gain;
		// The surge is held in the buff rather than added to the STR field, keeping it apart from
		// the permanent gain.
		Buff.affect(hero, StrengthBuff.class).set(SURGE, SURGE_TURNS);
		hero.sprite.showStatus(CharSprite.POSITIVE, Messages.get(this, "str", gain + SURGE));
		GLog.p(Messages.get(this, "msg", hero.STR()));
	}
}
