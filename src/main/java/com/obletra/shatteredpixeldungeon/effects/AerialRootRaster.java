package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Rasterises a tree of cell-sized root segments into palette indices; after build, read w*h
 * entries of pix row by row, offset by ox, oy in pixels.
 */
public class AerialRootRaster {

	public static class Node {
		public int x, y, px, py;     // cell coordinate and parent's cell coordinate
		public boolean hasParent;
		public float grow = 1f;      // 0..1 growth progress
		public boolean dry;
		public boolean tip;          // tapered growth tip
		public long seed;
	}

	/** Palette index per pixel (0 = transparent). */
	public  byte[] pix = new byte[0];


	public static final int CELL   = 16;   // pixels per cell

	public static final int[] ROOT = {1446414, 2892826, 4602410, 6509632, 8745560, 11048558};
	public static final int[] DRY = {1973274, 3814962, 5920078, 8156780, 10393482, 12630184};
	public static final int OUTLINE = 856084;
	/** Rim (silhouette) colour index {@link #color} uses. */
	public static final int IDX_OUTLINE = 13;
	public static final int SHADOW = 2302748;
	/** Colour index {@link #color} uses for the drop shadow below the rim. */
	public static final int IDX_SHADOW = 14;
	public static final int[] MOSS = {2243112, 3429424, 4877368};
	public static final int[] MOSS_DRY = {3815464, 5525046, 7235142};
	public static final int LICHEN = 9213040;
	/** First moss index; moss overgrowth is drawn over the normal shaded colour. */
	public static final int IDX_MOSS   = 15;   // IDX_MOSS + ramp (0..2)
	public static final int IDX_MOSS_DRY = 18;
	public static final int IDX_LICHEN   = 21;
	/** Palette index -> RGB colour. */
	public static int color(int idx){
		if( idx >= 1          && idx <= 6          ) return ROOT[idx - 1];		// root
		if( idx >= 7      && idx <= 12         ) return DRY [idx - 7];		// dry root
		if( idx == IDX_SHADOW ) return SHADOW;
		if( idx >= IDX_MOSS && idx < IDX_MOSS + 3 ) return MOSS[idx - IDX_MOSS];		// moss
		if( idx >= IDX_MOSS_DRY && idx < IDX_MOSS_DRY + 3 ) return MOSS_DRY[idx - IDX_MOSS_DRY];		// dry moss
		if( idx == IDX_LICHEN        ) return LICHEN;
		return OUTLINE;
	}

	private float[] zb;				// height buffer
	private float[] nxb, nyb, nzb;	// surface normal
	private float[] ub, acb;		// along-root coordinate; across-root coordinate near the spine (corrugation)
	private byte[] mat; private byte[] scratch;			// 0 = empty, 1 = living root, 2 = dry root
	public int w, h, ox, oy;

	private int cap = 0;
	private final HashMap<Long, Node> byCell = new HashMap<>();

	public void build( List<Node> nodes ){
		// An empty list only zeroes w and h; pix keeps what the previous build left.
		if(nodes.isEmpty()){ h = 0; w = 0; return;}
		int x0 = Integer.MAX_VALUE, y0 = x0, x1 = Integer.MIN_VALUE, y1 = x1;
		byCell.clear();
		for( Node n : nodes ){
			byCell.put(key(n.x, n.y), n);
			x0 = Math.min(x0, n.x); x1 = Math.max(x1, n.x);
			y0 = Math.min(y0, n.y); y1 = Math.max(y1, n.y);
			if( n.hasParent ){
				x0 = Math.min(x0, n.px); x1 = Math.max(x1, n.px);
				y0 = Math.min(y0, n.py); y1 = Math.max(y1, n.py);
			}
		}
		// One cell of padding on every side leaves room for knots, wander and the outline; nodes
		// spanning x 2..4 give x0 = 1, x1 = 5, ox = 16, w = 80.
		x0--; y0--; x1++; y1++;
		ox = x0*CELL; oy = y0*CELL;
		w = (x1 - x0 + 1)*CELL; h = (y1 - y0 + 1)*CELL;
		int sz = w*h;
		// Buffers only grow, by at least half again, and only the first w*h entries are cleared,
		// so pix.length can exceed w*h.
		if( sz > cap ){ cap = Math.max(sz, cap*3/2); pix = new byte[cap]; scratch = new byte[cap];
			zb = new float[cap];
			nxb = new float[cap]; nyb = new float[cap]; nzb = new float[cap];
			ub = new float[cap]; acb = new float[cap]; mat = new byte[cap]; }
		// Heights of -1e9 let the first stamp on any pixel pass the height test.
		Arrays.fill(pix,0,sz,(byte)0); Arrays.fill(mat,0,sz,(byte)0); Arrays.fill(zb,0,sz,-1e9f);
		Arrays.fill(nxb,0,sz,0f); Arrays.fill(nyb,0,sz,0f); Arrays.fill(nzb,0,sz,0f);
		Arrays.fill(ub,0,sz,0f); Arrays.fill(acb,0,sz,0f);

		HashMap<Node,float[][]> paths = new HashMap<>();
		// Every main path is traced before any rootlet, and rootlets are only added once a node is
		// fully grown.
		for( Node n : nodes ) if( n.hasParent ) paths.put(n, mainRoot(n));
		for( Node n : nodes )
			if( !(n.grow < 1f) && n.hasParent ) rootlets(n, paths.get(n));
		shade();
	}

	// keyed by x,y
	private static long key(int x, int y){ return ((long)x<<32) ^ (y & 0xFFFFFFFFL); }
	private static long mix(long z){
		// hc and h1 keep the top 24 bits of this and divide by 2^24.
		z = (z ^ z>>>33)*-49064778989728563L;
		z = (z ^ z>>>33)*-4265267296055464877L;
		return z ^ z>>>33;
	}
	// hash of a cell and channel, in [0,1)
	private static float hc(int x, int y, int k){ return (float)(mix(x*-7046029254386353131L + y*-4417276706812531889L + k*1609587929392839161L) >>> 40) / 16777216f; }
	// hash of an index and seed, in [0,1)
	private static float h1(long i, long s){ return (float)(mix(i*-7046029254386353131L ^ s) >>> 40) / 16777216f; }
	private static float noise1(float t, long s){
		// Smoothstep-blended value noise between integer lattice points, scaled to [-1, 1).
		int i = (int)Math.floor(t); float f = t - i; f = f*f*(3 - 2*f);
		return (h1(i,s)*(1 - f) + h1(i + 1,s)*f)*2 - 1;
	}
	private static float vnoise(float x, float y, int k){
		int ix = (int)Math.floor(x), iy = (int)Math.floor(y);
		float fx = x - ix, fy = y - iy;
		fx = fx*fx*(3 - 2*fx); fy = fy*fy*(3 - 2*fy);
		float a = hc(ix,iy,k),   b = hc(ix + 1,iy,k);
		float c = hc(ix,iy + 1,k), d = hc(ix +1,iy + 1,k);
		return (a*(1 - fx) + b*fx)*(1 - fy) + (c*(1 - fx) + d*fx)*fy;
	}
	private static float clamp(float v){ return v < 0 ? 0 : v > 1 ? 1 : v; }
	// jittered centre point of a cell, in pixels
	private static float[] anchor(int x, int y){
		// Jitter is up to 2.5 px either way on each axis.
		return new float[]{ x*CELL + CELL/2f + (hc(x,y,1) - 0.5f)*5f,
						 y*CELL + 8.5f + (hc(x,y,2) - 0.5f)*5f };
	}
	// direction a root passes through a cell, randomly rotated
	private float[] tangent(int x, int y, float fx, float fy){
		Node n = byCell.get(key(x,y));
		float ux = fx, uy = fy;
		if( n != null && n.hasParent ){
			float[] a = anchor(n.px, n.py), b = anchor(x, y);
			ux = b[0] - a[0]; uy = b[1] - a[1];
		}
		float l = (float)Math.hypot(ux, uy);
		// A zero-length direction falls back to +x.
		if( l < 1e-4f ){ ux = 1; uy = 0; l = 1; }
		ux /= l; uy /= l;
		float rot = (hc(x,y,3) - 0.5f)*1.1f;  // up to about +-0.55 rad
		float c = (float)Math.cos(rot), s = (float)Math.sin(rot);
		return new float[]{ ux*c - uy*s, ux*s + uy*c };
	}

	// distance from the root's origin; some seeds give a fixed depth directly
	private int depth( Node n ){
		// Otherwise depth counts parent links up to a cell with no node, capped at 32.
		long i = Math.floorMod(n.seed, 2654435761L);
		if(i >= 1 && i <= 64) return (int)i;
		for(int d=1;; d++){
			if( !n.hasParent || d >= 32 ) return d;
			Node p = byCell.get(key(n.px, n.py));
			if( p == null ) return d;
			n = p;
		}
	}
	// root radius, thinning with depth
	private static float radiusAt( int d ){ return Math.max(1.05f, 3f - 0.33f*d); }
	// random knot size at a cell
	private static float bulge( int x, int y ){
		float v = hc(x,y,4);
		// About 45% of cells get a knot, up to 0.72 px.
		return v > 0.55f ? (v - 0.55f)*1.6f : 0f;
	}
	// draws the main root from the parent cell into this node's cell; returns the sampled x, y, radius
	private float[][] mainRoot( Node n ){
		float[] A = anchor(n.px, n.py), B = anchor(n.x, n.y);
		float dx = B[0] - A[0], dy = B[1] - A[1], L = (float)Math.hypot(dx, dy);
		float ux = dx/L, uy = dy/L, px = -uy, py = ux;
		float[] TA = tangent(n.px, n.py, ux, uy), TB = tangent(n.x, n.y, ux, uy);
		float dot = TA[0]*ux + TA[1]*uy;
		// A start tangent less than 0.35 along the chord is pushed toward it by 2*(0.7 - dot),
		// then renormalised.
		if( dot < 0.35f ){ // don't return back down
			float m = 0.35f - dot + 0.35f;
			float tx = TA[0] + ux*m*2, ty = TA[1] + uy*m*2, tl = (float)Math.hypot(tx, ty);
			TA[0] = tx/tl; TA[1] = ty/tl;
		}
		int d = depth(n);
		// A root whose parent cell has no node starts at the body and gets a fixed 1.3 knot there.
		boolean fromBody = (byCell.get(key(n.px,n.py)) == null && d <= 1);
		float r0 = radiusAt(d - 1), r1 = radiusAt(d), g = clamp(n.grow);
		// Samples are about a quarter pixel apart; a growing node draws only the first N*g, e.g. L
		// = 20, g = 0.5 gives N = 80 and 41 samples.
		int N = Math.max(10, (int)(L*4f)), end = Math.max(1, Math.round(N*g));
		long s = n.seed*2685821657736338717L;
		float bA = fromBody ? 1.3f : bulge(n.px, n.py);    // knot where the root leaves its origin
		float bB = n.tip ? 0f : bulge(n.x, n.y);
		int mt = n.dry ? 2 : 1;
		float kt = 0.3f + 0.4f*h1(n.seed, 3), kn = (h1(n.seed, 4) < 0.55f) ? 0.5f + 0.5f*h1(n.seed, 5) : 0f;
		float[][] out = new float[end + 1][];
		for( int i = 0; i <= end; i++ ){
			float t = (float)i/N, t2 = t*t, t3 = t2*t;
			float h00 = 2*t3 - 3*t2 + 1, h10 = t3 - 2*t2 + t, h01 = -2*t3 + 3*t2, h11 = t3 - t2;
			float k = L*0.95f, x = h00*A[0] + h10*TA[0]*k + h01*B[0] + h11*TB[0]*k,
									y = h00*A[1] + h10*TA[1]*k + h01*B[1] + h11*TB[1]*k;
			float env = (float)Math.sin(Math.PI*t); // wander across the main line
			// Wander and silhouette noise fade to zero at both anchors, so joined segments meet
			// exactly there.
			float wv = env*(2f*noise1(t*2.3f, s) + 0.8f*noise1(t*6.1f, s ^ 0x4DL));
			x += px*wv; y += py*wv;
			float r = r0 + (r1 - r0)*t; // radius changes
			r *= 1f + env*(0.25f*noise1(t*4.7f, s ^ 0x1FL) + 0.15f*noise1(t*11f, s ^ 0x63L)); // uneven silhouette
			r += kn*(float)Math.exp(-sq((t - kt)*L/1.8f))*env;
			r += bA*(float)Math.exp(-sq(t*L/2.6f)) + bB*(float)Math.exp(-sq((1 - t)*L/2.6f)); // knot bulge
			if( n.tip ){ float e = clamp((t - 0.35f)/0.65f); e = e*e*(3 - 2*e); r = r*(1 - e) + 0.45f*e; } // tip taper
			if( g < 1f ){ float e = clamp((t - (g - 0.35f))/0.35f); r = r*(1 - e) + 0.5f*e; r *= 0.65f + 0.35f*g; } // fresh emerging growth is thin
			out[i] = new float[]{ x, y, r };
			// u is distance along the root plus a per-cell offset, so grooves don't line up
			// between segments.
			stamp(x, y, r, 0f, i*L/N + h1(n.x, n.y)*13f, px, py, mt);
		}
		return out;
	}
	private static float sq(float v){ return v*v; }
	private void rootlets( Node n, float[][] path ){
		// A barely started root with under 4 samples gets no rootlets.
		if( path == null || path.length < 4 ) return;
		// Seeded per node so rootlets repeat across rebuilds; every draw below, including those in
		// branch, uses this one stream, so adding or reordering a draw changes all later rootlets
		// of the node.
		Random r = new Random(n.seed*-7046029254386353131L + 7L);
		int mt = n.dry ? 2 : 1;
		// Tips get at most one rootlet.
		int count = (r.nextFloat() < 0.80f ? 1 : 0) + (!n.tip && r.nextFloat() < 0.35f ? 1 : 0);
		for( int i = 0; i < count; i++ ){
			// Clamped to at least 1 so path[ii - 1] exists.
			int ii = (int)(path.length*(0.2f + 0.6f*r.nextFloat())); ii = Math.max(1, Math.min(path.length - 1, ii));
			float[] P = path[ii], Q = path[ii - 1];
			float ang = (float)Math.atan2(P[1] - Q[1], P[0] - Q[0]);
			float side = r.nextBoolean() ? 1f : -1f;
			ang += side*(0.5f + 0.5f*r.nextFloat());
			float cr = Math.min(1.25f, P[2]*0.5f);
			float len = 7f + cr*5f + 5f*r.nextFloat();
			// Curvature turns the rootlet back toward the main root's direction; z0 = -0.4 keeps
			// it under the main root where they overlap, and only thicker rootlets may fork.
			branch(P[0], P[1], ang, len, cr, -side*(0.05f + 0.06f*r.nextFloat()), -0.4f, mt, r, cr > 0.8f ? 2 : 1);
		}
	}
	// thin side root; forks into smaller ones when level > 1
	private void branch( float x, float y, float ang, float len, float r0, float curv, float z0, int mt, Random r, int level ){
		// Steps are a third of a pixel, hence N = len*3.
		int N = (int)(len*3f);
		int kid1 = (level > 1) ? (int)(N*(0.3f + 0.25f*r.nextFloat())) : -1;         // first fork
		int kid2 = (level > 1 && r.nextFloat() < 0.3f) ? (int)(N*(0.6f + 0.2f*r.nextFloat())) : -1;
		float wob = r.nextFloat()*100f;              // noise offset for the wandering direction
		for( int i = 0; i <= N; i++ ){
			float t = (float)i/N, c = (float)Math.cos(ang), s = (float)Math.sin(ang);
			// Radius tapers to 0.28, below the 0.62 single-pixel threshold.
			float rr = r0*(1 - t) + 0.28f*t;
			stamp(x, y, rr, z0 - 0.10f*level, i/3f, -s, c, mt);
			if( i == kid1 || i == kid2 ){
				float sd = ((i == kid1) == (r.nextFloat() < 0.5f)) ? 1f : -1f;
				// Forks get level 0, so they never fork again, and sit 0.3 lower than their
				// parent's start.
				branch(x, y, ang + sd*(0.4f + 0.4f*r.nextFloat()), len*(0.45f + 0.25f*r.nextFloat()), Math.max(0.35f, rr*0.55f), -sd*0.05f, z0 - 0.3f, mt, r, 0);
			}
			x += c/3f; y += s/3f; ang += curv/3f + noise1(t*3f + wob, 5)*0.06f;
		}
	}
	// rasterises a shaded disc of radius r at height z0 into the buffers
	private void stamp( float cx, float cy, float r, float z0, float u, float px, float py, int mt ){
		if( r < 0.62f ){                         // thinner than a pixel: write a single pixel
			int x = (int)Math.floor(cx) - ox, y = (int)Math.floor(cy) - oy;
			if( x < 0 || y < 0 || x >= w || y >= h ) return;
			int i = x + y*w; float hgt = z0 + r;
			// Strict greater-than: on equal heights the earlier stamp keeps the pixel.
			if( hgt > zb[i] ){
				zb[i] = hgt;
				nxb[i] = -0.15f; nyb[i] = -0.15f; nzb[i] = 0.97f;   // fixed normal, mostly facing up
				ub[i] = u; acb[i] = 0f; mat[i] = (byte)mt;
			}
			return;
		}
		int x1 = (int)Math.floor(cx - r), x2 = (int)Math.floor(cx + r), y1 = (int)Math.floor(cy - r), y2 = (int)Math.floor(cy + r);  // bounding box of the disc
		float r2 = r*r;
		for( int yy = y1; yy <= y2; yy++ ){
			int y = yy - oy; if( y < 0 || y >= h ) continue;
			for( int xx = x1; xx <= x2; xx++ ){
				int x = xx - ox; if( x < 0 || x >= w ) continue;
				float dx = xx + 0.5f - cx, dy = yy + 0.5f - cy, dd = dx*dx + dy*dy;
				if( dd > r2 ) continue;
				// Height is a hemisphere over the disc: z0 + r at the centre, z0 at the rim.
				float nz = (float)Math.sqrt(Math.max(0f, 1 - dd/r2)), hgt = z0 + nz*r;
				int i = x + y*w;
				if( hgt > zb[i] ){
					zb[i] = hgt; nxb[i] = dx/r; nyb[i] = dy/r; nzb[i] = nz;   // sphere normal
					ub[i] = u; acb[i] = (dx*px + dy*py)/r; mat[i] = (byte)mt;   // acb: across root, -1..1
				}
			}
		}
	}

	private void shade(){
		float lx = -0.60f, ly = -0.72f, lz = 0.36f, ll = (float)Math.sqrt(lx*lx + ly*ly + lz*lz); lx /= ll; ly /= ll; lz /= ll;   // light from the upper left
		for( int y = 0; y < h; y++ ) for( int x = 0; x < w; x++ ){
			int i = x + y*w; if( mat[i] == 0 ) continue;
			float v = nxb[i]*lx + nyb[i]*ly + nzb[i]*lz;
            // A pixel well below its upper-left, or failing that its upper, neighbour is darkened
            // as cast shadow.
            if( y>0 && x>0 && mat[i-w-1]!=0 && zb[i-w-1] > zb[i] + 1.1f )      v -= 0.55f;
            else if( y>0 && mat[i-w]!=0 && zb[i-w] > zb[i] + 1.3f )    v -= 0.40f;
			float q = acb[i]*1.25f + noise1(ub[i]*0.18f, 911)*0.9f; q -= (float)Math.floor(q);	// grooves along the root
			// The band covers 22% of each groove period and only raised parts with height over
			// 1.2.
			if( Math.abs(q - 0.5f) < 0.11f && zb[i] > 1.2f )
				v -= 0.32f;
			float sp = hc(x + ox, y + oy, 9);
			// Hash below 0.05 darkens, above 0.975 brightens lit pixels, and 0.955-0.975 becomes
			// lichen further down.
			if( sp < 0.05f ) v -= 0.25f; else if( sp > 0.975f && v > 0.30f ) v += 0.25f;
			int ramp = v > 0.80f ? 6 : v > 0.50f ? 5 : v > 0.18f ? 4 : v > -0.18f ? 3 : v > -0.55f ? 2 : 1;
			pix[i] = (byte)(  (mat[i] == 2 ? 6 + ramp : ramp)  );// dry roots use the dry ramp
			int wx = x + ox, wy = y + oy;
			float mo = vnoise(wx/4.5f, wy/4.5f, 12)*0.7f + vnoise(wx/1.7f, wy/1.7f, 13)*0.3f;  // two-octave moss noise in world pixels
			// Moss needs a raised, upward-facing pixel; the threshold drops where the normal
			// points up the image.
			if( zb[i] > 0.9f && nzb[i] > 0.45f && mo > 0.6f - (0.12f)*-nyb[i] ){
				int mr = v > 0.45f ? 2 : v > -0.05f ? 1 : 0;
				pix[i] = (byte)(  (mat[i] == 2 ? IDX_MOSS_DRY : IDX_MOSS) + mr);                        // moss replaces the shaded colour
			}
			else if( sp > 0.955f && sp < 0.975f && v > 0.15f ) pix[i] = (byte)IDX_LICHEN;                        // lichen specks on lit surfaces
		}
		// Each outline pass reads a snapshot, so pixels it adds don't spread the outline further.
		System.arraycopy(pix,0,scratch,0,w*h);
		for( int y = 0; y < h; y++ ) for( int x = 0; x < w; x++ ){
			int i = x + y*w; if( scratch[i] != 0 ) continue;
			boolean up = (y > 0 && scratch[i - w] != 0);
			boolean left = (x > 0 && scratch[i - 1] != 0);
			boolean down = (y < h - 1 && scratch[i + w] != 0);
			boolean right = (x < w - 1 && scratch[i + 1] != 0);
			if( up||left )
				pix[i] = (byte)(IDX_OUTLINE);             // outline below and right of the root
			else if( down||right ){
				int sv = scratch[ down ? i + w : i + 1];
				pix[i] = (byte)( ((sv >= 7 && sv <= 12) || (sv >= 18 && sv < 21)) ? 8 : 2);   // rim above and left, dry colour next to dry roots and dry moss
			}
		}

		System.arraycopy(pix,0,scratch,0,w*h);
		// Starting at 1 keeps i - w - 1 in the buffer; shadow falls diagonally below-right of the
		// outline, and directly below it on about 60% of pixels.
		for( int y = 1; y < h; y++ ) for( int x = 1; x < w; x++ ){
			int i = x + y*w; if( scratch[i] != 0 ) continue;
			if( scratch[i - w - 1] == (byte)IDX_OUTLINE || (scratch[i - w] == (byte)IDX_OUTLINE && hc(x + ox, y + oy, 10) < 0.6f) )
				pix[i] = (byte)IDX_SHADOW;
		}
	}

}
