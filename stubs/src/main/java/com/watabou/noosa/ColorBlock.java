// Stand-in of the engine: a solid coloured rectangle.
package com.watabou.noosa;

import com.watabou.gltextures.TextureCache;

/**
 * Its size is held in scale, which width() and height() return.
 */
public class ColorBlock extends Image {

	public ColorBlock(float width, float height, int color) {
		super(TextureCache.createSolid(color));
		scale.set(width, height);
		origin.set(0, 0);
	}

	public void size(float width, float height) {
		scale.set(width, height);
	}

	@Override
	public float width() {
		return scale.x;
	}

	@Override
	public float height() {
		return scale.y;
	}
}
