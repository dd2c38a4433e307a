/*
 * Drinking identifies the potion, then either cures and heals or, under challenge 4, poisons. heal
 * and cure are public and static, so any Char can receive them without a potion.
 */
package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Healing;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class PotionOfHealing extends Potion {

	@Override
	public void apply(Hero hero) {
		identify();
		// Under challenge 4 healing potions hurt instead of heal.
		if (Dungeon.isChallenged(4)) {
			pharmacophobiaProc(hero);
		} else {
			cure(hero);
			heal(hero);
			GLog.p(Messages.get(this, "heal"));
		}
	}

	/**
	 * For 50 HT: 0.8 × 50 + 14 = 54, cast to int, is passed to Healing with 0.25f and 0, which set
	 * how Healing spreads the amount.
	 */
	public static void heal(Char ch) {
		// Heals 80% of max HP + 14 over time.
		Buff.affect(ch, Healing.class).setHeal((int) (0.8f * ch.HT + 14), 0.25f, 0);
	}

	/**
	 * Runs instead of the cure and heal, so under the challenge no ailments are removed; for 40 HT
	 * the poison is set to 10.
	 */
	public static void pharmacophobiaProc(Hero hero) {
		// The potion poisons: a quarter of max HP, spread over the poison's turns.
		Buff.affect(hero, Poison.class).set(hero.HT / 4f);
		GLog.w(Messages.get(PotionOfHealing.class, "poisoned"));
	}

	/**
	 * Removes exactly seven ailments: poison, cripple, weakness, vertigo, bleeding, blindness and
	 * slow; other buffs stay.
	 */
	public static void cure(Char ch) {
		Buff.detach(ch, Poison.class);
		Buff.detach(ch, Cripple.class);
		Buff.detach(ch, Weakness.class);
		Buff.detach(ch, Vertigo.class);
		Buff.detach(ch, Bleeding.class);
		Buff.detach(ch, Blindness.class);
		Buff.detach(ch, Slow.class);
	}
}
