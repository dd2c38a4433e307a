/*
 * Throws rock at the collision cell, and one damage roll both hurts any character there and is
 * added to the caster's RockArmor. The armour is added even when nothing is hit. RockArmor keeps a
 * pool capped by the highest wand level it has seen. absorb takes half of each hit, rounded up,
 * from the pool and removes the buff once the pool cannot cover that share.
 */
package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

/**
 * Hurls earth at the target; the rock it tears loose gathers around the caster as armour that
 * soaks up incoming damage.
 */
public class WandOfLivingEarth extends DamageWand {

	{
		image = ItemSpriteSheet.SOMETHING;
	}

	@Override
	public int min(int lvl) {
		return 4;
	}

	@Override
	public int max(int lvl) {
		return 6 + 2 * lvl;
	}

	@Override
	public void onZap(Ballistica bolt) {
		Sample.INSTANCE.play(Assets.Sounds.HIT_CRUSH);
		Char ch = Actor.findChar(bolt.collisionPos);
		// The roll is taken once, so the armour gained equals the damage dealt.
		int armorToAdd = damageRoll();
		if (ch != null && ch != curUser) {
			wandProc(ch, chargesPerCast());
			dealDamage(ch, armorToAdd);
		}
		// This runs even on a miss, or when the only character found is the caster.
		Buff.affect(curUser, RockArmor.class).addArmor(buffedLvl(), armorToAdd);
	}

	/**
	 * With integer division, staff hits under 3 damage add no armour.
	 */
	@Override
	public void onHit(MagesStaff staff, Char attacker, Char defender, int damage) {
		// Staff hits chip stone off the target into the wielder's armour.
		Buff.affect(attacker, RockArmor.class).addArmor(staff.buffedLvl(), damage / 3);
	}

	/** Stone armour: absorbs half of each hit until its pool is used up. */
	public static class RockArmor extends Buff {

		{
			type = buffType.POSITIVE;
		}

		private int wandLevel;
		private int armor;

		public void addArmor(int wandLevel, int toAdd) {
			// Keeping the highest level means a lower-level addition never shrinks the cap.
			this.wandLevel = Math.max(this.wandLevel, wandLevel);
			armor += toAdd;
			// At wand level 2 the pool tops out at 10+10 = 20.
			armor = Math.min(armor, armorMax());
		}

		private int armorMax() {
			return 10 + wandLevel * 5;
		}

		public int absorb(int damage) {
			// This blocks half the damage, rounded up: damage 7 gives block 7-3 = 4.
			int block = damage - damage / 2;
			// With 3 armour against 7 damage, block 4 uses up the pool, so the buff detaches and
			// 7-3 = 4 gets through.
			if (armor <= block) {
				detach();
				return damage - armor;
			} else {
				// With 10 armour against 7 damage, 6 armour is left and 3 damage gets through.
				armor -= block;
				return damage - block;
			}
		}

		private static final String WAND_LEVEL = "wand_level";
		private static final String ARMOR = "armor";

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put(WAND_LEVEL, wandLevel);
			bundle.put(ARMOR, armor);
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			wandLevel = bundle.getInt(WAND_LEVEL);
			armor = bundle.getInt(ARMOR);
		}
	}
}
