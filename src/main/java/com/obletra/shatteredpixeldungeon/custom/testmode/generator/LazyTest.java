/*
 * Hands over every class listed in the potion, scroll, stone, seed and food categories as an
 * identified stack of AMOUNT, then logs how many stacks it gave. Each stack goes through handOver,
 * so anything the hero cannot carry is dropped at their feet.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Reflection;

/**
 * The lazy kit: one use gives a few of every potion, scroll, stone and seed and some food, with
 * no window to fill in.
 */
public class LazyTest extends TestGenerator {

	/**
	 * Stack size given of each class.
	 */
	private static final int AMOUNT = 5;

	{
		image = ItemSpriteSheet.BACKPACK;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (!action.equals(AC_GIVE)) return;

		Generator.Category[] kit = {
				Generator.Category.POTION, Generator.Category.SCROLL,
				Generator.Category.STONE, Generator.Category.SEED, Generator.Category.FOOD};
		int given = 0;
		for (Generator.Category cat : kit) {
			// One stack per listed class, so the count logged is the number of classes built, not
			// the number of items.
			for (Class<?> cls : cat.classes) {
				Item item = (Item) Reflection.newInstance(cls);
				// A class that reflection cannot build is skipped and not counted.
				if (item == null) continue;
				item.quantity(AMOUNT).identify();
				handOver(item);
				given++;
			}
		}
		GLog.p(Messages.get(LazyTest.class, "given", given));
	}
}
