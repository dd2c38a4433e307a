package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.effects.ScreenDim;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

public abstract class SmoothSkillFx extends Group {

	// default canvas pixels per world unit; subclasses may pass their own
	// values to the constructor.
	public static final float NORM_PPU = 3.0f;
	public static final float GLOW_PPU = 1.5f;

	protected float time = 0f;

	// headless effects render into the CPU canvases only and never touch GL.
	protected final boolean headless;

	private final boolean withBack;
	private final float normPpu, glowPpu;

	// CPU canvases. each image is scaled by 1/ppu so its bitmap covers the
	// canvas' world size.
	protected final SmoothCanvas front, frontGlow, back, backGlow;

	private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	/**
	 * Shared by every instance and only updated on the render thread, so all effects split one
	 * per-frame redraw budget.
	 */
	private static long activeRedrawFrameId = -1L;
	private static int redrawCountThisFrame = 0;

	private final Object fKey = new Object();
	private final Object fgKey = new Object(), bKey = new Object(), bgKey = new Object();

	private SmartTexture fTx, fgTx, bTx, bgTx;

	private static final int SLOT_FRONT = 0;
	private static final int SLOT_FRONT_GLOW = 1;
	private static final int SLOT_BACK = 2;
	private static final int SLOT_BACK_GLOW = 3;

	private Image fImg, fgImg, bImg, bgImg;

	private int[] scratch;
	private ByteBuffer uploadByteBuf;
	private IntBuffer uploadIntBuf;

	// per-slot texture storage state and the dirty rect uploaded last time.
	private final boolean[] texAllocated = new boolean[4];
	private final int[] prevMinX = {0,0,0,0}, prevMaxX = {-1,-1,-1,-1};
	private final int[] prevMinY = {0,0,0,0}, prevMaxY = {-1,-1,-1,-1};

	// when the TextureCache reload counter changes, texture storage is
	// re-allocated on the next upload.
	private int lastReloadCounter = -1;
	private boolean glInitialized = false;
	private boolean hasCompletedFirstRedraw = false;
	private int deferredRedrawFrames = 0;

	private volatile boolean ended = false;
	private volatile boolean pendingAttach = false;
	private boolean pendingScreenDimAttach = false;

	private QueueHold hold;


	private ScreenDim screenDim;

	protected SmoothSkillFx(int worldW, int worldH, boolean withBack) {
		this(worldW, worldH, withBack, NORM_PPU, GLOW_PPU);
	}

	protected SmoothSkillFx(int worldW, int worldH, boolean withBack,
							float normPpu, float glowPpu) {
		this(worldW, worldH, withBack, normPpu, glowPpu, false);
	}

	protected SmoothSkillFx(int worldW, int worldH, boolean withBack,
							float normPpu, float glowPpu, boolean headless) {
		this.headless = headless;
		this.withBack = withBack;
		this.normPpu  = normPpu;
		this.glowPpu  = glowPpu;

		front     = new SmoothCanvas(worldW, worldH, normPpu);
		frontGlow = new SmoothCanvas(worldW, worldH, glowPpu);

		if (withBack) {
			back     = new SmoothCanvas(worldW, worldH, normPpu);
			backGlow = new SmoothCanvas(worldW, worldH, glowPpu);
		} else {
			back     = null;
			backGlow = null;
		}

		if (!headless && Game.isRenderThread()) {
			ensureGlInitialized();
		}
	}

	protected final void ensureGlInitialized() {
		if (glInitialized || headless) return;
		if (ended || Gdx.app == null || Gdx.gl == null) return;

		glInitialized = true;

		lastReloadCounter = TextureCache.reloadCounter;

		fTx    = makeTx(fKey,    front.w,     front.h);
		fgTx   = makeTx(fgKey,   frontGlow.w, frontGlow.h);

		fImg  = new Image(fTx);  fImg.scale.set(1f / normPpu);
		fgImg = new LightImage(fgTx); fgImg.scale.set(1f / glowPpu);
		add(fImg); add(fgImg);

		if (withBack) {
			bTx  = makeTx(bKey,  back.w, back.h);
			bgTx = makeTx(bgKey, backGlow.w, backGlow.h);
			bImg  = new Image(bTx);  bImg.scale.set(1f / normPpu);
			bgImg = new LightImage(bgTx); bgImg.scale.set(1f / glowPpu);
			// back layers go to the terrain overlay instead of this group.
			GameScene.addTerrainOverlayVisual(bImg);
			GameScene.addTerrainOverlayVisual(bgImg);
		}

		// Attaches a dim requested by screenDim() off the render thread.
		if (pendingScreenDimAttach && screenDim != null && screenDim.parent == null) {
			addToBack(screenDim);
			pendingScreenDimAttach = false;
		}
	}

	protected void onGlReady() {
		// subclass hook for per-instance GL resources such as shaders.
	}

	public boolean isVisualAlive() {
		// Counts as alive while a mount is queued but not yet run.
		return !ended && (parent != null || pendingAttach);
	}

	protected final void postToRender(Runnable task) {
		if (task == null) return;
		// Runs inline when headless, already on the render thread, or without an application.
		if (headless || Game.isRenderThread() || Gdx.app == null)
			task.run();
		else
			Game.runOnRenderThread(task::run);
	}

	private static SmartTexture makeTx(Object key, int w, int h) {
		SmartTexture t = TextureCache.create(key, w, h);
		t.filter(Texture.LINEAR, Texture.LINEAR);
		t.wrap(Texture.CLAMP, Texture.CLAMP);

		// no pixmap blending: the canvas pixels, alpha included, are written as is.
		t.bitmap.setBlending(Pixmap.Blending.None);
		return t;
	}

	// ------ subclass API --------
	protected void originAll(float worldX, float worldY) {
		front.origin(worldX, worldY);
		frontGlow.origin(worldX, worldY);
		if (back != null) {
			back.origin(worldX, worldY);
			backGlow.origin(worldX, worldY);
		}
	}

	/**
	 * Positions already-created render visuals after canvas origins change.
	 */
	protected final void syncVisualOrigins() {
		if (fImg != null) {
			fImg.x = front.ox;
			fImg.y = front.oy;
		}
		if (fgImg != null) {
			fgImg.x = frontGlow.ox;
			fgImg.y = frontGlow.oy;
		}
		if (back != null) {
			if (bImg != null) {
				bImg.x = back.ox;
				bImg.y = back.oy;
			}
			if (bgImg != null) {
				bgImg.x = backGlow.ox;
				bgImg.y = backGlow.oy;
			}
		}
	}

	/**
	 * Lazily-created screen dim added to the back of this group. When created
	 * off the render thread it is attached once GL is initialized.
	 */
	protected ScreenDim screenDim(int rgb) {
		if (screenDim == null) {
			screenDim = new ScreenDim(rgb);
			if (!headless) {
				if (Game.isRenderThread())
					addToBack(screenDim);
				else
					pendingScreenDimAttach = true;
			}
		}
		return screenDim;
	}

	/**
	 * Renders one frame at time t into the CPU canvases only, without any
	 * GL upload.
	 */
	public void renderHeadlessAt(float t) {
		time = t;
		front.clear();
		frontGlow.clear();
		if (back != null) {
			back.clear();
			backGlow.clear();
		}
		if (screenDim != null) {
			// reset so the subclass sets the dim again for this frame.
			screenDim.dim = 0f;
		}
		render(t);
		frontGlow.boxBlur(4);
		if (back != null) backGlow.boxBlur(4);
	}

	public SmoothCanvas getFrontCanvas() {
		return front;
	}

	public SmoothCanvas getFrontGlowCanvas() {
		return frontGlow;
	}

	public SmoothCanvas getBackCanvas() {
		return back;
	}

	public SmoothCanvas getBackGlowCanvas() {
		return backGlow;
	}

	public ScreenDim getScreenDimState() {
		return screenDim;
	}



    /** hold the actor queue; pair with releaseQueue(). */
    protected void holdQueue() {
        if (hold == null) {
            hold = new QueueHold();
            Actor.add(hold);
        }
    }

    protected void releaseQueue() {
        if (hold != null) { hold.release(); hold = null; }
    }

	public SmoothSkillFx play() {
		// Headless effects never attach visuals.
		if (headless || ended || Gdx.app == null) return this;

		// the mount may run later on the render thread; once ended, no
		// visuals may be attached.
		pendingAttach = true;
		Runnable mount = () -> {
			if (ended) {
				pendingAttach = false;
				return;
			}

			// if the game scene is gone, end instead of attaching.
			if (GameScene.scene == null) {
				pendingAttach = false;
				end();
				return;
			}

			ensureGlInitialized();
			// With no GL context the mount gives up without attaching, so the effect is never
			// added to the scene.
			if (!glInitialized) { pendingAttach = false; return; }
			onGlReady();
			GameScene.effectGroup(this);
			pendingAttach = false;
			redraw();
		};
		if (Game.isRenderThread()) {
			mount.run();
		} else {
			Game.runOnRenderThread(mount::run);
		}
		return this;
	}

	@Override
	public void update() {
		super.update();
		if (ended) return;

		// An effect attached before GL was ready initializes here on the render thread, and
		// onGlReady runs right after that first successful init.
		if (!headless && !glInitialized) {
			if (!Game.isRenderThread()) return;
			ensureGlInitialized();
			if (!glInitialized) return;
			onGlReady();
		}

		float prev = time;
		time += Game.elapsed;
		step(prev, time);

		// step() may end the effect.
		if (ended) return;

		if (finished(time)) {
			end();
		} else {
			redraw();
		}
	}

	/**
	 * Shared guard for per-frame redraws: once another effect has redrawn in
	 * the current frame, this one is deferred for up to maxDeferFrames frames.
	 * Always grants the slot when headless or before the first redraw.
	 */
	protected final boolean acquirePeriodicRedrawSlot(int maxDeferFrames) {
		if (headless || !hasCompletedFirstRedraw || !Game.isRenderThread()) {
			deferredRedrawFrames = 0;
			return true;
		}

		long fid = Game.frameId;
		if (activeRedrawFrameId != fid) {
			activeRedrawFrameId = fid;
			redrawCountThisFrame = 0;
		}

		// The first redraw of a frame always goes ahead. Later ones are skipped for at most
		// maxDeferFrames frames in a row. With 2, an effect skips two frames and is forced on the
		// third. Only redraw() increments the count, so a granted slot counts once the redraw
		// runs.
		if (redrawCountThisFrame != 0 && deferredRedrawFrames < maxDeferFrames) {
			deferredRedrawFrames++;
			return false;
		}

		deferredRedrawFrames = 0;
		return true;
	}

	protected void redraw() {
		if (!headless && !(Game.isRenderThread() && glInitialized)) return;
		if (!headless) {
			long fid = Game.frameId;
			if (activeRedrawFrameId != fid) {
				activeRedrawFrameId = fid;
				redrawCountThisFrame = 0;
			}
			redrawCountThisFrame++;

			if (lastReloadCounter != TextureCache.reloadCounter) {
				lastReloadCounter = TextureCache.reloadCounter;
				Arrays.fill(texAllocated, false);  // force a full upload on every slot
			}
		}
		front.clear();
		frontGlow.clear();
		if (back != null) { back.clear(); backGlow.clear(); }
		render(time);
		// The back glow is blurred only when back layers exist, since backGlow is null otherwise.
		frontGlow.boxBlur(4);
		if (!headless) {
			upload(front,     fTx,   fImg,  SLOT_FRONT);
			upload(frontGlow, fgTx,  fgImg, SLOT_FRONT_GLOW);
		}
		if (back != null) {
			backGlow.boxBlur(4);
			if (!headless) {
				upload(back,     bTx,  bImg,  SLOT_BACK);
				upload(backGlow, bgTx, bgImg, SLOT_BACK_GLOW);
			}
		}
		hasCompletedFirstRedraw = true;
	}

	protected void step(float prev, float now) {
		// optional. advance sim latches. guard with crossed().
	}

	// draws the frame at time t into the canvases.
	protected abstract void render(float t);

	protected abstract boolean finished(float t);

	protected void onEnd() { }

	/** helper for latches in step(). true the instant time crosses 'at'. */
	protected static boolean crossed(float prev, float now, float at) {
		return prev < at && now >= at;
	}

	public void end() {
		// Repeated calls do nothing. onEnd runs before cleanup, so subclasses still see their
		// visuals.
		if (ended) return;
		ended = true;
		pendingAttach = false;
		releaseQueue();

		// GL resources are released on the render thread.
		if (!headless && !Game.isRenderThread() && Gdx.app != null) {
			Game.runOnRenderThread(() -> {
				onEnd();
				cleanup();
				killAndErase();
			});
		} else {
			onEnd();
			cleanup();
			killAndErase();
		}
	}

	// upload buffers are reused and only grown when too small.
	private void ensureUploadBuffers(int countPx) {
		// Four bytes per pixel in native order, matching the ints built by argbToGlNativeInt.
		if (scratch == null || scratch.length < countPx) scratch = new int[countPx];
		if (uploadByteBuf == null || uploadIntBuf == null || uploadIntBuf.capacity() < countPx) {
			uploadByteBuf = ByteBuffer.allocateDirect(countPx * 4).order(ByteOrder.nativeOrder());
			uploadIntBuf  = uploadByteBuf.asIntBuffer();
		}
	}

	// ARGB to RGBA bytes, as an int in native byte order.
	private static int argbToGlNativeInt(int v) {
		// Rotates alpha from the top byte to the bottom, so 0x80FF0000 (half-alpha red) becomes
		// 0xFF000080. On little-endian hosts the bytes are then reversed to 0x800000FF, which sits
		// in memory as FF 00 00 80, the R,G,B,A order GL reads.
		int rgba = (v << 8) | (v >>> 24);
		return LITTLE_ENDIAN ? Integer.reverseBytes(rgba) : rgba;
	}

	// full upload on first use of a slot, then sub-rect uploads covering this
	// and the previous dirty rect.
	private void upload(SmoothCanvas c, SmartTexture t, Image img, int slot) {
		if (t == null || t.bitmap == null || img == null) return;
		// The image follows the canvas origin even when the layer is hidden below.
		img.x = c.ox;
		img.y = c.oy;

		if (!c.hasContent()) {
			// nothing drawn: hide the layer.
			img.visible = false;
			return;
		}
		img.visible = true;

		int[] px = c.px;
		int curX0 = Math.max(0, c.getDirtyMinX());
		int curX1 = Math.min(c.w - 1, c.getDirtyMaxX());
		int curY0 = Math.max(0, c.getDirtyMinY());
		int curY1 = Math.min(c.h - 1, c.getDirtyMaxY());
		// The dirty rect is clamped to the canvas, and a rect lying fully outside it ends up
		// empty.
		if (curX1 < curX0 || curY1 < curY0) {
			// empty dirty rect: hide this layer.
			img.visible = false;
			return;
		}

		// With no GL context the full pixmap path runs instead, and the slot is marked allocated
		// there.
		if (texAllocated[slot] && Gdx.gl != null) {
			// incremental path. the union with the previous rect also clears
			// pixels drawn last frame but not this one.
			boolean hasPrev = prevMaxY[slot] >= prevMinY[slot] && prevMaxX[slot] >= prevMinX[slot];
			int x0 = hasPrev ? Math.min(curX0, prevMinX[slot]) : curX0;
			int x1 = hasPrev ? Math.max(curX1, prevMaxX[slot]) : curX1;
			int y0 = hasPrev ? Math.min(curY0, prevMinY[slot]) : curY0;
			int y1 = hasPrev ? Math.max(curY1, prevMaxY[slot]) : curY1;

			// copy only the sub rect, converting to RGBA on the fly.
			int subW = x1 - x0 + 1;
			int rowCount = y1 - y0 + 1;
			int countPx = subW * rowCount;
			ensureUploadBuffers(countPx);
			{
				int[] dst = scratch;
				int stride = c.w;
				int out = 0;
				for (int y = y0; y <= y1; y++) {
					int rowOff = y * stride + x0;
					for (int i = 0; i < subW; i++) {
						dst[out++] = argbToGlNativeInt(px[rowOff + i]);
					}
				}
				uploadIntBuf.clear();
				uploadIntBuf.put(dst, 0, countPx);
				// The put went through the int view, which leaves the byte buffer's position
				// alone. GL reads from the byte buffer's position up to its limit, so both are set
				// to cover exactly the bytes written.
				uploadByteBuf.position(0);
				uploadByteBuf.limit(countPx * 4);
				t.bind();
				Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0,
						x0, y0, subW, rowCount,
						t.bitmap.getGLFormat(), t.bitmap.getGLType(), uploadByteBuf);
				uploadByteBuf.limit(uploadByteBuf.capacity());
			}
			// Only the current rect is stored, not the union, so the next frame clears just what
			// this frame drew.
			prevMinX[slot] = curX0; prevMaxX[slot] = curX1;
			prevMinY[slot] = curY0; prevMaxY[slot] = curY1;
			return;
		}

		// first upload for this slot: write the whole canvas into the pixmap
		// and let the texture allocate from it.
		ensureUploadBuffers(px.length);
		{
			int[] dst = scratch;
			for (int i = 0; i < px.length; i++) {
				dst[i] = argbToGlNativeInt(px[i]);
			}
		}
		// The duplicate keeps the pixmap's own buffer position and limit unchanged, and clear()
		// starts the int view at byte 0.
		ByteBuffer pmBuf = t.bitmap.getPixels().duplicate().order(ByteOrder.nativeOrder());
		pmBuf.clear();
		pmBuf.asIntBuffer().put(scratch, 0, px.length);
		t.bitmap(t.bitmap);
		texAllocated[slot] = true;
		prevMinX[slot] = curX0; prevMaxX[slot] = curX1;
		prevMinY[slot] = curY0; prevMaxY[slot] = curY1;
	}

	// called from end() (on the render thread when not headless) and from destroy().
	private void cleanup() {
		// detach visuals from their parents if still attached, then destroy them.
		if (screenDim != null) {
			if (screenDim.parent != null) screenDim.killAndErase();
			screenDim.destroy();
			screenDim = null;
		}
		if (fImg  != null) { if (fImg.parent  != null) fImg.killAndErase();  fImg.destroy();  fImg  = null; }
		if (fgImg != null) { if (fgImg.parent != null) fgImg.killAndErase(); fgImg.destroy(); fgImg = null; }
		if (bImg  != null) { if (bImg.parent  != null) bImg.killAndErase();  bImg.destroy();  bImg  = null; }
		if (bgImg != null) { if (bgImg.parent != null) bgImg.killAndErase(); bgImg.destroy(); bgImg = null; }
		if (glInitialized) {
			TextureCache.remove(fKey);
			TextureCache.remove(fgKey);
			if (withBack) {
				TextureCache.remove(bKey);
				TextureCache.remove(bgKey);
			}
			glInitialized = false;
		}
		Arrays.fill(texAllocated, false);
		Arrays.fill(prevMinX, 0); Arrays.fill(prevMaxX, -1);
		Arrays.fill(prevMinY, 0); Arrays.fill(prevMaxY, -1);
		uploadByteBuf = null; uploadIntBuf = null;
		bgTx = null; bTx = null; fgTx = null; fTx = null;
	}

	@Override
	public void destroy() {
		// onEnd and releaseQueue run only if end() never did. cleanup always runs, and it is
		// repeatable because it nulls what it frees.
		if (!ended) {
			ended = true;
			pendingAttach = false;
			onEnd();
			releaseQueue();
		}
		cleanup();
		super.destroy();
	}

	private static class QueueHold extends Actor {
		{ actPriority = 105; }

		private boolean waiting = false;
		private boolean released = false;

		@Override
		protected synchronized boolean act() {
			Actor.remove(this);
			if (released) {
				return true;
			}
			waiting = true;
			return false;
		}

		synchronized void release() {
			if (released) return;
			released = true;
			Actor.remove(this);
			// next() is called only if act already stalled the queue; a release before act lets
			// act return true instead.
			if (waiting) {
				next();
			}
		}
	}

	private static class LightImage extends Image {
		LightImage(SmartTexture tx) { super(tx); }

		@Override
		public void draw() {
			// Light blending applies only to this draw, and normal mode is restored for the
			// visuals drawn after it.
			Blending.setLightMode();
			super.draw();
			Blending.setNormalMode();
		}
	}
}
