// Stand-in of the engine: one word of system-font text. No glyphs are rasterised; its size follows a fixed
// per-character metric (half the font size for narrow characters, the full size for wide ones).
package com.watabou.noosa;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

public class RenderedText extends Image {

	private int size;
	private String text;

	// a font to use instead of the default one (the caller's; may be null)
	public BitmapFont customFontOverride = null;
	public boolean noBorder = false;

	public RenderedText() {
		text = null;
	}

	public RenderedText(int size) {
		text = null;
		this.size = size;
	}

	public RenderedText(String text, int size) {
		this.text = text;
		this.size = size;

		measure();
	}

	public void text(String text) {
		this.text = text;

		measure();
	}

	public String text() {
		return text;
	}

	public void size(int size) {
		this.size = size;
		measure();
	}

	public float baseLine() {
		return size * scale.y;
	}

	private synchronized void measure() {

		if (text == null || text.equals("")) {
			text = "";
			width = height = 0;
			visible = false;
			return;
		} else {
			visible = true;
		}

		if (customFontOverride != null) {
			width = 0;
			for (BitmapFont.Glyph g : glyphs(text)) {
				width += g.xadvance;
			}
			height = customFontOverride.getLineHeight();
			return;
		}

		float w = 0;
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			w += isWide(cp) ? size : size / 2f;
			i += Character.charCount(cp);
		}
		width = w;
		height = size;
	}

	private java.util.List<BitmapFont.Glyph> glyphs(String text) {
		java.util.ArrayList<BitmapFont.Glyph> result = new java.util.ArrayList<>();
		BitmapFont.BitmapFontData data = customFontOverride.getData();
		for (int i = 0; i < text.length(); i++) {
			BitmapFont.Glyph g = data.getGlyph(text.charAt(i));
			if (g != null) result.add(g);
		}
		return result;
	}

	private static boolean isWide(int cp) {
		Character.UnicodeScript script = Character.UnicodeScript.of(cp);
		return script == Character.UnicodeScript.HAN
				|| script == Character.UnicodeScript.HIRAGANA
				|| script == Character.UnicodeScript.KATAKANA
				|| script == Character.UnicodeScript.HANGUL
				|| (cp >= 0xFF01 && cp <= 0xFF60)
				|| (cp >= 0x3000 && cp <= 0x303F);
	}

	@Override
	public synchronized void draw() {
		updateMatrix();
	}

	// hands the glyph quads of this word to a batching collector (none exist: no glyphs are rasterised)
	public void collectBatchQuads(GlyphCollector collector) {
		updateMatrix();
	}

	// receives runs of glyph vertices (x, y, colour, u, v per vertex) of one texture, with the word's matrix
	public interface GlyphCollector {
		void collect(Texture texture, float[] vertices, int offset, int length, RenderedText word, float[] matrix);
	}
}
