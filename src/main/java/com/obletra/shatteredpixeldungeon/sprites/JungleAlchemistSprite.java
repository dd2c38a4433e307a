/*
 * Draws the jungle alchemist with NpcSprite's shared standing animations.
 */
package com.obletra.shatteredpixeldungeon.sprites;

public class JungleAlchemistSprite extends NpcSprite {

	public JungleAlchemistSprite() {
		super( "fpd/png/npc_jungle_alchemist.png" );
	}
}
