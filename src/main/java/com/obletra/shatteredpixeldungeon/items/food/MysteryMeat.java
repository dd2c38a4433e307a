/*
 * Raw meat that feeds like any food, then rolls one of five outcomes, four harmful: burning, 2
 * turns of roots, poison, or 4 turns of cripple. effect is public and static, so it can be called
 * without an instance.
 */
package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

/** Raw meat of unknown origin: little energy, and eating it raw may go badly. */
public class MysteryMeat extends Food {

	{
		image = ItemSpriteSheet.OVERPRICED;
		energy = 100f;
	}

	@Override
	protected void satisfy(Hero hero) {
		super.satisfy(hero);
		effect(hero);
	}

	public static void effect(Hero hero) {
		// Random.Int(5) gives 0 to 4, so each harm has a one-in-five chance, and 4 falls to
		// default.
		switch (Random.Int(5)) {
			case 0:
				GLog.w(Messages.get(MysteryMeat.class, "hot"));
				Buff.affect(hero, Burning.class).reignite(hero);
				break;
			case 1:
				GLog.w(Messages.get(MysteryMeat.class, "legs"));
				Buff.prolong(hero, Roots.class, 2f);
				break;
			case 2:
				GLog.w(Messages.get(MysteryMeat.class, "not_well"));
				// Poison is set to a fifth of max HP as a float: 50 HT gives 10.
				Buff.affect(hero, Poison.class).set(hero.HT / 5f);
				break;
			case 3:
				GLog.w(Messages.get(MysteryMeat.class, "stuffed"));
				Buff.prolong(hero, Cripple.class, 4f);
				break;
			default:
				// Nothing happens this time.
				break;
		}
	}

	@Override
	public int value() {
		return 5 * quantity;
	}
}
