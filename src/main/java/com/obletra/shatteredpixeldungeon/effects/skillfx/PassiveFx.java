/*
 * Plays a timed hit effect on an enemy, with one variant per Mode. The constructor snapshots the
 * enemy sprite's mask, top-left and centre and sets a per-mode duration in total; impact() or
 * flurry() must be chained before it runs to supply wall direction, debuff, hit count or callback.
 * Each frame, step fires flurry hits and a one-off shake, then spriteMotion bends the live sprite
 * through tweak, while render dispatches to one drawing routine per mode on the front and back
 * canvases. finished compares time against total, which flurry and the blunt early-out rewrite,
 * and onEnd restores the sprite and delivers any flurry hits still owed.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

public class PassiveFx extends WeaponTypeFx {

	/**
	 * Every switch below (duration, shake, sprite motion, drawing) handles the mode separately, so
	 * a new mode needs a case in each or it silently falls to the defaults.
	 */
	public enum Mode {
		BLUNT,
		POLE_KNOCK, POLE_CRIPPLE,
		CROSSBOW,
		IMPACT, WHIP,
		SWORD_FOLLOW, SWORD_CRIT,
		FIST_UPPER, FIST_FLURRY
	}

	public static final float KNOCK_HOLD  = 0.06f;
	public static final float KNOCK_SLIDE = 0.26f;

	/**
	 * Codes passed to impact(); the debuff overlay checks CRIPPLE and VERTIGO explicitly and
	 * treats any other non-negative value as the slow visuals.
	 */
	public static final int IMPACT_CRIPPLE = 0;
	public static final int IMPACT_VERTIGO = 1;
	public static final int IMPACT_SLOW    = 2;

	private final Mode mode;
	/**
	 * -1 means no debuff overlay is drawn; only impact() changes it.
	 */
	private int debuff = -1;
	/**
	 * Unit vector toward the wall, written only by impact(); left at 0,0 otherwise, which puts the
	 * IMPACT cracks on the enemy centre and removes the sideways push.
	 */
	private float wallX, wallY;
	/**
	 * hits is the flurry length and fired how many callbacks have run; fired only grows, in step
	 * and onEnd, so each hit's callback runs once.
	 */
	private int hits = 0;
	private float hitGap = 0.09f;
	private Callback onHit;
	private int fired = 0;

	/**
	 * Taken at construction so drawings stay anchored where the hit landed even while the live
	 * sprite is moved or removed.
	 */
	private final SpriteMask mask;
	private final float sx, sy;
	private final PointF ec0;

	private final Tweak tweak;
	/**
	 * Effect length in seconds; not final because flurry() and the blunt early end overwrite it.
	 */
	private float total;

	public PassiveFx( Char hero, Char enemy, Mode mode ) {
		super( hero, enemy, 96, true );
		this.mode = mode;
		// The sprite is dereferenced here, so the constructor needs a live sprite even though
		// later code tolerates it becoming null.
		mask = SpriteMask.of( enemy.sprite );
		sx = enemy.sprite.x;
		sy = enemy.sprite.y;
		ec0 = new PointF( ec.x, ec.y );
		tweak = new Tweak( enemy );

		switch (mode) {
			case BLUNT:       total = 1.6f; break;
			case POLE_KNOCK:  total = 0.85f; break;
			case POLE_CRIPPLE:total = 0.9f; break;
			case CROSSBOW:    total = 0.85f; break;
			case IMPACT:      total = 1.3f; break;
			case WHIP:        total = 1.5f; break;
			case SWORD_FOLLOW:total = 0.45f; break;
			case SWORD_CRIT:  total = 0.5f; break;
			case FIST_UPPER:  total = 0.7f; break;
			case FIST_FLURRY: total = 0.6f; break;
			default:          total = 0.6f; break;
		}
	}

	/**
	 * Normalises the wall offset; Math.max(1, ...) keeps the divisor at least 1, so (0,0) gives
	 * 0,0 instead of dividing by zero. Example: (3,4) gives l=5 and (0.6,0.8); (1,1) gives l≈1.414
	 * and about (0.707,0.707).
	 */
	public PassiveFx impact( int wallDx, int wallDy, int debuff ) {
		float l = (float)Math.max(1, Math.hypot( wallDx, wallDy ));
		wallX = wallDx / l;
		wallY = wallDy / l;
		this.debuff = debuff;
		return this;
	}

	public PassiveFx flurry( int n, Callback onHit ) {
		hits = n;
		this.onHit = onHit;
		// Leaves 0.48s after the last hit, which lands at hitT(n-1); n=4 gives total 0.77 with the
		// last hit at 0.29.
		total = 0.5f + (n - 1) * hitGap;
		holdQueue();
		return this;
	}
	/**
	 * Hit i lands at 0.02 + i*0.09: hit 0 at 0.02, hit 3 at 0.29.
	 */
	private float hitT( int i ) { return 0.02f + i * hitGap; }

	@Override
	protected void step( float prev, float now ) {
		if (mode == Mode.FIST_FLURRY) {
			// A loop rather than an if, so one long frame fires every hit it skipped over; a frame
			// from 0 to 0.15 fires hits 0 and 1. The final hit gets the stronger, longer shake.
			while (fired < hits && now >= hitT( fired )) {
				boolean last = fired == hits - 1;
				fired++;
				PixelScene.shake( last ? 2f : 1f, last ? 0.10f : 0.04f );
				if (onHit != null) onHit.call();
			}
		}

		// One shake per mode at the start of the timeline; POLE_CRIPPLE, SWORD_FOLLOW and
		// FIST_FLURRY get none here.
		if (crossed( prev, now, 0.001f )) {
			switch (mode) {
				case BLUNT:        PixelScene.shake( 2f, 0.08f ); break;
				case POLE_KNOCK:   PixelScene.shake( 2f, 0.10f ); break;
				case CROSSBOW:     PixelScene.shake( 1f, 0.06f ); break;
				case IMPACT:       PixelScene.shake( 2f, 0.08f ); break;
				case WHIP:         PixelScene.shake( 1f, 0.06f ); break;
				case SWORD_CRIT:   PixelScene.shake( 1f, 0.05f ); break;
				case FIST_UPPER:   PixelScene.shake( 1f, 0.06f ); break;
				default: break;
			}
		}

		spriteMotion( now );

		// blunt stun ends early once the enemy is no longer paralysed
		if (mode == Mode.BLUNT && now > 0.5f
				&& enemy.buff( Paralysis.class ) == null && total > now + 0.2f) {
			// Only ever shortens total; leaving 0.2s matches the 0.2s fade the blunt stars take
			// before total, so they fade out instead of vanishing.
			total = now + 0.2f;
		}
	}

	/**
	 * Drives the live sprite through tweak with five numbers per frame; every mode calls restore
	 * once its window closes, so the sprite is left untouched afterwards.
	 */
	private void spriteMotion( float t ) {
		if (enemy.sprite == null) return;
		switch (mode) {
			case BLUNT:
				if (t < 0.05f) {
					tweak.set( 0, 0, 1, 1, 0 );
				} else if (t < 0.40f) {
					// k runs 0 to 1 over 0.05–0.40s and s = 0.28·cos(3πk)·(1-k) is a decaying
					// wobble: at k=0 the third and fourth arguments are 1.196 and 0.72, at k=1/3
					// s≈-0.187 and they swap sides, at k=1 both are back at 1.
					float k = (t - 0.05f) / 0.35f;
					float s = (float)( 0.28 * Math.cos( k * Math.PI * 3 ) * (1f - k) );
					tweak.set( 0, 0, 1f + s * 0.7f, 1f - s, 0 );
				} else tweak.restore();
				break;

			case POLE_CRIPPLE:
				if (t < 0.06f) {
					tweak.set( 0, 0, 1, 1, 0 );
				} else if (t < 0.75f) {
					// k eases to full by 0.18s and falls back to 0 between 0.55 and 0.75s; from
					// 0.3s the |sin| term bobs the second argument, and the fifth is 16k signed by
					// dx so the tilt follows the hit direction.
					float k = PixelCanvas.easeOut( (t - 0.06f) / 0.12f ) * (1f - PixelCanvas.clamp( (t - 0.55f) / 0.2f ));
					float limp = t > 0.3f ? (float)Math.abs( Math.sin( (t - 0.3f) * 14f ) ) * 1.0f : 0f;
					tweak.set( 0f, 3f * k - limp * k, 1f, 1f,
							16f * k * (dx >= 0 ? 1 : -1) );
				} else tweak.restore();
				break;

			case IMPACT:
				if (t < 0.3f) {
					// k holds at 1 for 0.05s then eases to 0 by 0.3s; for wallX=1, wallY=0 at k=1
					// the arguments are 2, 0, 0.78, 1.11, 0, pressing along the wall axis and
					// widening across it.
					float k = t < 0.05f ? 1f : 1f - PixelCanvas.easeOut( (t - 0.05f) / 0.25f );
					float sq = 0.22f * k;
					float ax = Math.abs( wallX ), ay = Math.abs( wallY );
					tweak.set( wallX * 2f * k, wallY * 2f * k,
							1f - sq * ax + sq * 0.5f * ay,
							1f - sq * ay + sq * 0.5f * ax,
							0 );
				} else tweak.restore();
				break;

			case WHIP:
				if (t > 0.05f && t < 0.45f) {
					// A 22 rad/s sine whose amplitude falls linearly to 0 over 0.4s, driving the
					// first and fifth arguments with opposite signs.
					float k = 1f - (t - 0.05f) / 0.4f;
					tweak.set( (float)Math.sin( (t - 0.05f) * 22f ) * 1.6f * k, 0, 1, 1,
							(float)Math.sin( (t - 0.05f) * 22f ) * -6f * k );
				} else tweak.restore();
				break;

			case FIST_UPPER:
				// The second argument eases to -7 by 0.20s, eases back to 0 by 0.34s, then a
				// 1.15/0.85 pair holds until 0.42s.
				if (t < 0.05f) tweak.set( 0, 0, 1, 1, 0 );
				else if (t < 0.20f) tweak.set( 0, -7f * PixelCanvas.easeOut( (t - 0.05f) / 0.15f ), 1, 1, 0 );
				else if (t < 0.34f) tweak.set( 0, -7f * (1f - PixelCanvas.easeIn( (t - 0.20f) / 0.14f )), 1, 1, 0 );
				else if (t < 0.42f) tweak.set( 0, 0, 1.15f, 0.85f, 0 );
				else tweak.restore();
				break;

			case FIST_FLURRY:
				// The sprite jolts by dx,dy for 0.05s after the most recent fired hit; the index
				// is clamped to 0..hits-1, so before the first hit it measures from hitT(0) and
				// since is negative, which also applies the jolt. With hits 0 the motion ends at
				// 0.12s.
				float last = hits > 0 ? hitT( hits - 1 ) : 0f;
				if (t < last + 0.12f) {
					float since = t - hitT( Math.max( 0, Math.min( fired, hits ) - 1 ) );
					tweak.set( since < 0.05f ? dx : 0, since < 0.05f ? dy : 0, 1, 1, 0 );
				} else tweak.restore();
				break;

			case POLE_KNOCK: case CROSSBOW: case SWORD_FOLLOW: case SWORD_CRIT:
			default:
				break;
		}
	}

	@Override
	protected void onEnd() {
		tweak.restore();
		// deliver any flurry hits that had not fired yet
		if (mode == Mode.FIST_FLURRY) {
			// Runs without screen shake, so an early end still delivers exactly hits callbacks in
			// total.
			while (fired < hits) {
				fired++;
				if (onHit != null) onHit.call();
			}
		}
	}

	@Override
	protected boolean finished( float t ) { return t >= total; }

	/**
	 * Falls back to the construction-time centre once the enemy sprite is gone, so the routines
	 * that track the sprite keep drawing.
	 */
	private PointF live() { return enemy.sprite != null ? enemy.sprite.center() : ec0; }

	@Override
	protected void render( float t ) {
		// Routines draw on front and also plot onto back for ground marks such as dents, dust and
		// cracks.
		PixelCanvas c = front;
		switch (mode) {
			case BLUNT:         blunt( c, t ); break;
			case POLE_KNOCK:    poleKnock( c, t ); break;
			case POLE_CRIPPLE:  poleCripple( c, t ); break;
			case CROSSBOW:      crossbow( c, t ); break;
			case IMPACT:        impact( c, t ); break;
			case WHIP:          whip( c, t ); break;
			case SWORD_FOLLOW:  sword( c, t, false ); break;
			case SWORD_CRIT:    sword( c, t, true ); break;
			case FIST_UPPER:    upper( c, t ); break;
			case FIST_FLURRY:   flurryDraw( c, t ); break;
		}
	}

	/**
	 * Colours are 0xRRGGBB; opacity is always passed separately to plot, line and the helpers.
	 */
	private static final int ICE  = 0xBFE8FF, ICE2 = 0x6FB8F0, ICE3 = 0x3A6EB8;
	private static final int AMB  = 0xFFC860;
	private static final int DUST = 0xB8A890, DUST2 = 0x7A6C5C;
	private static final int PUR  = 0xB070F0, PUR2 = 0x6A34A8;
	private static final int PINK = 0xFF9EC8, CYAN = 0x8FE8FF, BLUE = 0x3C78E0;
	private static final int ORG  = 0xFF9A30, YEL  = 0xFFE070;
	private static final int STONE = 0x2A2228, STONE2 = 0x8A7E78;

	private void blunt( PixelCanvas c, float t ) {
		if (t < 0.05f) flash( c, mask, sx, sy, 0xFFF6F0, 1f );
		PointF p = live();
		// 16 stands in for sprite height when the sprite is gone; feet is its bottom row.
		float feet = sy + (enemy.sprite != null ? enemy.sprite.height : 16) - 1;
		if (t >= 0.04f && t < 0.22f) {
			float k = (t - 0.04f) / 0.18f;
			for (int i = 0; i < 8; i++) {
				// Eight rays 45° apart, rotated by 0.39 rad, with their vertical reach squashed to
				// 0.8.
				double a = i * Math.PI/4 + 0.39;
				float r0 = 5f + 6f * PixelCanvas.easeOut( k ), r1 = r0 + 4f * (1f - k);
				c.line( p.x + r0 * (float)Math.cos(a), p.y + r0 * (float)Math.sin(a) * 0.8f,
						p.x + r1 * (float)Math.cos(a), p.y + r1 * (float)Math.sin(a) * 0.8f,
						(i%2==0) ? 0xFFF6F0 : YEL, 1f - k * 0.6f );
			}
		}
		if (t >= 0.05f && t < 0.45f) {
			float k = (t - 0.05f) / 0.4f;
			dustRing( back, p.x, feet, 4f + 10f * PixelCanvas.easeOut( k ), DUST, 0.8f * (1f - k) );
		}
		// Rises to 0.7 over 0.05–0.10s and fades over 1.0–1.4s; at t=0.075 it is 0.35.
		float dent = 0.7f * PixelCanvas.clamp( (t - 0.05f) / 0.05f ) * (1f - PixelCanvas.clamp( (t - 1.0f) / 0.4f ));
		for (int i = -4; i <= 4; i++)
			back.plot( p.x + i, feet + 1 + (Math.abs(i) > 2 ? -1 : 0), STONE, dent * (1f - Math.abs(i)/6f) );

		if (t >= 0.30f) {
			// Fades in over 0.30–0.40s and out over the final 0.2s before total, which is why the
			// early end keeps 0.2s.
			float a = PixelCanvas.clamp( (t-0.30f)/0.1f ) * (1f - PixelCanvas.clamp( (t - total+0.2f)/0.2f ));
			for (int i = 0; i < 3; i++) {
				double ang = t * 5f + i * 2 * Math.PI/3;
				star( c, p.x + 6 * (float)Math.cos( ang ), sy - 2 + 2 * (float)Math.sin( ang ), 0xFFF6F0, YEL, a );
			}
		}
	}

	private void poleKnock( PixelCanvas c, float t ) {
		// The burst centre sits 4px back from the snapshot centre along -dx,-dy.
		float fx = ec0.x - dx * 4f, fy = ec0.y - dy * 4f;

		if (t < 0.06f) flash( c, mask, sx, sy, 0xFFF6F0, 1f );

		if (t < 0.22f) {
			float k = PixelCanvas.clamp( t / 0.22f );
			// The core line reaches 12px quickly and shrinks to half by 0.22s; the cross bar along
			// nx,ny shrinks from 4 to 0, and two side lines run one pixel either side at 0.7
			// length.
			float L = 12f * PixelCanvas.easeOut( t / 0.05f ) * (1f - k * 0.5f);
			float Wd = 4f * (1f - k);
			int core = t < 0.08f ? 0xFFF6F0 : ICE;
			c.line( fx - dx * L, fy - dy * L, fx + dx * L, fy + dy * L, core, 1f - k*0.5f );
			c.line( fx - nx * Wd, fy - ny * Wd, fx + nx * Wd, fy + ny * Wd, ICE, 1f - k );
			c.line( fx - dx * L * 0.7f + nx, fy - dy * L * 0.7f + ny,
					fx + dx * L * 0.7f + nx, fy + dy * L * 0.7f + ny, ICE2, 0.7f * (1f - k) );
			c.line( fx - dx * L * 0.7f - nx, fy - dy * L * 0.7f - ny,
					fx + dx * L * 0.7f - nx, fy + dy * L * 0.7f - ny, ICE2, 0.7f * (1f - k) );

			float R = 3f + 9f * PixelCanvas.easeOut( k );
			for (int i = 0; i < 8; i++) {
				double a = i * Math.PI/4;
				c.plot( fx + R * (float)Math.cos( a ), fy + R * (float)Math.sin( a ), ICE, 1f - k );
				c.plot( fx + (R+1.5f) * (float)Math.cos( a ), fy + (R+1.5f) * (float)Math.sin( a ), ICE3, 0.6f*(1f-k) );
			}
		}

		slideDecor( c, t, ICE, ICE2, true );
	}

	/**
	 * Shared trail for modes that push the enemy: mx,my is how far the live sprite has moved from
	 * its snapshot, and each layer only draws once that exceeds 2px (ghosts, lines) or 6px (dust).
	 */
	private void slideDecor( PixelCanvas c, float t, int ghost, int line, boolean lines ) {
		PointF p = live();
		float mx = p.x - ec0.x, my = p.y - ec0.y;
		float moved = (float)Math.hypot( mx, my );
		if (moved > 2 && t < 0.6f && mask != null) {
			float a = 0.6f * (1f - PixelCanvas.clamp( (t - 0.3f) / 0.3f ));
			for (int g = 1; g <= 2; g++) {
				float f = g / 3f;
				// Two ghosts sit a third and two thirds of the way from the snapshot, at opacity
				// a·0.75 and a·1.0, so the nearer one is stronger.
				mask.ghost( c, sx + mx * f, sy + my * f, ghost, a * (0.5f + 0.25f * g) );
			}
		}
		if (lines && moved > 2 && t < 0.55f) {
			float a = 1f - PixelCanvas.clamp( (t - 0.22f) / 0.3f );
			for (int i = 0; i < 4; i++) {
				float off = (i - 1.5f) * 3f;
				float len = 8f + 5f * PixelCanvas.hash( i, 9 );
				// Four lines spaced 3px apart across the motion start 7px behind the sprite and
				// extend backwards by 8 to 13px each.
				float bx = p.x - dx * 7f + nx * off, by = p.y - dy * 7f + ny * off;
				c.line( bx, by, bx - dx * len, by - dy * len, line, a * 0.8f );
			}
		}
		if (moved > 6 && t > 0.27f && t < 0.77f) {
			float k = (t - 0.27f) / 0.5f;
			float feet = p.y + 6f;
			for (int i = 0; i < 6; i++) {
				float s = (i % 2 == 0 ? -1 : 1) * (3f + i * 1.5f) * PixelCanvas.easeOut( k );
				c.plot( p.x + s - dx * 3f, feet - 2f * (float)Math.sin( k * 3.14f ) * (1 + i % 2),
						(i%3==0)? DUST : DUST2, 0.8f * (1f - k) );
			}
		}
	}

	/**
	 * Drawn entirely at the snapshot centre, not the live sprite.
	 */
	private void poleCripple( PixelCanvas c, float t ) {
		PointF p = ec0;
		float feet = p.y + 5f;
		if (t < 0.05f) flash( c, mask, sx, sy, 0xFFF6F0, 1f );

		if (t < 0.20f) {
			float k = t / 0.20f;
			float L = 6f * PixelCanvas.easeOut( t / 0.04f );
			// (0.8,-0.6) is a unit vector, so the slash spans 2L along a fixed diagonal, with a
			// red copy one pixel below it.
			float ax = 0.8f, ay = -0.6f;
			c.line( p.x - ax*L, feet - ay*L, p.x + ax*L, feet + ay*L, 0xFFF6F0, 1f - k*0.4f );
			c.line( p.x - ax*L, feet - ay*L + 1, p.x + ax*L, feet + ay*L + 1, 0xEC343C, 1f - k );
		}
		blood( c, p.x, feet - 1f, (t - 0.05f) / 0.5f, 6, 21, 0.8f, 10f );
		if (t >= 0.06f && t < 0.50f) {
			float k = (t - 0.06f) / 0.44f;
			for (int i = 0; i < 4; i++) {
				float s = (i % 2 == 0 ? -1 : 1) * (5 + i * 2) * PixelCanvas.easeOut( k );
				c.plot( p.x + s, feet + 2f - 2f * (float)Math.sin( k * 3.14f ), DUST2, 0.7f*(1f-k) );
			}
		}
		// The stain fades in over 0.06–0.11s at 0.8 and out over 0.6–0.9s.
		float sc = 0.8f * PixelCanvas.clamp( (t - 0.06f) / 0.05f ) * (1f - PixelCanvas.clamp( (t - 0.6f) / 0.3f ));
		for (int i = 0; i < 6; i++) {
			back.plot( p.x - 4 + i, feet + 3 + i/3, 0x500814, sc );
			back.plot( p.x - 2 + i, feet + 4 + i/3, 0x500814, sc * 0.8f );
		}
	}

	private void crossbow( PixelCanvas c, float t ) {
		if (t < 0.06f) flash( c, mask, sx, sy, 0xFFF6F0, 1f );
		// Three arcs start 0.05s apart and each lasts 0.30s, growing from 4 to 30px around a point
		// 6px behind the centre; the first is white, the rest amber.
		for (int j = 0; j < 3; j++) {
			float t0 = 0.02f + j * 0.05f;
			float k = (t - t0) / 0.30f;
			if (k < 0 || k >= 1) continue;
			float R = 4f + 26f * PixelCanvas.easeOut( k );
			float cx = ec0.x - dx * 6f, cy = ec0.y - dy * 6f;
			for (int i = -10; i <= 10; i++) {
				float a = i / 10f * 0.9f;
				float wob = (float)Math.sin( i * 0.9f + t * 60f ) * (1f - k) * 1.2f;
				float ca = (float)Math.cos( a ), sa = (float)Math.sin( a );
				// Rotates (dx,dy) by a, so the 21 points span ±0.9 rad around the hit direction.
				float ux = dx * ca - dy * sa, uy = dy * ca + dx * sa;
				c.plot( cx + ux * (R + wob), cy + uy * (R + wob),
						(j == 0) ? 0xFFF6F0 : AMB,
						(1f - k) * (1f - Math.abs( i ) / 12f) );
			}
		}
		slideDecor( c, t, 0xFFF6F0, AMB, false );
	}

	private void impact( PixelCanvas c, float t ) {
		PointF p = ec0;
		// The wall contact point is 8px from the centre along the wall direction.
		float wx0 = p.x + wallX * 8f, wy0 = p.y + wallY * 8f;

		if (t < 0.05f) flash( c, mask, sx, sy, 0xFFF6F0, 1f );

		if (t < 0.15f) {
			float k = t / 0.15f;
			float R = 7f + 3f * PixelCanvas.easeOut( k );
			float cx = p.x - dx * 3f, cy = p.y - dy * 3f;
			for (int i = -7; i <= 7; i++) {
				float a = i / 7f * 1.0f;
				float ca = (float)Math.cos( a ), sa = (float)Math.sin( a );
				float ux = -dx * ca + dy * sa, uy = -dy * ca - dx * sa;
				c.plot( cx - ux * R, cy - uy * R, (i==0||Math.abs( i )==4) ? 0xFFF6F0 : CYAN, 1f - k );
			}
		}

		// cracks spreading from the wall contact point
		float ca = PixelCanvas.clamp( t / 0.04f ) * (1f - PixelCanvas.clamp( (t-0.9f)/0.4f ));
		// Six cracks fan at 0.45 rad steps around the direction pointing back from the wall,
		// jittered by hash, each 5 to 9 steps long and zigzagging ±0.25 rad per step.
		for (int i = 0; i < 6; i++) {
			double a = Math.atan2( wallY, wallX ) + Math.PI + (i - 2.5f) * 0.45f
					+ (PixelCanvas.hash( i, 3 ) - 0.5f) * 0.3f;
			float len = 5f + 4f * PixelCanvas.hash( i, 4 );
			float bx = wx0, by = wy0;
			for (int s = 0; s < len; s++) {
				float jx = (float)Math.cos( a + (s % 2 == 0 ? 0.25f : -0.25f) ), jy = (float)Math.sin( a + (s % 2 == 0 ? 0.25f : -0.25f) );
				bx += jx; by += jy;
				back.plot( bx, by, STONE, ca );
				if (s < 3) back.plot( bx + 1, by, STONE2, ca*0.5f );
			}
		}
		if (t < 0.6f) {
			float k = t / 0.6f;
			float tt = t * 0.9f;
			for (int i = 0; i < 6; i++) {
				float vx = -wallX * (8f + 14f * PixelCanvas.hash( i, 7 )) + (PixelCanvas.hash( i, 8 ) - 0.5f) * 16f;
				float vy = -wallY * 10f - 12f * PixelCanvas.hash( i, 9 );
				// Debris flies ballistically: start velocity away from the wall plus an upward
				// kick, with 80·tt² pulling it down; tt runs at 0.9 speed.
				float x = wx0 + vx * tt, y = wy0 + vy * tt + 80f * tt * tt;
				c.plot( x, y, STONE2, 1f - k * k );
				c.plot( x + 1, y, STONE, 1f - k * k );
			}
			for (int i = 0; i < 6; i++) {
				float r = 3f + 8f * PixelCanvas.easeOut( k );
				double a = i * Math.PI/3 + 0.5;
				c.plot( wx0 + r * (float)Math.cos( a ), wy0 + r * 0.6f * (float)Math.sin( a ),
						DUST, 0.7f * (1f - k) );
			}
		}
		if (debuff >= 0 && t > 0.25f) {
			// Fades in over 0.25–0.35s and out over the final 0.25s before total.
			float a = PixelCanvas.clamp( (t - 0.25f) / 0.1f ) * (1f - PixelCanvas.clamp( (t - total + 0.25f) / 0.25f ));
			float feet = p.y + 6f;
			float head = sy - 2f;
			if (debuff == IMPACT_CRIPPLE) {
				for (int i = 0; i < 5; i++) {
					back.plot( p.x - 3 + i, feet + i%2, 0xEC343C, a );
					back.plot( p.x - 2 + i*2 - 4, feet + 1 + i%2, 0x961222, a*0.8f );
				}
			} else if (debuff == IMPACT_VERTIGO) {
				for (int i = 0; i < 14; i++) {
					double ang = i * 0.55 + t * 9f;
					float r = 1f + i * 0.35f;
					c.plot( p.x + r * (float)Math.cos( ang ), head + r * 0.5f * (float)Math.sin( ang ),
							(i%2==0) ? PUR : PUR2, a );
				}
				star( c, p.x - 5, head - 1 + (float)Math.sin( t*8f ), 0xFFF6F0, PUR, a );
				star( c, p.x + 5, head - 1 - (float)Math.sin( t*8f ), 0xFFF6F0, PUR, a );
			} else {
				for (int i = 0; i < 3; i++) {
					// Each drop loops every 0.625s; the i/3 offsets stagger the three drops by a
					// third of a cycle.
					float k = ((t - 0.25f) * 1.6f + i/3f) % 1f;
					c.plot( p.x - 3 + i*3, p.y - 2 + 9*k*k, ICE2, a * (1f-k) );
					c.plot( p.x - 3 + i*3, p.y - 3 + 9*k*k, ICE, a * (1f-k) * 0.6f );
				}
				if (t < 0.45f) flash( c, mask, sx, sy, ICE2, 0.3f * (1f - (t - 0.25f) / 0.2f) );
			}
		}
	}

	private void whip( PixelCanvas c, float t ) {
		PointF p = live();
		float hx = ec0.x, hy = sy + 3f;

		if (t < 0.04f) flash( c, mask, sx, sy, 0xFFF6F0, 1f );
		if (t < 0.14f) {
			float k = t / 0.14f;
			float L = 5f * (1f - k * 0.6f);
			int col = t < 0.05f ? 0xFFF6F0 : PINK;
			c.line( hx - L, hy, hx + L, hy, col, 1f - k*0.5f );
			c.line( hx, hy - L, hx, hy + L, col, 1f - k*0.5f );
			c.plot( hx-2, hy-2, PINK, 1f-k );
			c.plot( hx+2, hy-2, PINK, 1f-k );
			c.plot( hx-2, hy+2, PINK, 1f-k );
			c.plot( hx+2, hy+2, PINK, 1f-k );
		}
		for (int j = 0; j < 2; j++) {
			float k = (t - 0.02f - j * 0.05f) / 0.22f;
			if (k < 0 || k >= 1) continue;
			float R = 3f + 11f * PixelCanvas.easeOut( k );
			int n = 24;
			for (int i = 0; i < n; i++) {
				double a = i * 2*Math.PI / n;
				c.plot( hx + R * (float)Math.cos( a ), hy + R * 0.8f * (float)Math.sin( a ),
						(j==0) ? 0xFFF6F0 : PINK, (1f - k) * 0.9f );
			}
		}

		// && binds tighter than ||, so the swirl always shows from 0.15 to 0.6s and continues
		// after that only while the enemy has Vertigo.
		if (t > 0.15f && enemy.buff( Vertigo.class ) != null || (t > 0.15f && t < 0.6f)) {
			// Fades out over the last 0.3s before total.
			float a = PixelCanvas.clamp( (t - 0.15f) / 0.1f ) * (1f - PixelCanvas.clamp( (t - total + 0.3f) / 0.3f ));
			float head = (enemy.sprite != null ? enemy.sprite.y : sy) - 2f;
			for (int i = 0; i < 16; i++) {
				double ang = i * 0.5 + t*10f;
				float r = 0.8f + i * 0.35f;
				c.plot( p.x + r * (float)Math.cos( ang ), head + r * 0.45f * (float)Math.sin( ang ),
						(i%2==0) ? PUR : PUR2, a );
			}
			double sa = t * 6f;
			star( c, p.x + 6*(float)Math.cos( sa ), head + 2*(float)Math.sin( sa ), 0xFFF6F0, PUR, a );
			star( c, p.x - 6*(float)Math.cos( sa ), head - 2*(float)Math.sin( sa ), 0xFFF6F0, YEL, a );
		}
	}

	private void sword( PixelCanvas c, float t, boolean crit ) {
		// A crit draws one cut at -40°; otherwise two cuts 0.09s apart at -30° and -60°, mirrored
		// when dx is negative.
		int cuts = crit ? 1 : 2;
		for (int j = 0; j < cuts; j++) {
			float t0 = j * 0.09f;
			float tt = t - t0;
			if (tt < 0) continue;

			if (tt < 0.03f) flash( c, mask, sx, sy, 0xFFF6F0, 1f );

			float ang = (float)Math.toRadians( crit ? -40 : (j == 0 ? -30 : -60) );
			if (dx < 0) ang = (float)Math.PI - ang;
			float ux = (float)Math.cos( ang ), uy = (float)Math.sin( ang );
			float vx = -uy, vy = ux;
			float L = crit ? 15f : 10f;
			float bow = crit ? 3.5f : 2.5f;

			// The blade sweeps out over the first 0.02s; its thickness decays from 2.2 over the
			// next 0.11s, and the cut is no longer drawn once it drops to 0.15.
			float prog = PixelCanvas.clamp( tt / 0.02f );
			float th = 2.2f * (1f - PixelCanvas.easeOut( (tt - 0.02f) / 0.11f ));
			if (th > 0.15f) {
				// Sample count scales with length: 36 points for a crit, 24 for a normal cut.
				int n = (int)(L * 2.4f);
				for (int i = 0; i <= n; i++) {
					float s = (float)i / n;
					if (s > prog) break;
					float u = (s - 0.5f) * 2f * L;
					// Parabolic bow: 0 at both ends and full bow at the midpoint s=0.5.
					float b = bow * (1f - (2*s-1)*(2*s-1));
					float x = ec0.x + ux * u + vx * b;
					float y = ec0.y - 1f + uy * u + vy * b;
					float w = (float)Math.sin( s * Math.PI ) * th;
					c.plot( x, y, 0xFFF6F0 );
					// w peaks mid-blade, adding a cyan edge above 0.8 and a blue one above 1.6.
					if (w > 0.8f) c.plot( x + vx, y + vy, CYAN, Math.min( 1f, w ) );
					if (w > 1.6f) c.plot( x + 2*vx, y + 2*vy, BLUE, 0.8f );
				}
			}

			if (tt > 0.02f && tt < 0.20f) {
				float k = (tt - 0.02f) / 0.18f;
				for (int i = 0; i < 4; i++) {
					float sgn = (i % 2 == 0) ? 1 : -1;
					float d = (4f + 9f * PixelCanvas.easeOut( k )) * (0.7f + 0.3f * PixelCanvas.hash( i, j ));
					float ox = ec0.x + ux * sgn * d + vx * (i - 1.5f);
					float oy = ec0.y - 1f + uy * sgn * d + vy * (i - 1.5f);
					c.line( ox, oy, ox - ux * sgn * 2f, oy - uy * sgn * 2f,
							(i==0) ? 0xFFF6F0 : CYAN, 1f - k );
				}
			}
		}

		// Crits add a straight line along the hit direction, reaching 18px within 0.03s.
		if (crit && t > 0.01f && t < 0.20f) {
			float k = t / 0.20f;
			float L = 18f * PixelCanvas.easeOut( t / 0.03f );
			c.line( ec0.x - dx*L, ec0.y - 1f - dy*L, ec0.x + dx*L, ec0.y - 1f + dy*L, 0xFFF6F0, 1f - k );
		}
	}

	private void upper( PixelCanvas c, float t ) {
		float feet = sy + (enemy.sprite != null ? enemy.sprite.height : 16) - 1f;
		if (t < 0.05f) flash( c, mask, sx, sy, 0xFFF6F0, 1f );

		if (t < 0.25f) {
			float k = t / 0.25f;
			for (int i = 0; i < 7; i++) {
				// Seven rays fan ±0.66 rad around straight up, white for the first 35% of their
				// life and then orange and yellow.
				double a = -Math.PI/2 + (i - 3) * 0.22;
				float r0 = 4f + 8f * PixelCanvas.easeOut( k ), r1 = r0 + 6f * (1f - k);
				int col = k < 0.35f ? 0xFFF6F0 : ((i%2==0) ? ORG : YEL);
				c.line( ec0.x + r0 * (float)Math.cos( a ), ec0.y + r0 * (float)Math.sin( a ),
						ec0.x + r1 * (float)Math.cos( a ), ec0.y + r1 * (float)Math.sin( a ), col, 1f - k*0.5f );
			}
		}

		// shadow shrinks while the enemy is airborne
		if (t > 0.05f && t < 0.36f) {
			float h = t < 0.20f ? PixelCanvas.easeOut( (t - 0.05f) / 0.15f )
					: 1f - PixelCanvas.easeIn( (t - 0.20f) / 0.14f );
			// h rises from 0 to 1 and back, so the half-width goes from 5 to 3 and back: an 11px
			// shadow shrinks to 7px at the peak.
			int w = Math.round( 5 - 2*h );
			for (int i = -w; i <= w; i++) back.plot( ec0.x + i, feet, 0x10080C, 0.35f );
		}

		if (t >= 0.34f && t < 0.68f) {
			float k = (t - 0.34f) / 0.34f;
			dustRing( c, ec0.x, feet, 3f + 8f * PixelCanvas.easeOut( k ), DUST, 0.8f * (1f - k) );
		}
	}

	private void flurryDraw( PixelCanvas c, float t ) {
		// Each hit draws for up to 0.30s from its own hitT, so consecutive hits 0.09s apart
		// overlap.
		for (int i = 0; i < hits; i++) {
			float tt = t - hitT( i );
			if (tt < 0 || tt > 0.30f) continue;
			boolean last = i == hits - 1;
			if (last && tt < 0.06f) flash( c, mask, sx, sy, 0xFFF6F0, 1f );
			else if (tt < 0.04f) flash( c, mask, sx, sy, ORG, 0.55f );

			// The last hit gets a larger, longer ring (3 to 14px, 28 points, 0.30s) than the
			// others (1.5 to 6.5px, 14 points, 0.18s).
			float k = tt / (last ? 0.30f : 0.18f);
			if (k >= 1) continue;
			// Each ring centre is jittered by up to ±3px per hit index, so repeated hits land in
			// different spots.
			float cx = ec0.x - dx * 3f + (PixelCanvas.hash( i, 1 ) - 0.5f) * 6f;
			float cy = ec0.y - 1f + (PixelCanvas.hash( i, 2 ) - 0.5f) * 6f;
			float R = (last ? 3f : 1.5f) + (last ? 11 : 5) * PixelCanvas.easeOut( k );
			int n = last ? 28 : 14;
			for (int q = 0; q < n; q++) {
				double a = q * 2 * Math.PI / n;
				c.plot( cx + R * (float)Math.cos( a ), cy + R * (float)Math.sin( a ),
						(k < 0.4f) ? 0xFFF6F0 : YEL, 1f - k );
			}
			if (k < 0.3f) star( c, cx, cy, 0xFFF6F0, ORG, 1f );
		}
	}
}
