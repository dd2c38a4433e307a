/*
 * Draws Liyef from its own sheet with NpcSprite's animations.
 */
package com.obletra.shatteredpixeldungeon.sprites;

public class LiyefSprite extends NpcSprite {

	public LiyefSprite() {
		super( "fpd/png/npc_liyef.png" );
	}
}
