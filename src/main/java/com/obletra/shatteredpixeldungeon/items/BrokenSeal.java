package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.actors.buffs.ShieldBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Bundle;

/**
 * A seal that can be affixed to armour, carrying one glyph from armour to armour. While the
 * sealed armour is worn, the warrior shield builds up.
 */
public class BrokenSeal extends Item {

	{
		image = ItemSpriteSheet.SEAL;

		unique = true;
		bones = false;
	}

	private Armor.Glyph glyph;

	public boolean canTransferGlyph() {
		return glyph == null || !glyph.curse();
	}

	public Armor.Glyph getGlyph() {
		return glyph;
	}

	public void setGlyph(Armor.Glyph glyph) {
		this.glyph = glyph;
	}

	@Override
	public boolean isUpgradable() {
		return level() == 0;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	private static final String GLYPH = "glyph";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(GLYPH, glyph);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		glyph = (Armor.Glyph) bundle.get(GLYPH);
	}

	/** The shield the sealed armour gives its wearer: it recovers one point every few turns. */
	public static class WarriorShield extends ShieldBuff {

		private Armor armor;
		private float partialShield;

		@Override
		public boolean act() {
			if (armor == null || !(target instanceof Hero) || !armor.isEquipped((Hero) target)) {
				detach();
				return true;
			}

			if (shielding() < maxShield()) {
				partialShield += 1 / 3f;
			}

			while (partialShield >= 1) {
				incShield();
				partialShield--;
			}

			spend(TICK);
			return true;
		}

		public void setArmor(Armor arm) {
			armor = arm;
		}

		public int maxShield() {
			return armor != null ? armor.tier + armor.level() : 0;
		}
	}
}
