package com.obletra.shatteredpixeldungeon.items.armor.glyphs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;

/**
 * Makes the wearer immune to burning: a hit that finds the wearer on fire puts the fire out.
 */
public class Brimstone extends Armor.Glyph {

	private static ItemSprite.Glowing ORANGE = new ItemSprite.Glowing(0xFF4400);

	@Override
	public int proc(Armor armor, Char attacker, Char defender, int damage) {
		Burning burning = defender.buff(Burning.class);
		if (burning != null) {
			burning.detach();
		}
		return damage;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return ORANGE;
	}
}
