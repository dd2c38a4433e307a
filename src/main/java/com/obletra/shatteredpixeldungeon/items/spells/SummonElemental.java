/*
 * Summons an allied elemental onto a random free cell next to the hero. The spell is spent only
 * once such a cell exists. The elemental's power is the scaled depth, clamped to at least 1. Power
 * sets its health and damage, and it is saved with the elemental so both survive a reload.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMirrorImage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/** Calls up an allied fire elemental beside the caster; its blows set foes alight. */
public class SummonElemental extends Spell {

	@Override
	protected void onCast(Hero hero) {
		ArrayList<Integer> free = new ArrayList<>();
		for (int offset : PathFinder.NEIGHBOURS8) {
			int c = hero.pos + offset;
			// A cell counts as free only if it is passable and no character stands on it.
			if (Dungeon.level.passable[c] && Actor.findChar(c) == null) {
				free.add(c);
			}
		}
		if (free.isEmpty()) {
			GLog.w(Messages.get(this, "no_space"));
			// Returning before spent(hero) keeps the spell when the hero is surrounded.
			return;
		}
		spent(hero);
		Elemental elemental = new Elemental(Dungeon.scalingDepth());
		GameScene.add(elemental);
		ScrollOfTeleportation.appear(elemental, Random.element(free));
		// The level is told about the new occupant only after it has been placed on its cell.
		Dungeon.level.occupyCell(elemental);
		GLog.i(Messages.get(this, "summoned"));
	}

	/** An allied elemental: sturdier than an image, and its hits burn. */
	public static class Elemental extends ScrollOfMirrorImage.MirrorImage {

		private int power;

		public Elemental() {
			// Starts at power 1; restoreFromBundle overwrites power on a reload.
			this(1);
		}

		public Elemental(int depth) {
			super();
			// A depth of 0 or less still gives power 1.
			power = Math.max(1, depth);
			// At depth 5, power is 5, so HT and HP are both 10 + 15 = 25.
			HT = HP = 10 + 3 * power;
			immunities.add(Burning.class);
		}

		@Override
		public int damageRoll() {
			// The minimum uses integer division: at power 5 the roll falls between 1 + 2 = 3 and
			// 9.
			return Random.NormalIntRange(1 + power / 2, 4 + power);
		}

		@Override
		public int attackProc(Char enemy, int damage) {
			// One hit in three sets the enemy alight.
			if (Random.Int(3) == 0) {
				Buff.affect(enemy, Burning.class).reignite(enemy);
			}
			return super.attackProc(enemy, damage);
		}

		private static final String POWER = "power";

		@Override
		public void storeInBundle(com.watabou.utils.Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put(POWER, power);
		}

		@Override
		public void restoreFromBundle(com.watabou.utils.Bundle bundle) {
			super.restoreFromBundle(bundle);
			power = bundle.getInt(POWER);
		}
	}
}
