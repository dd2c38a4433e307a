package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

/**
 * What is laid on a piece of gear, an armour's glyph or a weapon's enchantment: a good one or a
 * curse. Its name wraps the gear's name, and the gear glows with it once it is known.
 */
public abstract class GearEffect implements Bundlable {

	//the message key that names a good effect of this kind ("glyph", "enchant")
	protected abstract String kindKey();

	public String name() {
		if (!curse()) {
			return name(Messages.get(this, kindKey()));
		} else {
			return name(Messages.get(Item.class, "curse"));
		}
	}

	public String name(String gearName) {
		return Messages.get(this, "name", gearName);
	}

	public String desc() {
		return Messages.get(this, "desc");
	}

	public boolean curse() {
		return false;
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
	}

	@Override
	public void storeInBundle(Bundle bundle) {
	}

	public abstract ItemSprite.Glowing glowing();

	//the glow of gear that bears the effect: none for no effect, or for a curse not yet known
	public static ItemSprite.Glowing glowingOf(GearEffect effect, boolean cursedKnown) {
		return effect != null && (cursedKnown || !effect.curse()) ? effect.glowing() : null;
	}
}
