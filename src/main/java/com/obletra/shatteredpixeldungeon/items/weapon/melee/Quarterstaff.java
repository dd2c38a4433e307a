/*
 * A tier 2 blunt melee weapon with the Blunt type. Its ability needs no target: it grants
 * DefensiveStance for 3 plus the boosted level turns and costs one turn.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Blunt;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Quarterstaff extends MeleeWeapon {

	{
		image = ItemSpriteSheet.QUARTERSTAFF;
		hitSound = "sounds/hit_crush.mp3";
		hitSoundPitch = 1f;

		tier = 2;

		setDamageTypeId(BLUNT_TYPE);
		addWeaponType(new Blunt());
	}

	@Override
	protected void duelistAbility(Hero hero, Integer target) {
		// No target is passed, since the ability affects only the hero.
		beforeAbilityUsed(hero, null);
		// At +2 the stance lasts 3 + 2 = 5 turns.
		Buff.prolong(hero, DefensiveStance.class, 3f + buffedLvl());
		hero.sprite.operate(hero.pos);
		hero.spendAndNext(Actor.TICK);
		afterAbilityUsed(hero);
	}

	/** A defensive stance that triples the hero's evasion while it lasts. */
	public static class DefensiveStance extends FlavourBuff {

		{
			type = buffType.POSITIVE;
		}
	}
}
