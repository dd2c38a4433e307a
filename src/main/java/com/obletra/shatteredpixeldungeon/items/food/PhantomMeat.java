/*
 * Full-meal food that, after feeding, heals a quarter of max HP, adds a shield of the same size
 * and hides the hero for 20 turns.
 */
package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/** Ghostly meat: fills fully, heals, shields and hides the one who eats it. */
public class PhantomMeat extends Food {

	{
		image = ItemSpriteSheet.OVERPRICED;
		energy = 450f;
	}

	@Override
	protected void satisfy(Hero hero) {
		super.satisfy(hero);
		// Integer division, then a cap: at 30 of 40 HP, 30 + 10 = 40; at 35, 45 is clamped to 40.
		hero.HP = Math.min(hero.HT, hero.HP + hero.HT / 4);
		Buff.affect(hero, Barrier.class).setShield(hero.HT / 4);
		Buff.affect(hero, Invisibility.class, 20f);
	}

	@Override
	public int value() {
		return 30 * quantity;
	}
}
