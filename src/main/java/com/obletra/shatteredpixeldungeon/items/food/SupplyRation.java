package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** A packed stew ration: less filling than a full meal, but it heals a little. */
public class SupplyRation extends Food {

	{
		image = ItemSpriteSheet.OVERPRICED;
		energy = 200f;
	}

	@Override
	protected float eatingTime() {
		return 1f;
	}

	@Override
	protected void satisfy(Hero hero) {
		super.satisfy(hero);
		if (hero.HP < hero.HT) {
			hero.HP = Math.min(hero.HT, hero.HP + 5);
			hero.sprite.emitter().burst(Speck.factory(Speck.HEALING), 1);
		}
	}

	@Override
	public int value() {
		return 10 * quantity;
	}
}
