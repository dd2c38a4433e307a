/*
 * Shows a pulsing target icon over one map cell for as long as the supplied check returns true. It
 * removes itself once the check fails or is missing, the level is gone, or the cell falls outside
 * the level, and it hides while the cell is outside the hero's field of view.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

import java.util.function.BooleanSupplier;

public class PersistentTargetedCell extends Image {

	private final int cell;
	private final BooleanSupplier activeCheck;
	private float phase;

	public PersistentTargetedCell(int pos, int color, BooleanSupplier activeCheck) {
		super(Icons.get(Icons.TARGET));
		cell = pos;
		this.activeCheck = activeCheck;

		hardlight(color);
		origin.set(width / 2f);
		point(DungeonTilemap.tileToWorld(pos));
		alpha(0.85f);
	}

	@Override
	public void update() {
		super.update();
		if (activeCheck == null || !activeCheck.getAsBoolean() || Dungeon.level == null
				|| cell < 0 || cell >= Dungeon.level.length()) {
			killAndErase();
			return;
		}

		visible = Dungeon.level.heroFOV != null
				&& cell < Dungeon.level.heroFOV.length
				&& Dungeon.level.heroFOV[cell];
		if (!visible) {
			return;
		}

		// Phase advances 5.2 radians per second, a pulse of about 1.2 s; alpha swings from 0.42 to
		// 0.90 and scale from 0.92 to 1.02.
		phase += Game.elapsed * 5.2f;
		float pulse = 0.5f + 0.5f * (float) Math.sin(phase);
		alpha(0.42f + 0.48f * pulse);
		scale.set(0.92f + 0.10f * pulse);
	}
}
