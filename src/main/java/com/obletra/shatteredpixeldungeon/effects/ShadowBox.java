package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Assets;
import com.watabou.noosa.NinePatch;

/**
 * The soft shadow under a window, drawn a few units larger than the window's frame.
 */
public class ShadowBox extends NinePatch {

	public static final float SIZE = 16;

	public ShadowBox() {
		super(Assets.Interfaces.SHADOW, 1);
		scale.set(SIZE, SIZE);
	}

	@Override
	public void size(float width, float height) {
		super.size(width / SIZE, height / SIZE);
	}

	/** Surrounds the given rectangle, overhanging it by a quarter of SIZE on every side. */
	public void boxRect(float x, float y, float width, float height) {
		this.x = x - SIZE / 4;
		this.y = y - SIZE / 4;
		size(width + SIZE / 2, height + SIZE / 2);
	}
}
