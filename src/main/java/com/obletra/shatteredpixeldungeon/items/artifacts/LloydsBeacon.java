/*
 * Records a depth, branch and cell, and later teleports the hero back to that cell on the same
 * floor. AC_SET overwrites the mark for free. AC_RETURN spends one charge and needs a target cell
 * not held by another character. beaconRecharge restores charges one at a time. upgrade raises
 * chargeCap by one per level, and restoreFromBundle recomputes it from the level.
 */
package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Marks a spot on a floor and brings the wearer back to it. Each return spends a charge; charges
 * come back over time, and defeating a boss upgrades the beacon for more of them.
 */
public class LloydsBeacon extends Artifact {

	public static final String AC_SET = "SET";
	public static final String AC_RETURN = "RETURN";

	/**
	 * A returnDepth of -1 means no mark has been set, and actions offers AC_RETURN only once one
	 * is.
	 */
	public int returnDepth = -1;
	public int returnBranch = 0;
	public int returnPos;

	{
		image = ItemSpriteSheet.ARTIFACT_BEACON;
		levelCap = 3;
		charge = 1;
		chargeCap = 1;
		defaultAction = AC_RETURN;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_SET);
		if (returnDepth != -1) {
			actions.add(AC_RETURN);
		}
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);

		// Setting the mark costs a turn but no charge, and it replaces any earlier mark.
		if (action.equals(AC_SET)) {
			returnDepth = Dungeon.depth;
			returnBranch = Dungeon.branch;
			returnPos = hero.pos;
			hero.spend(1f);
			hero.busy();
			hero.sprite.operate(hero.pos);
			Sample.INSTANCE.play(Assets.Sounds.BEACON);
			GLog.i(Messages.get(this, "return"));
		} else if (action.equals(AC_RETURN)) {
			if (charge <= 0) {
				GLog.i(Messages.get(this, "no_charge"));
			} else if (returnDepth != Dungeon.depth || returnBranch != Dungeon.branch) {
				// The mark only holds within the floor it was set on.
				GLog.w(Messages.get(this, "other_floor"));
			} else if (Actor.findChar(returnPos) != null && Actor.findChar(returnPos) != hero) {
				// The hero standing on the mark does not block the return, but any other character
				// does.
				GLog.w(Messages.get(this, "occupied"));
			} else {
				// The charge is taken only once every check above has passed.
				charge--;
				ScrollOfTeleportation.appear(hero, returnPos);
				Dungeon.level.occupyCell(hero);
				hero.spendAndNext(1f);
				updateQuickslot();
			}
		}
	}

	@Override
	public Item upgrade() {
		if (level() < levelCap) {
			// chargeCap rises and the beacon refills before super.upgrade runs. Starting from 1,
			// reaching level 3 gives 4 charges. At the cap nothing changes and no message is
			// shown.
			chargeCap++;
			charge = chargeCap;
			super.upgrade();
			GLog.p(Messages.get(this, "levelup"));
		}
		return this;
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new beaconRecharge();
	}

	/** A charge comes back every 100 turns while worn. */
	public class beaconRecharge extends ArtifactBuff {
		@Override
		public boolean act() {
			if (charge < chargeCap && !isCursed()) {
				partialCharge += chargeRate(target) / 100f;
				// At most one charge returns per turn, and each takes 100 turns at a rate factor
				// of 1.
				if (partialCharge >= 1f) {
					partialCharge--;
					charge++;
					updateQuickslot();
				}
			}
			spend(TICK);
			return true;
		}
	}

	private static final String DEPTH = "depth";
	private static final String BRANCH = "branch";
	private static final String POS = "pos";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(DEPTH, returnDepth);
		bundle.put(BRANCH, returnBranch);
		// The position is saved only while a mark exists.
		if (returnDepth != -1) {
			bundle.put(POS, returnPos);
		}
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// chargeCap is rebuilt from the level, matching upgrade's one per level: a level 2 beacon
		// gets 3.
		chargeCap = 1 + level();
		returnDepth = bundle.getInt(DEPTH);
		returnBranch = bundle.getInt(BRANCH);
		returnPos = bundle.getInt(POS);
	}
}
