/*
 * Works over the trap cell and its eight neighbours. It sends each movable character to a random
 * respawn cell and calms any mob that was hunting. From each plain heap it moves one item to a
 * random cell. Finally it refreshes the hero's view and the fog.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;

/** Sends whoever stands on or next to it, and the items there, to random places of the floor. */
public class TeleportationTrap extends Trap {

	{
		color = 4;
		shape = 0;
	}

	@Override
	public void activate() {
		for (int i : PathFinder.NEIGHBOURS9) {
			int cell = pos + i;
			Char ch = Actor.findChar( cell );
			if (ch != null && !ch.properties().contains( Char.Property.IMMOVABLE )) {
				int dest = Dungeon.level.randomRespawnCell( ch );
				// A result of -1 leaves the character where it is.
				if (dest != -1) {
					ScrollOfTeleportation.appear( ch, dest );
					Dungeon.level.occupyCell( ch );
					// Only a mob that was hunting is switched to wandering, so it loses track
					// after the jump. Other states are kept.
					if (ch instanceof Mob && ((Mob) ch).state == ((Mob) ch).HUNTING) {
						((Mob) ch).state = ((Mob) ch).WANDERING;
					}
				}
			}
			Heap heap = Dungeon.level.heaps.get( cell );
			// Only heaps of type HEAP are moved; any other heap type stays put.
			if (heap != null && heap.type == Heap.Type.HEAP) {
				int dest = Dungeon.level.randomRespawnCell( null );
				if (dest != -1) {
					// pickUp takes a single item, so one activation moves one item per heap. An
					// emptied heap is destroyed; otherwise its sprite is redrawn with what
					// remains.
					Item item = heap.pickUp();
					Heap moved = Dungeon.level.drop( item, dest );
					if (moved.sprite != null) moved.sprite.drop();
					if (heap.isEmpty()) heap.destroy();
					else if (heap.sprite != null) heap.sprite.view( heap );
				}
			}
		}
		// observe runs only when a hero exists, while the fog is updated in every case.
		if (Dungeon.hero != null) Dungeon.observe();
		GameScene.updateFog();
	}
}
