package com.obletra.shatteredpixeldungeon.items.armor.glyphs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;

/**
 * Turns the wearer to stone: no evasion at all, but every hit is blunted by the armour's level.
 */
public class Stone extends Armor.Glyph {

	private static ItemSprite.Glowing GREY = new ItemSprite.Glowing(0x222222);

	//true while an evasion value is computed for a test of the glyph itself
	private static boolean testing = false;

	public static boolean testingEvasion() {
		return testing;
	}

	@Override
	public int proc(Armor armor, Char attacker, Char defender, int damage) {
		int level = Math.max(0, armor.buffedLvl());
		//the evasion lost is turned into a reduction of 1 + level/2
		return Math.max(0, damage - (1 + level / 2));
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return GREY;
	}
}
