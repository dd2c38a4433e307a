/*
 * Picks a visual element for a bullet from its color and spawns that element's trail and impact
 * particles into a DanmakuFxLayer. of resolves the element and rampFor supplies the color ramp.
 * trail and impact then read fixed ramp entries up to r[4], so a ramp used with DARK needs at
 * least five colors.
 */
package com.obletra.shatteredpixeldungeon.effects.danmakufx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ElementalInfusionStone;
import com.watabou.utils.Random;

/** Maps a bullet's color to an element FX profile
 *  (trail particles + hit impact). */
public enum DanmakuElementFx {
	NONE,
	FIRE,
	FROST,
	LIGHTNING,
	ACID,
	LIGHT,
	DARK,
	DISINTEGRATE,
	HIGH_ENERGY;

	/** Resolve a bullet's element from its color. Exact-match against the
	 *  ElementalInfusionStone tints first, then a fixed color table;
	 *  else nearest color against the stone palette; null → NONE. */
	public static DanmakuElementFx of( Integer color ) {
		if (color == null) return NONE;
		// The alpha byte is dropped so the ARGB and RGB forms of one color match the same entries.
		int c = color & 0xFFFFFF;
		for (ElementalInfusionStone.ElementType t : ElementalInfusionStone.ElementType.values())
			if (t.color == c) return DanmakuElementFx.valueOf( t.name() );
		switch (c) {
			case 0xFF5500: return FIRE;
			case 0xFFFFFF:
			case 0xCCCCFF: return LIGHT;
			case 0x333333: return DARK;
			case 0x00FF00: return ACID;
			case 0x00FFFF: return FROST;
			case 0xFFFF00: return LIGHTNING;
			case 0xFF00FF: return HIGH_ENERGY;
		}
		// nearest source stone color by squared RGB distance
		ElementalInfusionStone.ElementType best = null;
		int bestD = Integer.MAX_VALUE;
		for (ElementalInfusionStone.ElementType t : ElementalInfusionStone.ElementType.values()) {
			int dr = ((t.color >> 16) & 0xFF) - ((c >> 16) & 0xFF);
			int dg = ((t.color >> 8) & 0xFF) - ((c >> 8) & 0xFF);
			int db = (t.color & 0xFF) - (c & 0xFF);
			int d = dr * dr + dg * dg + db * db;
			// Strict < keeps the first type in declaration order on ties. For example, c =
			// 0x102030 against a stone color 0x000000 gives 16² + 32² + 48² = 256 + 1024 + 2304 =
			// 3584.
			if (d < bestD) { bestD = d; best = t; }
		}
		// best stays null only if the stone enum declares no types.
		return best == null ? NONE : DanmakuElementFx.valueOf( best.name() );
	}

	/** Color ramp for trail tinting: FROST uses the fixed ice ramp,
	 *  others use DanmakuPalette.ramp(color). */
	public static int[] rampFor(DanmakuElementFx e, int color) {
		// Alpha is masked off before building the ramp, and FROST ignores the color entirely.
		return e == FROST ? DanmakuPalette.ICE : DanmakuPalette.ramp(color & 0xFFFFFF);
	}

	/** Per-bullet element trail particles. */
	public void trail( DanmakuFxLayer L, float x, float y, int[] r ) {
		float t = L.time();
		// A fresh random phase on each call, passed to the Ember and Shard particles.
		float ph = Random.Float();
		switch (this) {
			case FIRE:
				L.add( new Dfx.Ember( t, x - 3 + Random.Float( -2f, 2f ), y, r, ph ) );
				break;

			case FROST:
				L.add( new Dfx.Shard( t, x - 4, y + Random.Float( -2f, 2f ), r, ph ) );
				break;

			case LIGHTNING:
				// Only about one call in three spawns a spark.
				if (Random.Int( 3 ) == 0)
					L.add( new Dfx.Mote( t, 0.12f,
							x + Random.Float( -3f, 3f ), y + Random.Float( -3f, 3f ),
							0f, 0f, 0f, 0xFFFAEC, r[1] ) );
				break;

			case ACID:
				L.add( new Dfx.Mote( t, 0.5f, x - 2, y + 1,
						Random.Float( -4f, 4f ), 0f, 120f, r[1], r[3] ) );
				break;

			case LIGHT:
				L.add( new Dfx.Mote( t, 0.5f, x - 3, y + Random.Float( -3f, 3f ),
						0f, -8f, 0f, 0xFFFAEC, r[1] ) );
				break;

			case DARK:
				L.add( new Dfx.Puff( t, x - 3, y, r[4] ) );
				break;

			case DISINTEGRATE:
			case HIGH_ENERGY:
				L.add( new Dfx.Mote( t, 0.35f, x - 2, y,
						Random.Float( -14f, 14f ), Random.Float( -14f, 14f ),
						0f, r[0], r[2] ) );
				break;

			// NONE adds nothing, so bullets with no element leave no trail.
			case NONE:
			default:
				break;
		}
	}

	/** Element-appropriate hit impact; sc scales the effect size. */
	public void impact( DanmakuFxLayer L, float x, float y, int[] r, float sc ) {
		float t = L.time();
		switch (this) {
			case FIRE:
				L.add( new Dfx.Flames( t, x, y, r, sc ) );
				break;

			case FROST:
				L.add( new Dfx.Ring( t, 0.5f, x, y + 4, 4f * sc, 14f * sc, 0.45f,
						r[1], 0.1f, 0.85f, false ) );
				// Frost adds the ring first, 4 units below the hit point, then the icicles; both
				// scale with sc.
				L.add( new Dfx.Icicles( t, x, y, r, sc ) );
				break;

			case LIGHTNING:
				L.add( new Dfx.Arc( t, x, y, r, Random.Int( 1000 ) ) );
				break;

			case ACID:
				for (int i = 0; i < 5; i++)
					L.add( new Dfx.Mote( t, 0.5f,
							x + Random.Float( -4f, 4f ), y - 2,
							Random.Float( -10f, 10f ), Random.Float( -30f, -10f ),
							160f, r[1], r[3] ) );
				break;

			case LIGHT:
				L.add( new Dfx.Ring( t, 0.35f, x, y, 2f, 12f * sc, 1f,
						r[1], 0.12f, 0.8f, false ) );
				break;

			case DARK:
				for (int i = 0; i < 4; i++)
					L.add( new Dfx.Puff( t,
							x + Random.Float( -5f, 5f ), y + Random.Float( -3f, 3f ),
							r[4] ) );
				break;

			case DISINTEGRATE:
			case HIGH_ENERGY:
				for (int i = 0; i < 8; i++) {
					// 0.785 rad is about π/4, so the eight sprays fan out in 45° steps around the
					// full circle, from 0 to about 5.50 rad.
					float dir = i * 0.785f;
					L.add( new Dfx.Spray( t, 0.3f, x, y, dir, 40f * sc, 0f,
							r[0], r[2], true ) );
				}
				break;

			case NONE:
			default:
				break;
		}
	}
}
