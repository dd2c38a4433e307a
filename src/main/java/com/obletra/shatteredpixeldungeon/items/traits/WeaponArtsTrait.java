/*
 * An innate trait. It overrides only innate, icon, name and description, and it exposes has() so
 * other code can test whether the hero holds it.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * 武器秘技 (weapon-arts): an innate trait.
 */
public class WeaponArtsTrait extends Trait {

	@Override
	public boolean innate() {
		return true;
	}

	@Override
	public int icon() {
		return 45;
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String traitDesc() {
		return Messages.get(this, "desc");
	}

	/** True if the hero carries this trait. */
	public static boolean has(Hero hero) {
		// A null hero gives false without calling hasTrait.
		return hero != null && Trait.hasTrait(hero, WeaponArtsTrait.class);
	}
}
