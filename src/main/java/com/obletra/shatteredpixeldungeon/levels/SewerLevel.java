/*
 * Gives the first region its colors, music, textures, trap mix and tile texts. Its painter keeps
 * the parent's water, grass and trap settings but adds a decorate pass after the base painting:
 * moss above water, floor clutter and barrels. Tiles it does not name fall through to the parent's
 * names and descriptions.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.painters.RegularPainter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.traps.AlarmTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GrippingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ToxicTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.WornDartTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.audio.Music;
import com.watabou.utils.Random;

import java.util.ArrayList;

/** The damp first region: wet floors, moss on the walls and barrels along them. */
public class SewerLevel extends RegularLevel {

	{
		// Set in an instance initializer, so every sewer level starts with these colors.
		color1 = 0x48763c;
		color2 = 0x59994a;
	}

	@Override
	public void playLevelMusic() {
		Music.INSTANCE.play( "music/sewers_1.ogg", true );
	}

	@Override
	public String tilesTex() {
		return "environment/tiles_sewers.png";
	}

	@Override
	public String waterTex() {
		return "environment/water0.png";
	}

	@Override
	protected Painter painter() {
		return new RegularPainter() {
			@Override
			protected void decorate( Level level, ArrayList<Room> rooms ) {
				int w = level.width();
				int[] map = level.map;
				// Starts one row plus one cell in and stops the same distance from the end, so
				// i-w, i+w, i-1 and i+1 always stay inside the map.
				for (int i = w + 1; i < level.length() - w - 1; i++) {
					//moss on walls above water
					if (map[i] == Terrain.WALL && map[i + w] == Terrain.WATER && Random.Int( 3 ) == 0) {
						// The branches are tried in order, so a plain floor cell first has a 1/10
						// chance of EMPTY_DECO. Only the remaining 9/10 can become a barrel, at
						// 1/40, which is about 2.25% when the cell qualifies.
						map[i] = Terrain.WALL_DECO;
					} else if (map[i] == Terrain.EMPTY && Random.Int( 10 ) == 0) {
						map[i] = Terrain.EMPTY_DECO;
					} else if (map[i] == Terrain.EMPTY && map[i - w] == Terrain.WALL
							&& map[i - 1] != Terrain.DOOR && map[i + 1] != Terrain.DOOR
							&& map[i + w] != Terrain.DOOR && Random.Int( 40 ) == 0) {
						//a barrel against the north wall
						map[i] = Random.Int( 2 ) == 0 ? Terrain.REGION_DECO : Terrain.REGION_DECO_ALT;
					}
				}
			}
		}
				.setWater( feeling == Feeling.WATER ? 0.85f : 0.30f, 5 )
				.setGrass( feeling == Feeling.GRASS ? 0.80f : 0.20f, 4 )
				.setTraps( nTraps(), trapClasses(), trapChances() );
	}

	@Override
	protected Class<?>[] trapClasses() {
		// With the 4:3:2:1 weights below, worn dart traps make 40% of traps, gripping 30%, toxic
		// 20% and alarm 10%.
		return new Class<?>[]{ WornDartTrap.class, GrippingTrap.class, ToxicTrap.class, AlarmTrap.class };
	}

	@Override
	protected float[] trapChances() {
		return new float[]{ 4, 3, 2, 1 };
	}

	@Override
	public String tileName( int tile ) {
		switch (tile) {
			case Terrain.WATER:
				return Messages.get( SewerLevel.class, "water_name" );
			case Terrain.REGION_DECO:
			// Both region decoration codes share one name and one description.
			case Terrain.REGION_DECO_ALT:
				return Messages.get( SewerLevel.class, "region_deco_name" );
			default:
				return super.tileName( tile );
		}
	}

	@Override
	public String tileDesc( int tile ) {
		switch (tile) {
			case Terrain.EMPTY_DECO:
				return Messages.get( SewerLevel.class, "empty_deco_desc" );
			// Bookshelves get a sewer description but keep the parent's name.
			case Terrain.BOOKSHELF:
				return Messages.get( SewerLevel.class, "bookshelf_desc" );
			case Terrain.REGION_DECO:
			case Terrain.REGION_DECO_ALT:
				return Messages.get( SewerLevel.class, "region_deco_desc" );
			default:
				return super.tileDesc( tile );
		}
	}
}
