// Stand-in of the engine: fades a visual to an alpha.
package com.watabou.noosa.tweeners;

import com.watabou.noosa.Visual;

public class AlphaTweener extends Tweener {

	public Visual image;

	public float start;
	public float delta;

	public AlphaTweener(Visual image, float alpha, float time) {
		super(image, time);

		this.image = image;
		start = image.alpha();
		delta = alpha - start;
	}

	@Override
	protected void updateValues(float progress) {
		image.alpha(start + delta * progress);
	}
}
