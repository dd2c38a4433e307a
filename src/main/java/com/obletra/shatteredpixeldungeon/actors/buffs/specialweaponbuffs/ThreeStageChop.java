/*
 * Holds an ambush finisher that ready() arms for READY_WINDOW turns, with act counting those turns
 * down. While it is armed, doAction opens a cell selector, and ChopListener accepts only a visible
 * enemy within weapon reach that is a Mob surprised by the hero. doAttack then lands three
 * guaranteed hits, two at 0.8 and a final one at 1.2, either through ThreeStageChopFx or through
 * one plain swing. The finish callback disarms the buff and spends one attack delay. The ready
 * state and the turns left are saved with the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ThreeStageChopFx;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

public class ThreeStageChop extends SpecialWeaponBuffs {

	/**
	 * Each act takes one from readyTurns, so after ready() the window lasts 10 acts: 10, 9, ... 0,
	 * then it expires.
	 */
	public static final float READY_WINDOW = 10f;

	private boolean ready = false;
	private float readyTurns = 0f;

	public ThreeStageChop(){
		super();

		iconNum = 7;
	}

	@Override
	public boolean act() {
		if (ready) {
			readyTurns--;
			if (readyTurns <= 0f) {
				ready = false;
				readyTurns = 0f;
				GLog.i(Messages.get(this, "expired"));
			}
			// The button is rebuilt on every act while armed, so the countdown overlay stays
			// current.
			updateWeaponBuffUI();
		}
		return super.act();
	}

	@Override
	public String getOverlayText() {
		if (ready) {
			// Shows the turns left in the window, for example 7 after three acts.
			return String.valueOf((int) Math.ceil(readyTurns));
		}
		return super.getOverlayText();
	}

	private void doAttack (final Char enemy) {

		// A missing or dead target detaches the whole buff instead of only disarming it.
		if (enemy == null || !enemy.isAlive()) {
			detach();
			return;
		}

		AttackIndicator.target(enemy);
		// The hero stays busy until finish spends the turn.
		Dungeon.hero.busy();

		final Hero hero = Dungeon.hero;

		// Index i runs from 0 to 2. Hits 0 and 1 use pitch 1.0 and 1.1 and a 0.8 multiplier; hit 2
		// is the finisher, with a stronger sound, a message and a 1.2 multiplier. Hits after the
		// enemy dies are skipped.
		ThreeStageChopFx.HitCallback hit = i -> {
			if (!enemy.isAlive()) {
				return;
			}
			Sample.INSTANCE.play(i == 2 ? "sounds/hit_strong.mp3" : "sounds/hit_slash.mp3", 1, i == 2 ? 0.9f : 1f + 0.1f * i);
			if (i == 2) {
				GLog.p(Messages.get(this, "finisher"));
			}
			hero.attack(enemy, i == 2 ? 1.2f : 0.8f, 0, Char.INFINITE_ACCURACY);
		};

		// Clearing ready means a second chop needs another call to ready().
		Callback finish = () -> {
			ready = false;
			readyTurns = 0f;
			hero.spendAndNext(hero.attackDelay());
			updateWeaponBuffUI();
		};

		// Without visible sprites, run all three hits in a single attack animation
		if (!(hero.sprite == null || enemy.sprite == null || !((CharSprite) enemy.sprite).visible)) {
			// The staged effect is used only when both sprites exist and the enemy's sprite is
			// visible.
			new ThreeStageChopFx(hero, enemy, hit, finish).play();
		} else {
			hero.sprite.attack(enemy.pos, () -> {
				for (int i = 0; i < 3; i++) {
					hit.hit(i);
				}
				finish.call();
			});
		}
	}

	public void ready() {
		ready = true;
		readyTurns = READY_WINDOW;
		updateWeaponBuffUI();
	}

	public boolean isReady() {
		return ready;
	}

	@Override
	public void doAction() {
		if (!ready) {
			GLog.w(Messages.get(this, "not_ready"));
			return;
		}
		GameScene.selectCell(ChopListener);
	}

	private final CellSelector.Listener ChopListener = new  CellSelector.Listener() {
		@Override
		public void onSelect( Integer cell ) {
			if (cell == null) return;
			Char enemy = Actor.findChar(cell);
			if ( enemy == null || enemy == Dungeon.hero || !Dungeon.level.heroFOV[cell] ) {
				GLog.w(Messages.get(com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs.class, "bad_target"));
			} else {
				// With no weapon equipped the reach is 1.
				final int reach = Dungeon.hero.belongings.weapon != null ? Dungeon.hero.belongings.weapon.reachFactor(Dungeon.hero) : 1;
				if (Dungeon.level.distance(Dungeon.hero.pos, enemy.pos) > reach) {
					GLog.w(Messages.get(com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs.class, "out_of_range"));
					return;
				}
				// Enemies that are not Mobs, or Mobs not surprised by the hero, are rejected with
				// the need_ambush message and cost no turn.
				if (enemy instanceof Mob && ((Mob) enemy).surprisedBy(Dungeon.hero)) {
					ThreeStageChop.this.doAttack(enemy);
				} else {
					GLog.w(Messages.get(ThreeStageChop.class, "need_ambush"));
				}
			}
		}

		@Override
		public String prompt() {
			return Messages.get(ThreeStageChop.class, "prompt");
		}

	};

	@Override
	public String actionName() {
		return Messages.get(this, "action_name");
	}

	private static final String READY = "ready";
	private static final String READY_TURNS = "ready_turns";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		// Saved so an armed window and its remaining turns survive a reload.
		bundle.put(READY, ready);
		bundle.put(READY_TURNS, readyTurns);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		ready = bundle.getBoolean(READY);
		readyTurns = bundle.getFloat(READY_TURNS);
	}

}
