package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.RingArc;
import com.watabou.noosa.Game;

/**
 * A ring that sweeps round while the hero is busy (not waiting for input).
 */
public class BusyIndicator extends RingArc {

	/** Seconds for one full sweep. */
	private static final float PERIOD = 1f;

	public BusyIndicator() {
		super(16, 2.5f, 4f);
		color(0xFFFFFF, true);
		origin.set(4f);
	}

	@Override
	public void update() {
		super.update();
		visible = Dungeon.hero != null && Dungeon.hero.isAlive() && !Dungeon.hero.ready;
		if (visible) {
			setSweep((Game.timeTotal % PERIOD) / PERIOD);
		}
	}
}
