/*
 * Places a one-cell cauldron prop that blocks its cell and opens the cauldron window when used,
 * mirroring the anvil tile but drawing frame 1 of the same texture. Construction converts the cell
 * index to tile coordinates using the map width. A click on the cell opens WndCauldron when the
 * hero is within distance 1, and otherwise sets an interaction action so the hero approaches
 * first. Saving keeps only the cell, and restoring sets the texture and 1×1 size again.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.windows.WndCauldron;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

public class CauldronTile extends CustomTilemap implements SolidProp, WorldAndDropHook {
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
	
	public CauldronTile() {
		super();
	}
	
	public CauldronTile(int cell, int width) {
		this();
		this.cell = cell;
		// Row-major index: with width 20, cell 45 gives x = 5, y = 2.
		pos(cell % width, cell / width);
	}
	
	public com.watabou.noosa.Tilemap create() {
		com.watabou.noosa.Tilemap v = super.create();
		// Frame 1 selects the cauldron image in the shared texture.
		v.map(new int[]{1}, 1);
		v.y -= 8;
		return v;
	}

	@Override
	public boolean onTileInteract(Hero hero, int clickedCell) {
		if (clickedCell != cell || clickedCell == hero.pos) return false;
		if (GameScene.showingWindow()) return true;

		if(Dungeon.level.distance(clickedCell, hero.pos) <= 1){
			// The window is created and shown on the render thread rather than the calling thread.
			Game.runOnRenderThread(new Callback() {
				@Override
				public void call() {
					GameScene.show(new WndCauldron());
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

		// Without this stored cell, solidAt and click matching would both use cell 0.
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
		return Messages.get(CauldronTile.class, "name");
	}

	@Override
	public String desc(int tileX, int tileY) {
		return Messages.get(CauldronTile.class, "desc");
	}
}
