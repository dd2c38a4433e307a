package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.BufferUtils;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MurkyWater;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBake;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleRaster;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;

/*
 * The murky-water overlay: one full-map Image at the origin.
 *
 * The pixels come from a MurkyWaterRaster; only its dirty rectangle is re-uploaded to the
 * texture. Per-tile strengths ease towards the MurkyWater blob's values, so murk grows in
 * and drains out smoothly.
 */
public class MurkyWaterVisual extends Image {

	/**
	 * The TextureCache key. It is removed on resize and in destroy, so only one texture uses it.
	 */
	private static final String KEY = "fpd_anaconda_murky";

	// noise frames per second, and how many of them each recompute spans
	private static final float ANIM_FPS = 30f;
	/**
	 * Rendering every second frame at 30 fps gives 15 renders per second.
	 */
	private static final int   FRAME_STEP = 2;
	
	// ease speeds of the per-tile strength, per second
	private static final float GROW = 2f;
	/**
	 * Growing from 0 to 1 takes 0.5 s, and draining takes 0.625 s.
	 */
	private static final float SHRINK = 1.6f;

	private MurkyWaterRaster raster;
	private SmartTexture tex;

	private float[] strength;        // eased per-tile strength, 0..1
	// per-pixel water mask from the jungle raster, or null to use the tile water flags
	private boolean[] mask;
	// staging buffer for the dirty-rectangle upload, reused between uploads
	private ByteBuffer scratch;

	// running clock for the easing and the noise
	private float time;

	// last rendered noise frame, and whether anything is still shown or easing
	private int lastFrame = -1;
	private boolean active;

	public MurkyWaterVisual() {
		super();
		visible = false;
	}

	@Override
	public void update() {
		super.update();

		float dt = Game.elapsed;
		time += dt;

		Level level = Dungeon.level;
		if (level == null) { visible = false; return; }

		Blob blob = level.blobs.get( MurkyWater.class );
		// No blob and an empty blob both mean there is nothing to grow towards.
		int[] cur = (blob == null || blob.volume <= 0) ? null : blob.cur;

		// Skips all work once nothing is shown or easing.
		if (cur == null && !active) return;                       // idle: nothing to show or drain

		// (Re)create the state when the level size changes.
		if (raster == null
				|| raster.w != level.width() || raster.h != level.height()) {
			raster = new MurkyWaterRaster( level.width(), level.height() );
			strength = new float[level.length()];
			mask = null;
			maskSrc = null;
			scratch = null;

			if (tex != null) { TextureCache.remove( KEY ); tex = null; }
		}

		boolean anyOn = false;
		for (int c = 0; c < strength.length; c++) {
			float target = 0f;
			// Only water tiles get a target. Tiles past the end of cur ease to 0.
			if (cur != null && c < cur.length && level.water[c]) {
				target = MurkyWaterRaster.strengthOf( cur[c] );

			} else {
				target = 0f;
			}
			// ease towards the target, faster when growing than when draining
			float s = strength[c];
			// For example, with dt = 0.1 a tile at 0 aiming for 1 reaches 0.2.
			if      (s < target) s = Math.min( target, s + GROW*dt );
			else if (s > target) s = Math.max( target, s - SHRINK*dt );
			strength[c] = s;
			if (s > .001f) anyOn = true;
		}
		active = anyOn;

		if (!anyOn) {
			// Everything has drained: one last render clears the previous paint.
			if (visible) {
				// Every strength is now at or below the cutoff. This render only clears the last
				// paint and sets the dirty rect for the upload.
				raster.render( time, strength, level.water, mask );
				if (tex != null) upload();
			}
			visible = false;
			return;
		}

		// Recreate the texture if the cache dropped it. lastFrame = -1 forces a render into the
		// new texture.
		if (tex == null || !TextureCache.contains( KEY )) {
			tex = TextureCache.create( KEY, raster.width(), raster.height() );
			tex.filter( Texture.NEAREST, Texture.NEAREST );
			texture( tex );
			lastFrame = -1;
		}

		refreshMask();

		// snap to every FRAME_STEP-th noise frame; skip the render when the frame didn't change
		int frame = ((int)Math.floor( time * ANIM_FPS )/FRAME_STEP)*FRAME_STEP;
		// A hidden overlay renders even on a repeated frame, so it can become visible again.
		if (frame == lastFrame && visible) return;
		lastFrame = frame;

		// Dividing by 30 matches ANIM_FPS.
		boolean drawn = raster.render( frame/30.0, strength, level.water, mask );

		upload();

		x = 0; y = 0;
		visible = drawn;
	}

	// Rebuilds the per-pixel water mask from the current jungle raster when its tile kinds change.
	private void refreshMask() {
		JungleBake bake = JungleBake.current();
		JungleRaster jr = (bake != null) ? bake.raster() : null;
		if (jr == null || jr.w != raster.width() || jr.h != raster.height()) {
			mask = null;
			maskSrc = null;
			return;
		}
		if (mask != null && maskSrc == jr && java.util.Arrays.equals( maskKinds, jr.kind )) return;   // up to date
		if (mask == null || mask.length != jr.w*jr.h) mask = new boolean[jr.w*jr.h];
		if (maskKinds == null || maskKinds.length != jr.kind.length) maskKinds = new byte[jr.kind.length];
		System.arraycopy( jr.kind, 0, maskKinds, 0, maskKinds.length );
		jr.waterMask( mask );
		maskSrc = jr;
	}
	// The raster the mask was built from, and a copy of its tile kinds at that time
	// (the kinds may change in place on the same raster).
	private JungleRaster maskSrc;
	private byte[] maskKinds;
	private void upload() {
		Pixmap pm = tex.bitmap;
		if (pm == null) return;

		int x0 = raster.dirtyX0, y0 = raster.dirtyY0, x1 = raster.dirtyX1, y1 = raster.dirtyY1;
		// An empty dirty rect means nothing to upload.
		if (x1 <= x0 || y1 <= y0) return;                // nothing changed since last upload

		int stride = raster.width();
		int[] src = raster.px;
		ByteBuffer bb = pm.getPixels();                  // RGBA8888: 4 bytes/px

		// Sized for the whole texture, so any dirty rect fits.
		if (scratch == null) scratch = BufferUtils.newByteBuffer( stride*raster.height()*4 );
		scratch.clear();

		// Copy the dirty rectangle into both the pixmap and the staging buffer.
		for (int y = y0; y < y1; y++) {
			// Dirty rows are not contiguous in the pixmap, so each row seeks its own start.
			bb.position( (y*stride + x0)*4 );
			for (int x = x0; x < x1; x++) {
				int c = src[y*stride + x];
				// Unpacks the raster's 0xRRGGBBAA int into RGBA8888 bytes.
				byte r = (byte)(c>>>24), g = (byte)(c>>>16), b = (byte)(c>>>8), a = (byte)c;
				bb.put( r ).put( g ).put( b ).put( a );
				scratch.put( r ).put( g ).put( b ).put( a );
			}
		}
		// Resets the pixmap buffer position after the row writes.
		bb.position( 0 );

		scratch.flip();
		if (tex.id == -1) {
			tex.bind();                                  // a texture not yet on the GPU uploads its whole bitmap
		} else {
			tex.bind();
			// rows of the sub-image are tightly packed
			Gdx.gl.glPixelStorei( Gdx.gl.GL_UNPACK_ALIGNMENT, 1 );
			Gdx.gl.glTexSubImage2D( Gdx.gl.GL_TEXTURE_2D, 0, x0, y0, x1 - x0, y1 - y0,
			                        pm.getGLFormat(), pm.getGLType(), scratch );
			scratch.clear();
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		if (tex != null) { TextureCache.remove( KEY ); tex = null; }
	}

}
