package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * A blast of the mind: every enemy in sight loses most of its health, and the reader is hurt,
 * blinded and weakened by it.
 */
public class ScrollOfPsionicBlast extends ExoticScroll {

	@Override
	public void doRead() {
		read();
		GameScene.flash(0x80FFFFFF);
		int targets = 0;
		for (Mob mob : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (mob.alignment == Char.Alignment.ENEMY && Dungeon.level.heroFOV[mob.pos]) {
				targets++;
				mob.damage(Math.round(mob.HT / 2f + mob.HP / 2f), this);
				if (mob.isAlive()) {
					Buff.prolong(mob, Blindness.class, 5f);
				}
			}
		}
		// Fewer targets means more of the blast falls back on the reader.
		curUser.damage(Math.max(0, Math.round(curUser.HT * (0.5f - 0.1f * targets))), this);
		if (curUser.isAlive()) {
			Buff.prolong(curUser, Blindness.class, 5f);
			Buff.prolong(curUser, Weakness.class, 20f);
			Dungeon.observe();
			GLog.i(Messages.get(this, "blast"));
		} else {
			Dungeon.fail(getClass());
			GLog.n(Messages.get(this, "ondeath"));
		}
		readAnimation();
	}
}
