/*
 * Gas that, after the base evolve, deals 1 plus a fifth of scaling depth to each char it reaches,
 * for example 3 at depth 10. As the hero's doom, it checks the gas-death badge, fails the run and
 * logs the death message.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * Poisonous gas: damage each turn to whoever breathes it.
 */
public class ToxicGas extends Blob implements Hero.Doom {

	@Override
	protected void evolve() {
		super.evolve();
		affectChars( ch -> {
			int damage = 1 + Dungeon.scalingDepth() / 5;
			ch.damage( damage, this );
		} );
	}

	@Override
	public void onDeath() {
		Badges.validateDeathFromGas();

		Dungeon.fail( this );
		GLog.n( Messages.get( this, "ondeath" ) );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
