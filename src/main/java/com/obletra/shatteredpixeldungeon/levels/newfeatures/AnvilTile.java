/*
 * Places a one-cell anvil prop on the map that blocks its own cell and opens the anvil window when
 * the hero uses it. The two-argument constructor stores the cell and converts it to tile
 * coordinates for drawing. create() shows frame 0 of the shared station texture. A click on the
 * cell opens WndAnvil if the hero is within distance 1; otherwise it queues a tile interaction so
 * the hero walks there first. Only the cell is saved, so restoring reapplies the texture and size.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.windows.WndAnvil;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

public class AnvilTile extends CustomTilemap implements SolidProp, WorldAndDropHook {
	{
		texture = TexturePath;

		tileW = 1;
		tileH = 1;
	}
	
	public static final String TexturePath = "fpd/png/artisan_stations.png";
	
	public int cell;

	public boolean solidAt(int c) {
		return c == cell;
	}
	
	public AnvilTile() {
		super();
	}

	public AnvilTile(int cell, int width) {
		this();
		this.cell = cell;
		// Row-major index: with width 32, cell 70 gives x = 6, y = 2.
		pos(cell % width, cell / width);
	}
	
	public com.watabou.noosa.Tilemap create() {
		com.watabou.noosa.Tilemap v = super.create();
		v.map(new int[]{0}, 1);
		// Draws the sprite 8 pixels higher than its cell.
		v.y -= 8;
		return v;
	}

	@Override
	public boolean onTileInteract(Hero hero, int clickedCell) {
		// Returning false leaves the click to other handlers, including a click on the hero's own
		// cell.
		if (clickedCell != cell || clickedCell == hero.pos) return false;
		// The click is consumed without stacking a second window.
		if (GameScene.showingWindow()) return true;

		if(Dungeon.level.distance(clickedCell, hero.pos) <= 1){
			Game.runOnRenderThread(new Callback() {
				@Override
				public void call() {
					GameScene.show(new WndAnvil());
				}
			});
		} else {
			hero.curAction = new HeroAction.InteractTile(clickedCell);
		}

		return true;
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);

		cell = bundle.getInt(CELL);

		texture = TexturePath;

		tileW = 1;
		tileH = 1;
	}

	private static final String CELL = "cell";
	
	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(CELL, cell);
	}

	@Override
	public String name(int tileX, int tileY) {
		return Messages.get(AnvilTile.class, "name");
	}

	@Override
	public String desc(int tileX, int tileY) {
		return Messages.get(AnvilTile.class, "desc");
	}
}
