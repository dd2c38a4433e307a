/*
 * Lets the hero call up a ghost ally once the rose is equipped and fully charged. The passive
 * roseRecharge buff fills charge over time, and execute(AC_SUMMON) spends all of it to place a
 * Ghost on a free neighbouring cell. The Ghost is built from the rose's current level. Picking up
 * a Petal upgrades the rose in the hero's belongings, which both speeds later recharging and makes
 * later ghosts tougher.
 */
package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMirrorImage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.GhostSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A withered rose that calls a ghostly companion once fully charged. Petals found in the dungeon
 * restore it: each one raises its level, making the companion stronger.
 */
public class DriedRose extends Artifact {

	public static final String AC_SUMMON = "SUMMON";

	{
		levelCap = 10;
		charge = 100;
		chargeCap = 100;
		defaultAction = AC_SUMMON;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		// Summoning is offered only when the rose is worn, uncursed and at the full 100 of 100
		// charge, and execute checks the same conditions again itself.
		if (isEquipped(hero) && charge == chargeCap && !cursed) {
			actions.add(AC_SUMMON);
		}
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_SUMMON)) {
			if (!isEquipped(hero)) {
				GLog.i(Messages.get(Artifact.class, "need_to_equip"));
				return;
			}
			if (cursed) {
				return;
			}
			if (charge != chargeCap) {
				GLog.i(Messages.get(this, "no_charge"));
				return;
			}
			// Candidates are the eight surrounding cells that are passable and hold no character,
			// and one of them is picked at random.
			ArrayList<Integer> spawnPoints = new ArrayList<>();
			for (int offset : PathFinder.NEIGHBOURS8) {
				int p = hero.pos + offset;
				if (Actor.findChar(p) == null && Dungeon.level.passable[p]) {
					spawnPoints.add(p);
				}
			}
			// If the hero is boxed in, nothing is spent: charge stays full so the summon can be
			// tried again.
			if (spawnPoints.isEmpty()) {
				GLog.i(Messages.get(this, "no_space"));
				return;
			}
			Ghost ghost = new Ghost(level());
			GameScene.add(ghost);
			ScrollOfTeleportation.appear(ghost, Random.element(spawnPoints));
			Dungeon.level.occupyCell(ghost);
			charge = 0;
			hero.spend(1f);
			hero.busy();
			hero.sprite.operate(hero.pos);
			GLog.i(Messages.get(this, "spawned"));
			updateQuickslot();
		}
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new roseRecharge();
	}

	/** Fills in 500 turns at level 0, 250 at level 10. */
	public class roseRecharge extends ArtifactBuff {
		@Override
		public boolean act() {
			if (charge < chargeCap && !isCursed()) {
				// Gains 100 charge over 500 - 25*level turns at a rate factor of 1. At level 4
				// that is 100/400 = 0.25 per turn, so the rose is full in 400 turns.
				partialCharge += chargeRate(target) * 100f / (500f - 25f * level());
				while (partialCharge >= 1f && charge < chargeCap) {
					partialCharge--;
					charge++;
				}
				if (charge == chargeCap) {
					partialCharge = 0;
					updateQuickslot();
				}
			}
			spend(TICK);
			return true;
		}
	}

	/** The rose's companion: an allied image that fights until it is struck down. */
	public static class Ghost extends ScrollOfMirrorImage.MirrorImage {

		private int roseLevel;

		public Ghost() {
			this(0);
		}

		/**
		 * Health, damage and defence all grow with roseLevel. At level 10 the ghost has 100 HP,
		 * hits for 11 to 25 and has defence skill 25.
		 */
		public Ghost(int roseLevel) {
			super();
			spriteClass = GhostSprite.class;
			this.roseLevel = roseLevel;
			HT = HP = 20 + 8 * roseLevel;
		}

		@Override
		public int damageRoll() {
			return Random.NormalIntRange(1 + roseLevel, 5 + 2 * roseLevel);
		}

		@Override
		public int defenseSkill(Char enemy) {
			return 5 + roseLevel * 2;
		}

		private static final String ROSE_LEVEL = "rose_level";

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put(ROSE_LEVEL, roseLevel);
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			// Restores the level, so damageRoll and defenseSkill match the rose the ghost came
			// from rather than the 0 the no-argument constructor sets.
			roseLevel = bundle.getInt(ROSE_LEVEL);
		}
	}

	/** A petal of the rose: picking one up restores the hero's rose by a level. */
	public static class Petal extends Item {

		{
			image = ItemSpriteSheet.SOMETHING;
			stackable = true;
		}

		@Override
		public boolean doPickUp(Hero hero, int pos) {
			DriedRose rose = hero.belongings.getItem(DriedRose.class);
			// Without a rose in the belongings the petal is refused: false is returned and no time
			// is spent.
			if (rose == null) {
				GLog.w(Messages.get(this, "no_rose"));
				return false;
			}
			// At the cap the petal is still taken and time is spent, but the rose is left
			// unchanged.
			if (rose.level() >= rose.levelCap) {
				GLog.i(Messages.get(this, "no_room"));
				hero.spendAndNext(TIME_TO_PICK_UP);
				return true;
			}
			rose.upgrade();
			// The message is chosen after upgrading, so going from level 9 to 10 reports maxlevel.
			GLog.p(Messages.get(this, rose.level() == rose.levelCap ? "maxlevel" : "levelup"));
			hero.spendAndNext(TIME_TO_PICK_UP);
			return true;
		}

		@Override
		public boolean isUpgradable() {
			return false;
		}

		@Override
		public boolean isIdentified() {
			return true;
		}
	}
}
