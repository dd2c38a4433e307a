/*
 * Turns the hero cell and the target cells into pixel centres on the calling thread. On the render
 * thread it then starts a ShortTelescopeRaster drawn over the fog. It also hands the raster a test
 * that maps pixels back to cells of the captured level. Because the level is captured, the effect
 * is skipped if the level changes before the render thread runs.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;

// One-shot visual for Short Telescope: an arc wave from the hero toward each target cell.
public class ShortTelescopeFX extends RasterFX {

	private ShortTelescopeFX() {
		super(new ShortTelescopeRaster());
	}

	@Override
	protected void addVisualToScene() { GameScene.addOverFogVisual(this); }

	public static void show(final Hero hero, final int baseDistTiles, final int[] targetCells) {
		if (hero == null || targetCells == null || targetCells.length == 0 || Dungeon.level == null) return;
		final Level lvl = Dungeon.level;
		final int w = lvl.width();
		final int h = lvl.height();
		final int ts = 16;
		// Cells are row-major. With w=32, pos 70 is column 6, row 2, so its centre is (104, 40).
		final int hxPx = hero.pos % w * ts + ts / 2;
		final int hyPx = hero.pos / w * ts + ts / 2;
		// Stores the targets as flat x,y pairs: target i is at indices 2i and 2i+1.
		final int[] targetXYs = new int[targetCells.length * 2];
		for (int i = 0; i < targetCells.length; i++) {
			int cell = targetCells[i];
			targetXYs[i * 2] = cell % w * ts + ts / 2;
			targetXYs[i * 2 + 1] = cell / w * ts + ts / 2;
		}
		// Starting radius of the wave, at least one tile.
		final double rBasePx = Math.max(ts, (baseDistTiles - 0.15) * ts);

		Game.runOnRenderThread(() -> {
			if (Dungeon.level != lvl || GameScene.scene == null) return;
			ShortTelescopeFX fx = new ShortTelescopeFX();
			((ShortTelescopeRaster) fx.raster).reset(hxPx, hyPx, rBasePx, targetXYs, (px, py) -> {
				// floorDiv sends negative pixels to negative tiles, so they fail the bounds check.
				// For example, -3 gives tile -1, whereas plain division would give tile 0.
				int tx = Math.floorDiv(px, ts);
				int ty = Math.floorDiv(py, ts);
				return tx >= 0 && ty >= 0 && tx < w && ty < h && !lvl.losBlocking[tx + ty * w];
			});
			fx.start();
		});
	}
}
