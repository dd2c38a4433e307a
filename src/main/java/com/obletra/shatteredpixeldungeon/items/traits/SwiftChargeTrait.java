/*
 * An innate trait whose only effect here is the static chargeMultiplier. Other code can query it
 * to get 1.5 for a hero holding the trait and 1 for any other character.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class SwiftChargeTrait extends Trait {

	public static final float CHARGE_MULTIPLIER = 1.5f;

	@Override
	public boolean innate() {
		return true;
	}

	@Override
	public int icon() {
		return 47;
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String traitDesc() {
		return Messages.get(this, "desc");
	}

	public static boolean has(Hero hero) {
		return hero != null && Trait.hasTrait(hero, SwiftChargeTrait.class);
	}

	public static float chargeMultiplier(Char ch) {
		// Non-hero characters, null included, get 1, since instanceof is false for null.
		return (ch instanceof Hero && has((Hero) ch)) ? CHARGE_MULTIPLIER : 1f;
	}
}
