package com.obletra.shatteredpixeldungeon.mechanics.vfx;

/**
 * Gradient noise for visual effects: 2D Perlin noise in [-1, 1] and a divergence-free curl field
 * derived from it.
 */
public final class ProceduralNoise {

	private static final int[] PERM = new int[512];
	static {
		int[] p = new int[256];
		for (int i = 0; i < 256; i++) p[i] = i;
		// fixed shuffle so the pattern is the same every run
		long seed = 0x5DEECE66DL;
		for (int i = 255; i > 0; i--) {
			seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
			int j = (int)((seed >>> 17) % (i + 1));
			int t = p[i]; p[i] = p[j]; p[j] = t;
		}
		for (int i = 0; i < 512; i++) PERM[i] = p[i & 255];
	}

	private ProceduralNoise() {}

	private static float fade( float t ) {
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static float lerp( float a, float b, float t ) {
		return a + t * (b - a);
	}

	private static float grad( int hash, float x, float y ) {
		switch (hash & 7) {
			case 0: return x + y;
			case 1: return -x + y;
			case 2: return x - y;
			case 3: return -x - y;
			case 4: return x;
			case 5: return -x;
			case 6: return y;
			default: return -y;
		}
	}

	public static float perlin2D( float x, float y ) {
		int xi = (int)Math.floor( x ) & 255;
		int yi = (int)Math.floor( y ) & 255;
		float xf = x - (float)Math.floor( x );
		float yf = y - (float)Math.floor( y );
		float u = fade( xf );
		float v = fade( yf );

		int aa = PERM[PERM[xi] + yi];
		int ab = PERM[PERM[xi] + yi + 1];
		int ba = PERM[PERM[xi + 1] + yi];
		int bb = PERM[PERM[xi + 1] + yi + 1];

		float x1 = lerp( grad( aa, xf, yf ), grad( ba, xf - 1, yf ), u );
		float x2 = lerp( grad( ab, xf, yf - 1 ), grad( bb, xf - 1, yf - 1 ), u );
		return Math.max( -1f, Math.min( 1f, lerp( x1, x2, v ) ) );
	}

	/**
	 * The curl of a time-varying noise field at (x, y), written as a unit-scale vector into
	 * out[0] and out[1].
	 */
	public static void curl2D( float x, float y, float t, float[] out ) {
		final float e = 0.01f;
		float ox = t * 0.37f;
		float oy = t * 0.23f;
		float n1 = perlin2D( x + ox, y + e + oy );
		float n2 = perlin2D( x + ox, y - e + oy );
		float n3 = perlin2D( x + e + ox, y + oy );
		float n4 = perlin2D( x - e + ox, y + oy );
		float dndy = (n1 - n2) / (2 * e);
		float dndx = (n3 - n4) / (2 * e);
		out[0] = dndy;
		out[1] = -dndx;
		float len = (float)Math.sqrt( out[0] * out[0] + out[1] * out[1] );
		if (len > 1f) {
			out[0] /= len;
			out[1] /= len;
		}
	}
}
