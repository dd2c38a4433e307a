package com.obletra.shatteredpixeldungeon.items.armor.glyphs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.MagneticWand;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfGravity;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfRepulsion;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.Random;

import java.util.HashSet;

/**
 * Wards against magic: damage from the sources in RESISTS is reduced by a roll that grows with the
 * armour's level.
 */
public class AntiMagic extends Armor.Glyph {

	private static ItemSprite.Glowing TEAL = new ItemSprite.Glowing(0x88EEFF);

	//the magic damage sources this glyph resists
	public static final HashSet<Class> RESISTS = new HashSet<>();

	static {
		RESISTS.add(MagneticWand.class);
		RESISTS.add(WandOfGravity.class);
		RESISTS.add(WandOfRepulsion.class);
	}

	@Override
	public int proc(Armor armor, Char attacker, Char defender, int damage) {
		//the reduction applies to magic damage, see drRoll
		return damage;
	}

	//damage blocked from a magic source: from level to 3 + 1.5 * level
	public static int drRoll(Char ch, int level) {
		level = Math.max(0, level);
		return Random.NormalIntRange(level, Math.round(3f + 1.5f * level));
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return TEAL;
	}
}
