/*
 * Builds one on-screen gunshot in three calls: begin stores the shooter and style in a static
 * builder, addPellet works out each bullet's path from a shared muzzle, and finish turns the
 * collected pellets into a GunShotFx and plays it. The constructor sizes the canvas from the
 * pellet end points and precomputes a Scene of trails, impacts, smoke, casings and overheat sparks
 * with one end time. It also sets up sprite nudges for the shooter's recoil and for jolting hit
 * targets. step moves those sprites over time, render draws the frame, and onEnd or destroy puts
 * the sprites back; a static set keeps two effects from nudging the same character at once.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

public class GunShotFx extends SkillFx {

	private static final int SMOKE = 0xC8C4BE;
	private static final int RED   = 0xC84628;
	private static final int ORG   = 0xF6963C;
	/**
	 * Pellet end points are clamped to this many pixels from the hero centre when sizing the
	 * canvas, so a distant miss cannot grow the image without limit.
	 */
	private static final float REACH = 176f;

	//one bullet path within a shot

	public static class Pellet {
		/**
		 * Start is the shared muzzle; end is the target or tile centre, pulled back on hits.
		 */
		public float x0, y0, x1, y1;
		/**
		 * Flight time: path length divided by tracerSpeed, so 96 px at speed 480 gives 0.2.
		 */
		public float dur;
		public boolean hit;
		/**
		 * False for autofire shots that fall between tracer rounds.
		 */
		public boolean bright = true;
		public Char target;
		public BulletLook look;
		/**
		 * Mixes pellet position and shot index; the third pellet (size 2) of shot 3 gives 2*31+3*7
		 * = 83.
		 */
		public int seed;
	}

	private static class Builder {
		Char hero;
		GunFireStyle style;
		boolean auto, last;
		int index;
		PointF hc;
		PointF muzzle;
		float dx = 1f, dy = 0f;
		final ArrayList<Pellet> pellets = new ArrayList<>();
	}

	/**
	 * Only one shot is collected at a time; begin drops any shot that was never finished.
	 */
	private static Builder building;

	//take in bullet data from Gun and combine into one image

	public static boolean begin(Char hero, GunFireStyle style, boolean auto, int index, boolean last) {
		// Cleared first, so a failed begin leaves collecting() false and later addPellet calls do
		// nothing.
		building = null;
		if (hero == null || hero.sprite == null || !((CharSprite) hero.sprite).visible
				|| ((CharSprite) hero.sprite).parent == null
				|| GameScene.scene == null || style == null) return false;
		Builder b = new Builder();
		b.hero = hero;
		b.style = style;
		b.auto = auto;
		b.index = index;
		b.last = last;
		b.hc = hero.sprite.center();
		building = b;
		return true;
	}

	public static boolean collecting() {
		return building != null;
	}

	/**
	 * Returns -1 when no shot is being collected, so callers can tell that case apart from a real
	 * speed.
	 */
	public static float flightSpeed() {
		return building == null ? -1f : building.style.tracerSpeed;
	}

	public static void addPellet(BulletLook look, int cell) {
		Builder b = building;
		if (b == null || look == null) return;
		Char enemy = Actor.findChar(cell);
		Pellet p = new Pellet();
		PointF end;
		// Only a visible character other than the shooter counts as a hit; any other pellet ends
		// on the tile centre.
		if (enemy != null && enemy != b.hero && enemy.sprite != null
				&& ((CharSprite) enemy.sprite).visible) {
			end = enemy.sprite.center();
			p.hit = true;
			p.target = enemy;
		} else {
			end = DungeonTilemap.raisedTileCenterToWorld(cell);
		}
		float dist = (float) Math.hypot(end.x - b.hc.x, end.y - b.hc.y);
		// The divisor is at least 1, so a zero or negative tracerSpeed cannot divide by zero.
		p.dur = dist / Math.max(1f, b.style.tracerSpeed);
		// The first pellet fixes the aim and the muzzle, 6 px along the aim and half a pixel
		// lower; later pellets reuse it even when they spread. A zero-length first path gives a
		// zero direction, so the muzzle sits on the hero centre.
		if (b.pellets.isEmpty()) {
			float len = Math.max(1f, dist);
			b.dx = (end.x - b.hc.x) / len;
			b.dy = (end.y - b.hc.y) / len;
			b.muzzle = new PointF(b.hc.x + b.dx * 6f, b.hc.y + b.dy * 6f + 0.5f);
		}
		p.x0 = b.muzzle.x; p.y0 = b.muzzle.y;
		float ux = end.x - p.x0, uy = end.y - p.y0;
		float l = (float) Math.max(1, Math.hypot(ux, uy));
		// A hit stops 4 px short of the target centre along its own path, so the tracer ends on
		// the sprite rather than inside it.
		float pull = p.hit ? 4f : 0f;
		p.x1 = end.x - (ux / l) * pull;
		p.y1 = end.y - (uy / l) * pull;
		p.look = look;
		// During autofire only every tracerEvery-th shot is bright; with 3 that is shots 0, 3, 6.
		p.bright = !b.auto || b.style.tracerEvery <= 1
				|| (b.index % b.style.tracerEvery) == 0;
		p.seed = b.pellets.size() * 31 + b.index * 7;
		b.pellets.add(p);
	}

	//build the effect from the collected pellets and play it

	public static void finish() {
		Builder b = building;
		// Cleared before the checks, so every finish ends collection even when nothing is played.
		building = null;
		if (b == null || b.pellets.isEmpty() || b.hero.sprite == null
				|| ((CharSprite) b.hero.sprite).parent == null) return;
		new GunShotFx(b).start();
	}

	//particles emitted by trails and impacts

	public interface Emit { void add(Particle p); }

	public static class Particle {
		/**
		 * Ring passes kind -1, which matches no case here, and draws itself instead.
		 */
		public static final int SPARK = 0, DRIP = 1, PUFF = 2, MOTE = 3;
		public int kind;
		public float t0, x, y, vx, vy, life, g;
		public int[] pal;
		public int col;
		public float tx, ty;

		public Particle(int kind, float t0, float x, float y, float vx, float vy,
						float life, float g, int[] pal) {
			this.kind = kind; this.t0 = t0; this.x = x; this.y = y;
			this.vx = vx; this.vy = vy; this.life = life; this.g = g; this.pal = pal;
			// The colour defaults to the first palette entry; puff passes no palette and sets col
			// itself.
			if (pal != null && pal.length > 0) col = pal[0];
		}

		public static Particle puff(float t0, float x, float y, float vx, float vy,
									float life, int col) {
			Particle p = new Particle(PUFF, t0, x, y, vx, vy, life, 0f, null);
			p.col = col;
			return p;
		}

		public float end() { return t0 + life; }

		public void draw(PixelCanvas c, float t) {
			// Age a; outside 0..life nothing is drawn. Motion is linear plus gravity: vy -10, g
			// 100, a 0.1 gives py = y - 1 + 0.5.
			float a = t - t0;
			if (a < 0 || a > life) return;
			float f = a / life;
			float px = x + vx * a;
			float py = y + vy * a + 0.5f * g * a * a;
			switch (kind) {
				case SPARK: {
					// The palette index grows with progress; with four colours, f 0.6 picks index
					// 2.
					int cc = pal[Math.min(pal.length - 1, (int) (f * pal.length))];
					c.plot(px, py, cc, 1f - 0.4f * f);
					// For the first 40% of life a faint pixel sits just behind the spark along its
					// current velocity.
					if (f < 0.4f)
						c.plot(px - vx * 0.014f, py - (vy + g * a) * 0.014f, cc,
								0.5f * (1f - f));
					break;
				}
				case DRIP:
					// Needs at least three palette entries; the colour switches at half life, and
					// a second pixel trails above once falling faster than 30.
					c.plot(px, py, f < 0.5f ? pal[1] : pal[2], 1f - f * 0.5f);
					if (vy + g * a > 30f)
						c.plot(px, py - 1f, pal[0], 0.6f * (1f - f));
					break;
				case PUFF: {
					// Radius grows from 0.8 to 3.2 inside a 7x7 box; the outer part is a
					// checkerboard that shifts every 0.06, while the inner 55% is solid.
					float r = 0.8f + 2.4f * f;
					float al = 0.55f * (float) Math.pow(1f - f, 1.1);
					int ix = Math.round(px), iy = Math.round(py);
					int tick = (int) (a / 0.06f);
					for (int ddx = -3; ddx <= 3; ddx++)
						for (int ddy = -3; ddy <= 3; ddy++) {
							float dd = (float) Math.hypot(ddx, ddy);
							if (dd <= r && (((ix + ddx + iy + ddy + tick) & 1) == 0
									|| dd < r * 0.55f))
								c.plot(ix + ddx, iy + ddy, col,
										al * (1f - dd / (r + 1f)));
						}
					break;
				}
				case MOTE: {
					// Eases from the start to (tx, ty) along an arc rising 6 px at mid-life;
					// velocity and gravity are ignored.
					float e = PixelCanvas.easeOut(f);
					c.plot(x + (tx - x) * e,
							y + (ty - y) * e - 6f * (float) Math.sin(f * Math.PI),
							col, 1f - 0.3f * f);
					break;
				}
			}
		}
	}

	public static class Ring extends Particle {
		public Ring(float t0, float x, float y, float life) {
			super(-1, t0, x, y, 0f, 0f, life, 0f, null);
		}

		@Override
		public void draw(PixelCanvas c, float t) {
			float a = t - t0;
			if (a < 0 || a > life) return;
			float f = a / life;
			// Radius grows from 2 to 9 with the vertical squashed to 0.7, so the ring reads as
			// lying on the floor; a white diamond flashes for the first 0.04.
			float r = 2f + 7f * PixelCanvas.easeOut(f);
			for (int i = 0; i < 40; i++) {
				double th = (i / 40.0) * Math.PI * 2;
				c.plot(x + r * (float) Math.cos(th), y + r * 0.7f * (float) Math.sin(th),
						f < 0.3f ? 0xFFDE78 : 0xF6963C, 1f - f);
			}
			if (a < 0.04f)
				for (int dx = -2; dx <= 2; dx++)
					for (int dy = -2; dy <= 2; dy++)
						if (Math.abs(dx) + Math.abs(dy) <= 2)
							c.plot(x + dx, y + dy, 0xFFFCEC, 1f);
		}
	}

	static class CasingP {
		final float t0, x, y, vx, vy, floor;
		final boolean shell;
		/**
		 * draw re-simulates the casing from its spawn in 0.01 steps every frame, so its position
		 * depends only on t. Each floor contact while falling keeps 38% of vertical and 55% of
		 * horizontal speed; after the third it stops.
		 */
		static final float G = 1100f, LIFE = 1.3f;

		CasingP(float t0, float x, float y, float vx, float vy, float floor, boolean shell) {
			this.t0 = t0; this.x = x; this.y = y; this.vx = vx; this.vy = vy;
			this.floor = floor; this.shell = shell;
		}

		void draw(PixelCanvas c, float t) {
			float a = t - t0;
			if (a < 0 || a > LIFE) return;
			float px = x, py = y, svx = vx, svy = vy, g = G;
			int bounces = 0;
			for (float s = 0f; s < a; s += 0.01f) {
				svy += g * 0.01f;
				px += svx * 0.01f;
				py += svy * 0.01f;
				if (py >= floor && svy > 0f) {
					py = floor; svy = -svy * 0.38f; svx *= 0.55f;
					if (++bounces >= 3) { svy = 0f; svx = 0f; g = 0f; }
				}
			}
			// Fading begins at age 0.9 and the casing is gone at LIFE, 1.3.
			float fade = 1f - PixelCanvas.clamp((a - 0.9f) / 0.4f);
			// While airborne the casing flips between lying and standing every 0.03 to look like
			// tumbling; once it settles it lies flat.
			boolean horiz = bounces >= 3 || ((int) (a / 0.03f) % 2 == 0);
			int c1 = shell ? 0xC4342C : 0xF0CC68;
			int c2 = shell ? 0x781E1E : 0xA87830;
			int cap = 0xF0CC68;
			if (horiz) { c.plot(px, py, c1, fade); c.plot(px + 1, py, c2, fade);
				if (shell) c.plot(px + 2, py, cap, fade); }
			else { c.plot(px, py, c1, fade); c.plot(px, py + 1, c2, fade);
				if (shell) c.plot(px, py + 2, cap, fade); }
			if (a < 0.06f) c.plot(px, py - 1f, 0xFFFCEC, 0.5f * (1f - a / 0.06f));
		}
	}

	//make scene from pellets

	public static class Scene {
		public final GunFireStyle s;
		public final ArrayList<Pellet> pellets;
		public final float mx, my, dx, dy;
		public final boolean auto, last;
		public final int index;
		public final ArrayList<Particle> parts = new ArrayList<>();
		final ArrayList<CasingP> casings = new ArrayList<>();
		public final float endTime;

		public Scene(GunFireStyle s, ArrayList<Pellet> pellets,
					 float mx, float my, float dx, float dy, float hx, float hy,
					 float floor, boolean auto, int index, boolean last, Random r) {
			this.s = s; this.pellets = pellets;
			this.mx = mx; this.my = my; this.dx = dx; this.dy = dy;
			this.auto = auto; this.index = index; this.last = last;
			// All particles are made here from the given Random, so drawing later depends only on
			// t.
			Emit out = parts::add;
			float end = 0.2f;
			for (Pellet p : pellets) {
				float vx = p.x1 - p.x0, vy = p.y1 - p.y0;
				float d = (float) Math.max(1, Math.hypot(vx, vy));
				float ux = vx / d, uy = vy / d;
				if (p.look.trail != BulletLook.Trail.NONE)
					for (int i = 0; i < d; i++) {
						if (r.nextFloat() > p.look.trailDensity) continue;
						float tt = s.hitscan
								? 0.020f : p.dur * i / d;
						p.look.emitTrail(out, r,
								p.x0 + ux * i + r.nextFloat() - 0.5f,
								p.y0 + uy * i + (r.nextFloat() * 2.4f - 1.2f),
								tt);
					}
				// Impacts are drawn at half scale during autofire.
				float scale = s.impactScale * (auto ? 0.5f : 1f);
				p.look.emitImpact(out, r, p.x1, p.y1, p.dur, ux, uy, p.hit, scale, hx, hy);
				// The end time is at least 0.2 and covers every pellet's arrival, plus vapour life
				// for hitscan styles.
				end = Math.max(end, p.dur + (s.hitscan ? 0.020f + s.vaporLife : 0f));
			}
			int nsm = auto ? s.autoSmoke : s.smoke;
			for (int i = 0; i < nsm; i++)
				parts.add(Particle.puff(0.02f + r.nextFloat() * 0.08f,
						mx + dx * 2f + r.nextFloat() * 4f - 2f, my - 1f,
						dx * (4f + r.nextFloat() * 10f), -(6f + r.nextFloat() * 8f),
						0.45f + r.nextFloat() * 0.4f, SMOKE));
			if (s.casing != GunFireStyle.Casing.NONE) {
				// The casing leaves on the side opposite the aim, from just above the hero centre,
				// and bounces on the given floor.
				float side = dx >= 0 ? -1f : 1f;
				casings.add(new CasingP(s.casingDelay, hx, hy - 1.5f,
						side * (25f + r.nextFloat() * 20f),
						-(130f + r.nextFloat() * 50f), floor,
						s.casing == GunFireStyle.Casing.SHELL));
				end = Math.max(end, s.casingDelay + CasingP.LIFE);
			}
			// Overheat sparks come only on the last shot of an autofire burst.
			if (auto && last && s.overheatGlow) {
				for (int i = 0; i < 8; i++)
					parts.add(new Particle(Particle.SPARK, 0.04f + r.nextFloat() * 0.3f,
							mx + r.nextFloat() * 2f - 1f, my - 1f,
							(r.nextFloat() * 10f - 4f), -(10f + r.nextFloat() * 10f),
							0.25f + r.nextFloat() * 0.2f, 0f,
							new int[]{ORG, ORG, RED, RED}));
				end = Math.max(end, 0.7f);
			}
			// Also covers the latest-ending particle, including impact and trail particles.
			for (Particle p : parts) end = Math.max(end, p.end());
			this.endTime = end;
		}

		public void renderUnder(PixelCanvas c, float t) {
			// Casings are drawn first, so hit flashes, tracers and particles cover them.
			for (CasingP k : casings) k.draw(c, t);
		}

		public void renderOver(PixelCanvas c, float t, boolean recoiling) {
			for (Pellet p : pellets)
				s.drawTracer(c, p, t, p.look, p.bright);
			for (Particle p : parts) p.draw(c, t);
			// While the hero is still being nudged, the muzzle flash is pulled back by the recoil
			// for the first 0.05.
			float rec = (recoiling && t < 0.05f) ? s.recoil : 0f;
			s.drawFlash(c, mx - dx * rec, my, dx, dy, t, auto, index);
			if (auto && last && s.overheatGlow && t >= 0.04f && t < 0.7f) {
				// The glow fades from full at 0.04 to nothing at 0.7 across three pixels behind
				// the muzzle.
				float f = 1f - (t - 0.04f) / 0.66f;
				c.plot(mx, my, RED, 0.8f * f);
				c.plot(mx - dx, my - dy, ORG, 0.5f * f);
				c.plot(mx - 2f * dx, my - 2f * dy, RED, 0.3f * f);
			}
		}
	}

	//temporarily offsets a sprite, giving up if something else moves it
	static class Nudge {
		final Char ch;
		float bx, by, lx, ly;
		boolean active = false, lost = false;

		Nudge(Char ch) { this.ch = ch; }

		/**
		 * Offsets are measured from the position recorded on the first call. If the sprite has
		 * since left the last written spot, or the character died, something else owns it and the
		 * nudge stops for good.
		 */
		void set(int ox, int oy) {
			if (lost || ch.sprite == null) return;
			if (!active) { bx = ch.sprite.x; by = ch.sprite.y; active = true; }
			else if (Math.abs(ch.sprite.x - lx) > 0.01f
					|| Math.abs(ch.sprite.y - ly) > 0.01f || !ch.isAlive()) { lost = true; return; }
			lx = bx + ox; ly = by + oy;
			ch.sprite.x = lx; ch.sprite.y = ly;
		}

		/**
		 * Restores only while the sprite is still where the nudge left it, so movement by others
		 * is not undone.
		 */
		void restore() {
			if (active && !lost && ch.sprite != null
					&& Math.abs(ch.sprite.x - lx) < 0.01f
					&& Math.abs(ch.sprite.y - ly) < 0.01f) {
				ch.sprite.x = bx; ch.sprite.y = by;
			}
			active = false;
		}
	}

	/**
	 * Characters currently nudged by any GunShotFx; shared so overlapping shots do not fight over
	 * one sprite.
	 */
	private static final Set<Char> TWEAKING = new HashSet<>();


	private final Builder b;
	private final Scene scene;
	private final float endTime;
	private Nudge heroTweak;
	/**
	 * Each entry is {character, its Nudge, hit time as Float, aim direction}; step and onEnd read
	 * them by position.
	 */
	private final ArrayList<Object[]> jolts = new ArrayList<>();

	private static int sizeFor(Builder b, boolean wantW) {
		float[] bb = bounds(b);
		return Math.max(8, Math.round(wantW ? bb[2] - bb[0] : bb[3] - bb[1]));
	}

	/**
	 * A box around the hero centre (±24 across, 24 up, 20 down) grown around each clamped end
	 * point by 14 sideways, 16 up and 12 down, returned as {minx, miny, maxx, maxy}.
	 */
	private static float[] bounds(Builder b) {
		float minx = b.hc.x - 24, maxx = b.hc.x + 24;
		float miny = b.hc.y - 24, maxy = b.hc.y + 20;
		for (Pellet p : b.pellets) {
			float ex = clampTo(p.x1, b.hc.x - REACH, b.hc.x + REACH);
			float ey = clampTo(p.y1, b.hc.y - REACH, b.hc.y + REACH);
			minx = Math.min(minx, ex - 14); maxx = Math.max(maxx, ex + 14);
			miny = Math.min(miny, ey - 16); maxy = Math.max(maxy, ey + 12);
		}
		return new float[]{minx, miny, maxx, maxy};
	}

	private static float clampTo(float v, float lo, float hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	private GunShotFx(Builder b) {
		super(sizeFor(b, true), sizeFor(b, false), false);
		this.b = b;
		float[] bb = bounds(b);
		// Puts the canvas origin at the box's top-left corner, so the scene can plot in world
		// coordinates.
		front.origin(bb[0], bb[1]);
		GunFireStyle s = b.style;
		// Casings land on the bottom row of the hero sprite.
		float floor = b.hero.sprite != null
				? b.hero.sprite.y + b.hero.sprite.height - 1f
				: b.hc.y + 7f;
		scene = new Scene(s, b.pellets, b.muzzle.x, b.muzzle.y, b.dx, b.dy,
				b.hc.x, b.hc.y, floor, b.auto, b.index, b.last,
				new Random(System.nanoTime()));
		endTime = scene.endTime;
		// Recoil nudges the hero only when no other effect is already nudging them.
		if (s.recoil > 0 && !TWEAKING.contains(b.hero)) {
			heroTweak = new Nudge(b.hero);
			TWEAKING.add(b.hero);
		}
		// Each target is jolted once per effect: a later pellet on the same target is skipped
		// because it is already in TWEAKING.
		for (Pellet p : b.pellets)
			if (p.hit && s.jolt > 0 && p.target.sprite != null
					&& !TWEAKING.contains(p.target)) {
				TWEAKING.add(p.target);
				jolts.add(new Object[]{p.target, new Nudge(p.target), p.dur,
						new PointF(b.dx, b.dy)});
			}
	}

	public GunShotFx start() {
		GunFireStyle s = b.style;
		// Autofire always uses a small fixed shake instead of the style's shake.
		if (b.auto) PixelScene.shake(1f, 0.04f);
		else if (s.shake > 0f) PixelScene.shake(s.shake, s.shakeTime);
		redraw();
		play();
		return this;
	}

	@Override
	protected void step(float prev, float now) {
		GunFireStyle s = b.style;
		if (heroTweak != null) {
			// Full recoil until 0.05, one pixel less until 0.11, then release; the push is
			// opposite the horizontal aim, so recoil 2 aiming right moves the hero 2 px left.
			if (now < 0.11f) {
				float k = now < 0.05f ? s.recoil : Math.max(0, s.recoil - 1);
				heroTweak.set(-Math.round(Math.signum(b.dx) * k), 0);
			} else releaseHero();
		}
		// Iterates backwards so removing an entry does not skip the next one.
		for (int i = jolts.size() - 1; i >= 0; i--) {
			Object[] j = jolts.get(i);
			Char ch = (Char) j[0];
			Nudge tw = (Nudge) j[1];
			float th = (Float) j[2];
			PointF dir = (PointF) j[3];
			float a = now - th;
			if (a < 0) continue;
			// The jolt holds for 0.04 after arrival, then shrinks to zero at 0.16; jolt 3 at age
			// 0.10 gives round(1.5) = 2. Near-vertical shots get no sideways push.
			if (a < 0.16f && !tw.lost) {
				int k = Math.round(b.style.jolt
						* (a < 0.04f ? 1f : 1f - (a - 0.04f) / 0.12f));
				tw.set(Math.abs(dir.x) < 0.3f ? 0 : Math.round(Math.signum(dir.x) * k), 0);
			} else {
				tw.restore();
				TWEAKING.remove(ch);
				jolts.remove(i);
			}
		}
	}

	private void releaseHero() {
		if (heroTweak != null) {
			heroTweak.restore();
			TWEAKING.remove(b.hero);
			heroTweak = null;
		}
	}

	@Override
	protected void render(float t) {
		PixelCanvas c = front;
		scene.renderUnder(c, t);
		// A target flashes white from the pellet's arrival for hitFlash, if mayFlash allows it.
		for (Pellet p : b.pellets)
			if (p.hit && p.target != null && p.target.sprite != null
					&& t >= p.dur && t < p.dur + b.style.hitFlash
					&& mayFlash(p)) {
				SpriteMask m = SpriteMask.of(p.target.sprite);
				if (m != null)
					m.fillOn(c, p.target.sprite, 0xFFF6F0, 1f);
			}
		scene.renderOver(c, t, heroTweak != null);
	}

	/**
	 * Caches each pellet's decision, so it is made once per effect and not re-judged every frame.
	 */
	private final HashMap<Pellet, Boolean> flashOk = new HashMap<>();
	/**
	 * Shared across effects and weakly keyed, so the flash cooldown spans shots without keeping
	 * characters alive.
	 */
	private static final WeakHashMap<Char, Float> LAST_FLASH = new WeakHashMap<>();

	private boolean mayFlash(Pellet p) {
		Boolean ok = flashOk.get(p);
		if (ok == null) {
			float now = Game.timeTotal;
			Float last = LAST_FLASH.get(p.target);
			// A clock earlier than the stored time also allows a flash, so a reset clock cannot
			// block flashes.
			ok = last == null || now - last >= b.style.hitFlashCooldown
					|| now < last;
			if (ok) LAST_FLASH.put(p.target, now);
			flashOk.put(p, ok);
		}
		return ok;
	}

	@Override
	protected boolean finished(float t) {
		return t >= endTime;
	}

	@Override
	protected void onEnd() {
		// onEnd also runs from destroy; running it twice does no harm because releaseHero clears
		// heroTweak and jolts is emptied.
		releaseHero();
		for (Object[] j : jolts) {
			((Nudge) j[1]).restore();
			TWEAKING.remove((Char) j[0]);
		}
		jolts.clear();
	}

	@Override
	public void destroy() {
		onEnd();
		super.destroy();
	}

}
