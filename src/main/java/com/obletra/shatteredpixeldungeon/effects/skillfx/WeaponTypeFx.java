package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.PointF;

/**
 * Common base for the per-weapon skill visuals. Sets up an attack frame from the hero towards
 * the enemy (unit direction dx/dy and its normal nx/ny) and centers the canvases between them.
 */
public abstract class WeaponTypeFx extends SkillFx {

	/**
	 * The palette is shared by every weapon effect, so changing a value recolours all of them.
	 */
	protected static final int WHT     = 0xFFF6F0;
	protected static final int RED     = 0xEC343C;
	protected static final int RED2    = 0x961222;
	protected static final int RED3    = 0x500814;
	protected static final int INK     = 0x10080C;

	protected final Char hero, enemy;
	protected final PointF hc, ec;
	protected final float dx, dy;
	protected final float nx, ny;

	protected WeaponTypeFx( Char hero, Char enemy, int size, boolean useBack ) {
		super( size, size, useBack );
		this.hero = hero;
		this.enemy = enemy;
		hc = hero.sprite != null ? hero.sprite.center() : new PointF();
		// With no enemy sprite, the target sits 16 px to the right, so the direction is +x and
		// never zero.
		ec = enemy.sprite != null ? enemy.sprite.center() : new PointF( hc.x + 16, hc.y );
		float vx = ec.x - hc.x, vy = ec.y - hc.y;
		// The length is clamped to at least 1, so matching centers give a zero direction instead
		// of a division by zero. For example, a target offset of (3,4) gives d=(0.6,0.8) and
		// n=(-0.8,0.6).
		float len = (float)Math.max( 1.0, Math.hypot( vx, vy ) );
		dx = vx / len;  dy = vy / len;
		nx = -dy;       ny = dx;
		float mx = (hc.x + ec.x) / 2f, my = (hc.y + ec.y) / 2f;
		// The square canvases are centered on the midpoint between the hero and the enemy.
		front.origin( mx - size / 2f, my - size / 2f );
		if (back != null) back.origin( mx - size / 2f, my - size / 2f );
	}

	/**
	 * Effects should only start when both sprites are shown and attached, and a scene exists.
	 */
	public static boolean visible( Char hero, Char enemy ) {
		return hero != null && enemy != null
				&& hero.sprite != null && enemy.sprite != null
				&& ((CharSprite)hero.sprite).visible && ((CharSprite)enemy.sprite).visible
				&& ((CharSprite)hero.sprite).parent != null
				&& ((CharSprite)enemy.sprite).parent != null
				&& GameScene.scene != null;
	}

	public WeaponTypeFx start() { redraw(); play(); return this; }

	/** Coordinate in the attack frame: +along follows the attack direction, +across its normal. */
	protected float wx( float x0, float along, float across ) { return x0 + dx*along + nx*across; }
	protected float wy( float y0, float along, float across ) { return y0 + dy*along + ny*across; }

	/** Stamps a mask flash if a mask is available. */
	protected static void flash( PixelCanvas c, SpriteMask m, float x, float y, int rgb, float a ) {
		if (m != null) m.fill( c, x, y, rgb, a );
	}

	/** Red droplets born at an impact; p is 0..1 over their flight. */
	protected void blood( PixelCanvas c, float cx, float cy, float p, int n, int seed, float lean, float upward ) {
		// Progress outside [0,1) draws nothing, so callers can pass an unclamped value.
		if (p < 0 || p >= 1f) return;
		// The flight uses only the first 0.35 of the timeline. The 120*t*t term pulls droplets
		// down, and alpha fades as 1-p².
		float t = p * 0.35f;
		for (int i = 0; i < n; i++) {
			// The base angle points straight up. The hash spreads droplets by ±1.2*lean, and 40%
			// of the attack angle tilts the spray.
			float ang = -1.57f + (PixelCanvas.hash( seed, i ) * 2 - 1) * 1.2f * lean
					  + (float)Math.atan2( dy, dx ) * 0.4f;
			float v = 18 + 22 * PixelCanvas.hash( seed, i + 50 );
			float x = cx + (float)Math.cos( ang ) * v * t;
			float y = cy + (float)Math.sin( ang ) * v * t - upward * t + 120f * t * t;
			c.plot( x, y, PixelCanvas.hash( seed, i + 99 ) < 0.5f ? RED2 : RED, 1f - p*p );
		}
	}

	protected static float lerp( float a, float b, float t ) {
		return a + (b - a) * PixelCanvas.clamp( t );
	}

	/** Hit-stop dilation: play time stands still for `stop` seconds at `at`, stretching the beat. */
	protected static float frozen( float t, float at, float stop ) {
		// With at=0.2 and stop=0.1, t=0.25 maps to 0.2 and t=0.4 maps to 0.3.
		if (t < at) return t;
		if (t < at + stop) return at;
		return t - stop;
	}

	/**
	 * Non-destructive sprite tilt: offset, scale about the feet and rotate, remembering the original
	 * state. If something else moves the sprite meanwhile, or the character dies, the tweak gives up
	 * and only restores scale, origin and angle, leaving the position alone.
	 */
	protected static class Tweak {
		private final Char ch;
		private final float bx, by, bsx, bsy, box, boy, bang;
		private float lx, ly;   // last position written, to detect outside moves

		private boolean active = false, lost = false;

		Tweak( Char ch ) {
			this.ch = ch;
			bx = ch.sprite.x;  by = ch.sprite.y;
			bsx = ch.sprite.scale.x;  bsy = ch.sprite.scale.y;
			box = ch.sprite.origin.x;  boy = ch.sprite.origin.y;
			bang = ((CharSprite)ch.sprite).angle;
		}

		void set( float ox, float oy, float sx, float sy, float ang ) {
			if (lost || ch.sprite == null) return;
			// The 0.5 px tolerance matches the rounded positions this class writes, so only a real
			// outside move trips it.
			if (active && (Math.abs( ch.sprite.x - lx ) > 0.5f || Math.abs( ch.sprite.y - ly ) > 0.5f || !ch.isAlive())) {
				lost = true;   // the tilt is an ornament — never fight the sprite for its cell
				ch.sprite.scale.set( bsx, bsy );
				ch.sprite.origin.set( box, boy );
				((CharSprite)ch.sprite).angle = bang;
				return;
			}
			active = true;
			// Offsets are rounded so the sprite stays on whole pixels.
			lx = bx + Math.round( ox );  ly = by + Math.round( oy );
			ch.sprite.x = lx;  ch.sprite.y = ly;
			// The origin is set to bottom-center so scale and rotation pivot about the feet.
			ch.sprite.origin.set( ch.sprite.width / 2f, ch.sprite.height );
			ch.sprite.scale.set( bsx * sx, bsy * sy );
			((CharSprite)ch.sprite).angle = ang;
		}

		boolean lost() { return lost; }

		void restore() {
			// If set was never applied, there is nothing to undo.
			if (!active || ch.sprite == null) return;
			if (!lost) { ch.sprite.x = bx; ch.sprite.y = by; }
			ch.sprite.scale.set( bsx, bsy );
			ch.sprite.origin.set( box, boy );
			((CharSprite)ch.sprite).angle = bang;
			active = false;
		}
	}

	/** A small plus-shaped spark: core pixel with four edge pixels. */
	protected static void star( PixelCanvas c, float x, float y, int core, int edge, float a ) {
		c.plot( x, y, core, a );
		c.plot( x - 1, y, edge, a );
		c.plot( x + 1, y, edge, a );
		c.plot( x, y - 1, edge, a );
		c.plot( x, y + 1, edge, a );
	}

	protected static void dustRing( PixelCanvas c, float x, float y, float r, int rgb, float a ) {
		// There are at least 8 points, for example r=5 gives 15. Hash-based gaps are fixed for a
		// given i and r, so the ring does not flicker between frames.
		int n = Math.max( 8, (int)(r * 3) );
		for (int i = 0; i < n; i++) {
			if (PixelCanvas.hash( i, (int)r ) < 0.35f) continue;
			double ang = i * 2 * Math.PI / n;
			c.plot( x + r * (float)Math.cos( ang ), y + r * 0.4f * (float)Math.sin( ang ), rgb, a );
		}
	}
}
