package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PixelCanvas;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuPreviewTrace;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Trace overlay previewing the path of the next slot to fire.
 *
 *  Shown once the hero has stood still for a short delay. The trace is
 *  re-simulated when the hero position, target or slot changes, or
 *  periodically, and is drawn as marching dashes plus marks (marker,
 *  swallow brackets, wall X, bounce) into one CPU-side canvas that is
 *  uploaded to a single texture. Driven entirely by update() polling. */
public class DanmakuCircuitPreview extends Group {

	// ---- tokens
	private static final int INK    = 0x100C14; // dark layer, low alpha
	private static final int WHITE  = 0xFFFAEC;
	private static final int HIT    = 0xF04838;

	/**
	 * Size of one level cell in canvas pixels; all cell-to-pixel maths uses it.
	 */
	private static final int   TILE = 16;

	private static final float STANDSTILL_DELAY = 0.35f;
	private static final float RESIM_INTERVAL = 0.25f;
	/**
	 * The trace animates, so it is redrawn at about 30 frames a second even when it is not
	 * re-simulated.
	 */
	private static final float DRAW_INTERVAL = 1f / 30f;

	private static final float MARCH_SPEED = 30f;

	private PixelCanvas canvas;
	private SmartTexture tex;
	private Image img;
	private final Object texKey = new Object();
	private int[] scratch; //ARGB->RGBA for the gdx Pixmap

	private DanmakuPreviewTrace trace;
	private int cachedFrom = -1, cachedDest = -1, cachedSlot = -1;
	private float simAge = 0f;
	private float drawAge = 0f;
	private float time = 0f;
	private int lastHeroPos = -1;
	private float standstill = 0f;
	private float fade = 1f;

	@Override
	public void update() {
		super.update();
		time += Game.elapsed;
		// A hero position of -1 means the hero is not placed on the level, so nothing is drawn.
		if (!SPDSettings.danmakuPreview() || Dungeon.hero == null
				|| !Dungeon.hero.isAlive() || Dungeon.hero.pos == -1
				|| Dungeon.level == null) {
			hide();
			return;
		}

		// Any move resets the standstill timer, so the preview appears only after the hero stays
		// still for STANDSTILL_DELAY.
		if (Dungeon.hero.sprite != null
				&& (Dungeon.hero.sprite.isMoving || Dungeon.hero.pos != lastHeroPos)) {
			lastHeroPos = Dungeon.hero.pos;
			standstill = 0f;
			hide();
			return;
		}

		standstill += Game.elapsed;
		if (standstill < STANDSTILL_DELAY) {
			hide();
			return;
		}

		DanmakuPactBuff buff = Dungeon.hero.buff(DanmakuPactBuff.class);
		if (buff == null) {
			hide();
			return;
		}

		int toFire = buff.findNextIndependentSlot(buff.preparedIndex);
		if (toFire < 0 || toFire >= buff.maxSlots || buff.slots[toFire] == null) {
			hide();
			return;
		}

		int dest = buff.getTargetCellAlongFireAngle(buff.slots[toFire].range());
		simAge += Game.elapsed;
		// Re-simulates when the origin, target cell or slot changes, and also every RESIM_INTERVAL
		// to pick up changes in the level.
		if (trace == null || cachedFrom != Dungeon.hero.pos || cachedDest != dest
				|| cachedSlot != toFire || simAge > RESIM_INTERVAL) {
			cachedFrom = Dungeon.hero.pos;
			cachedDest = dest;
			cachedSlot = toFire;
			simAge = 0f;
			trace = buff.engine().simulate(dest);
			// Forces a redraw on this frame so a new trace never waits up to one draw interval.
			drawAge = DRAW_INTERVAL;
		}
		if (trace == null || trace.isEmpty()) {
			hide();
			return;
		}

		drawAge += Game.elapsed;
		// Also redraws when the image is hidden, so a show after hide() never displays a stale
		// frame.
		if (drawAge >= DRAW_INTERVAL || img == null || !img.visible) {
			drawAge = 0f;
			// Fades in from 0 to 1 over 0.25 s after the standstill delay ends.
			fade = Math.min(1f, (standstill - STANDSTILL_DELAY) / 0.25f);
			redraw();
		}
	}

	private void hide() {
		//keep the canvas so the next show is instant
		if (img != null) img.visible = false;
	}

	// ---- rasterise the trace onto the canvas ----

	private void redraw() {
		int w = Dungeon.level.width();

		// Track bounds
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (DanmakuPreviewTrace.Seg s : trace.segs) {
			for (int c : new int[]{ s.from, s.to }) {
				float x = (c % w) * TILE, y = (c / w) * TILE;
				minX = Math.min(minX, x);
				minY = Math.min(minY, y);
				maxX = Math.max(maxX, x + TILE);
				maxY = Math.max(maxY, y + TILE);
			}
		}
		for (DanmakuPreviewTrace.Mark m : trace.marks) {
			float x = (m.cell % w) * TILE, y = (m.cell / w) * TILE;
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x + TILE);
			maxY = Math.max(maxY, y + TILE);
		}
		// Adds a 4 px margin on each side, matching the origin offset below, so outlines and
		// pulsing marks near the edge are not clipped.
		int needW = (int) (maxX - minX) + 8;
		int needH = (int) (maxY - minY) + 8;
		ensureCanvas(needW, needH);
		canvas.clear();
		canvas.origin(minX - 4, minY - 4);

		float phase = time * MARCH_SPEED;
		for (DanmakuPreviewTrace.Seg s : trace.segs) drawSeg(s, w, phase);

		// Marks
		float pulse = (float) (Math.sin(time * 4.0) + 1.0) / 2f;
		// pp flips between 0 and 1 as the sine crosses its midpoint; it grows the mark sizes by
		// one pixel.
		int pp = pulse > 0.5f ? 1 : 0;
		for (DanmakuPreviewTrace.Mark m : trace.marks) {
			float cx = (m.cell % w) * TILE + TILE / 2f;
			float cy = (m.cell / w) * TILE + TILE / 2f;
			// Kinds 0 to 3 are marker, swallow, wall hit and bounce, matching the class
			// description. Other kinds are not drawn.
			switch (m.kind) {
				case 0: diamond(cx, cy, pp); break;
				case 1: brackets((m.cell % w) * TILE, (m.cell / w) * TILE, pp); break;
				case 2: wallX(m, w); break;
				case 3: bounce(m, w, pp); break;
			}
		}
		upload();
		img.visible = true;
	}

	/** Draw one path segment as marching dashes: a dark outline around a
	 *  two-tone core in the segment colour, fading with distance along the
	 *  range. The segment leaving the hero's own cell at distance 0 is skipped. */
	private void drawSeg(DanmakuPreviewTrace.Seg s, int w, float phase) {
		float x0 = (s.from % w) * TILE + TILE / 2f, y0 = (s.from / w) * TILE + TILE / 2f;
		float x1 = (s.to % w) * TILE + TILE / 2f, y1 = (s.to / w) * TILE + TILE / 2f;
		float L = (float) Math.hypot(x1 - x0, y1 - y0);
		if (L < 1f) return;
		float ux = (x1 - x0) / L, uy = (y1 - y0) / L;
		// The grid length in tiles is the Chebyshev distance, so diagonal steps count as one tile,
		// like the range.
		int cheb = Math.max(Math.abs(s.to % w - s.from % w), Math.abs(s.to / w - s.from / w));
		if (s.from == Dungeon.hero.pos && s.startDist == 0) return; //skip muzzle segment

		float from = 0f, to = L;
		int col = s.color;
		int col2 = shade(s.color, 0.72f);
		float base = s.startDist * TILE;

		// Samples every half pixel so steep lines have no gaps.
		for (float d = from; d < to; d += 0.5f) {
			float tiles = s.startDist + (float) cheb * (d / L);
			// Alpha falls from 1 at distance 0 to 0.5 at maxRange. Example: startDist 2, a 4-tile
			// segment at its midpoint gives 4 tiles; with maxRange 8, k is 0.75 times fade.
			// Math.max guards a maxRange of 0.
			float k = (1f - 0.5f * Math.min(1f, tiles / Math.max(1, s.maxRange))) * fade;
			// base keeps the dash pattern continuous across segments. Subtracting phase makes the
			// dashes march forward at MARCH_SPEED px/s.
			float m = mod(base + d - phase, 6f); //3 on / 3 off
			if (m >= 3f) continue;
			float x = x0 + ux * d, y = y0 + uy * d;
			canvas.plot(x + 1, y, INK, 0.35f*k);
			canvas.plot(x - 1, y, INK, 0.35f*k);
			canvas.plot(x, y + 1, INK, 0.35f*k);
			canvas.plot(x, y - 1, INK, 0.35f*k);
			// The first 1.5 px of each dash uses the full colour and the rest the darker shade.
			canvas.plot(x, y, m < 1.5f ? col : col2, 0.95f*k);
		}
	}

	/** A reticle at the marker tile: dark offset outline + bright diamond
	 *  + centre pixel. */
	private void diamond(float x, float y, int pulse) {
		int r = 3 + pulse;
		// ink outline, offset by one pixel
		for (int i = -r; i <= r; i++) {
			// The points satisfy |i| + |j| = r, which traces the outline of a diamond with radius
			// r.
			int j = r - Math.abs(i);
			canvas.plot(x + i + 1, y - j + 1, INK, 0.5f*fade);
			canvas.plot(x + i + 1, y + j + 1, INK, 0.5f*fade);
		}
		// bright diamond
		for (int i = -r; i <= r; i++) {
			int j = r - Math.abs(i);
			canvas.plot(x + i, y - j, WHITE, 0.95f*fade);
			canvas.plot(x + i, y + j, WHITE, 0.95f*fade);
		}
		canvas.plot(x, y, 0xFFDE78, fade); //centre
	}

	/** Corner brackets around the swallowing tile: ink outline pass
	 *  + bright red pass. */
	private void brackets(float left, float top, int pulse) {
		final int ARM = 4;
		// Brackets sit just outside the tile and spread by one pixel on the pulse.
		float x0 = left  - 1 - pulse, y0 = top   - 1 - pulse;
		float x1 = left  + TILE + pulse, y1 = top   + TILE + pulse;
		// each corner: (cx, cy, dx, dy) = corner point + arm dirs
		float[][] cs = { {x0,y0, 1, 1}, {x1,y0, -1, 1}, {x0,y1, 1, -1}, {x1,y1, -1, -1} };
		for (float[] c : cs)
			for (int k = 0; k < ARM; k++) {
				// ink outline
				canvas.plot(c[0] + c[2]*k + 1, c[1] + 1, INK, 0.5f*fade);
				canvas.plot(c[0] + 1, c[1] + c[3]*k + 1, INK, 0.5f*fade);
			}
		for (float[] c : cs)
			for (int k = 0; k < ARM; k++) {
				canvas.plot(c[0] + c[2]*k, c[1], HIT, fade);
				canvas.plot(c[0], c[1] + c[3]*k, HIT, fade);
			}
	}

	/** Wall hit: a small X in the impact tile, pulled 7px back towards
	 *  the cell the path came from, in the first segment's colour. */
	private void wallX(DanmakuPreviewTrace.Mark m, int w) {
		float tx = (m.cell % w) * TILE + TILE / 2f, ty = (m.cell / w) * TILE + TILE / 2f;
		float fx = (m.other % w) * TILE + TILE / 2f, fy = (m.other / w) * TILE + TILE / 2f;
		float L = (float) Math.hypot(tx - fx, ty - fy), ux = tx, uy = ty;
		if (L > 0) { ux = tx - (tx - fx) / L * 7; uy = ty - (ty - fy) / L * 7; }
		int col = trace.segs.isEmpty() ? 0xFFDE78 : trace.segs.get(0).color;
		for (int k = -2; k <= 2; k++) { // ink pass
			canvas.plot(ux + k + 1, uy + k + 1, INK, 0.5f*fade);
			canvas.plot(ux + k + 1, uy - k + 1, INK, 0.5f*fade);
		}
		for (int k = -2; k <= 2; k++) { // the X
			canvas.plot(ux + k,     uy + k,     col, 0.9f*fade);
			canvas.plot(ux + k,     uy - k,     col, 0.9f*fade);
		}
	}

	/** Bounce mark: a short fading bar between the two cells, horizontal,
	 *  vertical or both depending on how the cells are aligned. */
	private void bounce(DanmakuPreviewTrace.Mark m, int w, int pulse) {
		int ox = m.other % w, oy = m.other / w;
		int sx = m.cell  % w, sy = m.cell  / w;
		float x = ((ox + sx) * TILE / 2f) + TILE / 2f; //midpoint of the two cells
		float y = ((oy + sy) * TILE / 2f) + TILE / 2f;
		int n = 3 + pulse;
		// Cells in the same column get a horizontal bar, and cells in the same row a vertical one.
		// Diagonal cells match neither test, so both bars are drawn as a cross.
		boolean horiz = (sy != oy) && (sx == ox);
		boolean vert  = (sx != ox) && (sy == oy);
		for (int k = -n; k <= n; k++) {
			float a = (1f - Math.abs(k)/(float)(n+1)) * fade;
			if (horiz || !vert) { canvas.plot(x + k, y + 1, INK, 0.5f*a); canvas.plot(x + k, y, WHITE, a); }
			if (vert  || !horiz) { canvas.plot(x + 1, y + k, INK, 0.5f*a); canvas.plot(x, y + k, WHITE, a); }
		}
	}

	private void ensureCanvas(int needW, int needH) {
		if (canvas != null && canvas.w >= needW && canvas.h >= needH) return;
		// Rounds up to a multiple of 64, minimum 64, and never shrinks; for example, a need of
		// 70x30 gives 128x64. This limits texture re-creation as the trace size changes.
		int cw = Math.max(64, ((needW + 63) / 64) * 64);
		int ch = Math.max(64, ((needH + 63) / 64) * 64);
		if (canvas != null) { cw = Math.max(cw, canvas.w); ch = Math.max(ch, canvas.h); }
		canvas = new PixelCanvas(cw, ch);
		// The old image and the cached texture are dropped before a new texture is created under
		// the same key.
		if (img != null) { img.killAndErase(); img.destroy(); }
		TextureCache.remove(texKey);
		tex = TextureCache.create(texKey, cw, ch);
		tex.filter(Texture.NEAREST, Texture.NEAREST);
		tex.wrap(Texture.CLAMP, Texture.CLAMP);
		tex.bitmap.setBlending(Pixmap.Blending.None); // overwrite pixels instead of blending
		img = new Image(tex);
		add(img);
	}

	private void upload() {
		if (tex == null || tex.bitmap == null) return;
		img.x = canvas.ox;
		img.y = canvas.oy;
		int[] px = canvas.px;
		if (scratch == null || scratch.length < px.length) scratch = new int[px.length];
		// PixelCanvas pixels are 0xAARRGGBB; the RGBA8888 Pixmap is written through a big-endian
		// int buffer, so each value becomes 0xRRGGBBAA = (argb << 8) | (argb >>> 24).
		for (int i = 0; i < px.length; i++) { int v = px[i]; scratch[i] = (v << 8) | (v >>> 24); }
		// A duplicate shares the Pixmap memory but has its own position, so clear() rewinds only
		// this view before the bulk write.
		ByteBuffer buf = tex.bitmap.getPixels().duplicate();
		buf.clear();
		buf.order(ByteOrder.BIG_ENDIAN).asIntBuffer().put(scratch, 0, px.length);
		// Passing the same Pixmap back marks the texture for re-upload with the new pixels.
		tex.bitmap(tex.bitmap);
	}

	@Override
	public void destroy() {
		super.destroy();
		TextureCache.remove(texKey);
		tex = null;
	}

	/**
	 * Always returns a value in [0, b), even when a is negative, as it is once phase exceeds the
	 * distance; for example, mod(-1, 6) is 5.
	 */
	private static float mod(float a, float b) { float r = a % b; return r < 0 ? r + b : r; }
	/**
	 * Scales the RGB channels only. The result has no alpha byte, because alpha is passed
	 * separately to plot.
	 */
	private static int shade(int rgb, float f) {
		int r = Math.round(((rgb >> 16) & 0xFF) * f);
		int g = Math.round(((rgb >> 8)  & 0xFF) * f);
		int b = Math.round(( rgb        & 0xFF) * f);
		return (r << 16) | (g << 8) | b;
	}
}
