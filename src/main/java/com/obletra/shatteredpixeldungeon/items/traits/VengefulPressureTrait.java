/*
 * Banks revenge stacks when a foe adjacent to the hero deals damage to them, then spends all of
 * those stacks on the hero's next weapon hit. modifyHPDamage always returns the damage unchanged;
 * it only creates or raises a VengefulPressureBuff on the hero. onWeaponHit reads that buff's
 * stacks, scales the hit, may crit, and then detaches the buff. The stack count lives only in the
 * buff and is saved through its bundle.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * 复仇咬压 (vengeful-pressure): when an adjacent foe damages the hero, bank a
 * revenge stack (max 4). The hero's next weapon hit deals
 * +{@code 10*stacks}% damage and has a {@code 6*stacks}% chance to crit for
 * ×1.5; that hit spends every stack.
 */
public class VengefulPressureTrait extends Trait implements CombatHook {

	@Override
	public int icon() { return 35; }

	@Override
	public int modifyHPDamage(Char target, Object src, int dmg) {
		// Only positive damage taken by the hero itself can bank a stack.
		if (!isActive() || dmg <= 0 || target != Dungeon.hero || Dungeon.hero == null) return dmg;
		// A source that is not a Char never counts as close range, so it banks nothing.
		boolean closeRange = src instanceof Char && Dungeon.level != null
				&& Dungeon.level.adjacent(target.pos, ((Char) src).pos);
		if (!closeRange) return dmg;

		VengefulPressureBuff buff = target.buff(VengefulPressureBuff.class);
		// A fresh buff starts at 1 stack, so the first adjacent hit banks one stack.
		if (buff == null) {
			buff = new VengefulPressureBuff();
			buff.attachTo(target);
		} else if (buff.stacks < 4) {
			buff.stacks++;
		}
		if (target.sprite != null) popThrottled(Dungeon.hero);
		return dmg;
	}

	@Override
	public int onWeaponHit(Hero hero, Weapon weapon, Char defender, int damage, boolean isRanged) {
		if (!isActive() || hero == null || defender == null) return damage;
		VengefulPressureBuff buff = hero.buff(VengefulPressureBuff.class);
		if (buff == null) return damage;

		// Worked case: with 3 stacks and 20 damage, round(20 × 1.3) = 26; the crit chance is 0.18,
		// and a crit gives round(26 × 1.5) = 39.
		damage = Math.round(damage * (1f + buff.stacks * 0.10f));
		if (Random.Float() < buff.stacks * 0.06f) {
			damage = Math.round(damage * 1.5f);
			if (hero.sprite != null) pop(hero);
			Sample.INSTANCE.play("sounds/hit_strong.mp3");
			GameHooks.triggerHeroCrit(hero, defender);
		}
		// The buff is removed whether or not the hit crits, so every stack is spent on this single
		// hit.
		buff.detach();
		return damage;
	}

	public static class VengefulPressureBuff extends Buff {

		/**
		 * Restored from the bundle on load; otherwise it starts at 1 for a newly attached buff.
		 */
		public int stacks = 1;

		private static final String STACKS = "stacks";

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put(STACKS, stacks);
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			stacks = bundle.getInt(STACKS);
		}

		@Override
		public int icon() { return 18; }

		@Override
		public void tintIcon(Image icon) {
			NewBuffsSpriteSheet.applyIcon(icon, 46);
		}

		@Override
		public String desc() {
			// Message arguments are the stack count, the damage bonus percent and the crit chance
			// percent, matching the formulas in onWeaponHit.
			return Messages.get(this, "desc", stacks, stacks * 10, stacks * 6);
		}
	}
}
