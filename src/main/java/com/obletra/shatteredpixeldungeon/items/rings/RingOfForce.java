package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.actors.buffs.MonkEnergy;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.watabou.utils.Random;

/**
 * Strengthens blows: unarmed hits deal damage set by the ring's bonus and the hero's strength,
 * and armed melee hits gain a small extra roll.
 */
public class RingOfForce extends Ring {

	@Override
	protected RingBuff buff() {
		return new Force();
	}

	/** True when the hero attacks without a weapon, or uses an unarmed technique while holding one. */
	public static boolean fightingUnarmed(Hero hero) {
		return hero.belongings.attackingWeapon() == null
				|| hero.buff(MonkEnergy.MonkAbility.UnarmedAbilityTracker.class) != null;
	}

	/** Unarmed techniques made while holding a weapon keep that weapon's augment. */
	public static boolean unarmedGetsWeaponAugment(Hero hero) {
		return hero.belongings.attackingWeapon() instanceof Weapon && fightingUnarmed(hero);
	}

	/** Unarmed techniques made while holding a weapon also carry its enchantment. */
	public static boolean unarmedGetsWeaponEnchantment(Hero hero) {
		return unarmedGetsWeaponAugment(hero);
	}

	/** Damage tier from strength: 1 at 10 STR, +1 per 2 STR above, at most 5. */
	private static int tier(Hero hero) {
		return Math.max(1, Math.min(5, (hero.STR() - 8) / 2));
	}

	public static int min(int lvl, int tier) {
		return Math.max(0, tier + lvl);
	}

	public static int max(int lvl, int tier) {
		return Math.max(min(lvl, tier), 3 * tier + 2 + 3 * lvl);
	}

	/** Least unarmed damage: without the ring 1; each bonus level and strength tier raise it. */
	public static int minDamage(Hero hero) {
		if (hero.buff(Force.class) == null) return 1;
		return min(getBuffedBonus(hero, Force.class), tier(hero));
	}

	/** Most unarmed damage: without the ring 1 + strength tier. */
	public static int maxDamage(Hero hero) {
		if (hero.buff(Force.class) == null) return Math.max(2, tier(hero) + 1);
		return max(getBuffedBonus(hero, Force.class), tier(hero));
	}

	public static int damageRoll(Hero hero) {
		return Random.NormalIntRange(minDamage(hero), maxDamage(hero));
	}

	/** Flat extra damage on armed melee hits: the ring bonus (a curse takes some away). */
	public static int armedDamageBonus(Hero hero) {
		return getBuffedBonus(hero, Force.class);
	}

	public class Force extends RingBuff {
	}
}
