package com.obletra.shatteredpixeldungeon.mechanics.damagedis;

/**
 * Sees each damage parcel before it is applied and may change its amount and breakdown.
 */
public interface DamageInterceptor {
	void onBeforeDamage( DamageParcel parcel );
}
