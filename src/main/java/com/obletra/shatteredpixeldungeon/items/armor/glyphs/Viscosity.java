package com.obletra.shatteredpixeldungeon.items.armor.glyphs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * Part of each hit is not taken at once but deferred: the wearer takes it a little each turn.
 */
public class Viscosity extends Armor.Glyph {

	private static ItemSprite.Glowing PURPLE = new ItemSprite.Glowing(0x8844CC);

	@Override
	public int proc(Armor armor, Char attacker, Char defender, int damage) {

		if (damage <= 0) return damage;

		int level = Math.max(0, armor.buffedLvl());

		// lvl 0 - 15%
		// lvl 1 ~ 19%
		// lvl 2 ~ 23%
		float percent = (level + 3) / (float) (level + 20);
		int deferred = Math.round(damage * percent);
		if (deferred <= 0 && Random.Float() < percent) deferred = 1;
		if (deferred <= 0) return damage;

		Buff.affect(defender, DeferedDamage.class).prolong(deferred);

		return damage - deferred;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return PURPLE;
	}

	/** The damage held back by the glyph, dealt to the wearer a part at a time. */
	public static class DeferedDamage extends Buff {

		{
			type = buffType.NEGATIVE;
		}

		protected int damage = 0;

		private static final String DAMAGE = "damage";

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put(DAMAGE, damage);
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			damage = bundle.getInt(DAMAGE);
		}

		public void prolong(int damage) {
			this.damage += damage;
		}

		@Override
		public boolean act() {
			if (target.isAlive()) {

				int damageThisTick = Math.max(1, (int) (damage * 0.1f));
				target.damage(damageThisTick, this);
				damage -= damageThisTick;

				if (damage <= 0) {
					detach();
				}

				spend(TICK);
			} else {
				detach();
			}

			return true;
		}
	}
}
