// Stand-in of the engine: named or numbered frames (texture-coordinate rectangles) of one texture.
package com.watabou.noosa;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.utils.RectF;

import java.util.HashMap;

public class TextureFilm {

	private static final RectF FULL = new RectF(0, 0, 1, 1);

	private int texWidth;
	private int texHeight;

	private SmartTexture texture;

	protected HashMap<Object, RectF> frames = new HashMap<>();

	// grid films number their cells row by row; a number past the texture's last row
	// (a placeholder texture is smaller than the art) still maps to its grid cell
	private int cellWidth = 0;
	private int cellHeight = 0;
	private int cols = 0;
	// where the grid starts in the texture (the frame of an atlas film it was cut from)
	private float gridLeft = 0;
	private float gridTop = 0;

	public TextureFilm(Object tx) {

		texture = TextureCache.get(tx);

		texWidth = texture.width;
		texHeight = texture.height;

		add(null, FULL);
	}

	public TextureFilm(SmartTexture texture, int width) {
		this(texture, width, texture.height);
	}

	public TextureFilm(Object tx, int width, int height) {

		texture = TextureCache.get(tx);

		texWidth = texture.width;
		texHeight = texture.height;

		cellWidth = width;
		cellHeight = height;
		cols = Math.max(1, texWidth / width);
		int rows = texHeight / height;

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				add(i * cols + j, cell(i * cols + j));
			}
		}
	}

	// cells of 'width' x 'height' inside the frame 'key' of an atlas film
	public TextureFilm(TextureFilm atlas, Object key, int width, int height) {

		texture = atlas.texture;

		texWidth = atlas.texWidth;
		texHeight = atlas.texHeight;

		RectF patch = atlas.get(key);

		cellWidth = width;
		cellHeight = height;
		cols = Math.max(1, (int) (width(patch) / width));
		gridLeft = patch.left;
		gridTop = patch.top;
		int rows = (int) (height(patch) / height);

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				add(i * cols + j, cell(i * cols + j));
			}
		}
	}

	private RectF cell(int index) {
		int col = index % cols;
		int row = index / cols;
		float uw = (float) cellWidth / texWidth;
		float vh = (float) cellHeight / texHeight;
		return new RectF(gridLeft + col * uw, gridTop + row * vh, gridLeft + (col + 1) * uw, gridTop + (row + 1) * vh);
	}

	public void add(Object id, RectF rect) {
		frames.put(id, rect);
	}

	// a frame given in pixels
	public void add(Object id, float left, float top, float right, float bottom) {
		frames.put(id, texture.uvRect(left, top, right, bottom));
	}

	public RectF get(Object id) {
		RectF frame = frames.get(id);
		if (frame == null && cols > 0 && id instanceof Integer && (Integer) id >= 0) {
			frame = cell((Integer) id);
			frames.put(id, frame);
		}
		return frame;
	}

	public float width(Object id) {
		return width(get(id));
	}

	public float width(RectF frame) {
		return frame.width() * texWidth;
	}

	public float height(Object id) {
		return height(get(id));
	}

	public float height(RectF frame) {
		return frame.height() * texHeight;
	}
}
