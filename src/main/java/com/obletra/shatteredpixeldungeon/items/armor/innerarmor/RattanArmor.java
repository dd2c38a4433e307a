/*
 * Tier 2 inner armor whose reduction varies by damage type: weaker against blunt and stronger
 * against pierce. Fire hits while it is worn deal extra damage and cost 10 durability.
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.levels.traps.BurningTrap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;

public class RattanArmor extends InnerArmor implements CombatHook {

	{
		image = InnerArmorSpriteSheet.RATTAN_ARMOR;
		minDR = 6;
		maxDR = 10;
		durability = 150f;
		maxDurability = 150f;
	}

	public RattanArmor() {
		super(2);
	}

	@Override
	public float getDefenseMultiplier(DamageType type) {
		switch (type) {
			case BLUNT:  return 0.8f;
			case SLASH:
			case SLICE:  return 1.1f;
			case PIERCE: return 1.4f;
			case OTHER:
			default:     return 1.0f;
		}
	}

	@Override
	public int modifyDamageTaken(Hero hero, Object src, int damage) {
		if (isEquipped(hero) && damage > 0 && isFireSource(src)) {
			// Adds half the damage, at least 1: 3 becomes 5, and 1 becomes 2.
			int extraDamage = Math.max(1, Math.round(damage * 0.5f));
			takeDurabilityDamage(10f);
			return damage + extraDamage;
		}
		return damage;
	}

	private boolean isFireSource(Object src) {
		if (src == null) {
			return false;
		}
		if (src instanceof Burning
				|| src instanceof Fire
				|| src instanceof BurningTrap) {
			return true;
		}
		// Classes outside the three checked count as fire when their simple name contains fire,
		// flame or burn, in any case.
		String name = src.getClass().getSimpleName().toLowerCase();
		return name.contains("fire") || name.contains("flame") || name.contains("burn");
	}
}
