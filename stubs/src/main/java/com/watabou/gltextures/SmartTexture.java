// Stand-in of the engine: a texture that keeps its pixmap, size, filter and wrap modes so it can be re-uploaded.
package com.watabou.gltextures;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.watabou.glwrap.Texture;
import com.watabou.utils.RectF;

public class SmartTexture extends Texture {

	static {
		// Pixmaps need the natives even before (or without) an application
		GdxNativesLoader.load();
	}

	public int width;
	public int height;

	public int fModeMin;
	public int fModeMax;

	public int wModeH;
	public int wModeV;

	public Pixmap bitmap;

	public SmartTexture(Pixmap bitmap) {
		this(bitmap, NEAREST, CLAMP, false);
	}

	public SmartTexture(Pixmap bitmap, int filtering, int wrapping, boolean premultiplied) {

		this.bitmap = bitmap;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		this.fModeMin = this.fModeMax = filtering;
		this.wModeH = this.wModeV = wrapping;
		this.premultiplied = premultiplied;
	}

	@Override
	protected void generate() {
		super.generate();
		bitmap(bitmap);
		filter(fModeMin, fModeMax);
		wrap(wModeH, wModeV);
	}

	@Override
	public void filter(int minMode, int maxMode) {
		fModeMin = minMode;
		fModeMax = maxMode;
		if (id != -1)
			super.filter(fModeMin, fModeMax);
	}

	@Override
	public void wrap(int s, int t) {
		wModeH = s;
		wModeV = t;
		if (id != -1)
			super.wrap(wModeH, wModeV);
	}

	@Override
	public void bitmap(Pixmap bitmap) {
		this.bitmap = bitmap;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		if (id != -1) {
			super.bitmap(bitmap);
		}
	}

	public int getPixel(int x, int y) {
		return bitmap.getPixel(x, y);
	}

	// re-uploads the pixmap on the next bind
	public void reload() {
		id = -1;
	}

	@Override
	public void delete() {
		if (id != -1) super.delete();
		if (bitmap != null && !bitmap.isDisposed()) bitmap.dispose();
		bitmap = null;
	}

	// a rectangle in pixels turned into texture coordinates
	public RectF uvRect(float left, float top, float right, float bottom) {
		return new RectF(
				left / width,
				top / height,
				right / width,
				bottom / height);
	}

	public RectF uvRectBySize(float left, float top, float width, float height) {
		return uvRect(left, top, left + width, top + height);
	}
}
