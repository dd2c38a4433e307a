/*
 * Gemini is a tier-5 bowstring weapon that holds one loaded shot. Firing spends that shot on two
 * projectiles launched in random order: a crossbow bolt linked to the loaded bolt stack, and a
 * star arrow. The cell selector listener drives the sequence. Each missile sprite runs a callback
 * when it arrives, which resolves the hit and then either ends the hero's turn or launches the
 * second projectile. Loading takes from the hero's CrossbowBolt stack and remembers that stack for
 * fired bolts and for getLoadedBolt. Equipping and unequipping add and remove the bowstring buff.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.bowstring;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.BowstringBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewMissilesSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.GeminiTitle;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class Gemini extends BowstringWeapon {

	/**
	 * Stack the last successful load came from, set in doLoad. Nothing in this class resets it, so
	 * fired bolts keep linking to it as their parent stack.
	 */
	private CrossbowBolt loadedBoltStack = null;

	{
		image = NewColdWeapons.GEMINI;
		// With a cap of one, doLoad takes at most one bolt per load, and a single fire consumes it
		// for both projectiles.
		maxAmmo = 1;
		ammo = 0;
		tier = 5;
	}

	// ---- Star Arrow ----

	public static class StarArrow extends CrossbowBolt {
		{
			isFiredFromBow = true;
			image = NewMissilesSpriteSheet.CROSSBOW_BOLT;
			hitSound = "sounds/hit_arrow.mp3";
		}

		/**
		 * Selects the colour of the impact effect: the fire listener sets it true when the star
		 * arrow flies first and false when it flies second.
		 */
		public boolean isBlue = false;

		private static final Emitter.Factory BLUE_STAR_FACTORY = new Emitter.Factory() {
			@Override public void emit(Emitter emitter, int index, float x, float y) {
				Speck s = (Speck) emitter.recycle(Speck.class);
				s.reset(index, x, y, 1);
				s.hardlight(0.2f, 0.6f, 1f);
			}
			@Override public boolean lightMode() { return true; }
		};

		/**
		 * No emitter is attached to the projectile itself; the fire listener attaches the
		 * constellation trail to the missile sprite instead.
		 */
		@Override public Emitter emitter() { return null; }
		@Override public void throwSound() {
			Sample.INSTANCE.play("sounds/atk_spiritbow.mp3", 1f, Random.Float(0.9f, 1.1f));
		}

		/**
		 * The arrow resolves against whichever character stands on the cell when it lands, and
		 * does nothing on an empty cell or against the shooter. The impact effect and hit hook run
		 * only when shoot reports a hit and the enemy still has a sprite. This override does not
		 * call super, so nothing is dropped on the cell.
		 */
		@Override
		public void onThrow(int cell) {
			parent = null;
			Char enemy = Actor.findChar(cell);
			if (enemy != null && enemy != curUser) {
				if (curUser.shoot(enemy, this) && enemy.sprite != null) {
					GeminiTitle.GeminiImpactEffect.show(enemy.sprite.center(), isBlue);
					rangedHit(enemy, cell);
				}
			}
		}

		/**
		 * Replaces the base hit handling entirely; only the missile-hit hook runs.
		 */
		@Override
		protected void rangedHit(Char enemy, int cell) {
			GameHooks.triggerMissileHit(this, curUser, enemy);
		}

		@Override
		protected void rangedMiss(int cell) { }
	}

	// ---- Equip/Unequip: add/remove bowstring buff ----

	@Override
	public boolean doEquip(Hero hero) {
		// The buff is added only after a successful equip, matching the removal rule in doUnequip.
		boolean equipped = super.doEquip(hero);
		if (equipped) {
			BowstringBuff.addTo(hero);
		}
		return equipped;
	}

	@Override
	public boolean doUnequip(Hero hero, boolean collect, boolean single) {
		// Removed only when unequipping succeeds, so the buff stays while the weapon is equipped.
		boolean unequipped = super.doUnequip(hero, collect, single);
		if (unequipped) {
			BowstringBuff.removeFrom(hero);
		}
		return unequipped;
	}

	// ---- Fire: a loaded bolt and a star arrow, in random order ----
	// The second shot follows only if the first target is still alive in place (or there was no target).

	private CellSelector.Listener emitter = new CellSelector.Listener() {
		@Override
		public void onSelect(Integer cell) {
			// A null cell means the selection was cancelled. The ammo check repeats doFire's check
			// because ammo is read again at selection time.
			if (cell == null) return;
			if (ammo < 1) return;
			// The one loaded shot pays for both projectiles, and the quickslot and buff UI are
			// refreshed to show it spent.
			ammo--;
			updateQuickslot();
			BowstringBuff.updateWeaponBuffUI();

			final com.obletra.shatteredpixeldungeon.actors.hero.Hero hero = Dungeon.hero;
			if (hero == null) return;
			// Busy blocks the hero until spendAndNext runs in whichever hit callback ends the
			// sequence.
			hero.busy();

			// Random.Int(2) yields 0 or 1. On 0 the blue star arrow flies first, followed by the
			// bolt. On 1 the bolt flies first, followed by the gold star arrow.
			boolean extraIsFirst = Random.Int(2) == 0;
			if (extraIsFirst) {
				final StarArrow starArrow = new StarArrow();
				starArrow.isBlue = true;
				int targetCell = starArrow.throwPos(hero, cell);
				hero.sprite.zap(targetCell);
				starArrow.throwSound();
				final Char enemy = Actor.findChar(targetCell);
				QuickSlotButton.target(enemy);
				// The delay is taken at launch from the originally selected cell, not from the
				// adjusted throw position.
				final float delay1 = starArrow.castDelay(hero, cell);
				// The second shot is built now but launched only from the first hit callback, so
				// the two projectiles never fly at once.
				Callback fireSecond = new Callback() {
					@Override public void call() {
						final CrossbowBolt bolt2 = new CrossbowBolt();
						bolt2.isFiredFromBow = true;
						if (loadedBoltStack != null) bolt2.setParentStack(loadedBoltStack);
						int targetCell2 = bolt2.throwPos(hero, cell);
						hero.sprite.zap(targetCell2);
						bolt2.throwSound();
						Char enemy2 = Actor.findChar(targetCell2);
						QuickSlotButton.target(enemy2);
						final float delay2 = bolt2.castDelay(hero, cell);
						Callback hitCallback2 = new Callback() {
							@Override public void call() {
								curUser = hero;
								bolt2.onThrow(targetCell2);
								// Only the second shot's delay is spent when both projectiles
								// fire; delay1 is charged only on the early-stop path.
								hero.spendAndNext(delay2);
							}
						};
						MissileSprite ms2 = (MissileSprite) hero.sprite.parent.recycle(MissileSprite.class);
						if (enemy2 != null) ms2.reset(hero.sprite, enemy2.sprite, bolt2, hitCallback2);
						else ms2.reset(hero.sprite, targetCell2, bolt2, hitCallback2);
					}
				};
				Callback hitCallback1 = new Callback() {
					@Override public void call() {
						curUser = hero;
						starArrow.onThrow(targetCell);
						// If the first target died, or another character or none now stands on the
						// cell, the turn ends there with delay1. If the cell held no character at
						// launch (enemy null), the second shot still fires at the same cell.
						if (enemy != null && (!enemy.isAlive() || Actor.findChar(targetCell) != enemy)) {
							hero.spendAndNext(delay1);
						} else {
							fireSecond.call();
						}
					}
				};
				// The sprite homes on the enemy's sprite when one was found and otherwise flies to
				// the cell, calling hitCallback1 on arrival.
				MissileSprite ms1 = (MissileSprite) hero.sprite.parent.recycle(MissileSprite.class);
				if (enemy != null) ms1.reset(hero.sprite, enemy.sprite, starArrow, hitCallback1);
				else ms1.reset(hero.sprite, targetCell, starArrow, hitCallback1);
				// The blue tint and trail mark the star arrow as the first shot; the second-shot
				// branch uses a gold tint instead.
				ms1.hardlight(0.2f, 0.6f, 1f);
				GeminiTitle.GeminiConstellationTrail.attach(ms1, true);
			} else {
				Callback fireSecond = new Callback() {
					@Override public void call() {
						final StarArrow starArrow = new StarArrow();
						starArrow.isBlue = false;
						int targetCell2 = starArrow.throwPos(hero, cell);
						hero.sprite.zap(targetCell2);
						starArrow.throwSound();
						Char enemy2 = Actor.findChar(targetCell2);
						QuickSlotButton.target(enemy2);
						final float delay2 = starArrow.castDelay(hero, cell);
						Callback hitCallback2 = new Callback() {
							@Override public void call() {
								curUser = hero;
								starArrow.onThrow(targetCell2);
								hero.spendAndNext(delay2);
							}
						};
						MissileSprite ms2 = (MissileSprite) hero.sprite.parent.recycle(MissileSprite.class);
						if (enemy2 != null) ms2.reset(hero.sprite, enemy2.sprite, starArrow, hitCallback2);
						else ms2.reset(hero.sprite, targetCell2, starArrow, hitCallback2);
						ms2.hardlight(1f, 0.9f, 0.1f);
						GeminiTitle.GeminiConstellationTrail.attach(ms2, false);
					}
				};
				// This branch mirrors the one above with the roles swapped: the bolt flies first
				// and decides whether the star arrow follows.
				final CrossbowBolt bolt1 = new CrossbowBolt();
				bolt1.isFiredFromBow = true;
				if (loadedBoltStack != null) bolt1.setParentStack(loadedBoltStack);
				int targetCell = bolt1.throwPos(hero, cell);
				hero.sprite.zap(targetCell);
				bolt1.throwSound();
				final Char enemy = Actor.findChar(targetCell);
				QuickSlotButton.target(enemy);
				final float delay1 = bolt1.castDelay(hero, cell);
				Callback hitCallback1 = new Callback() {
					@Override public void call() {
						curUser = hero;
						bolt1.onThrow(targetCell);
						if (enemy != null && (!enemy.isAlive() || Actor.findChar(targetCell) != enemy)) {
							hero.spendAndNext(delay1);
						} else {
							fireSecond.call();
						}
					}
				};
				MissileSprite ms1 = (MissileSprite) hero.sprite.parent.recycle(MissileSprite.class);
				if (enemy != null) ms1.reset(hero.sprite, enemy.sprite, bolt1, hitCallback1);
				else ms1.reset(hero.sprite, targetCell, bolt1, hitCallback1);
			}
		}

		@Override
		public String prompt() { return Messages.get(Gemini.class, "prompt"); }
	};

	@Override
	public void doFire(Hero hero) {
		// Only opens targeting when a shot is loaded; otherwise it warns and leaves ammo
		// unchanged.
		if (ammo >= 1) {
			GameScene.selectCell(emitter);
		} else {
			GLog.w(Messages.get(Gemini.class, "no_ammo"));
		}
	}

	// ---- Load: use base bow ammo (CrossbowBolt stacks) ----

	@Override
	public void doLoad(Hero hero) {
		Item bolt = hero.belongings.getItem(CrossbowBolt.class);
		if (bolt != null) {
			// Example: with ammo 0 and a stack of 5, one bolt loads and the stack drops to 4. When
			// already loaded, toLoad is 0 and nothing happens, not even a message.
			int toLoad = Math.min(maxAmmo - ammo, bolt.quantity());
			if (toLoad > 0) {
				loadedBoltStack = (CrossbowBolt) bolt;
				bolt.quantity(bolt.quantity() - toLoad);
				// An emptied stack leaves the backpack, but loadedBoltStack still refers to it.
				if (bolt.quantity() <= 0) bolt.detach(hero.belongings.backpack);
				ammo += toLoad;
				GLog.i(Messages.get(Gemini.class, "loaded"));
				updateQuickslot();
				BowstringBuff.updateWeaponBuffUI();
			}
		} else {
			GLog.w(Messages.get(Gemini.class, "no_bolts"));
		}
	}

	@Override
	public com.obletra.shatteredpixeldungeon.items.Item getLoadedBolt() {
		// Before any load, the base class decides the result.
		if (loadedBoltStack != null) return loadedBoltStack;
		return super.getLoadedBolt();
	}
}
