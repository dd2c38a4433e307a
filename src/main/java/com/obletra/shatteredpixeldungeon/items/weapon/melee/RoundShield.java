/*
 * A tier 3 blunt melee weapon with no weapon types, a reduced damage range and a level-scaled
 * defense factor. Its ability needs no target: it grants the GuardTracker buff for a fixed 5 turns
 * and costs one turn.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Bundle;

public class RoundShield extends MeleeWeapon {

	{
		image = ItemSpriteSheet.ROUND_SHIELD;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1f;

		tier = 3;

		setDamageTypeId(BLUNT_TYPE);
	}

	@Override
	public int max(int lvl) {
		// Tier 3 gives round(3 × 4) = 12 at level 0, plus tier − 1 = 2 per level.
		return Math.round(3f * (tier + 1)) +
				lvl * (tier - 1);
	}

	@Override
	public int defenseFactor(Char owner) {
		// 4 at +0, rising by one for each boosted level.
		return 4 + buffedLvl();
	}

	@Override
	protected void duelistAbility(Hero hero, Integer target) {
		beforeAbilityUsed(hero, null);
		// The duration is fixed and does not scale with level.
		Buff.prolong(hero, GuardTracker.class, 5f);
		hero.sprite.operate(hero.pos);
		hero.spendAndNext(Actor.TICK);
		afterAbilityUsed(hero);
	}

	/** The guard stance: attacks against the hero are blocked while it lasts. */
	public static class GuardTracker extends FlavourBuff {

		{
			type = buffType.POSITIVE;
		}

		/**
		 * Saved and restored with the buff, so its value survives a reload.
		 */
		public boolean hasBlocked = false;

		private static final String BLOCKED = "blocked";

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put(BLOCKED, hasBlocked);
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			hasBlocked = bundle.getBoolean(BLOCKED);
		}
	}
}
