/*
 * Gives the hero a one-use heavy attack that, when the action is triggered, hits a chosen enemy
 * with a 1.2 multiplier and INFINITE_ACCURACY and then paralyzes it for 1 turn. doAction opens a
 * cell selector, and punchListener checks the target and the weapon's reach before running the
 * attack. Otherwise the buff counts down on each act and removes itself unused; the counter is
 * saved and loaded with the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

public class HeavyPunch extends SpecialWeaponBuffs {
	/**
	 * Acts left before the buff removes itself unused: from 3 it goes 2, 1, 0, so it detaches on
	 * the third act.
	 */
	private int times;

	public HeavyPunch() {
		iconNum = 3;
		times = 3;
	}

	@Override
	public boolean act() {
		this.times--;
		if (this.times <= 0) {
			this.detach();
		}
		return super.act();
	}


	@Override
	public String actionName() {
		return Messages.get(this, "action_name");
	}

	public void doAction(){
		GameScene.selectCell(punchListener);
	}

	private final CellSelector.Listener punchListener = new CellSelector.Listener() {
		@Override
		public void onSelect( Integer cell ) {
			if (cell == null) return;
			final Char enemy = Actor.findChar(cell);
			// Rejects an empty cell, the hero's own cell, or a cell the hero cannot see.
			if (enemy == null || enemy == Dungeon.hero || !Dungeon.level.heroFOV[cell]) {
				GLog.w(Messages.get(com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs.class, "bad_target"));
				return;
			}
			Weapon wep = (Weapon) Dungeon.hero.belongings.weapon;
			// With no weapon equipped the reach is 1, so only adjacent enemies can be hit.
			final int reach = wep != null ? wep.reachFactor(Dungeon.hero) : 1;
			if (Dungeon.level.distance(Dungeon.hero.pos, cell) > reach) {
				GLog.w(Messages.get(com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs.class, "out_of_range"));
				return;
			}
			// Damage, paralysis, spending the turn and detaching all wait for the swing animation
			// to finish, so cancelling or failing the selection uses no turn and keeps the buff.
			Dungeon.hero.sprite.attack(enemy.pos, () -> {
				Dungeon.hero.attack(enemy, 1.2f, 0, Char.INFINITE_ACCURACY);
				Buff.affect(enemy, Paralysis.class, 1f);
				Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay());
				HeavyPunch.this.detach();
			});
		}

		@Override
		public String prompt() {
			return Messages.get(HeavyPunch.class, "prompt");
		}

	};

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		// Saved so the countdown continues after a reload instead of resetting to 3.
		bundle.put("times", times);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		times = bundle.getInt("times");
	}


}
