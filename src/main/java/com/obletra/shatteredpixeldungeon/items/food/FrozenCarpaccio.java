/*
 * Frozen meat that feeds like any food, then rolls one of four outcomes: 10 turns of invisibility,
 * a shield, a heal, or only a message. effect is public and static, so it can be called without
 * eating an instance.
 */
package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

/** Mystery meat frozen thin: safe, and it gives a small random boon. */
public class FrozenCarpaccio extends Food {

	{
		image = ItemSpriteSheet.OVERPRICED;
		energy = 150f;
	}

	@Override
	protected void satisfy(Hero hero) {
		super.satisfy(hero);
		effect(hero);
	}

	public static void effect(Hero hero) {
		// Random.Int(4) gives 0 to 3, so each outcome has a one-in-four chance, and 3 falls to
		// default, which only logs.
		switch (Random.Int(4)) {
			case 0:
				GLog.i(Messages.get(FrozenCarpaccio.class, "invis"));
				Buff.affect(hero, Invisibility.class, 10f);
				break;
			case 1:
				GLog.i(Messages.get(FrozenCarpaccio.class, "hard"));
				// A shield of a quarter of max HP by integer division: 50 HT gives 12.
				Buff.affect(hero, Barrier.class).setShield(hero.HT / 4);
				break;
			case 2:
				GLog.i(Messages.get(FrozenCarpaccio.class, "refresh"));
				// At full HP neither the heal nor the sparkle happens, though the message has
				// already printed.
				if (hero.HP < hero.HT) {
					// Heals a quarter of max HP, capped at max: at 45 of 50 HP, 45 + 12 = 57 is
					// clamped to 50.
					hero.HP = Math.min(hero.HT, hero.HP + hero.HT / 4);
					hero.sprite.emitter().burst(Speck.factory(Speck.HEALING), 1);
				}
				break;
			default:
				GLog.i(Messages.get(FrozenCarpaccio.class, "better"));
				break;
		}
	}

	@Override
	public int value() {
		return 10 * quantity;
	}
}
