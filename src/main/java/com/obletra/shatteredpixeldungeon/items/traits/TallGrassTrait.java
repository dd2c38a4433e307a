/*
 * An innate trait that answers the field hook's tall-grass question with true for any hero.
 * Whether grass is kept depends on the hook being consulted for holders of this trait.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class TallGrassTrait extends Trait implements FieldHook {

	@Override
	public boolean innate() {
		return true;
	}

	@Override
	public int icon() {
		return 41;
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
		return hero != null && Trait.hasTrait(hero, TallGrassTrait.class);
	}

	@Override
	public boolean preserveTallGrass(Char ch, int cell) {
		// The cell argument is ignored; only the character's type decides.
		return ch instanceof Hero;
	}
}
