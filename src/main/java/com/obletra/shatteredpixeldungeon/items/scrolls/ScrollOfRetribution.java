package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Releases the reader's pain as light: every enemy in sight is hurt in proportion to the reader's
 * missing health, and blinded. The reader is blinded too.
 */
public class ScrollOfRetribution extends Scroll {

	@Override
	public void doRead() {
		read();
		GameScene.flash(0xFFFFFF);

		// Power grows from 0.4 at full health to 1 at almost none.
		float hpPercent = (curUser.HT - curUser.HP) / (float) curUser.HT;
		float power = Math.min(4f, 4.45f * hpPercent);

		for (Mob mob : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (mob.alignment == com.obletra.shatteredpixeldungeon.actors.Char.Alignment.ENEMY
					&& Dungeon.level.heroFOV[mob.pos]) {
				mob.damage(Math.round(mob.HT / 10f + mob.HP * power * 0.225f), this);
				if (mob.isAlive()) {
					Buff.prolong(mob, Blindness.class, 5f);
				}
			}
		}
		Buff.prolong(curUser, Blindness.class, 5f);
		Dungeon.observe();
		GLog.i(Messages.get(this, "blast"));
		readAnimation();
	}
}
