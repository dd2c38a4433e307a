package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

/**
 * What a cursed wand does instead of its own spell: one random misfire at the target cell or on
 * the user.
 */
public final class CursedWand {

	private CursedWand() {}

	public static void cursedZap(final Object origin, final Char user, final Ballistica bolt, final Callback afterZap) {
		int target = bolt.collisionPos;
		switch (Random.Int(3)) {
			case 0:
				// Fire bursts out at the target cell.
				if (!Dungeon.level.solid[target]) {
					GameScene.add(Blob.seed(target, 3, Fire.class));
				}
				break;
			case 1: {
				// The magic recoils into the user.
				int dmg = Random.NormalIntRange(1, 2 + Dungeon.scalingDepth() / 2);
				user.damage(dmg, new CursedWand.Backfire());
				break;
			}
			default: {
				// Whatever stands at the target freezes up for a moment, friend or foe.
				Char ch = Actor.findChar(target);
				if (ch != null) {
					Paralysis.prolong(ch, Paralysis.class, 3f);
				}
				break;
			}
		}
		GLog.w(Messages.get(CursedWand.class, "misfire"));
		if (afterZap != null) afterZap.call();
	}

	/** Source of the damage a recoiling curse deals to its own user. */
	public static class Backfire {
	}
}
