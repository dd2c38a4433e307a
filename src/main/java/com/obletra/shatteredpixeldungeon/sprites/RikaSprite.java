/*
 * Draws Rika from its own sheet with NpcSprite's standing animations.
 */
package com.obletra.shatteredpixeldungeon.sprites;

public class RikaSprite extends NpcSprite {

	public RikaSprite() {
		super( "fpd/png/npc_rika.png" );
	}
}
