/*
 * Sets up the city floors: their music, textures, tile names and descriptions, trap mix, and a
 * painter that scatters decorations on floors and walls. painter() builds a RegularPainter whose
 * decorate step does nothing when cityVisuals() returns false, so a subclass can keep everything
 * else without the city decorations. The amounts of water and grass passed to the painter rise
 * with a WATER or GRASS feeling.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.painters.RegularPainter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.traps.AlarmTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FlockTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FrostTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GatewayTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GrippingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.StormTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.SummoningTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.TeleportationTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ToxicTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.audio.Music;
import com.watabou.utils.Random;

import java.util.ArrayList;

/** The old city: statues along the halls, decorated walls and plain stone floors. */
public class CityLevel extends RegularLevel {

	{
		color1 = 0x4b6636;
		color2 = 0xf2f2f2;
	}

	@Override
	public void playLevelMusic() {
		Music.INSTANCE.play( "music/city_1.ogg", true );
	}

	@Override
	public String tilesTex() {
		return "environment/tiles_city.png";
	}

	@Override
	public String waterTex() {
		return "environment/water3.png";
	}

	/** Whether the city's quest-giver may take a room on this floor. */
	protected boolean spawnImp() {
		// Only depths 16 to 19 that are not boss floors qualify.
		return !Dungeon.bossLevel() && Dungeon.depth >= 16 && Dungeon.depth <= 19;
	}

	/** Whether the city's own decorations (wall carvings, statues) are painted on this floor. */
	protected boolean cityVisuals() {
		return true;
	}

	@Override
	protected Painter painter() {
		// Read once here, so the anonymous painter uses the value current when painter() was
		// called.
		final boolean decorations = cityVisuals();
		// The chained setters ask for more water on a WATER floor and more grass on a GRASS floor;
		// traps come from nTraps, trapClasses and trapChances.
		return new RegularPainter() {
			@Override
			protected void decorate( Level level, ArrayList<Room> rooms ) {
				if (!decorations) return;
				int w = level.width();
				int[] map = level.map;
				// The loop skips the first row and stops before the last row plus one cell, so
				// map[i + w] for a wall always lies inside the array.
				for (int i = w + 1; i < level.length() - w - 1; i++) {
					// About one plain floor cell in 10 becomes decorated floor.
					if (map[i] == Terrain.EMPTY && Random.Int( 10 ) == 0) {
						map[i] = Terrain.EMPTY_DECO;
					} else if (map[i] == Terrain.WALL && map[i + w] == Terrain.EMPTY && Random.Int( 21 ) == 0) {
						// A wall with plain floor directly below becomes decorated about one time
						// in 21. The cell below has a higher index and has not been visited yet,
						// so the test sees it before any floor decoration.
						map[i] = Terrain.WALL_DECO;
					}
				}
			}
		}
				.setWater( feeling == Feeling.WATER ? 0.90f : 0.30f, 4 )
				.setGrass( feeling == Feeling.GRASS ? 0.80f : 0.20f, 3 )
				.setTraps( nTraps(), trapClasses(), trapChances() );
	}

	@Override
	protected Class<?>[] trapClasses() {
		return new Class<?>[]{ FrostTrap.class, StormTrap.class, GrippingTrap.class, ToxicTrap.class,
				AlarmTrap.class, FlockTrap.class, SummoningTrap.class, TeleportationTrap.class, GatewayTrap.class };
	}

	@Override
	protected float[] trapChances() {
		// The weights line up by position with trapClasses(): frost, storm, gripping and toxic
		// weigh 4 each, alarm and flock 2 each, and summoning, teleportation and gateway 1 each.
		// Both arrays must keep the same length and order.
		return new float[]{ 4, 4, 4, 4, 2, 2, 1, 1, 1 };
	}

	@Override
	public String tileName( int tile ) {
		// Tiles not named here fall back to Level's names.
		switch (tile) {
			case Terrain.WATER:
				return Messages.get( CityLevel.class, "water_name" );
			case Terrain.HIGH_GRASS:
				return Messages.get( CityLevel.class, "high_grass_name" );
			case Terrain.STATUE:
			case Terrain.STATUE_SP:
				return Messages.get( CityLevel.class, "statue_name" );
			case Terrain.REGION_DECO:
			case Terrain.REGION_DECO_ALT:
				return Messages.get( CityLevel.class, "region_deco_name" );
			default:
				return super.tileName( tile );
		}
	}

	@Override
	public String tileDesc( int tile ) {
		// Decorated walls and EMPTY_SP share the deco text; tiles not listed here fall back to
		// Level's descriptions.
		switch (tile) {
			case Terrain.ENTRANCE:
			case Terrain.ENTRANCE_SP:
				return Messages.get( CityLevel.class, "entrance_desc" );
			case Terrain.EXIT:
				return Messages.get( CityLevel.class, "exit_desc" );
			case Terrain.WALL_DECO:
			case Terrain.EMPTY_SP:
				return Messages.get( CityLevel.class, "deco_desc" );
			case Terrain.EMPTY_DECO:
				return Messages.get( CityLevel.class, "sp_desc" );
			case Terrain.STATUE:
			case Terrain.STATUE_SP:
				return Messages.get( CityLevel.class, "statue_desc" );
			case Terrain.BOOKSHELF:
				return Messages.get( CityLevel.class, "bookshelf_desc" );
			case Terrain.REGION_DECO:
			case Terrain.REGION_DECO_ALT:
				return Messages.get( CityLevel.class, "region_deco_desc" );
			default:
				return super.tileDesc( tile );
		}
	}
}
