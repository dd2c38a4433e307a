package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/** A loud alarm that calls every mob of the floor to the trap. */
public class AlarmTrap extends Trap {

	{
		color = 0;
		shape = 1;
	}

	@Override
	public void activate() {
		for (Mob mob : Dungeon.level.mobs) {
			mob.beckon( pos );
		}
		if (Dungeon.level.heroFOV[pos]) {
			GLog.w( Messages.get( this, "alarm" ) );
		}
		Sample.INSTANCE.play( "sounds/alert.mp3" );
	}
}
