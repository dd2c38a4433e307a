/*
 * Drinking delegates to a new, anonymized potion picked uniformly from DRINK_EFFECTS, and
 * shattering delegates to one from THROW_EFFECTS. Each call builds a fresh instance, so
 * consecutive uses are independent random draws. The brew itself contributes no effect of its own.
 */
package com.obletra.shatteredpixeldungeon.items.potions.brews;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfFrost;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHaste;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfInvisibility;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLevitation;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLiquidFlame;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfMindVision;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfParalyticGas;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfPurity;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfToxicGas;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

/**
 * An unpredictable brew: drunk, it acts as a random helpful potion; thrown, as a random harmful
 * one.
 */
public class UnstableBrew extends Brew {

	/**
	 * Six candidates, so each helpful effect has a 1 in 6 chance per drink.
	 */
	private static final Class<?>[] DRINK_EFFECTS = {
			PotionOfHealing.class, PotionOfHaste.class, PotionOfInvisibility.class,
			PotionOfLevitation.class, PotionOfMindVision.class, PotionOfPurity.class
	};

	/**
	 * Four candidates, so each harmful effect has a 1 in 4 chance per shatter.
	 */
	private static final Class<?>[] THROW_EFFECTS = {
			PotionOfToxicGas.class, PotionOfParalyticGas.class, PotionOfLiquidFlame.class,
			PotionOfFrost.class
	};

	{
		image = ItemSpriteSheet.BREW_AQUA;
	}

	/**
	 * Instantiates reflectively, so every class listed in the arrays must be a Potion subclass
	 * that can be built with no arguments, or the cast and creation fail.
	 */
	private static Potion pick(Class<?>[] from) {
		Potion p = (Potion) Reflection.newInstance(Random.element(from));
		// The picked potion is anonymized before use; for example, ExoticPotion.isKnown treats an
		// anonymous potion as known.
		p.anonymize();
		return p;
	}

	@Override
	public void apply(Hero hero) {
		// The brew's own drink effect is replaced entirely by the picked potion's apply.
		pick(DRINK_EFFECTS).apply(hero);
	}

	@Override
	public void shatter(int cell) {
		// There is no super.shatter call here; the picked potion's own shatter runs instead and
		// handles its effects.
		pick(THROW_EFFECTS).shatter(cell);
	}
}
