/*
 * Plays a crystal-shell flash around the hero for 64 frames at 60 per second, given a direction
 * toward whatever triggered it. show captures the hero sprite and the source's sprite or cell,
 * then on the render thread computes the direction and adds the effect to the scene. update
 * advances time and step tints the hero. draw rebuilds the shared shell geometry each frame and
 * renders normal-blended quads before additive ones. The geometry and direct buffers are created
 * lazily once and reused by every instance.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class CrystalNecklaceFX extends Visual {

	public static final float TEXT_LIFT = 5f;

	private static CrystalShellGeom geom;
	/**
	 * Native-order direct buffers sized to the geometry arrays; they are rewritten on each draw.
	 */
	private static FloatBuffer addBuf, normBuf;
	private static final float[] matrix = new float[16];

	private CharSprite hero;
	private float time;
	/**
	 * 0 means not yet tinted, 1 means the tint is applied, and 2 means released; once at 2 the
	 * sprite is no longer touched.
	 */
	private int tintState;
	private float dirX = 1f, dirY = 0f;

	private CrystalNecklaceFX() {
		super( 0, 0, 0, 0 );   // geometry is drawn as quad data, not through the visual's size
	}

	private static void ensureShared() {
		if (geom != null) return;
		geom = new CrystalShellGeom();
		addBuf = ByteBuffer.allocateDirect( geom.add.length * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
		normBuf = ByteBuffer.allocateDirect( geom.norm.length * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
	}

	static float cx( CharSprite s ) {
		return s.bodyX() + s.bodyWidth() / 2f + 0.5f;
	}

	static float cy( CharSprite s ) {
		// midway between the body's top and the sprite's bottom edge
		return (s.bodyY() + s.y + s.height()) / 2f - 0.3f;
	}

	public static void show( Char h, Object src ) {
		if (h == null || h.sprite == null) return;
		CharSprite hs = h.sprite;
		int hpos = h.pos;
		CharSprite ss; int spos;
		if (src instanceof Char && src != h) { ss = ((Char)src).sprite; spos = ((Char)src).pos; }
		else if (src instanceof Trap) { ss = null; spos = ((Trap)src).pos; }   // traps have no sprite, only a cell
		else { ss = null; spos = -1; }   // no direction: radiate symmetrically

		Game.runOnRenderThread(() -> {
			if (hs.parent == null || !hs.visible) return;
			float hx = cx( hs ), hy = cy( hs );
			float dx = 0f, dy = 0f;
			// If the source sprite has left the scene, the cell fallback below is used; with
			// neither, the direction stays (0, 0).
			if (ss != null && ss.parent != null) { dx = cx( ss ) - hx; dy = cy( ss ) - hy; }
			else if (spos >= 0 && spos != hpos && Dungeon.level != null) {
				// Cell centre assuming 16-pixel tiles; on a width-32 level, cell 70 is column 6,
				// row 2, centred at (104, 40).
				int w = Dungeon.level.width();
				int ts = 16;
				dx = (spos % w + 0.5f) * ts - hx;
				dy = (spos / w + 0.5f) * ts - hy;
			}
			CrystalNecklaceFX fx = new CrystalNecklaceFX();
			fx.hero = hs;
			fx.dirX = dx;  fx.dirY = dy;
			GameScene.effect( fx );
			// time is reset only once the effect is attached, then step runs so the tint shows
			// this frame.
			if (fx.parent == null) return;   // the effect was not attached
			fx.time = 0;
			fx.step();     // apply the first frame right away
		});
	}

	@Override
	public Camera camera() { return Camera.main != null ? Camera.main : super.camera(); }

	@Override
	public boolean isVisible() { return visible && (parent == null || parent.isVisible()); }

	@Override
	public void update() {
		super.update();
		if (!alive) return;
		time += Game.elapsed;
		// 64 frames at 60 per second is about 1.07 s; the effect also ends once the hero sprite is
		// removed.
		if (time >= 64f / 60f || hero == null || hero.parent == null) { killAndErase(); return; }
		step();
	}

	private void step() {
		double a = time * 60.0;
		visible = ((CharSprite)hero).visible;   // follow the hero's visibility

		// When heroTint drops to zero after a tint, untint clears it and locks the state at 2, so
		// later positive values are ignored.
		float s = CrystalShellGeom.heroTint( a );
		if (tintState == 2) {
			// tint already released; leave the sprite alone
		} else if (s > 0f) { hero.tint( 0xD4FBFF, s ); tintState = 1; }
		else if (tintState == 1) untint();
		else tintState = 2;
	}

	private void untint() {
		if (tintState == 1) RasterFX.unflash( hero );
		tintState = 2;
	}

	private static void upload( FloatBuffer buf, float[] src, int quads ) {
		buf.clear();
		// Each quad is 4 vertices of 8 floats, so 3 quads copy 96 floats.
		if (quads > 0) buf.put( src, 0, quads * 4 * 8 );
		buf.position( 0 );   // always rewind, drawing reads from the start
	}

	@Override
	public void draw() {
		// Uses the same cutoff as update, so no frame is drawn past the end.
		if (!visible || hero == null || time >= 64f / 60f) return;
		ensureShared();
		geom.reset( dirX, dirY );
		geom.frame( time * 60.0, cx( hero ), cy( hero ) );
		if (geom.addCount <= 0 && geom.normCount <= 0) return;

		upload( addBuf, geom.add, geom.addCount );
		upload( normBuf, geom.norm, geom.normCount );

		SnowScript script = SnowScript.get();
		script.camera( camera() );
		Matrix.setIdentity( matrix );
		script.uModel.valueM4( matrix );
		script.lighting( 1, 1, 1, 1, 0, 0, 0, 0 );
		Blending.enable();
		// Normal quads go first so the additive ones brighten over them; normal mode is restored
		// afterwards for later drawing.
		if (geom.normCount > 0) {
			Blending.setNormalMode();
			normBuf.position( 0 );
			script.drawQuadSet( normBuf, geom.normCount );
		}
		if (geom.addCount > 0) {
			Blending.setLightMode();
			addBuf.position( 0 );
			script.drawQuadSet( addBuf, geom.addCount );
			Blending.setNormalMode();
		}
	}

	@Override
	public void kill() { super.kill(); untint(); }

	@Override
	public void destroy() { untint(); super.destroy(); }
}
