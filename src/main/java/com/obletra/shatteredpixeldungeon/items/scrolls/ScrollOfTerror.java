/*
 * Flashes the screen, then gives every enemy mob in the hero's field of view a Terror buff tied to
 * the reader's id. It counts those mobs so a different message is logged when none qualified.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Every enemy in sight flees from the reader in terror. */
public class ScrollOfTerror extends Scroll {

	public static final float DURATION = 20f;

	@Override
	public void doRead() {
		read();
		GameScene.flash(0xFF0044);
		int count = 0;
		// Looping over an array copy means changes to the level's mob collection during the loop
		// do not affect the iteration.
		for (Mob mob : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (mob.alignment == com.obletra.shatteredpixeldungeon.actors.Char.Alignment.ENEMY
					&& Dungeon.level.heroFOV[mob.pos]) {
				// Each Terror buff lasts DURATION (20) and stores the reader's id in its object
				// field.
				Buff.affect(mob, Terror.class, DURATION).object = curUser.id();
				count++;
			}
		}
		GLog.i(Messages.get(this, count == 0 ? "none" : "cause"));
		readAnimation();
	}
}
