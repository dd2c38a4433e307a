/*
 * Draws Norden from its own sheet with NpcSprite's standing animations.
 */
package com.obletra.shatteredpixeldungeon.sprites;

public class NordenSprite extends NpcSprite {

	public NordenSprite() {
		super( "fpd/png/npc_norden.png" );
	}
}
