/*
 * Damage-over-time buff. Each act draws a new level between half and all of the old one, deals it
 * rounded, and detaches once that rounds to 0 or the target is dead. set only ever raises the
 * level, and harvestHalf splits half of it off. Each change flags the target so its incoming DOT
 * total, estimated by totalIncomingDMG, is refreshed.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;
import com.watabou.utils.Bundle;

/**
 * Loses blood each turn: the damage halves on average every turn until it stops.
 */
public class Bleeding extends Buff implements Buff.DOTbuff, Hero.Doom {

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	protected float level;

	public float level() {
		return level;
	}

	public void set( float level ) {
		this.level = Math.max( this.level, level );
		if (target != null) target.needsIncomingDOTUpdate = true;
	}

	public void set( int level ) {
		set( (float)level );
	}

	/** Takes half of the bleeding away and returns it. */
	public float harvestHalf() {
		float half = level / 2f;
		level -= half;
		// A remainder below 1 ends the bleed; for example, level 1.5 returns 0.75 and leaves 0.75,
		// so the buff detaches.
		if (level < 1) detach();
		if (target != null) target.needsIncomingDOTUpdate = true;
		return half;
	}

	@Override
	public boolean act() {
		if (target.isAlive()) {

			level = Random.NormalFloat( level / 2f, level );
			int dmg = Math.round( level );

			if (dmg > 0) {
				target.damage( dmg, this );
				if (target.sprite != null && target.sprite.visible) {
					// The splash count is damage as tenths of max health, kept within 1 to 10; for
					// example, 6 damage on 30 HT gives 2.
					Splash.at( target.pos, target.sprite.blood(), Math.max( 1, Math.min( 10 * dmg / Math.max( 1, target.HT ), 10 ) ) );
				}
				spend( TICK );
			} else {
				detach();
			}
		} else {
			detach();
		}
		target.needsIncomingDOTUpdate = true;
		return true;
	}

	@Override
	public void onDeath() {
		Dungeon.fail( this );
		GLog.n( Messages.get( this, "ondeath" ) );
	}

	@Override
	public int totalIncomingDMG() {
		// halves on average each turn: level + level*3/4 + ...
		int total = 0;
		float l = level;
		// The estimate shrinks by 0.75 per step; level 4 gives 4+3+2+2+1+1+1+1 = 15, stopping when
		// 0.4 rounds to 0.
		while (Math.round( l ) > 0) {
			total += Math.round( l );
			l *= 0.75f;
		}
		return total;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( Math.round( level ) );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", Math.round( level ) );
	}

	private static final String LEVEL = "level";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEVEL, level );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		level = bundle.getFloat( LEVEL );
	}

	@Override
	public int icon() {
		return BuffIndicator.BLEEDING;
	}
}
