package com.obletra.shatteredpixeldungeon.custom.testmode.flowercipher;

/**
 * The vector art of the 15 flower glyphs. The art itself is absent here, as the other art is:
 * every glyph is a blank square (a unit view box with no strokes), so the glyphs render blank.
 */
public final class FlowerGlyphVectors {

	private FlowerGlyphVectors() {}

	public static final int COUNT = 15;

	/** One pen stroke: a polyline (pts as x,y pairs in view-box fractions) or a dot. */
	public static final class Stroke {
		public boolean isDot;
		public float dotX, dotY, dotR;
		public float[] pts = new float[0];
		public float widthNorm;
		public int style;
		public float alpha = 1f;
	}

	/** A glyph: its view box and its strokes. */
	public static final class GlyphDef {
		public float vbWidth = 1f;
		public float vbHeight = 1f;
		public Stroke[] strokes = new Stroke[0];
	}

	private static final GlyphDef[] GLYPHS = new GlyphDef[COUNT];
	static {
		for (int i = 0; i < COUNT; i++) GLYPHS[i] = new GlyphDef();
	}

	public static GlyphDef get(int glyph) {
		return GLYPHS[Math.floorMod(glyph, COUNT)];
	}
}
