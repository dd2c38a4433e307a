/*
 * Passes NpcSprite the gun merchant picture sheet to draw from.
 */
package com.obletra.shatteredpixeldungeon.sprites;

public class GunMerchantSprite extends NpcSprite {

	public GunMerchantSprite() {
		super( "fpd/png/npc_gun_merchant.png" );
	}
}
