/*
 * Shattering identifies the potion when the hero sees the cell. With no user, or with the user on
 * the impact cell, it only seeds Freezing on the 3x3 block around the cell. Otherwise it traces a
 * ray from the user to the cell and builds a cone of CONE_RANGE and CONE_DEGREES that stops at
 * solid terrain. Once the shard animation finishes, it seeds Freezing and damages and chills each
 * other living character in the cone.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.ConeAOE;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

/**
 * Thrown, it bursts into a volley of ice shards: a cone from the thrower through the impact cell
 * that cuts and chills everything in it. Spilled at the drinker's feet it only freezes the area.
 */
public class EnhancedPotionOfFrost extends EnhancedPotion {

	public static final float CONE_RANGE = 6f;
	public static final float CONE_DEGREES = 60f;

	@Override
	public void shatter(int cell) {
		super.shatter(cell);
		if (Dungeon.level.heroFOV[cell]) identify();

		// A ray from a cell to itself has no direction, so the cone is skipped when thrower and
		// impact coincide; a null curUser is also kept away from the curUser.pos reads below.
		if (curUser == null || curUser.pos == cell) {
			freezeAround(cell);
			return;
		}

		Ballistica ray = new Ballistica(curUser.pos, cell, Ballistica.STOP_SOLID);
		final ConeAOE cone = new ConeAOE(ray, CONE_RANGE, CONE_DEGREES, Ballistica.STOP_SOLID);
		// The origin is fixed now, before the animation callback runs later.
		final int origin = curUser.pos;
		final Object source = this;
		EnhancedPotionVfx.playIceShardVolley(origin, cone, () -> {
			for (int c : cone.cells) {
				// The origin cell is skipped, so the user's own tile gets no freezing.
				if (c == origin) continue;
				if (!Dungeon.level.solid[c]) {
					GameScene.add(Blob.seed(c, 5, Freezing.class));
				}
				Char ch = Actor.findChar(c);
				if (ch != null && ch.isAlive() && ch != curUser) {
					// E.g. at scalingDepth 10 the damage range is 3 + 5 = 8 to 8 + 10 = 18.
					ch.damage(Random.NormalIntRange(3 + Dungeon.scalingDepth() / 2, 8 + Dungeon.scalingDepth()), source);
					// Chill goes only on targets that survived the hit.
					if (ch.isAlive()) Buff.prolong(ch, Chill.class, 6f);
				}
			}
		});
	}

	private static void freezeAround(int cell) {
		// NEIGHBOURS9 includes the centre offset, so the impact cell itself is frozen too; the
		// bounds check drops cells outside the map array.
		for (int offset : PathFinder.NEIGHBOURS9) {
			int c = cell + offset;
			if (c >= 0 && c < Dungeon.level.length() && !Dungeon.level.solid[c]) {
				GameScene.add(Blob.seed(c, 10, Freezing.class));
			}
		}
	}
}
