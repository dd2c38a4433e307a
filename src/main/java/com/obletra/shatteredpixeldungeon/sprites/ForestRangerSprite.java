/*
 * Passes NpcSprite the forest ranger picture sheet to draw from.
 */
package com.obletra.shatteredpixeldungeon.sprites;

public class ForestRangerSprite extends NpcSprite {

	public ForestRangerSprite() {
		super( "fpd/png/npc_forest_ranger.png" );
	}
}
