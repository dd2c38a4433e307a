package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.PointF;

/**
 * A target mark on a cell, in a colour, that shrinks onto the cell and fades.
 */
public class TargetedCell extends Image {

	private float alpha;

	public TargetedCell(int pos, int color) {
		super(Icons.get(Icons.TARGET));
		hardlight(color);

		origin.set(width / 2f);

		PointF p = DungeonTilemap.tileToWorld(pos);
		x = p.x + (DungeonTilemap.SIZE - width) / 2f;
		y = p.y + (DungeonTilemap.SIZE - height) / 2f;

		alpha = 1f;
	}

	@Override
	public void update() {
		if ((alpha -= Game.elapsed / 2f) > 0) {
			alpha(alpha);
			scale.set(alpha);
		} else {
			killAndErase();
		}
	}
}
