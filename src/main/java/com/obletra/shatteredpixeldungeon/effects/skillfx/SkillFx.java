/*
 * Base class for frame-by-frame pixel animations. update advances time by the frame delta, calls
 * step with the previous and new time, then either ends the effect once finished says so or
 * redraws. A redraw clears the front canvas and the optional back canvas, lets render paint them,
 * and uploads each into its own texture: one image sits in this group and the other in the terrain
 * overlay. end and destroy each release the held actor queue, the screen dim, the images and the
 * textures once.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.ScreenDim;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 技能特效基类：用 PixelCanvas 逐帧程序化绘制像素动画。
 *
 * 两层 Image：
 *  - front：前景，加入本 Group
 *  - back：地面层，加入地形覆盖层（血迹/地裂等）
 */
public abstract class SkillFx extends Group {
	/**
	 * Seconds since the first update, summed from Game.elapsed.
	 */
	protected float time = 0f;

	/** 前景 canvas */
	protected final PixelCanvas front;
	/** 地面层 canvas；null=无地面层 */
	protected final PixelCanvas back;
	/**
	 * Fresh objects used as TextureCache keys, so each effect gets its own textures and cleanup
	 * removes only those.
	 */
	private final Object frontKey = new Object();
	private final Object backKey = new Object();
	private SmartTexture frontTx;
	private SmartTexture backTx;
	private Image frontImg;
	private Image backImg;      // 由地形覆盖层持有；自身负责销毁
	/** ARGB→RGBA 字节序换算用的 int 缓冲 */
	private int[] scratch;

	private boolean ended = false;

	/** 阻塞 actor 队列的哨兵：行动时若尚未放行则挂起队列，直到 release() 放行。 */
	private static class QueueHold extends Actor {
		private boolean waiting;
		private boolean released;
		private QueueHold() { actPriority = 105; waiting = false; released = false; }
		/** 已放行则直接继续；否则挂起队列等待放行。 */
		@Override protected synchronized boolean act() {
			// The sentinel removes itself on its turn. If release already ran, the queue goes on;
			// otherwise it marks itself as waiting and returns false, which stops processing until
			// release calls next().
			Actor.remove(this);
			if (released) return true;
			waiting = true;
			return false;
		}
		/** 放行：若队列正等待本 actor 则推进。幂等。 */
		synchronized void release() {
			// Both methods lock the same object, so next() is called only if act really stopped
			// the queue. The remove also covers a release that comes before the sentinel has
			// acted.
			if (released) return;
			released = true;
			Actor.remove(this);
			if (waiting) next();
		}
	}

	/** 首次调用时加入 QueueHold，阻塞回合推进直到 end()/destroy() 放行。 */
	protected void holdQueue() {
		if (hold == null) { hold = new QueueHold(); Actor.add(hold); }
	}
	private QueueHold hold;

	/** 屏幕暗化层：首次调用时创建并加到底层，结束时清理。 */
	private ScreenDim screenDim;

	protected ScreenDim screenDim(int color){
		// Added at the back of the group so it draws beneath the front image.
		if (screenDim == null) { screenDim = new ScreenDim(color); addToBack(screenDim); }
		return screenDim;
	}

	/**
	 * The back image goes into the terrain overlay rather than this group, so it is not removed
	 * along with the group and cleanup destroys it explicitly.
	 */
	protected SkillFx(int w, int h, boolean withBack) {
		front = new PixelCanvas(w, h);
		back = withBack ? new PixelCanvas(w, h) : null;
		frontTx = makeTx(frontKey, w, h);
		frontImg = new Image(frontTx);
		add(frontImg);
		if (back != null) {
			backTx = makeTx(backKey, w, h);
			backImg = new Image(backTx);
			GameScene.addTerrainOverlayVisual(backImg);   // 地面层
		}
	}

	private static SmartTexture makeTx(Object key, int w, int h) {
		SmartTexture t = TextureCache.create(key, w, h);
		t.filter(Texture.NEAREST, Texture.NEAREST);
		t.wrap(Texture.CLAMP, Texture.CLAMP);
		// 每帧直接覆盖写入像素，不做混合
		t.bitmap.setBlending(Pixmap.Blending.None);
		return t;
	}

	/** 加入场景特效层并开始播放。 */
	public SkillFx play() {
		GameScene.effectGroup(this);
		return this;
	}

	@Override
	public void update() {
		super.update();
		if (ended) return;
		float pre = time;
		time += Game.elapsed;

		// step runs before the finished check, so a moment crossed on the last frame still fires.
		// If step ended the effect, or the frame meets finished, no redraw happens.
		step(pre, time);
		if (ended) return;
		if (finished(time)) { end(); return; }
		redraw();
	}

	/** canvas 清空 → 由 render(t) 绘制 → 字节序换算 → 上传两层纹理。 */
	protected void redraw() {
		front.clear();
		if (back != null) back.clear();

		render(time);

		upload(front, frontTx, frontImg);
		if (back != null) upload(back, backTx, backImg);
	}

	/** 帧间事件（用 prev→now 区间，而非绝对 ==t）：帧间隔不均匀，命中等时刻点用 crossed 判断。 */
	protected void step(float prev, float now) {}

	/** t 秒时帧：front/back 已清空，按需绘制（back 仅 back 非空时有意义） */
	protected abstract void render(float t);

	protected abstract boolean finished(float t);

	/** 播放角色朝 cell 的攻击动画，结束后回到 idle。 */
	public static void attackAnim(Char c, int cell) {
		if (c == null || c.sprite == null) return;
		CharSprite sp = c.sprite;
		sp.attack(cell, sp::idle);
	}

	/** 帧间时刻点：prev<at≤now 即本帧跨过 at。 */
	protected static boolean crossed(float prev, float now, float at) {
		// True on exactly one frame: with at = 0.045, a frame from 0.03 to 0.05 returns true and
		// the next one, starting at 0.05, returns false. Because time starts at 0, an at of 0 or
		// less never fires.
		return prev < at && now >= at;
	}

	/** 结束招式：回调 onEnd、放行队列、释放纹理并移除自身。幂等。 */
	public void end() {
		// ended is set first, so any nested or repeat call returns at once. The queue is released
		// before the resources are freed.
		if (ended) return;
		ended = true;
		onEnd();
		if (hold != null) hold.release();
		cleanup();
		killAndErase();
	}

	/** 整体显示/隐藏（含地面层）。 */
	protected void shown(boolean shown) {
		visible = shown;
		if (backImg != null) backImg.visible = shown;
	}

	public boolean ended() { return ended; }

	/** end() 时的收尾回调，供子类复位状态。 */
	protected void onEnd() {}

	private void upload(PixelCanvas c, SmartTexture t, Image img) {
		if (t == null || t.bitmap == null) return;
		img.x = c.ox;
		img.y = c.oy;
		int[] px = c.px;
		// scratch is reused across frames and is reallocated only when a larger canvas needs it.
		if (scratch == null || scratch.length < px.length) scratch = new int[px.length];
		for (int i = 0; i < px.length; i++) {
			int v = px[i];
			// Moves alpha from the top byte to the bottom, so 0xFF102030 becomes 0x102030FF.
			scratch[i] = (v << 8) | (v >>> 24);   // ARGB → RGBA
		}
		// The duplicate with its position and limit cleared writes from byte 0 and leaves the
		// pixmap buffer's own position alone. Big-endian order stores each int as R, G, B, A
		// bytes.
		ByteBuffer buf = t.bitmap.getPixels().duplicate();
		buf.clear();
		buf.order(ByteOrder.BIG_ENDIAN).asIntBuffer().put(scratch, 0, px.length);
		// 重新提交像素到纹理
		t.bitmap(t.bitmap);
	}

	/**
	 * Both keys are removed even when no back texture exists. The nulled texture fields make
	 * upload return early on any later call.
	 */
	private void cleanup() {
		if (screenDim != null) { screenDim.killAndErase(); screenDim.destroy(); screenDim = null; }
		if (frontImg != null) { frontImg.killAndErase(); frontImg.destroy(); frontImg = null; }
		if (backImg != null) { backImg.killAndErase(); backImg.destroy(); backImg = null; }
		TextureCache.remove(frontKey);
		TextureCache.remove(backKey);
		backTx = null;
		frontTx = null;
	}

	@Override
	public void destroy() {
		if (!ended) {   // 未经 end() 的外部销毁：不回调 onEnd，只放行并释放资源
			ended = true;
			if (hold != null) hold.release();   // 外部销毁也放行队列
			cleanup();
		}
		super.destroy();
	}
}
