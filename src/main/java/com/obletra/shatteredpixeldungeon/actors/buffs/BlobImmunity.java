/*
 * Gives its target a positive, announced timed buff whose immunities set holds a fixed list of
 * gas, fire, cold, electric and steam blob classes. Callers read that set through
 * Buff.immunities(), which hands out a copy, so the instance initializer below is the one place
 * that decides what the buff covers. Like other FlavourBuffs it detaches on its first act, and its
 * icon fade is measured against the 20-turn DURATION.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blizzard;
import com.obletra.shatteredpixeldungeon.actors.blobs.ConfusionGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.CorrosiveGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.Electricity;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.actors.blobs.Inferno;
import com.obletra.shatteredpixeldungeon.actors.blobs.ParalyticGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.SmokeScreen;
import com.obletra.shatteredpixeldungeon.actors.blobs.StenchGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.StormCloud;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

/**
 * Immunity to gases, fire, freezing and electricity in the air.
 */
public class BlobImmunity extends FlavourBuff {

	public static final float DURATION = 20f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		// Time left can exceed DURATION when Buff.affect adds more turns, for example 25 of 20,
		// giving (20 - 25) / 20 = -0.25, which Math.max clamps to 0.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}

	{
		// Each class added here is checked by exact class, so a new blob type has to be listed on
		// its own to be covered.
		immunities.add( Blizzard.class );
		immunities.add( ConfusionGas.class );
		immunities.add( CorrosiveGas.class );
		immunities.add( Electricity.class );
		immunities.add( Fire.class );
		immunities.add( Freezing.class );
		immunities.add( Inferno.class );
		immunities.add( ParalyticGas.class );
		immunities.add( SmokeScreen.class );
		immunities.add( StenchGas.class );
		immunities.add( StormCloud.class );
		immunities.add( ToxicGas.class );
		immunities.add( Steam.class );
	}

	@Override
	public int icon() {
		return BuffIndicator.BLOB_IMMUNITY;
	}
}
