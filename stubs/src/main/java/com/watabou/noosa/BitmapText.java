// Stand-in of the engine: a line of text drawn from a fixed-grid font sheet; its size follows the glyph frames.
package com.watabou.noosa;

import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.utils.RectF;

public class BitmapText extends Visual {

	protected String text;
	protected Font font;

	public BitmapText() {
		this("", null);
	}

	public BitmapText(Font font) {
		this("", font);
	}

	public BitmapText(String text, Font font) {
		super(0, 0, 0, 0);

		this.text = text;
		this.font = font;
		updateVertices();
	}

	/**
	 * Only the size is worked out here: glyph widths plus tracking between glyphs, and the tallest
	 * glyph. The engine's BitmapText also fills one vertex quad per glyph for drawing, and this
	 * stub keeps no such data.
	 */
	protected synchronized void updateVertices() {

		width = 0;
		height = 0;

		if (text == null) {
			text = "";
		}
		if (font == null) {
			return;
		}

		int length = text.length();
		for (int i = 0; i < length; i++) {
			RectF rect = font.get(text.charAt(i));

			if (rect == null) {
				continue;
			}
			float w = font.width(rect);
			float h = font.height(rect);

			width += w + font.tracking;
			if (h > height) {
				height = h;
			}
		}

		if (length > 0) {
			width -= font.tracking;
		}
	}

	public synchronized void measure() {
		updateVertices();
	}

	public float baseLine() {
		return font == null ? 0 : font.baseLine * scale.y;
	}

	public Font font() {
		return font;
	}

	public synchronized void font(Font value) {
		font = value;
		updateVertices();
	}

	public String text() {
		return text;
	}

	public synchronized void text(String str) {
		text = str;
		updateVertices();
	}

	public static class Font extends TextureFilm {

		public static final String LATIN_FULL =
				" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u007F";

		public static final char SPECIAL_CHAR = '#';

		public SmartTexture texture;

		public float tracking = 0;
		public float baseLine;

		public float lineHeight;

		// glyphs of a fixed width and height laid out row by row in the order of 'chars'
		public Font(SmartTexture tx, int width, int height, String chars) {
			super(tx);

			texture = tx;

			int length = chars.length();

			float uw = (float) width / tx.width;
			float vh = (float) height / tx.height;

			float left = 0;
			float top = 0;
			float bottom = vh;

			for (int i = 0; i < length; i++) {
				RectF rect = new RectF(left, top, left += uw, bottom);
				add(chars.charAt(i), rect);
				if (left >= 1) {
					left = 0;
					top = bottom;
					bottom += vh;
				}
			}

			lineHeight = baseLine = height;
		}

		public Font(Object tx, int width, int height, String chars) {
			this(TextureCache.get(tx), width, height, chars);
		}

		public RectF get(char ch) {
			RectF rec = super.get(ch);
			return rec != null ? rec : super.get(SPECIAL_CHAR);
		}
	}
}
