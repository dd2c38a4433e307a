/*
 * Draws a rotating burst of rays centred on a point. show() adds it either behind a visual or into
 * a given group, and records the duration. A positive duration starts the flare at scale 0;
 * update() then grows it, shrinks it, and erases it when the time runs out. A duration of 0 skips
 * all of that and leaves the flare at full size.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;

/**
 * A burst of light rays around a point that turns slowly and fades over its duration (or stays
 * when the duration is 0).
 */
public class Flare extends Visual {

	private float duration = 0;
	private float lifespan;

	private boolean lightMode = true;

	private final int nRays;
	private final float radius;

	public Flare(int nRays, float radius) {
		super(0, 0, 0, 0);

		this.nRays = nRays;
		this.radius = radius;

		angle = 45;
		angularSpeed = 180;
	}

	public Flare color(int color, boolean lightMode) {
		this.lightMode = lightMode;
		hardlight(color);
		return this;
	}

	public Flare show(Visual visual, float duration) {
		point(visual.center());
		visual.parent.addToBack(this);

		lifespan = this.duration = duration;
		if (lifespan > 0) scale.set(0);

		return this;
	}

	public Flare show(Group parent, PointF pos, float duration) {
		point(pos);
		parent.add(this);

		lifespan = this.duration = duration;
		if (lifespan > 0) scale.set(0);

		return this;
	}

	@Override
	public void update() {
		super.update();

		if (duration > 0) {
			if ((lifespan -= Game.elapsed) > 0) {
				float p = 1 - lifespan / duration;
				// The size rises over the first quarter of the life and falls over the rest. At
				// p=0.25 both branches give about 1 (0.25*4 = 1 and 0.75*1.333 ≈ 1), and at p=1
				// the value reaches 0.
				p = p < 0.25f ? p * 4 : (1 - p) * 1.333f;
				scale.set(p);
				alpha(p);
			} else {
				killAndErase();
			}
		}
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
