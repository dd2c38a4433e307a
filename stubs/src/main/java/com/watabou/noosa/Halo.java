// Stand-in of the engine: a soft round glow of a given radius and colour.
package com.watabou.noosa;

import com.badlogic.gdx.graphics.Pixmap;
import com.watabou.gltextures.TextureCache;
import com.watabou.utils.PointF;

/**
 * Builds one shared glow texture on first use and sizes itself by scaling it by radius over
 * RADIUS.
 */
public class Halo extends Image {

	private static final Object CACHE_KEY = Halo.class;

	protected static final int RADIUS = 128;

	protected float radius = RADIUS;
	protected float brightness = 1;

	public Halo() {
		super();

		if (!TextureCache.contains(CACHE_KEY)) {
			Pixmap bmp = TextureCache.create(CACHE_KEY, RADIUS * 2, RADIUS * 2).bitmap;
			bmp.setColor(0xFFFFFF0A);
			for (int i = 0; i < 50; i++) {
				bmp.fillCircle(RADIUS, RADIUS, (int) (RADIUS * (i + 1) / 50f));
			}
		}

		texture(CACHE_KEY);
	}

	public Halo(float radius, int color, float brightness) {

		this();

		hardlight(color);
		alpha(this.brightness = brightness);
		radius(radius);
	}

	public PointF point(float x, float y) {
		this.x = x - (width() / 2f);
		this.y = y - (height() / 2f);
		return new PointF(x, y);
	}

	public void radius(float value) {
		scale.set((this.radius = value) / RADIUS);
	}
}
