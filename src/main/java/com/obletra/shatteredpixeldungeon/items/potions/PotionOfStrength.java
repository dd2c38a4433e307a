/*
 * Drinking identifies the potion and raises the hero's STR by the amount PotentStrengthTrait
 * gives. It shows that gain over the sprite and logs the resulting strength. Once known, it is
 * worth 50 and gives 10 energy per unit.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.items.traits.PotentStrengthTrait;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class PotionOfStrength extends Potion {

	{
		unique = true;
	}

	@Override
	public void apply(Hero hero) {
		identify();

		int gain = PotentStrengthTrait.strengthPerPotion(hero);
		hero.STR += gain;
		hero.sprite.showStatus(CharSprite.POSITIVE, Messages.get(this, "str", gain));

		// Logs hero.STR(), the method rather than the field, after the raise has been applied.
		GLog.p(Messages.get(this, "msg", hero.STR()));
	}

	@Override
	public int value() {
		return isKnown() ? 50 * quantity : super.value();
	}

	@Override
	public int energyVal() {
		return isKnown() ? 10 * quantity : super.energyVal();
	}
}
