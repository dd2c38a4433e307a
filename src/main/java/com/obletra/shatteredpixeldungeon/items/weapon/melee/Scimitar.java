/*
 * A tier 3 slashing melee weapon with the SwordType that attacks 1.25 times as fast and has a
 * lower maximum damage. Its ability needs no target: it grants SwordDance for a fixed 4 turns and
 * costs one turn.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Scimitar extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SCIMITAR;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1.2f;

		tier = 3;
		DLY = 0.8f; //1.25x speed

		setDamageTypeId(SLASH_TYPE);
		addWeaponType(new SwordType());
	}

	@Override
	public int max(int lvl) {
		// Tier 3 gives 4 × 4 = 16 at level 0, plus 4 per level.
		return 4 * (tier + 1) +
				lvl * (tier + 1);
	}

	@Override
	protected void duelistAbility(Hero hero, Integer target) {
		beforeAbilityUsed(hero, null);
		// The duration is fixed at 4 turns and does not scale with level.
		Buff.prolong(hero, SwordDance.class, 4f);
		hero.sprite.operate(hero.pos);
		hero.spendAndNext(Actor.TICK);
		afterAbilityUsed(hero);
	}

	/** The sword dance: the hero attacks faster and evades better while it lasts. */
	public static class SwordDance extends FlavourBuff {

		{
			type = buffType.POSITIVE;
		}
	}
}
