/*
 * Draws the boss arena's upper layer from the same director the ground layer uses: a mood veil, a
 * 368x352 over texture at y=96 filled from raster.overPx, and a flash overlay, added in that order
 * so each later one draws on top. Unlike the ground visual, it never advances the director; it
 * only reads impactPhase, moodDark, flashIntensity and letterboxFrac on each update. It also owns
 * the letterbox, which lives in GameScene.scene rather than in this group, so the letterbox is
 * created, updated and removed here by hand.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Boss 场上层：氛围暗色遮罩、y=96 起铺设的上层纹理 {@code fpd_clocktower_boss_over}、
 * 冲击揭示阶段的闪光叠加，以及电影式黑边的创建与移除。
 */
public class ClockTowerBossOverVisual extends Group {

	/**
	 * destroy() removes the texture cached under this key.
	 */
	private static final String TEX_KEY = "fpd_clocktower_boss_over";
	private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

	private final ClockTowerBossLevel level;

	// 依次添加：氛围遮罩、上层纹理、闪光叠加
	private final ColorBlock unifiedMoodVeil;
	private final Image overImg;
	private final ColorBlock flashOverlay;
	private ClockTowerBossLetterbox letterbox;

	private SmartTexture tex;
	private int[] uploadScratch;
	private int lastReloadCounter = -1;
	/**
	 * Starts false so the first update fills the texture. ensureTexture() resets it on recreation
	 * or on a cache reload.
	 */
	private boolean uploadedOnce = false;

	public ClockTowerBossOverVisual(ClockTowerBossLevel level) {
		this.level = level;

		unifiedMoodVeil = new ColorBlock(
				368,
				544,
				0xFF060814);
		unifiedMoodVeil.x = 0;
		unifiedMoodVeil.y = 0;
		unifiedMoodVeil.alpha(0f);
		unifiedMoodVeil.visible = false;
		add(unifiedMoodVeil);

		overImg = new Image();
		overImg.x = 0;
		overImg.y = 96;
		add(overImg);

		flashOverlay = new ColorBlock(
				368,
				544,
				0xFFFFEED2) {
			// Restores normal blending after drawing, so later draws are not left in light mode.
			@Override public void draw() {
				Blending.setLightMode();
				super.draw();
				Blending.setNormalMode();
			}
		};
		flashOverlay.x = 0;
		flashOverlay.y = 0;
		flashOverlay.alpha(0f);
		flashOverlay.visible = false;
		add(flashOverlay);
	}

	private void ensureTexture() {
		// Recreates the texture if it was never made or was evicted; a reloadCounter change only
		// forces a re-upload.
		if (tex == null || !TextureCache.contains(TEX_KEY)) {
			tex = TextureCache.create(TEX_KEY,
					368, 352);
			tex.filter(Texture.NEAREST, Texture.NEAREST);
			overImg.texture(tex);
			uploadedOnce = false;
			lastReloadCounter = TextureCache.reloadCounter;
		} else if (lastReloadCounter != TextureCache.reloadCounter) {
			lastReloadCounter = TextureCache.reloadCounter;
			uploadedOnce = false;
		}
	}

	@Override
	public void update() {
		super.update();
		ClockTowerBossDirector dir = level.getDirector();
		if (dir == null) return;

		ensureTexture();
		// While uploadedOnce is false, consumeOverDirty() is skipped by the short-circuit.
		if (tex != null && (!uploadedOnce || dir.consumeOverDirty())) {
			upload(dir.raster.overPx);
			uploadedOnce = true;
		}

		// Impact phase 1 takes precedence: fixed color at alpha 0.14. Otherwise alpha is
		// moodDark*0.34 capped at 0.42, so moodDark 1 gives 0.34 and moodDark 2 gives 0.68, capped
		// to 0.42. At moodDark 0.004 or below the veil is hidden.
		if (dir.impactPhase == 1) {
			unifiedMoodVeil.color(0x040610);
			unifiedMoodVeil.alpha(0.14f);
			unifiedMoodVeil.visible = true;
		} else if (dir.moodDark > 0.004f) {
			unifiedMoodVeil.color(0x060814);
			unifiedMoodVeil.alpha(Math.min(0.42f, dir.moodDark * 0.34f));
			unifiedMoodVeil.visible = true;
		} else {
			unifiedMoodVeil.visible = false;
		}

		// The flash shows only in phase 2; for example, an intensity of 0.5 gives alpha 0.12.
		if (dir.impactPhase == 2 && dir.flashIntensity > 0.01f) {
			flashOverlay.alpha(0.24f * dir.flashIntensity);
			flashOverlay.visible = true;
		} else {
			flashOverlay.visible = false;
		}

		if (dir.letterboxFrac > 0.008f) {
			// The letterbox is built lazily and rebuilt if something else killed it. It is added
			// to GameScene.scene, so nothing is built while there is no scene. Any impact phase
			// above 0 lights its trim.
			if ((letterbox == null || !letterbox.alive) && GameScene.scene != null) {
				letterbox = new ClockTowerBossLetterbox();
				GameScene.scene.add(letterbox);
			}
			if (letterbox != null) {
				letterbox.setProgress(dir.letterboxFrac, dir.impactPhase > 0);
			}
		} else if (letterbox != null) {
			// Below the threshold, the letterbox is killed, erased from its parent and dropped, so
			// the next rise builds a fresh one.
			letterbox.killAndErase();
			letterbox = null;
		}
	}

	private void upload(int[] src) {
		// Uses the same packing as the ground layer: it skips when the buffer is missing or too
		// small, and the scratch array only grows.
		Pixmap pm = tex.bitmap;
		if (pm == null || pm.isDisposed()) return;
		ByteBuffer bb = pm.getPixels();
		if (bb == null || bb.capacity() < src.length * 4) return;

		if (uploadScratch == null || uploadScratch.length < src.length) {
			uploadScratch = new int[src.length];
		}
		final int[] dst = uploadScratch;
		// 小端平台翻转字节序，使写入缓冲区的字节顺序与 int 高位在前的顺序一致
		if (LITTLE_ENDIAN) {
			for (int i = 0; i < src.length; i++) {
				dst[i] = Integer.reverseBytes(src[i]);
			}
		} else {
			System.arraycopy(src, 0, dst, 0, src.length);
		}
		ByteBuffer view = bb.duplicate().order(ByteOrder.nativeOrder());
		view.clear();
		view.asIntBuffer().put(dst, 0, src.length);
		bb.position(0);

		// With no GL id yet, only bind() is called; otherwise the whole bitmap is re-sent with
		// glTexSubImage2D.
		if (tex.id == -1) {
			tex.bind();
		} else {
			// 绑定纹理后用 glTexSubImage2D 整张更新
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
		// Notifies the director before cleanup. The letterbox must be removed here because it
		// belongs to GameScene.scene, not to this group.
		ClockTowerBossDirector dir = level.getDirector();
		if (dir != null) dir.onVisualDestroyed();
		if (letterbox != null) {
			letterbox.killAndErase();
			letterbox = null;
		}
		if (tex != null) {
			TextureCache.remove(TEX_KEY);
			tex = null;
		}
	}
}
