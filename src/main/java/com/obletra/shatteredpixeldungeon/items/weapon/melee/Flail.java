/*
 * Tier-4 blunt FlailType weapon with high damage and lower accuracy. Its duelist ability gives the
 * hero a SpinAbilityTracker buff for 3 turns. While that buff is present, accuracyFactor returns
 * positive infinity; otherwise it multiplies MeleeWeapon's accuracy by 0.8.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.FlailType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Flail extends MeleeWeapon {

	{
		image = ItemSpriteSheet.FLAIL;
		hitSound = "sounds/hit_crush.mp3";
		hitSoundPitch = 0.8f;

		tier = 4;

		setDamageTypeId(BLUNT_TYPE);
		addWeaponType(new FlailType());
	}

	@Override
	public int max(int lvl) {
		// At tier 4 this is round(35.0) = 35 plus round(8.0) = 8 per level, so 43 at level 1.
		return Math.round(7f * (tier + 1)) +
				lvl * Math.round(1.6f * (tier + 1));
	}

	@Override
	public float accuracyFactor(Char owner, Char target) {
		//while the spin is up the flail never misses; otherwise it is less accurate
		if (owner.buff(SpinAbilityTracker.class) != null) {
			return Float.POSITIVE_INFINITY;
		}
		// Without the spin, every attack is 20% less accurate than MeleeWeapon's own factor.
		return 0.8f * super.accuracyFactor(owner, target);
	}

	@Override
	protected void duelistAbility(Hero hero, Integer target) {
		beforeAbilityUsed(hero, null);
		// The ability costs one turn and deals no damage itself; its effect is only the buff that
		// accuracyFactor looks for.
		Buff.prolong(hero, SpinAbilityTracker.class, 3f);
		hero.sprite.operate(hero.pos);
		hero.spendAndNext(Actor.TICK);
		afterAbilityUsed(hero);
	}

	/** The spin: while it lasts, the flail's hits never miss. */
	public static class SpinAbilityTracker extends FlavourBuff {

		{
			type = buffType.POSITIVE;
		}
	}
}
