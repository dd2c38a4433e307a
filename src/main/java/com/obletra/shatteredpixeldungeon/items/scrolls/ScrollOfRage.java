package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Amok;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** A roar: every mob on the floor comes for the reader, and those in sight go berserk. */
public class ScrollOfRage extends Scroll {

	@Override
	public void doRead() {
		read();
		for (Mob mob : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (mob.alignment != com.obletra.shatteredpixeldungeon.actors.Char.Alignment.ENEMY) continue;
			mob.beckon(curUser.pos);
			if (Dungeon.level.heroFOV[mob.pos]) {
				Buff.prolong(mob, Amok.class, 5f);
			}
		}
		GLog.w(Messages.get(this, "roar"));
		readAnimation();
	}
}
