package com.obletra.shatteredpixeldungeon.effects.danmakufx;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PixelCanvas;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SpriteMask;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.DanmakuMissileSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * The danmaku overlay: one render object per game scene, drawing every in-flight
 * DanmakuMissileSprite's look-driven visuals (style trail/body + element particles
 * + impact bursts + hit reactions) into a single shared bitmap.
 * <p>
 * All particles go through one shared pool and are drawn in one pass into one
 * texture, uploaded once per frame.
 * <p>
 * The canvas is a window over the combined bounds of bodies, particles and
 * reactions, rounded up to multiples of 32px and capped at MAX_W x MAX_H.
 */
public class DanmakuFxLayer extends Group {

	/** Per-missile state tracked across the flight. */
	public static class Body {
		public DanmakuMissileSprite sprite; // the missile sprite being followed
		public DanmakuProjectile proj;      // the projectile the look is taken from
		public DanmakuLook look;
		public int[] ramp;
		public float x, y;          // current world position (px)
		public float dx = 1, dy = 0;// flight direction (unit)
		public float age;           // seconds this body has been followed
		public float alpha = 1f, f = 1f;
		public float speedMult = 1f; // per-projectile speed multiplier
		public float traveledPx;    // px moved this segment
		public boolean alive = true;
		public boolean returning;   // the boomerang visual
		/** Coil state for styles that use it; reset each segment. */
		public Dfx.Thread thread;
		/** An impact was already fired for this segment — {@link #endCheck}
		 *  skips its endpoint burst then. */
		public boolean hitDone;
		float trailAcc, elemAcc;
		// Segment geometry, captured at segment start: used to recover the live
		// leg progress, which drives the continuous travel falloff.
		float startX, startY, endX, endY;
	}

	private final ArrayList<Body> bodies = new ArrayList<>();

	private final ArrayList<Dfx.P> parts = new ArrayList<>();
	/** The shared canvas: reallocated when it is too small, or far too big, for the window. */
	private PixelCanvas canvas;
	private SmartTexture tx; private Object txKey; private Image img;
	/** Reusable ARGB→RGBA swizzle stage for the upload. */
	private int[] scratch;

	/** Window cap (px); beyond this the window is panned toward the hero. */
	private static final int MAX_W = 640, MAX_H = 480;
	private final float[] bb = new float[4];

	private DanmakuFxLayer() { owner = com.obletra.shatteredpixeldungeon.scenes.GameScene.scene; }

	private final Object owner;
	private float time;
	/** FX clock (seconds) — particles are timestamped in it. */
	public float time() { return time; }

	private static DanmakuFxLayer inst;
	/** The shared layer, lazily created and added to the scene's effect group. */
	public static DanmakuFxLayer get() {
		if (com.obletra.shatteredpixeldungeon.scenes.GameScene.scene == null) {
			return null;
		}
		// Rebuild after a scene swap, or when the layer was removed or killed.
		if (inst == null || inst.owner != com.obletra.shatteredpixeldungeon.scenes.GameScene.scene
				|| inst.parent == null || !inst.exists) {
			inst = new DanmakuFxLayer();
			com.obletra.shatteredpixeldungeon.scenes.GameScene.effectGroup(inst);
			// The cached instance is dropped so the next call tries again.
			if (inst.parent == null) { inst = null; return null; } // could not be attached
		}
		return inst;
	}

	/** Draw-alpha for new particles = the emitting missile's current visibility
	 *  (set per body in update()); otherwise fully opaque. */
	private float spawnAlpha = 1f;

	/** Queue a fire-and-forget particle into the shared pool. */
	public void add(Dfx.P p) {
		// Capped by count: new particles are dropped while the pool is full.
		if (parts.size() < 600) {
			// Alpha is fixed at queue time; later visibility changes of the missile do not affect
			// queued particles.
			p.ka = spawnAlpha;
			parts.add(p);
		}
	}

	/** Per-target visual reaction to a hit: a short horizontal shudder that
	 *  settles back, plus a brief hit-tint overlay, played for 0.45s. */
	private static class React {
		Char ch;
		float t0, bx, lx; int sign; boolean active, lost;
		/** Overlay tint (-1 = none after the flash); flicker = blink the tint on alternate frames. */
		int tint; boolean flicker;
	}
	private final ArrayList<React> reacts = new ArrayList<>();

	/**
	 * A missile hit a character: fires the style and element impact bursts at
	 * the target and starts its hit reaction.
	 */
	public static void onHit(DanmakuMissileSprite sprite, DanmakuProjectile proj, Char ch,
							 int traveled, int maxRange) {
		if (proj == null || proj.look == null) return;
		if (ch == null || ch.sprite == null || !((CharSprite) ch.sprite).visible) return;
		DanmakuFxLayer L = get();
		if (L == null) return;
		L.hit(sprite, proj, ch, traveled, maxRange);
	}

	private void hit(DanmakuMissileSprite sprite, DanmakuProjectile proj, Char ch,
					 int traveled, int maxRange) {
		Body b = null;
		for (Body o : bodies) if (o.sprite == sprite) { b = o; break; }
		PointF c = ch.sprite.center();
		// No tracked body for this projectile: use a temporary one, heading from
		// the hero toward the target.
		if (b == null || b.proj != proj) {
			b = new Body();
			b.proj = proj; b.look = proj.look; b.ramp = proj.look.ramp;
			b.returning = proj.look.returning;
			// Without a hero sprite, h equals c, the length is 0 and the direction stays at its
			// default (1, 0).
			PointF h = (Dungeon.hero != null && Dungeon.hero.sprite != null) ? Dungeon.hero.sprite.center() : c;
			float L = (float) Math.hypot(c.x - h.x, c.y - h.y);
			if (L > 0.01f) { b.dx = (c.x - h.x) / L; b.dy = (c.y - h.y) / L; }
			// The temporary body is never added to bodies, so it is not updated, drawn or
			// end-checked.
			b.alive = false;
		}
		// Burst size follows the travel falloff at the hit distance.
		float f = DanmakuLook.falloff(traveled, maxRange, proj.look.noFalloff);
		float sc = DanmakuLook.scaleOf(f);
		// hit can run outside update, so the alpha left by the last body must not dim the burst.
		spawnAlpha = 1f;                 // the burst is full-strength
		b.look.style.impact(this, c.x, c.y, b, sc);
		b.look.element.impact(this, c.x, c.y, b.ramp, sc);
		b.hitDone = true; // endCheck: this body's endpoint burst already fired
		// One reaction per char: a running one is restored and replaced.
		for (React r : reacts) {
			// The break right after remove ends the for-each before the iterator is used again;
			// continuing would throw ConcurrentModificationException.
			if (r.ch == ch) { restore(r); reacts.remove(r); break; }
		}
		React r = new React();
		// A dx of exactly 0 counts as rightward.
		r.ch = ch; r.t0 = time; r.sign = (b.dx >= 0 ? 1 : -1);
		// Elemental shots keep a tint in the ramp's accent color after the flash;
		// frost holds it steady, other elements blink it.
		r.tint = b.look.element != DanmakuElementFx.NONE
				? b.ramp[1] : -1;
		r.flicker = b.look.element != DanmakuElementFx.FROST;
		reacts.add(r);
	}

	/** Animate reactions: each frame sets the sprite x to its resting x plus a
	 *  decaying offset. Yields if something else moved the sprite, and restores
	 *  when the reaction ends or the sprite leaves the stage. */
	private void stepReacts() {
		// The loop runs backwards so that remove(i) does not skip the next entry.
		for (int i = reacts.size() - 1; i >= 0; i--) {
			React r = reacts.get(i);
			float it = time - r.t0;
			Char ch = r.ch;
			// The null check comes before the cast. restore puts x back before the reaction is
			// dropped.
			if (it >= 0.45f || ch.sprite == null || ((CharSprite) ch.sprite).parent == null) {
				restore(r); reacts.remove(i); continue;
			}
			if (!r.lost) {
				// Up to 2px toward the shot direction, decaying to 0 over 0.18s.
				int off = (it < 0.18f) ? Math.round(2 * (1f - it / 0.18f)) * r.sign : 0;
				// The resting x is taken on the first animated frame, not at hit time.
				if (!r.active) { r.bx = ch.sprite.x; r.active = true; }
				// Someone else moved the sprite since the last write: hand it over.
				else if (Math.abs(ch.sprite.x - r.lx) > 0.01f) { r.lost = true; }
				if (!r.lost) { r.lx = r.bx + off; ch.sprite.x = r.lx; }
			}
		}
	}

	private void restore(React r) {
		// Put the sprite back only if it is still where we last wrote it.
		if (r.active && !r.lost && r.ch.sprite != null && Math.abs(r.ch.sprite.x - r.lx) < 0.01f) {
			r.ch.sprite.x = r.bx;
		}
		r.active = false;
	}

	/** Draw the hit overlay into the canvas: a bright flash at impact, then the
	 *  reaction's tint (steady or blinking) over the sprite's current pose. */
	private void drawReacts() {
		for (React r : reacts) {
			float it = time - r.t0;
			if (r.ch.sprite == null || !((CharSprite) r.ch.sprite).visible) continue;
			boolean flash = it < 0.06f;
			int color; float a;
			if (flash) { color = 0xFFF6F0; a = 1f; }
			else if (r.tint < 0 || (r.flicker && (int) (it * 30f) % 2 != 0)) continue;
			else { color = r.tint; a = 0.5f; }
			com.obletra.shatteredpixeldungeon.effects.skillfx.SpriteMask m =
					com.obletra.shatteredpixeldungeon.effects.skillfx.SpriteMask.of(r.ch.sprite);
			if (m != null) m.fillOn(canvas, r.ch.sprite, color, a);
		}
	}

	/**
	 * Start following a missile segment from {@code from} toward {@code to}.
	 * Creates the {@link Body} on first sight of the sprite; a sprite that was
	 * rebound to a new projectile gets its old segment's end check first.
	 */
	public void track(DanmakuMissileSprite sprite, DanmakuProjectile proj, PointF from, PointF to) {
		if (proj == null || proj.look == null) return;
		Body b = null;
		for (Body o : bodies) if (o.sprite == sprite) { b = o; break; }
		boolean fresh = (b == null);
		if (fresh) { b = new Body(); b.sprite = sprite; b.x = from.x; b.y = from.y; bodies.add(b); }
		else if (b.proj != proj) {
			// This must run before the fields below are overwritten, since it reads the old
			// segment's endpoint, projectile and hitDone.
			endCheck(b);
		}
		b.proj = proj;
		b.look = proj.look; b.ramp = proj.look.ramp;
		b.returning = proj.look.returning;
		b.speedMult = proj.speedMult;
		b.startX = from.x; b.startY = from.y; b.endX = to.x; b.endY = to.y;
		// An impact on the previous leg must not suppress this leg's landing.
		b.traveledPx = 0f; b.hitDone = false; // fresh segment
		float ddx = to.x - from.x, ddy = to.y - from.y;
		float L = (float) Math.hypot(ddx, ddy);
		if (L > 0.01f) { b.dx = ddx / L; b.dy = ddy / L; }
		// This is reset for existing bodies too, so the next update measures movement from this
		// segment's start.
		b.x = from.x; b.y = from.y;
		b.f = DanmakuLook.falloff(proj.startTraveled, proj.maxRange, proj.look.noFalloff); b.alpha = DanmakuLook.alphaOf(b.f);
		if (fresh) {
			if (proj.startTraveled == 0 && !b.returning) { // 出手 pulse at the muzzle (outgoing shots only — not a returning boomerang spawning back at the hero)
				add(new Dfx.Ring(time, 0.12f, from.x, from.y, 2f, 5f, 1f, b.ramp[1], 0f, 0.9f, true));
			}
		}
		// The coil is cleared before onSegmentStart so the style starts it from nothing.
		b.thread = null;
		b.look.style.onSegmentStart(this, b); // per-segment style reset
	}

	// ---- world/time ----

	@Override
	public void update() {
		super.update();
		float el = Game.elapsed; time += el;
		for (int i = bodies.size() - 1; i >= 0; i--) {
			Body b = bodies.get(i);
			// A body ends when its sprite is gone, dead, or bound to another projectile.
			DanmakuMissileSprite s = b.sprite;
			// This is an identity check: once the sprite carries another projectile this body
			// ends, unless track already rebound it.
			if (s != null && s.alive && s.item == b.proj) {
				// Follow the sprite's real center; direction comes from the actual movement.
				PointF c = s.center();
				float mx = c.x - b.x, my = c.y - b.y;
				float moved = (float) Math.hypot(mx, my);
				// Below 0.05px the previous direction is kept instead of dividing by a near-zero
				// length.
				if (moved > 0.05f) { b.dx = mx / moved; b.dy = my / moved; }
				b.x = c.x; b.y = c.y;
				b.age += el; b.traveledPx += moved;
				// Leg progress p → the continuous travel falloff and alpha.
				float total = (float) Math.hypot(b.endX - b.startX, b.endY - b.startY);
				float cur = (float) Math.hypot(b.x - b.startX, b.y - b.startY);
				// A zero-length segment counts as complete. Example: start (0,0), end (64,0) and
				// the sprite at (16,0) give p=0.25; with startTraveled 2 and segmentDistance 4 the
				// falloff is taken at 3 cells.
				float p = total > 0f ? Math.min(1f, cur / total) : 1f;
				b.f = DanmakuLook.falloff(b.proj.startTraveled + p * b.proj.segmentDistance, b.proj.maxRange, b.look.noFalloff); b.alpha = DanmakuLook.alphaOf(b.f);
				if (moved <= 0.05f) continue; // no new particles while the sprite holds still
				// Weaker (further travelled) shots randomly skip some trail particles.
				float keep = Math.min(1f, b.f + 0.15f);
				spawnAlpha = b.alpha; // live visibility → this body's particle alpha
				// Style trail at the style's own spacing.
				float sp = b.look.style.trailSpacing();
				if (sp > 0) {
					b.trailAcc += moved;
					while (b.trailAcc >= sp) { b.trailAcc -= sp;
						if (Random.Float() < keep) b.look.style.trail(this, b);
					}
				}
				// Element trail every 7px.
				if (b.look.element != DanmakuElementFx.NONE) {
					b.elemAcc += moved;
					while (b.elemAcc >= 7f) { b.elemAcc -= 7f;
						if (Random.Float() < keep) b.look.element.trail(this, b.x, b.y, b.ramp);
					}
				}
			} else {
				// The landing check runs before the body is dropped, while its last position is
				// still recorded.
				endCheck(b);
				b.alive = false; bodies.remove(i);
			}
		}
		// Particles added outside the body loop, such as hits and landings, are queued fully
		// opaque.
		spawnAlpha = 1f;
		stepReacts();
		// Particles expire against the clock already advanced this frame.
		for (int i = parts.size() - 1; i >= 0; i--) if (parts.get(i).dead(time)) parts.remove(i);
		redraw();
	}

	/** Landing effect for a body whose segment ended without a hit:
	 *  <ul>
	 *    <li>a returning shot ending on the hero bursts at the hero;</li>
	 *    <li>another char at the end cell: nothing;</li>
	 *    <li>a solid end cell, or a solid cell just past the end: a wall spark.</li>
	 *  </ul>
	 *  Bodies that stopped more than 10px from their endpoint are skipped.
	 */
	private void endCheck(Body b) {
		if (b.look == null) return;
		if (Dungeon.level == null) return;
		if (b.hitDone) return; // an impact already fired for this segment
		if (Math.hypot(b.x - b.endX, b.y - b.endY) > 10.0) return;
		int w = Dungeon.level.width(), h = Dungeon.level.height();
		// Cells are 16px. The int cast truncates toward zero, so coordinates between -16 and 0
		// still map to column or row 0.
		int cx = (int) (b.endX / DungeonTilemap.SIZE), cy = (int) (b.endY / DungeonTilemap.SIZE);
		if (cx < 0 || cy < 0 || cx >= w || cy >= h) return;
		int cell = cx + cy * w;
		Char ch = Actor.findChar(cell);
		// Landing scale from the falloff at the segment's end.
		float f = com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuLook.falloff(
				b.proj.startTraveled + b.proj.segmentDistance, b.proj.maxRange, b.look.noFalloff);
		float sc = com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuLook.scaleOf(f);
		spawnAlpha = 1f;
		// A returning shot landing on the hero plays only the style impact, with no element burst.
		if (ch != null && ch == Dungeon.hero && b.returning && ch.sprite != null) {
			PointF c = ch.sprite.center();
			b.look.style.impact(this, c.x, c.y, b, sc);
			return;
		}
		if (ch != null && ch != Dungeon.hero) return;
		if (Dungeon.level.solid[cell]) {
			// The spark is placed 6px back along the flight so it sits in front of the wall.
			wallSpark(b.endX - b.dx * 6f, b.endY - b.dy * 6f, b);
			return;
		}
		// The wall may be just past the endpoint.
		int nx = (int) ((b.endX + b.dx * 12f) / DungeonTilemap.SIZE), ny = (int) ((b.endY + b.dy * 12f) / DungeonTilemap.SIZE);
		if (nx >= 0 && ny >= 0 && nx < w && ny < h && Dungeon.level.solid[nx + ny * w]) {
			wallSpark(b.endX + b.dx * 6f, b.endY + b.dy * 6f, b);
		}
	}

	/** Wall-hit spray heading back along -dir, plus a short spark across the flight direction. */
	private void wallSpark(float x, float y, Body b) {
		float back = (float) Math.atan2(-b.dy, -b.dx);
		for (int i = 0; i < 5; i++) {
			add(new Dfx.Spray(time, 0.28f, x, y, back + Random.Float(-1.1f, 1.1f),
					Random.Float(28f, 55f), 30f, 0xFFFAEC, b.ramp[1], true));
		}
		add(new Dfx.Tick(time, 0.05f, x, y, -b.dy, b.dx, 2f, 0xFFFAEC));
	}

	/** (Re)allocate the canvas to a new window and bind its texture. */
	private void alloc(int w, int h) {
		freeTx();
		canvas = new PixelCanvas(w, h);
		// A fresh key each time keeps the new texture apart from the removed cache entry.
		txKey = new Object();
		tx = TextureCache.create(txKey, w, h);
		tx.filter(Texture.NEAREST, Texture.NEAREST); tx.wrap(Texture.CLAMP, Texture.CLAMP);
		tx.bitmap.setBlending(Pixmap.Blending.None); // opaque blit; alpha is in the data
		img = new Image(tx); add(img);
	}

	private void freeTx() {
		if (img != null) { img.killAndErase(); img.destroy(); img = null; }
		if (txKey != null) TextureCache.remove(txKey);
		txKey = null; tx = null;
	}

	/**
	 * Redraw the shared canvas over the combined bounds of every body,
	 * particle and reaction, then upload it to the texture. With nothing to
	 * draw the image is just hidden.
	 */
	private void redraw() {
		if (bodies.isEmpty() && parts.isEmpty() && reacts.isEmpty()) {
			if (img != null) img.visible = false;
			return;
		}
		bb[0] = bb[1] = Float.MAX_VALUE; bb[2] = bb[3] = -Float.MAX_VALUE;
		for (Body b : bodies) {
			bb[0] = Math.min(bb[0], b.x - 26f); bb[1] = Math.min(bb[1], b.y - 26f);
			bb[2] = Math.max(bb[2], b.x + 26f); bb[3] = Math.max(bb[3], b.y + 26f);
		}
		for (Dfx.P p : parts) p.bounds(bb);
		for (React r : reacts) {
			if (r.ch.sprite == null) continue;
			PointF c = r.ch.sprite.center();
			bb[0] = Math.min(bb[0], c.x - 24f); bb[1] = Math.min(bb[1], c.y - 24f);
			bb[2] = Math.max(bb[2], c.x + 24f); bb[3] = Math.max(bb[3], c.y + 24f);
		}
		int w = (int) Math.ceil(bb[2] - bb[0]), h = (int) Math.ceil(bb[3] - bb[1]);
		// If nothing extended the bounds (for example, only reactions with null sprites), they
		// stay inverted and the width is negative, so nothing is drawn.
		if (w <= 0 || h <= 0) return;

		float ox = bb[0], oy = bb[1];
		// Cap the window at MAX_W/MAX_H, centering on the hero (else the content
		// center) while staying inside the content bounds.
		if (w > MAX_W || h > MAX_H) {
			com.obletra.shatteredpixeldungeon.sprites.CharSprite hs = Dungeon.hero != null ? Dungeon.hero.sprite : null;
			PointF hc = hs != null ? hs.center() : new PointF(ox + w / 2f, oy + h / 2f);
			// The window is clamped to the content. With content 0..1000 and the hero at x=100,
			// min(-220, 360) = -220 and max(0, -220) = 0 give 0..640; with the hero at 900 the
			// window is 360..1000.
			if (w > MAX_W) { ox = Math.max(ox, Math.min(hc.x - MAX_W / 2f, bb[2] - MAX_W)); w = MAX_W; }
			if (h > MAX_H) { oy = Math.max(oy, Math.min(hc.y - MAX_H / 2f, bb[3] - MAX_H)); h = MAX_H; }
		}
		// For example 33 becomes 64, 32 stays 32, and 1 becomes 32.
		int aw = (w + 31) & ~31, ah = (h + 31) & ~31; // round up to 32px
		// Reallocate when the canvas is too small, or more than 4x too large.
		if (canvas == null || canvas.w < aw || canvas.h < ah || canvas.w * canvas.h > 4 * aw * ah) alloc(aw, ah);
		if (tx == null) return;
		canvas.clear(); canvas.origin(ox, oy);
		// Hit reactions first, under particles and bodies.
		drawReacts();
		// Each particle draws at its own queued alpha, which is reset to 1 before the bodies are
		// drawn.
		for (Dfx.P p : parts) { canvas.gAlpha = p.ka; p.draw(canvas, time); }
		canvas.gAlpha = 1f;
		for (Body b : bodies) b.look.style.drawBody(canvas, b, time);
		img.visible = true; img.x = canvas.ox; img.y = canvas.oy;

		// Upload: the canvas holds ARGB ints, the texture wants RGBA bytes, so
		// rotate each pixel into the scratch stage and write it big-endian.
		int[] px = canvas.px;
		if (scratch == null || scratch.length < px.length) scratch = new int[px.length];
		// Rotates 0xAARRGGBB into 0xRRGGBBAA, which written big-endian gives the bytes R, G, B, A.
		// Example: half-transparent red 0x80FF0000 becomes 0xFF000080.
		for (int i = 0; i < px.length; i++) { int v = px[i]; scratch[i] = (v << 8) | (v >>> 24); }
		// duplicate() shares the pixel memory but has its own position and limit, so clear() and
		// the put below leave the Pixmap's buffer state as it was.
		ByteBuffer buf = tx.bitmap.getPixels().duplicate(); buf.clear();
		// Only px.length ints are copied, because scratch may be longer after a larger canvas.
		buf.order(ByteOrder.BIG_ENDIAN).asIntBuffer().put(scratch, 0, px.length);
		tx.bitmap(tx.bitmap);
	}

	@Override
	public void destroy() {
		// restore runs before clearing, so no sprite is left offset.
		for (React r : reacts) restore(r); // never leave a char displaced
		reacts.clear();
		freeTx(); bodies.clear(); parts.clear();
		// The shared instance is cleared only if it is this one, so a newer layer stays cached.
		if (inst == this) inst = null;
		super.destroy();
	}
}
