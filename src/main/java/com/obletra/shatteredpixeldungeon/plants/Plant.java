package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * A plant grown from a seed on a floor cell. Whoever steps on it sets it off: the plant withers
 * and its effect happens to that one (or to the cell, when nobody is there).
 */
public abstract class Plant implements Bundlable {

	//the plant's picture on the plant sheet
	public int image;
	public int pos;

	protected Class<? extends Plant.Seed> seedClass;

	public void trigger() {
		Char ch = Actor.findChar( pos );
		wither();
		activate( ch );
	}

	/** The plant's effect on whoever set it off, null when it went off on its own. */
	public abstract void activate( Char ch );

	public void wither() {
		Dungeon.level.uproot( pos );
	}

	/** A plant with its own look is drawn by customVisual() instead of its frame of the plant sheet. */
	public boolean hasCustomVisual() {
		return false;
	}

	public Image customVisual() {
		return null;
	}

	public String name() {
		return Messages.get( this, "name" );
	}

	public String desc() {
		return Messages.get( this, "desc" );
	}

	private static final String POS = "pos";

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		pos = bundle.getInt( POS );
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( POS, pos );
	}

	/** The seed of a plant: thrown or planted on a free floor cell, it grows there. */
	public static class Seed extends Item {

		public static final String AC_PLANT = "PLANT";

		private static final float TIME_TO_PLANT = 1f;

		{
			stackable = true;
			defaultAction = AC_THROW;
		}

		protected Class<? extends Plant> plantClass;

		@Override
		public ArrayList<String> actions( Hero hero ) {
			ArrayList<String> actions = super.actions( hero );
			actions.add( AC_PLANT );
			return actions;
		}

		@Override
		protected void onThrow( int cell ) {
			if (canGrowAt( Dungeon.level, cell )) {
				Dungeon.level.plant( this, cell );
			} else {
				super.onThrow( cell );
			}
		}

		@Override
		public void execute( Hero hero, String action ) {
			super.execute( hero, action );
			if (action.equals( AC_PLANT )) {
				hero.busy();
				((Seed) detach( hero.belongings.backpack )).onThrow( hero.pos );
				hero.spendAndNext( TIME_TO_PLANT );
			}
		}

		private static boolean canGrowAt( Level level, int cell ) {
			int t = level.map[cell];
			return level.passable[cell] && !level.pit[cell] && level.traps.get( cell ) == null
					&& t != Terrain.ENTRANCE && t != Terrain.EXIT && t != Terrain.WATER
					&& level.getTransition( cell ) == null;
		}

		public Plant couch( int pos, Level level ) {
			Plant plant = Reflection.newInstance( plantClass );
			plant.pos = pos;
			return plant;
		}

		@Override
		public boolean isUpgradable() {
			return false;
		}

		@Override
		public boolean isIdentified() {
			return true;
		}

		@Override
		public String desc() {
			return Messages.get( plantClass, "desc" );
		}
	}
}
