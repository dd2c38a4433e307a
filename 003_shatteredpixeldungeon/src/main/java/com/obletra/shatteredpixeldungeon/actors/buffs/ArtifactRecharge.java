package com.obletra.shatteredpixeldungeon.actors.buffs;

/**
 * Artifacts recharge while it lasts.
 */
public class ArtifactRecharge extends FlavourBuff {

	public static final float DURATION = 30f;

	{
		type = buffType.POSITIVE;
		announced = true;
	}

	@Override
	public float iconFadePercent() {
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}
}
