/*
 * A tier 3 piercing melee weapon with the Fist type that attacks twice as fast but has a low
 * maximum damage. ComboStrikeTracker counts consecutive hits and detaches itself after DURATION
 * turns without a new hit.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Fist;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.Bundle;

public class Sai extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SAI;
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 1.3f;

		tier = 3;
		DLY = 0.5f; //2x speed

		setDamageTypeId(PIERCE_TYPE);
		addWeaponType(new Fist());
	}

	@Override
	public int max(int lvl) {
		// Tier 3 gives round(2.5 × 4) = 10 at level 0, plus round(0.5 × 4) = 2 per level.
		return Math.round(2.5f * (tier + 1)) +
				lvl * Math.round(0.5f * (tier + 1));
	}

	/** Counts the hero's consecutive hits; it fades after some turns without one. */
	public static class ComboStrikeTracker extends Buff {

		{
			type = buffType.POSITIVE;
		}

		/**
		 * The number of turns without a hit before the tracker detaches.
		 */
		public static final int DURATION = 5;

		public int hits = 0;
		private float left = DURATION;

		/**
		 * Each hit resets the countdown to the full 5 turns.
		 */
		public void addHit() {
			hits++;
			left = DURATION;
		}

		@Override
		public boolean act() {
			// One tick is taken off each turn, so the tracker detaches after 5 turns with no hit.
			// A tracker added later is a new instance whose count starts at 0.
			left -= TICK;
			if (left <= 0) {
				detach();
			}
			spend(TICK);
			return true;
		}

		private static final String HITS = "hits";
		private static final String LEFT = "left";

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			// The remaining time is saved with the count, so a reload resumes the same countdown.
			bundle.put(HITS, hits);
			bundle.put(LEFT, left);
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			hits = bundle.getInt(HITS);
			left = bundle.getFloat(LEFT);
		}
	}
}
