/*
 * Tier-4 piercing melee weapon of the CrossbowType. Its duelist ability gives the hero a
 * ChargedShot buff for 3 turns. While the owner has that buff, accuracyFactor returns positive
 * infinity; otherwise the MeleeWeapon accuracy applies unchanged.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.CrossbowType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Crossbow extends MeleeWeapon {

	{
		image = ItemSpriteSheet.CROSSBOW;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1f;

		tier = 4;

		setDamageTypeId(PIERCE_TYPE);
		addWeaponType(new CrossbowType());
	}

	@Override
	public float accuracyFactor(Char owner, Char target) {
		//a charged shot never misses
		if (owner.buff(ChargedShot.class) != null) {
			return Float.POSITIVE_INFINITY;
		}
		return super.accuracyFactor(owner, target);
	}

	@Override
	protected void duelistAbility(Hero hero, Integer target) {
		// The buff is set between beforeAbilityUsed and afterAbilityUsed, and the one-tick spend
		// comes before the closing hook. The ability deals no damage itself; its value is the buff
		// that accuracyFactor checks for.
		beforeAbilityUsed(hero, null);
		Buff.prolong(hero, ChargedShot.class, 3f);
		hero.sprite.operate(hero.pos);
		hero.spendAndNext(Actor.TICK);
		afterAbilityUsed(hero);
	}

	/** A charged shot: the hero's attacks cannot miss while it lasts. */
	public static class ChargedShot extends FlavourBuff {

		{
			type = buffType.POSITIVE;
		}
	}
}
