/*
 * Bundles everything the dust manipulation handlers need for one effect into a single object: the
 * four smooth canvases, the hero and enemy points with their attack frame, combo flags, optional
 * sprite masks for the hero, enemy and splash targets, and reusable scratch arrays. The owner
 * resolves all of these values before construction and the constructor only stores them, so
 * handlers read fields directly. Screen dimming goes back to the owner through screenDim, and
 * handlers may clear attackHit to report a miss.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx.dust;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.ScreenDim;
import com.obletra.shatteredpixeldungeon.effects.skillfx.DustManipulationFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SpriteMask;

import java.util.List;

/**
 * Shared state for the dust manipulation handlers. Holds resolved geometry plus helpers
 * implemented by the owner.
 */
public final class DustFxContext {

	/**
	 * Private, so handlers reach the owner only through screenDim below.
	 */
	private final DustManipulationFx owner;

	// Canvases
	public final SmoothCanvas front, frontGlow, back, backGlow;

	/** {@link DustManipulationFx#dimScreen(int)} — backdrop flashes route through here */
	public ScreenDim screenDim( int coverRGB ) { return owner.dimScreen( coverRGB ); }

	// Geometry
	public final Char  hero, enemy;
	/**
	 * Hero and enemy points as passed in; the direction, normal, angle and span fields after them
	 * are computed by the caller, not derived here.
	 */
	public final float hx, hy, ex, ey;
	public final float dx, dy, nx, ny, attackAng, spanDist;
	public final float upX, upY;

	// State flags
	public final boolean umbrellaClosed;
	public final boolean evolved;
	public final boolean remoteWave;
	public final boolean hasNextCombo;
	public final boolean hasDash;
	/**
	 * Each coordinate pair is stored as given whether or not its flag is set, so its value is only
	 * meaningful alongside that flag.
	 */
	public final float   dashX, dashY;
	public final boolean hasWeave;
	public final float   weaveX, weaveY;

	// Masks (nullable)
	public final SpriteMask heroMask;
	/**
	 * The scale and half-size values are stored even when heroMask is null.
	 */
	public final float heroSx, heroSy, heroHalfW, heroHalfH;
	public final SpriteMask enemyMask;
	public final float enemyLeft, enemyTop, enemySx, enemySy;
	/**
	 * The lists and arrays are kept by reference, so the owner and the handlers see the same
	 * instances.
	 */
	public final List<Char>   splashTargets;
	public final List<SpriteMask> splashMasks;
	public final float[] splashX, splashY, splashLeft, splashTop, splashSx, splashSy;

	/** Handlers can set this to false when the attack does not land. */
	public boolean attackHit = true;

	/** Fixed-size scratch buffers for the handlers. */
	public final float[] bufX = new float[48], bufY = new float[48];
	/**
	 * The buffers are allocated once per context at 48 slots each, so handlers reuse them rather
	 * than allocating every frame; writing past index 47 throws ArrayIndexOutOfBoundsException.
	 */
	public final float[] bufW = new float[48], bufW2 = new float[48], bufW3 = new float[48];
	public final float[] bufYOff = new float[48], bufInW = new float[48], bufCoreW = new float[48];

	/**
	 * Assigns each argument to its field without checks or defaults, so nullable masks and lists
	 * pass straight through.
	 */
	public DustFxContext(DustManipulationFx owner,
								SmoothCanvas front, SmoothCanvas frontGlow, SmoothCanvas back, SmoothCanvas backGlow,
								Char hero, Char enemy,
								float hx, float hy, float ex, float ey,
								float dx, float dy, float nx, float ny, float attackAng, float spanDist,
								float upX, float upY,
								boolean umbrellaClosed, boolean evolved, boolean remoteWave,
								boolean hasNextCombo,
								boolean hasDash, float dashX, float dashY,
								boolean hasWeave, float weaveX, float weaveY,
								SpriteMask heroMask, float heroSx, float heroSy, float heroHalfW, float heroHalfH,
								SpriteMask enemyMask, float enemyLeft, float enemyTop, float enemySx, float enemySy,
								List<Char>   splashTargets,
								List<SpriteMask> splashMasks,
								float[] splashX, float[] splashY, float[] splashLeft, float[] splashTop,
								float[] splashSx, float[] splashSy) {
		this.owner = owner;
		this.front = front; this.frontGlow = frontGlow; this.back = back; this.backGlow = backGlow;
		this.hero = hero; this.enemy = enemy;
		this.hx = hx; this.hy = hy; this.ex = ex; this.ey = ey;
		this.dx = dx; this.dy = dy; this.nx = nx; this.ny = ny;
		this.attackAng = attackAng; this.spanDist = spanDist;
		this.upX = upX; this.upY = upY;
		this.umbrellaClosed = umbrellaClosed;
		this.evolved = evolved;
		this.remoteWave = remoteWave;
		this.hasNextCombo = hasNextCombo;
		this.hasDash = hasDash; this.dashX = dashX; this.dashY = dashY;
		this.hasWeave = hasWeave; this.weaveX = weaveX; this.weaveY = weaveY;
		this.heroMask = heroMask; this.heroSx = heroSx; this.heroSy = heroSy;
		this.heroHalfW = heroHalfW; this.heroHalfH = heroHalfH;
		this.enemyMask = enemyMask; this.enemyLeft = enemyLeft; this.enemyTop = enemyTop;
		this.enemySx = enemySx; this.enemySy = enemySy;
		this.splashTargets = splashTargets; this.splashMasks = splashMasks;
		this.splashX = splashX; this.splashY = splashY;
		this.splashLeft = splashLeft; this.splashTop = splashTop;
		this.splashSx = splashSx; this.splashSy = splashSy;
	}

}
