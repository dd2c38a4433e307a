package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.badlogic.gdx.graphics.Pixmap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

// Generated at runtime: FRAMES active frames followed by one scorched frame.
public final class TermiteMoundArt {

	public static final int S = 16;
	public static final int FRAMES = 16;
	public static final String KEY = "fpd_proc_termite_mound";

	// Soil ramp, dark to light.
	private static final int[] SOIL = {
			0x16100E, 0x281E19, 0x3E2D23, 0x543E2D,
			0x6C5239, 0x826646, 0xA08058,
	};

	// Clay patches on the spire flanks.
	private static final int[] CLAY = {
			0x5A3220, 0x7A4A2C, 0x9A6038, 0xB87C4A,
	};

	// Charred crust for the scorched frame.
	private static final int[] CHAR = {
			0x0E0C0C, 0x1A1614, 0x28221E, 0x362E28,
			0x463C34, 0x574B40, 0x6A5C4E,
	};

	private static final int OUT    = 0x0D1014; // silhouette outline
	private static final int ASH    = 0x8A8580; // ash flecks
	private static final int CREAM  = 0xE8DCC0; // swarm spark on lighter soil
	private static final int CREAM2 = 0xB8A888; // swarm spark on darker soil

	private TermiteMoundArt() {
	}

	public static SmartTexture texture() {
		// Built once per KEY; later calls reuse the cached texture.
		if (TextureCache.contains(KEY)) {
			return TextureCache.get(KEY);
		}

		// One strip of FRAMES active frames plus the scorched one: 16 * 16 + 16 = 272 by 16 px.
		SmartTexture tx = TextureCache.create(KEY, FRAMES * S + S, S);
		tx.filter(Texture.NEAREST, Texture.NEAREST);

		Pixmap pm = tx.bitmap;
		// No blending, so each drawn pixel replaces the transparent fill rather than mixing with
		// it.
		pm.setBlending(Pixmap.Blending.None);
		pm.setColor(0);
		pm.fill();

		for (int t = 0; t < FRAMES; t++) {
			int[] img = activeFrame(t);
			blit(pm, img, t * S);
		}
		blit(pm, burnt(65L), FRAMES * S);

		tx.bitmap(pm);
		return tx;
	}

	private static void blit(Pixmap pm, int[] img, int ox) {
		for (int y = 0; y < S; y++) {
			for (int x = 0; x < S; x++) {
				int c = img[x + y * S];
				// 0 means empty; rgba always sets alpha, so a drawn pixel is never 0.
				if (c != 0) {
					pm.drawPixel(ox + x, y, c);
				}
			}
		}
	}

	private static int rgba(int rgb) {
		// Packs RGB into RGBA8888 with full alpha, e.g. 0x0D1014 becomes 0x0D1014FF.
		return rgb << 8 | 0xFF;
	}

	// A mound is built as a height-field: for each pixel the SOIL ramp
	// index it shows. Everything on screen is derived from this one model.
	private static class Mound {

		final HashMap<Integer, Integer> levels = new HashMap<>();
		final HashSet<Integer> hole = new HashSet<>();
		final HashSet<Integer> clay = new HashSet<>();

		static int key(int x, int y) {
			// Decoded with % 64 and / 64, so x must stay in [0, 64) and y must not be negative.
			return x + y * 64;
		}

		// Conical cross-section shading over u in [-1 .. 1].
		static int coneShade(double u) {
			// u below 0 is the left flank and shades brighter than the right.
			if (u < -0.55) return 5;
			if (u < -0.1) return 4;
			if (u < 0.35) return 3;
			if (u < 0.75) return 2;
			return 1;
		}

		// Lathe one conical spire into the height-field; overlapping spires merge.
		void spire(double cx, int top, int base, double w0, double w1,
				   boolean bands, int roff) {
			for (int y = top; y <= base; y++) {
				// t runs from 0 at the tip to 1 at the base; the max avoids division by zero when
				// top == base.
				double t = (y - top) / (double) Math.max(1, base - top);
				double w = w0 + (w1 - w0) * Math.pow(t, 0.7);
				for (int x = 0; x < S; x++) {
					// u is the offset from the spire axis in half-widths, so |u| > 1 lies outside
					// the spire.
					double u = (x + 0.5 - cx) / Math.max(0.5, w / 2.0);
					if (Math.abs(u) > 1) continue;
					int lv = coneShade(u);
					// Capped at 6, the last SOIL index.
					if (y == top) lv = Math.min(6, lv + 1);
					if (bands && (y + roff) % 3 == 0 && Math.abs(u) < 0.95) {
						lv = Math.max(1, lv - 1); // faint horizontal strata seams
					}
					Integer old = levels.get(key(x, y));
					int nv;
					if (old == null) {
						nv = lv;
					} else if (Math.abs(u) < 0.6) {
						nv = Math.max(old, lv); // brightest value wins at the crest
					} else {
						// Outside the crest the darker value wins, which keeps flank shading where
						// spires overlap.
						nv = old == 0 ? lv : Math.min(old, lv);
					}
					levels.put(key(x, y), nv);
				}
			}
		}

		// Terraced base apron opening into the ground.
		void base(int y0, int x0, int x1) {
			for (int y = y0; y <= y0 + 1; y++) {
				for (int x = x0 + (y - y0); x <= x1 - (y - y0); x++) {
					// Fills only empty pixels, so spire shading is kept. The second row is inset
					// one pixel on each side.
					if (!levels.containsKey(key(x, y))) {
						levels.put(key(x, y), y == y0 ? 1 : 0);
					}
				}
			}
		}

		int[] render(int[] soil, boolean useClay) {
			int[] img = new int[S * S];
			for (Map.Entry<Integer, Integer> e : levels.entrySet()) {
				int x = e.getKey() % 64;
				int y = e.getKey() / 64;
				if (x < 0 || x >= S || y < 0 || y >= S) continue;
				int lv = e.getValue();
				int c = soil[lv];
				if (useClay && clay.contains(e.getKey())) {
					c = CLAY[Math.min(3, Math.max(0, lv - 2))];
				}
				img[x + y * S] = rgba(c);
			}
			for (int k : hole) {
				int x = k % 64, y = k / 64;
				if (x < 0 || x >= S || y < 0 || y >= S) continue;
				// Drawn after the levels so entrance holes always override soil and clay.
				img[x + y * S] = rgba(soil[0]);
			}
			// dark 1px outline around the whole silhouette
			int[] src = img.clone();
			for (int y = 0; y < S; y++) {
				for (int x = 0; x < S; x++) {
					if (src[x + y * S] != 0) continue;
					if ((x > 0 && src[x - 1 + y * S] != 0)
							|| (x < S - 1 && src[x + 1 + y * S] != 0)
							|| (y > 0 && src[x + (y - 1) * S] != 0)
							|| (y < S - 1 && src[x + (y + 1) * S] != 0)) {
						img[x + y * S] = rgba(OUT);
					}
				}
			}
			return img;
		}
	}

	private static Mound variantA() {
		Mound m = new Mound();
		m.spire(4.5, 7, 14, 2, 6, true, 1);   // left spire
		m.spire(12.5, 5, 14, 2, 6, true, 2);  // right spire
		m.spire(8.5, 1, 14, 2, 9, true, 0);   // center spire, tallest
		m.base(14, 0, 15);
		// entrance holes + clay patches
		int[][] holes = {{8, 6}, {9, 6}, {4, 11}, {12, 10}, {11, 13}};
		for (int[] h : holes) m.hole.add(Mound.key(h[0], h[1]));
		int[][] clay = {{8, 1}, {8, 2}, {9, 2}, {12, 5}, {13, 6}};
		for (int[] c : clay) m.clay.add(Mound.key(c[0], c[1]));
		return m;
	}

	// ---- noise: the soil churn and the swarm sparks follow the same
	// time-seamless drift (period = FRAMES) ------

	private static double lattice(long ix, long iy, long seed) {
		// + binds tighter than &, so the 32-bit mask applies to the whole sum.
		long h = ix * 374761393L + iy * 668265263L + seed * 1442695041L & 0xFFFFFFFFL;
		h = (h ^ (h >>> 13)) * 1274126177L;
		h &= 0xFFFFFFFFL;
		// Low 16 bits scaled to [0, 1].
		return (h & 0xFFFF) / 65535.0;
	}

	private static double vnoise(double x, double y, long seed, int per) {
		long x0 = (long) Math.floor(x);
		long y0 = (long) Math.floor(y);
		double fx = x - x0;
		double fy = y - y0;
		// Smoothstep fade, so values blend without creases at lattice lines.
		fx = fx * fx * (3 - 2 * fx);
		fy = fy * fy * (3 - 2 * fy);
		// Only x wraps, with period per; y does not.
		double a = lattice(Math.floorMod(x0, per), y0, seed);
		double b = lattice(Math.floorMod(x0 + 1, per), y0, seed);
		double c = lattice(Math.floorMod(x0, per), y0 + 1, seed);
		double d = lattice(Math.floorMod(x0 + 1, per), y0 + 1, seed);
		return a + (b - a) * fx + (c - a) * fy + (a - b - c + d) * fx * fy;
	}

	// Two noise layers whose offsets move on a circle, so the animation
	// loops seamlessly over FRAMES.
	private static double field(int x, int y, int t) {
		// t = FRAMES gives the same angle as t = 0, so the last frame leads back into the first.
		double a = 2 * Math.PI * t / (double) FRAMES;
		double n1 = vnoise(x / 2.0 + 1.5 * Math.cos(a) + 10,
				y / 1.5 + 1.5 * Math.sin(a) + 10, 1, 64);
		double n2 = vnoise(x / 1.2 - 1.0 * Math.cos(a) + 30,
				y / 1.0 + 2.0 * Math.sin(a) + 30, 2, 64);
		return 0.6 * n1 + 0.4 * n2;
	}

	private static int[] activeFrame(int t) {
		// Rebuilt for every frame; nothing here is random, so every frame shares the same base
		// image.
		Mound m = variantA();
		int[] img = m.render(SOIL, true);
		// soil churn + swarm sparks over the rendered spires
		for (Map.Entry<Integer, Integer> e : m.levels.entrySet()) {
			int k = e.getKey();
			int x = k % 64, y = k / 64;
			int lv = e.getValue();
			// Holes keep their dark fill and get no churn or sparks.
			if (m.hole.contains(k) || x < 0 || x >= S || y < 0 || y >= S) continue;
			double f = field(x, y, t);
			if (f > 0.78) {
				img[x + y * S] = rgba(lv >= 3 ? CREAM : CREAM2);
			} else if (f > 0.66) {
				img[x + y * S] = rgba(SOIL[Math.min(6, lv + 1)]);
			} else if (f < 0.22) {
				img[x + y * S] = rgba(SOIL[Math.max(0, lv - 1)]);
			}
		}
		return img;
	}

	// Scorched mound: the top rows mostly crumble away, the crust is
	// charred, with a few ash flecks.
	private static int[] burnt(long seed) {
		// Fixed seed, so the scorched frame is the same every time.
		Random rnd = new Random(seed);
		Mound m = variantA();
		int minY = Integer.MAX_VALUE;
		for (int k : m.levels.keySet()) minY = Math.min(minY, k / 64);

		for (Integer k : new ArrayList<>(m.levels.keySet())) {
			// Each pixel in the top two silhouette rows is dropped with a 70% chance.
			if (k / 64 <= minY + 1 && rnd.nextDouble() < 0.7) {
				m.levels.remove(k);
			}
		}
		m.hole.retainAll(m.levels.keySet());

		ArrayList<Integer> pts = new ArrayList<>();
		for (Map.Entry<Integer, Integer> e : m.levels.entrySet()) {
			int y = e.getKey() / 64;
			if (y >= 3 && y <= 13 && e.getValue() <= 3) pts.add(e.getKey());
		}
		// HashMap order is not fixed; sorting first keeps the seeded shuffle repeatable.
		Collections.sort(pts);
		Collections.shuffle(pts, rnd);

		int[] img = m.render(CHAR, false);
		// Takes three points, fewer if under 12 candidates remain.
		for (int i = 9; i < Math.min(12, pts.size()); i++) { // 3 ash flecks
			int k = pts.get(i);
			img[(k % 64) + (k / 64) * S] = rgba(ASH);
		}
		return img;
	}
}
