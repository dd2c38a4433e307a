package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.glwrap.Blending;
import com.watabou.noosa.Visual;

/**
 * A thin ring of the given radius drawn from a number of segments, centred on its point.
 */
public class CircleArc extends Visual {

	private final int nTris;
	private final float radius;

	private boolean lightMode = true;

	public CircleArc(int nTris, float radius) {
		super(0, 0, 0, 0);
		this.nTris = nTris;
		this.radius = radius;
		width = height = radius * 2;
	}

	public CircleArc color(int color, boolean lightMode) {
		this.lightMode = lightMode;
		hardlight(color);
		return this;
	}

	@Override
	public void draw() {
		if (lightMode) {
			Blending.setLightMode();
			super.draw();
			Blending.setNormalMode();
		} else {
			super.draw();
		}
	}
}
