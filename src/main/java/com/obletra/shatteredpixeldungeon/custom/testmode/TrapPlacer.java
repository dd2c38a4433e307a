/*
 * Lays a visible trap of a chosen class on a map cell for testing. The constructor hands the TRAPS
 * list and the "trap" key to KindPlacer, and place receives a cell and one of those classes. place
 * refuses cells outside the level, cells that are not plain floor, cells that already hold a trap
 * and the user's own cell. Otherwise it registers a revealed trap, switches the terrain to the
 * trap tile and redraws that cell.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.traps.*;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Reflection;

/**
 * Sandbox tool: "set" picks a trap kind from a list, "place" lays a visible trap of it on a chosen
 * floor cell.
 */
public class TrapPlacer extends KindPlacer {

	/**
	 * Every entry must be a Trap subclass, because place casts the built object to Trap.
	 */
	private static final Class<?>[] TRAPS = {
			AlarmTrap.class, BurningTrap.class, ConfusionTrap.class, FlashingTrap.class, FlockTrap.class,
			FrostTrap.class, GatewayTrap.class, GeyserTrap.class, GrimTrap.class, GrippingTrap.class,
			StormTrap.class, SummoningTrap.class, TeleportationTrap.class, TenguDartTrap.class, ToxicTrap.class,
			WornDartTrap.class
	};

	{
		image = ItemSpriteSheet.SEAL;
	}

	public TrapPlacer() {
		super(TRAPS, "trap");
	}

	@Override
	protected void place(int cell, Class<?> kind) {
		Level level = Dungeon.level;
		// The bounds test runs first so the map and trap lookups never go outside the level.
		if (cell < 0 || cell >= level.length() || !isPlainFloor(level.map[cell])
				|| level.traps.get(cell) != null || cell == curUser.pos) {
			GLog.w(Messages.get(TrapPlacer.class, "blocked"));
			return;
		}
		Trap trap = (Trap) Reflection.newInstance(kind);
		if (trap == null) return;
		// setTrap registers the trap at the cell and reveal makes it visible; the terrain is then
		// set to the trap tile and the map redrawn there, so it shows at once.
		level.setTrap(trap, cell).reveal();
		Level.set(cell, Terrain.TRAP);
		GameScene.updateMap(cell);
		GLog.i(Messages.get(TrapPlacer.class, "placed", trap.name()));
	}

	// floor a trap can be laid on: bare, grassy, decorated or burnt ground
	private static boolean isPlainFloor(int terrain) {
		// Any terrain value not listed here counts as blocked.
		switch (terrain) {
			case Terrain.EMPTY: case Terrain.EMPTY_SP: case Terrain.EMPTY_DECO: case Terrain.EMBERS:
			case Terrain.GRASS: case Terrain.HIGH_GRASS: case Terrain.FURROWED_GRASS:
				return true;
			default:
				return false;
		}
	}
}
