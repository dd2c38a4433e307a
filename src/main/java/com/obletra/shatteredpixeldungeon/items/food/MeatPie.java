package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A big baked meal: fills the hero completely and more. */
public class MeatPie extends Food {

	{
		image = ItemSpriteSheet.OVERPRICED;
		energy = 450f;
	}

	@Override
	protected void satisfy(Hero hero) {
		super.satisfy(hero);
		// The heaviest meal also stops any lingering starvation at once.
		Buff.affect(hero, Hunger.class).satisfy(Hunger.STARVING);
	}

	@Override
	public int value() {
		return 40 * quantity;
	}
}
