package com.obletra.shatteredpixeldungeon.sprites.jungle;

import java.util.Arrays;

/*
 * The murky-water overlay as a pure CPU pixel routine, with no Gdx and no GL.
 *
 * One pass does everything: domain-warp the tile lookup, noise the threshold, Bayer-dither
 * the edge, shade with two noise octaves plus drift, and emit one packed RGBA int per pixel
 * for the caller to upload. The dirty bounding box is kept so only changed pixels re-upload.
 */
public final class MurkyWaterRaster {

	public static final int T = 16;                          // pixels per map tile
	// strength of a tile on its last murky turn
	public static final float LAST_TURN = 0.45f;

	// Mud palette (0xRRGGBB) and blob alphas
	static final int MUD_DK  = 0x36291A, MUD_MID = 0x4B3921, MUD_LT = 0x5E4A2B, MUD_HL = 0x7B6443;
	static final int A_EDGE  = 110;        // alpha at the rim
	static final int A_CORE  = 170;        // alpha deep inside the blob
	// Bayer 4x4 threshold table
	static final int[] BAYER4 = { 0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5 };

	// Domain warp (noise periods and amplitudes in pixels)
	static final double WARP_S1 = 13.0, WARP_A1 = 6.5, WARP_S2 = 4.0, WARP_A2 = 2.0;
	static final double ERODE_S = 6.0, ERODE_A = 0.12;
	static final double BAND = 0.30, CORE_SPAN = 0.35;

	// Shrink of the contour while a tile drains
	static final double SHRINK_K = 0.09, SHRINK_M = 12.0;

	// Noise drift velocities and the shading flow
	static final double V1X = 2.2, V1Y = 1.3, V2X = -1.6, V2Y = 2.4;
	static final double FLOW = 3.0, FLOW_ANG = 0.35;          // flow speed and angle of the shading field

	public final int w, h;                  // grid size in tiles
	public final int[] px;                  // packed RGBA, width() x height()

	// Per-tile scratch reused between calls; not thread-safe.
	private final float[] eff, fade, depth, scratch;

	// Pixel bounding box of the last paint, cleared at the start of the next render. 0 = empty.
	private int px0, py0, px1, py1;

	/* The pixels that last changed (last clear united with the new paint), in pixel coords. */
	public int dirtyX0, dirtyY0, dirtyX1, dirtyY1;

	public MurkyWaterRaster( int mapW, int mapH ) {
		w = mapW;
		h = mapH;
		// One packed int per pixel. A 32x32 tile map gives 512x512 = 262144 ints.
		px = new int[ w*T * h*T ];
		eff = new float[ w*h ]; fade = new float[ w*h ]; depth = new float[ w*h ]; scratch = new float[ w*h ];
	}

	public int width()  { return w*T; }
	public int height() { return h*T; }

	/** Murky strength from a turn count. */
	public static float strengthOf( int turns ) {
		// Zero or negative turns mean clear, 1 gives LAST_TURN, and any higher count gives full
		// strength.
		if (turns <= 0) return 0f;
		return turns == 1 ? LAST_TURN : 1f;
	}

	/**
	 * Renders from a turns[] (0 = clear, 1 = last turn, else full) at frame {@code frame}
	 * against a per-tile {@code water} mask, with {@code time = frame/30}.
	 * turns == null renders no murky tile.
	 */
	public boolean render( int frame, int[] turns, boolean[] water ) {
		return render( frame, turns, water, null );
	}

	public boolean render( int frame, int[] turns, boolean[] water, boolean[] mask ) {
		if (turns == null) {
			Arrays.fill( scratch, 0f );
		} else {
			for (int i = 0; i < scratch.length; i++) {
				// Tiles past the end of turns count as clear, and extra entries in turns are
				// ignored.
				scratch[i] = strengthOf( i < turns.length ? turns[i] : 0 );
			}
		}
		// Turns a frame count into seconds at 30 frames per second, so frame 45 becomes t = 1.5.
		return render( frame/30.0, scratch, water, mask );
	}

	/**
	 * Render one frame from a per-tile strength [0..1] and a per-tile water mask.
	 * {@code t} is the time in seconds driving the noise drift. {@code mask}, if given, is a
	 * per-pixel mask sized {@code width()} x {@code height()} that replaces the tile water test.
	 *
	 * @return whether any pixel was painted.
	 */
	public boolean render( double t, float[] strength, boolean[] water, boolean[] mask ) {
		final int stride = w*T;

		// Clear the last paint and remember its box for the dirty rect.
		clearRect( px0, py0, px1, py1 );
		// Keep the old box before resetting it, so the dirty rect still covers the pixels just
		// cleared.
		int ox0 = px0, oy0 = py0, ox1 = px1, oy1 = py1;
		px0 = px1 = py0 = py1 = 0;

		// Tile box of all murky tiles.
		int mx0 = w, my0 = h, mx1 = -1, my1 = -1;
		if (strength != null && water != null) {
			for (int cy = 0; cy < h; cy++) {
				for (int cx = 0; cx < w; cx++) {
					int c = cx + cy*w;
					if (water[c] && !(strength[c] <= 0.001f)) {
						if (cx<mx0) mx0 = cx;
						if (cx>mx1) mx1 = cx;
						if (cy<my0) my0 = cy;
						if (cy>my1) my1 = cy;
					}
				}
			}
		}

		// No murky tile was found, which is also the result when strength or water is null.
		if (mx1 < 0) {
			// Nothing murky: only the last paint was cleared.
			setDirty( ox0,oy0,ox1,oy1, 0,0,0,0 );
			return false;
		}

		// Pad by one tile so the warped edge of a blob can paint past its tiles.
		mx0 = Math.max( 0, mx0 - 1 );
		my0 = Math.max( 0, my0 - 1 );
		mx1 = Math.min( w-1, mx1 + 1 );
		my1 = Math.min( h-1, my1 + 1 );

		// One more tile for the fields sampled around the painted area.
		final int ex0 = Math.max( 0, mx0 - 1 ), ey0 = Math.max( 0, my0 - 1 );
		final int ex1 = Math.min( w-1, mx1 + 1 ), ey1 = Math.min( h-1, my1 + 1 );

		// Chamfer distance of murky tiles to the nearest non-murky tile (water 0, land 1, murky starts at a sentinel).
		// The largest distance scales the shrink while draining.
		float dmax = 0f;
		for (int cy = ey0; cy <= ey1; cy++)
			for (int cx = ex0; cx <= ex1; cx++) {
				int c = cx + cy*w;
				// The 10000 sentinel is larger than any real distance, so the first min with a
				// neighbour replaces it.
				depth[c] = murky( c, strength, water ) ? 10000f : (water[c] ? 0f : 1f);
			}
		for (int cy = ey0; cy <= ey1; cy++)
			for (int cx = ex0; cx <= ex1; cx++) {
				int c = cx + cy*w;
				if (!murky( c, strength, water )) continue;
				float d = 10000f;
				// In the forward pass the left and upper neighbours already hold this pass's
				// values. Straight steps cost 1 and diagonal steps 1.4.
				d = Math.min( d, dep( cx-1, cy ) + 1f ); d = Math.min( d, dep( cx, cy-1 ) + 1f );
				d = Math.min( d, dep( cx-1, cy-1 ) + 1.4f ); d = Math.min( d, dep( cx+1, cy-1 ) + 1.4f );
				depth[c] = d;
			}
		for (int cy = ey1; cy >= ey0; cy--)
			for (int cx = ex1; cx >= ex0; cx--) {
				int c = cx + cy*w;
				if (!murky( c, strength, water )) continue;
				float d = depth[c];
				// The backward pass finishes each distance, so dmax is read only here, from final
				// values.
				d = Math.min( d, dep( cx+1, cy ) + 1f ); d = Math.min( d, dep( cx, cy+1 ) + 1f );
				d = Math.min( d, dep( cx+1, cy+1 ) + 1.4f ); d = Math.min( d, dep( cx-1, cy+1 ) + 1.4f );
				depth[c] = d;
				if (d > dmax) dmax = d;
			}

		// Field and fade per tile: a murky tile is fully in the field with fade (1-strength);
		// other tiles take the lowest fade of their murky neighbours, and land tiles orthogonally
		// next to murk join the field so the mud covers the shore.
		for (int cy = ey0; cy <= ey1; cy++)
			for (int cx = ex0; cx <= ex1; cx++) {
				int c = cx + cy*w;
				if (murky( c, strength, water )) {
					// A full tile gets fade 0, and a last-turn tile gets 1 - 0.45 = 0.55.
					eff[c] = 1f; fade[c] = 1f - clamp01( strength[c] );
				} else {
					boolean land = !water[c];
					float edge = 0f, fadeMin = 1f;
					for (int dy = -1; dy <= 1; dy++)
						for (int dx = -1; dx <= 1; dx++) {
							int nx = cx+dx, ny = cy+dy;
							if (dx == 0 && dy == 0 || nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
							int n = nx + ny*w;
							if (murky( n, strength, water )) {
								fadeMin = Math.min( fadeMin, 1f - clamp01( strength[n] ) );
								// Only orthogonal murky neighbours pull a land tile into the
								// field; diagonal ones only lower its fade.
								if (land && (dx == 0 || dy == 0)) edge = 1f;
							}
						}
					eff[c] = edge; fade[c] = fadeMin;
				}
			}
		// The farthest a blob reaches, in pixels.
		double shrinkR = dmax*16f + SHRINK_M + 8.0;

		final double ca = Math.cos( FLOW_ANG ), sa = Math.sin( FLOW_ANG );
		final double d1x = t*V1X, d1y = t*V1Y, d2x = t*V2X, d2y = t*V2Y, df = t*FLOW;

		// The pixel box with exclusive ends, padded by one tile on each side.
		final int x0 = mx0*T, y0 = my0*T, x1 = (mx1+1)*T, y1 = (my1+1)*T;
		// These start past every possible pixel, so the first painted pixel sets them.
		int bx0 = stride, by0 = height(), bx1 = -1, by1 = -1;

		for (int y = y0; y < y1; y++) {
			final int row = y*stride;
			// The shift by 4 equals division by T only while T is 16.
			final int cyy = y >> 4;
			for (int x = x0; x < x1; x++) {
				final int p = row + x;
				// Only pixels on water: the per-pixel mask if given, else the tile's water flag.
				final boolean mur = mask != null ? mask[p] : water[(x >> 4) + cyy*w];
				if (!mur) continue;
				// Domain warp: two drifting noise octaves bend the pixel -> tile lookup.
				double wx = (vn( x + d1x, y + d1y, WARP_S1, 11 ) - .5)*2*WARP_A1 + (vn( x + d2x, y + d2y, WARP_S2, 13 ) - .5)*2*WARP_A2;
				double wy = (vn( x + d1x, y + d1y, WARP_S1, 12 ) - .5)*2*WARP_A1 + (vn( x + d2x, y + d2y, WARP_S2, 14 ) - .5)*2*WARP_A2;
				// The +.5 samples the pixel centre.
				double sxw = x + .5 + wx;
				double syw = y + .5 + wy;
				// The gate: the smoothed field, lowered by the drain shrink.
				double d = field( eff, sxw, syw );
				// Skipping here avoids the three extra lookups needed for dq.
				if (d <= .02) continue;
				// dq rises with depth from the shore and falls by fade times shrinkR. At fade 0,
				// deep tiles sit above .5; as fade rises, the contour pulls back from the rim
				// inward.
				double dq = .5 + SHRINK_K*( field( depth, sxw, syw )*16.0 - 8.0 + SHRINK_M + (vn( x + d1x, y - d1y, 11.0, 18 ) - .5)*SHRINK_M - field( fade, sxw, syw )*shrinkR );
				if (dq < d) d = dq;
				if (d <= .02) continue;

				// A noisy threshold against a Bayer-dithered field gives the ragged edge.
				double edge = vn( x + d2x*.5, y + d2y*.5, ERODE_S, 15 );
				// thr stays between 0.38 and 0.62.
				double thr = .5 + (edge - .5)*2*ERODE_A;
				// bay runs from -0.46875 for entry 0 to 0.46875 for entry 15. Scaled by BAND this
				// shifts d by at most about 0.14.
				double bay = (BAYER4[( y & 3 )*4 + ( x & 3 )] + .5)/16.0 - .5;
				if (d + bay*BAND <= thr) continue;

				// How far inside the edge this pixel is, 0 at the rim to 1 deep inside.
				double core = ( d - thr )/CORE_SPAN;
				if (core < 0) core = 0; else if (core > 1) core = 1;
				// The shading field flows along the rotated axis.
				double sx = x + wx*1.6, sy = y + wy*1.6;
				// The noise coordinates are rotated by FLOW_ANG and scrolled along u, so the
				// shading drifts in one direction.
				double fu = sx*ca + sy*sa - df, fv = -sx*sa + sy*ca;
				double noise = .7*vn2( fu, fv, 14, 5, 16 ) + .3*vn( x - d1x, y - d1y, 5, 17 );
				int col;
				if (core < .30 && noise > .6)            col = MUD_HL;   // highlights only near the rim
				else if (noise < .42)                    col = MUD_DK;
				else if (noise < .68)                    col = MUD_MID;
				else                                     col = MUD_LT;

				// Alpha steps up from the rim towards the core.
				int alpha = A_EDGE + (60*Math.min( 3, (int)(core*4.0) ))/3;
				if (col == MUD_HL) { alpha += 10; if (alpha > 255) alpha = 255; }

				// Packed as 0xRRGGBBAA.
				px[p] = (col << 8) | alpha;
				if (x < bx0) bx0 = x; if (x > bx1) bx1 = x;
				if (y < by0) by0 = y; if (y > by1) by1 = y;
			}
		}

		if (bx1 >= 0) {
			// Exclusive ends, matching clearRect and setDirty.
			px0 = bx0; py0 = by0; px1 = bx1 + 1; py1 = by1 + 1;   // the fresh paint is cleared by the next call
		}
		// The dirty rectangle is the union of this call's paint and the last paint it cleared.
		setDirty( ox0,oy0,ox1,oy1, px0,py0,px1,py1 );
		return bx1 >= 0;
	}

	// The dirty rectangle: the union of two boxes, either of which may be empty.
	private void setDirty( int ax0,int ay0,int ax1,int ay1, int bx0,int by0,int bx1,int by1 ) {
		// A box is empty when an end is not past its start.
		boolean aBox = ax1 > ax0 && ay1 > ay0, bBox = bx1 > bx0 && by1 > by0;
		if (!aBox && !bBox) { dirtyX0 = dirtyY0 = dirtyX1 = dirtyY1 = 0; return; }
		if (!aBox)          { dirtyX0 = bx0; dirtyY0 = by0; dirtyX1 = bx1; dirtyY1 = by1; return; }
		if (!bBox)          { dirtyX0 = ax0; dirtyY0 = ay0; dirtyX1 = ax1; dirtyY1 = ay1; return; }
		dirtyX0 = Math.min( ax0, bx0 ); dirtyY0 = Math.min( ay0, by0 );
		dirtyX1 = Math.max( ax1, bx1 ); dirtyY1 = Math.max( ay1, by1 );
	}

	// Zeroes the pixels of a box.
	private void clearRect( int x0, int y0, int x1, int y1 ) {
		if (x1 <= x0 || y1 <= y0) return;
		final int stride = w*T;
		for (int y = y0; y < y1; y++)
			java.util.Arrays.fill( px, y*stride + x0, y*stride + x1, 0 );
	}

	// Smoothstep-interpolated sample of a per-tile field at a pixel position, tile centres aligned.
	double field( float[] f, double fx, double fy ) {
		// The -.5 puts tile centres on integers, so pixel 8 samples exactly tile 0.
		double u = fx/16.0 - .5, v = fy/16.0 - .5;
		int i = (int)Math.floor( u ), j = (int)Math.floor( v );
		double tu = u - i, tv = v - j;
		tu = tu*tu*( 3 - 2*tu ); tv = tv*tv*( 3 - 2*tv );
		double s00 = at( f, i, j ), s10 = at( f, i+1, j ), s01 = at( f, i, j+1 ), s11 = at( f, i+1, j+1 );
		return (s00*(1-tu) + s10*tu)*(1-tv) + (s01*(1-tu) + s11*tu)*tv;
	}
	private double at( float[] f, int cx, int cy ) {
		// Off the map is outside the field (0), except for the fade, where it is fully clear (1).
		if (cx<0 || cy<0 || cx>=w || cy>=h) return f == fade ? 1.0 : 0.0;
		return f[cx + cy*w];
	}
	/**
	 * Off the map counts as distance 0, like clear water.
	 */
	private float dep( int cx, int cy ) { return (cx<0 || cy<0 || cx>=w || cy>=h) ? 0f : depth[cx + cy*w]; }
	/**
	 * The same 0.001 cutoff as the box scan in render.
	 */
	private static boolean murky( int c, float[] strength, boolean[] water ) { return water[c] && strength[c] > .001f; }
	private static float clamp01( float v ) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

	// Hash on the integer lattice; k separates independent noise fields.
	static double hash( int ix, int iy, int k ) {
		// The mask keeps 31 non-negative bits, so the result stays in [0,1).
		long v = ( ix*73856093L ^ iy*19349663L ^ k*83492791L ) & 0x7fffffffL;
		v = ( v*1103515245L + 12345L ) & 0x7fffffffL;
		v ^= ( v >>> 13 );
		v = ( v*1103515245L + 12345L ) & 0x7fffffffL;
		return v/2147483648.0;                           // [0,1)
	}

	static double vn( double x, double y, double s, int k ) {
		return vn2( x, y, s, s, k );
	}
	// Value noise with separate scales per axis, smoothstep-interpolated.
	static double vn2( double x, double y, double sx, double sy, int k ) {
		// s is the lattice spacing in pixels. Hash values are blended between lattice points.
		double gx = x/sx, gy = y/sy;
		int x0 = (int)Math.floor( gx ), y0 = (int)Math.floor( gy );
		double fx = gx - x0, fy = gy - y0;
		fx = fx*fx*( 3 - 2*fx ); fy = fy*fy*( 3 - 2*fy );
		double a = hash( x0, y0, k ), b = hash( x0+1, y0, k ), c = hash( x0, y0+1, k ), d = hash( x0+1, y0+1, k );
		return (a*(1-fx) + b*fx)*(1-fy) + (c*(1-fx) + d*fx)*fy;
	}
}
