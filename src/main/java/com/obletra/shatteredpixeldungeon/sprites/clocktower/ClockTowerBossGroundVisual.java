/*
 * Draws the boss arena's ground layer: a 368x352 texture placed at y=96 and filled from the
 * director's raster.groundPx array, plus a dark veil over the area during impact phase 1. Each
 * update advances the director by the frame's elapsed time. It then makes sure the cached texture
 * still exists. Pixels are re-sent on the first update after the texture is created or the cache
 * reloads, and whenever the director reports the ground dirty. Each upload writes every int high
 * byte first into the pixmap buffer, then pushes the whole bitmap to GL.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Boss 场地面层：从 y=96 起铺设地面纹理，冲击冻结阶段叠加暗色遮罩。 */
public class ClockTowerBossGroundVisual extends Group {

	/**
	 * destroy() removes the texture cached under this key.
	 */
	private static final String TEX_KEY = "fpd_clocktower_boss_ground";
	private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

	private final ClockTowerBossLevel level;
	private final Image groundImg;
	private final ColorBlock impactGroundVeil;

	private SmartTexture tex;
	private int[] uploadScratch;
	private int lastReloadCounter = -1;
	/**
	 * Starts false so the first update fills the texture. ensureTexture() resets it whenever the
	 * texture is recreated or TextureCache.reloadCounter changes.
	 */
	private boolean uploadedOnce = false;

	public ClockTowerBossGroundVisual(ClockTowerBossLevel level) {
		this.level = level;
		groundImg = new Image();
		groundImg.x = 0;
		groundImg.y = 96;
		add(groundImg);

		impactGroundVeil = new ColorBlock(
				368,
				544,
				0xFF040610);
		impactGroundVeil.x = 0;
		impactGroundVeil.y = 0;
		impactGroundVeil.alpha(0f);
		impactGroundVeil.visible = false;
		add(impactGroundVeil);
	}

	private void ensureTexture() {
		// The texture is recreated if it was never made or is no longer in TextureCache.
		// Otherwise, a changed reloadCounter only marks the pixels for re-upload.
		if (tex == null || !TextureCache.contains(TEX_KEY)) {
			tex = TextureCache.create(TEX_KEY,
					368,
					352);
			tex.filter(Texture.NEAREST, Texture.NEAREST);
			groundImg.texture(tex);
			uploadedOnce = false;
			lastReloadCounter = TextureCache.reloadCounter;
		} else if (lastReloadCounter != TextureCache.reloadCounter) {
			lastReloadCounter = TextureCache.reloadCounter;
			uploadedOnce = false;
		}
	}

	// 先推进 director，再判断地面是否需要重新上传
	@Override
	public void update() {
		super.update();
		ClockTowerBossDirector dir = level.getDirector();
		if (dir == null) return;

		dir.update(Game.elapsed);
		ensureTexture();
		// While uploadedOnce is false, the || short-circuits, so consumeGroundDirty() is not
		// called on that frame.
		if (tex != null && (!uploadedOnce || dir.consumeGroundDirty())) {
			upload(dir.raster.groundPx);
			uploadedOnce = true;
		}

		if (dir.impactPhase == 1) {
			impactGroundVeil.alpha(0.82f);
			impactGroundVeil.visible = true;
		} else {
			impactGroundVeil.visible = false;
		}
	}

	private void upload(int[] src) {
		Pixmap pm = tex.bitmap;
		if (pm == null || pm.isDisposed()) return;
		ByteBuffer bb = pm.getPixels();
		// Skips silently if the buffer cannot hold src.length ints at 4 bytes each; a 368x352
		// raster needs 518144 bytes.
		if (bb == null || bb.capacity() < src.length * 4) return;

		// The scratch array is reused across uploads and only ever grows.
		if (uploadScratch == null || uploadScratch.length < src.length) {
			uploadScratch = new int[src.length];
		}
		final int[] dst = uploadScratch;
		// On little-endian hardware each int is byte-reversed before the native-order write, so on
		// either platform the buffer holds each source int's most significant byte first.
		if (LITTLE_ENDIAN) {
			for (int i = 0; i < src.length; i++) {
				dst[i] = Integer.reverseBytes(src[i]);
			}
		} else {
			System.arraycopy(src, 0, dst, 0, src.length);
		}
		// Writes through a duplicate so bb's own byte order is untouched; clear() opens the view
		// over the full capacity.
		ByteBuffer view = bb.duplicate().order(ByteOrder.nativeOrder());
		view.clear();
		view.asIntBuffer().put(dst, 0, src.length);
		bb.position(0);

		// With no GL id yet, only bind() is called. Otherwise the whole bitmap is re-sent in place
		// with glTexSubImage2D.
		if (tex.id == -1) {
			tex.bind();
		} else {
			tex.bind();
			Gdx.gl.glPixelStorei(Gdx.gl.GL_UNPACK_ALIGNMENT, 4);
			Gdx.gl.glTexSubImage2D(Gdx.gl.GL_TEXTURE_2D, 0, 0, 0,
					pm.getWidth(), pm.getHeight(),
					pm.getGLFormat(), pm.getGLType(), bb);
			bb.position(0);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		if (tex != null) {
			TextureCache.remove(TEX_KEY);
			tex = null;
		}
	}
}
