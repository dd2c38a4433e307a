/*
 * Draws a small row of bullet icons under the hero's sprite while the held firearm has few rounds
 * loaded. ensure() keeps one instance per scene. Each frame, render(float) gets tip colours from
 * lowColours() and passes them to State.feed, which tracks the pips appearing, leaving and flying.
 * It then fades the whole overlay in once the hero has stood still and draws through State.render
 * onto the inherited front canvas. State owns all animation timing, while the outer class only
 * picks the position and the overall fade.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.MivesBeta;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

/**
 * 主英雄手持枪械、弹膛剩余弹药不多于 {@link #THRESHOLD} 发时，在角色脚下画出的剩余子弹小图标。
 * <p>
 * 每颗子弹的弹头颜色取自对应的弹药；M.I.V.E.S. 不显示。英雄静止一会后淡入，移动时淡出。
 */
public class LowAmmoPips extends SkillFx {

	/** 剩余弹量不多于此值时显示。 */
	public static final int THRESHOLD = 3;

	/* ---- 逻辑画布尺寸 ---- */
	static final int W = 32;
	static final int H = 16;

	/** 轮廓/弹底暗色。 */
	static final int INK    = 0x16121A;
	static final int SHADOW = 0x0C0A10;   // 脚下暗影
	/** 弹壳黄铜。 */
	static final int BRASS1 = 0xF0CC68;   // 铜面高光
	static final int BRASS2 = 0xA87830;   // 铜面暗影
	/** 空弹槽。 */
	static final int SOCK1 = 0x36323E;
	static final int SOCK2 = 0x221E28;

	/** 子弹外轮廓（相对子弹左上角的偏移），以半透明描边画出。 */
	static final int[][] OUTLINE = {
		{0,0},{2,0}, {1,-1},{-1,1},{3,1}, {-1,2},{3,2}, {-1,3},{3,3}, {-1,4},{3,4},
		{0,5},{1,5},{2,5}
	};

	/* ================= 全局入口 ================= */

	private static LowAmmoPips inst;

	/**
	 * Builds a new instance only when there is none, when the current one belongs to an earlier
	 * scene, or when it was detached, removed or ended, so calling this repeatedly is cheap.
	 */
	public static void ensure() {
		if (GameScene.scene == null) return;
		if (inst == null || inst.owner != GameScene.scene
				|| inst.parent == null || !inst.exists || inst.ended()) {
			inst = new LowAmmoPips();
			inst.play();
			// 没能挂到场景上时丢弃，下次调用再建
			if (inst.parent == null) inst = null;
		}
	}

	/** 此刻应显示的各颗子弹颜色。
	 *  <ul>
	 *    <li>主英雄持枪（{@link Firearm}，非 M.I.V.E.S.）且剩余不多于 {@link #THRESHOLD} 发时返回颜色数组，
	 *        弹药为 0 时为空数组（显示空弹槽）；</li>
	 *    <li>其他情况返回 null。</li>
	 *  </ul> */
	static int[] lowColours() {
		if (Dungeon.hero == null || !Dungeon.hero.isAlive()) return null;
		Item w = Dungeon.hero.belongings.weapon();
		if (!(w instanceof Firearm) || w instanceof MivesBeta) return null;

		Firearm f = (Firearm) w;
		// Negative ammunition is clamped to zero, which yields an empty array (empty sockets)
		// instead of a negative array size.
		int loaded = Math.max(0, f.ammunition);
		if (loaded > THRESHOLD) return null;
		int n = Math.min(loaded, THRESHOLD);

		int[] cols = new int[n];
		for (int i = 0; i < n; i++) {
			// Pips read bulletslot in order; a short slot list or a null entry falls back to
			// setBullet, and a missing setBullet to a fixed default colour. For example, with 3
			// loaded and 1 slot entry, pip 0 uses the slot and pips 1–2 use setBullet.
			Bullet b = i < f.bulletslot.size() ? f.bulletslot.get(i) : null;
			if (b == null) b = f.setBullet;	// 弹槽里没有时取当前装填的弹种
			cols[i] = b != null ? b.color() : 0xE6C280;
		}
		return cols;
	}

	/** 弹药提示的动画状态：在列的子弹、各自的出现时间，以及正在飞出的子弹。 */
	public static class State {
		/** 各颗子弹的颜色（单元素数组，便于原地改色）。 */
		public final java.util.ArrayList<int[]> pips = new java.util.ArrayList<>();
		/** 与 {@link #pips} 一一对应：每颗开始出现的时间。 */
		public final java.util.ArrayList<Float> appear = new java.util.ArrayList<>();
		/** 飞出的子弹：[颜色, x 偏移, 起飞时间]。 */
		public final java.util.ArrayList<float[]> flying = new java.util.ArrayList<>();
		/** 当前是否处于低弹量状态。 */
		public boolean low = false;
		public float lowSince = -1;
		public float sinkAt = -1f;
		public float slideAt = -1f;
		public int prevCount = 0;
		public int slideFrom = 0;
		/** 没有子弹时显示的空槽数。 */
		public int sockets = 3;

		/** 按当前弹色更新状态；弹量减少时从最前面一颗起飞出。 */
		public void feed(float t, boolean nowLow, int[] shells) {
			// When not low, the count is forced to 0 whatever shells holds.
			int n = nowLow ? shells.length : 0;
			// Entering the low state discards old animation and staggers appearance by 0.04s:
			// three shells at t=10 start at 10.00, 10.04 and 10.08.
			if (nowLow && !low) {
				pips.clear(); appear.clear(); flying.clear();
				for (int i = 0; i < n; i++) { pips.add(new int[]{ shells[i] }); appear.add(t + i * 0.04f); }
				lowSince = t; sinkAt = -1f; slideAt = -1f;
			} else if (nowLow) {
				// Losses always come off the front, and each one is thrown from its current slot.
				// For 3→2, pip 0 leaves from xOf(0,3) = -6, and slideFrom ends as 3.
				if (n < pips.size()) {
					int gone = pips.size() - n;
					for (int k = 0; k < gone; k++) {
						flying.add(new float[]{ pips.get(0)[0], xOf(0, pips.size()), t });
						// Inside a multi-round loss this is overwritten each pass, so it holds the
						// row size just before the last removal (3→1 leaves it at 2).
						slideFrom = pips.size();
						pips.remove(0); appear.remove(0);
					}
					slideAt = t;	// 剩下的整排滑到新位置
				} else if (n > pips.size()) {
					// Gained pips append after the existing ones, staggered from t+0.04 so none
					// appears on the same frame as the feed.
					int start = pips.size();
					for (int i = start; i < n; i++) {
						pips.add(new int[]{ shells[i] });
						appear.add(t + (i - start + 1) * 0.04f);
					}
				}
				// 剩下的子弹更新为当前颜色
				for (int i = 0; i < pips.size() && i < n; i++) pips.get(i)[0] = shells[i];
			} else if (low) {
				sinkAt = t;	// 离开低弹量：整体下沉消失
			}
			low = nowLow; prevCount = n;
			// Flying entries expire after 0.30s, the same lifetime render uses for the throw arc.
			flying.removeIf(f -> t - f[2] > 0.30f);
		}

		/** 是否仍有内容要画：处于低弹量、正在下沉，或有子弹在飞。 */
		public boolean visibleAt(float t) {
			// The 0.24s window runs slightly past the 0.22s sink in render, so the last sunk frame
			// is still drawn.
			return low || (sinkAt >= 0 && t - sinkAt < 0.24f) || !flying.isEmpty();
		}

		/** 共 {@code m} 颗时第 {@code i} 颗相对中心的 x 偏移。 */
		static float xOf(int i, int m) { return -2 * m + i * 4; }

		public void render(PixelCanvas c, float t, float cx, float by, int face) {
			render(c, t, cx, by, face, 1.0f);
		}

		/** @param fade 整体透明度（0~1） */
		public void render(PixelCanvas c, float t, float cx, float by, int face, float fade) {
			// sink ramps 0→1 over 0.22s after sinkAt; on ramps 0→1 over 0.12s after lowSince and
			// is scaled down by sink.
			float sink = sinkAt >= 0 ? PixelCanvas.clamp((t - sinkAt) / 0.22f) : 0f;
			float on = (lowSince >= 0 ? PixelCanvas.clamp((t - lowSince) / 0.12f) : 0f) * (1f - sink);
			if (on > 0f) {
				// 脚下一道两端渐淡的暗影
				for (int x = -7; x <= 7; x++) {
					// Parabolic falloff: 1 at the centre and 1 − 49/64 ≈ 0.23 at x = ±7.
					float k = 1f - (x / 8f) * (x / 8f);
					c.plot(cx + x, by + 5, SHADOW, 0.35f * on * k * fade);
				}
			}

			int m = pips.size();
			// 没有子弹时画空弹槽，下沉时随之淡出
			if ((low || sink < 1f) && m == 0 && lowSince >= 0) {
				// Sockets drop up to 5px and fade together with the sink.
				for (int j = 0; j < sockets; j++) socket(c, cx + xOf(j, sockets), by + Math.round(5 * sink), 0.9f * (1f - sink) * fade);
			}

			// 弹量减少后，整排从原位置滑到新位置
			float slide = slideAt >= 0 ? PixelCanvas.easeOut((t - slideAt) / 0.12f) : 1f;
			for (int j = 0; j < m; j++) {
				float tgt = xOf(j, m);
				// Since removals come from the front, pip j was previously in slot j+1 of the
				// wider row. For 3→2, pip 0 slides from xOf(1,3) = -2 to xOf(0,2) = -4. The max
				// keeps that row at least m+1 wide.
				float prev = xOf(j + 1, Math.max(slideFrom, m + 1));
				float x = cx + (slideAt >= 0 && slide < 1f ? prev + (tgt - prev) * slide : tgt);
				float a0 = t - appear.get(j);
				// Pips whose staggered appear time is still in the future are not drawn yet.
				if (a0 < 0) continue;
				// 从下方升起，在 0.6~0.85 段多抬 1px
				float p = PixelCanvas.clamp(a0 / 0.14f);
				// Rises from 5px below the baseline with an eased lift over 0.14s, then adds the
				// sink offset.
				float y = by + 5 - Math.round(5 * PixelCanvas.easeOut(p)) + (p > 0.6f && p < 0.85f ? -1 : 0) + Math.round(5 * sink);
				// 每 0.9s 一轮，高光依次掠过各颗
				boolean glint = lowSince >= 0 && (int)((t - lowSince) % 0.9f / 0.06f) == j + 2;
				// The glint step is (t−lowSince) mod 0.9 divided into 0.06s slots, so pip 0 glints
				// during 0.12–0.18s of each cycle, pip 1 during 0.18–0.24s, and so on. Alpha ramps
				// in over 0.06s.
				bullet(c, Math.round(x), y, pips.get(j)[0], PixelCanvas.clamp(a0 / 0.06f) * (1f - sink) * fade, glint, false);
			}
			// 打掉的子弹向身后抛出，边落边翻转并淡出
			for (float[] f : flying) {
				float a = t - f[2];
				if (a < 0 || a >= 0.30f) continue;
				float k = a / 0.30f;
				// x drifts 4px against the facing. y = −7k + 10k² rises to about −1.2 near k =
				// 0.35, then ends 3px below the start. The sprite flips every 0.06s.
				bullet(c, Math.round(cx + f[1] - face * 4 * k), Math.round(by - 7 * k + 10 * k * k), (int)f[0], (1f - k) * fade, false, (int)(a / 0.06f) % 2 == 1);
			}
		}

	}

	/* ================= 对外渲染 ================= */

	/** 静止多久后开始淡入（秒）。 */
	static final float REST_DELAY = 0.25f;
	static final float FADE_IN = 0.20f;
	static final float FADE_OUT = 0.10f;

	private final State state = new State();
	private final Object owner;
	private float lastMove = -10f;
	/** 整体透明度，按帧间隔 dt 渐变。 */
	private float fade = 0f;
	private float lastT = -1f;
	private int lastPos = -1;

	private LowAmmoPips() { super(W, H, /*persists*/false); owner = GameScene.scene; }

	@Override protected boolean finished(float t) { return false; }	// 常驻，由 ensure 按场景重建

	@Override
	protected void render(float t) {
		int[] cols = lowColours();
		// With no low state, an empty array is fed alongside nowLow = false, which starts the sink
		// if the row was shown.
		state.feed(t, cols != null, cols != null ? cols : new int[0]);

		CharSprite sp = Dungeon.hero != null ? Dungeon.hero.sprite : null;
		// Resetting lastT makes the next visible frame use dt = 0, so fade never jumps after a
		// hidden gap.
		if (sp == null || !sp.visible || sp.parent == null || !state.visibleAt(t)) {
			fade = 0f;
			lastT = -1f;
			shown(false); front.origin(0, 0); return;
		}

		// 精灵在移动或所在格变化都算移动
		int pos = Dungeon.hero.pos;
		// A change of cell counts as movement even if the sprite has finished its motion.
		if (sp.isMoving || pos != lastPos) lastMove = t;
		lastPos = pos;
		// dt is clamped to be non-negative so a backward clock cannot reverse the fade.
		float dt = lastT < 0 ? 0f : Math.max(0f, t - lastT);
		lastT = t;
		boolean still = t - lastMove > REST_DELAY;
		// A full fade-in takes 0.20s and a fade-out 0.10s; for example, dt = 0.05 while still adds
		// 0.25.
		fade = still ? Math.min(1f, fade + dt / FADE_IN) : Math.max(0f, fade - dt / FADE_OUT);
		// Pending flying bullets keep the overlay shown even at near-zero fade.
		if (fade <= 0.004f && state.flying.isEmpty()) { shown(false); front.origin(0, 0); return; }
		shown(true);
		// 对齐到整数像素，画在精灵正下方
		float cx = Math.round(sp.x + sp.width() / 2f);
		float by = Math.round(sp.y + sp.height() + 1f);
		// Centres the 32×16 canvas on (cx, by), so the drawing stays within ±16 by ±8 logical
		// pixels.
		front.origin(cx - W / 2f, by - H / 2f);
		state.render(front, t, cx, by, sp.flipHorizontal ? -1 : 1, fade);
	}

	/* ================= 图元 ================= */

	/** 画一颗子弹：弹头为 {@code tip} 色，弹壳为黄铜；{@code flip} 上下翻转，{@code glint} 在弹头加一点白色高光。 */
	static void bullet(PixelCanvas c, float x, float y, int tip, float a, boolean glint, boolean flip) {
		if (a <= 0.004f) return;
		int t1 = lighten(tip, 0.45f);	// 弹头亮面
		// Masking drops any alpha byte from the tip colour.
		int t2 = tip & 0xFFFFFF;
		// Each entry is {x, y, colour} in a 3×5 bullet: the tip is in rows 0–1, brass in rows 2–4,
		// and the base corners are in ink.
		int[][] px = {
			{1,0,t1},{0,1,t2},{1,1,t1},{2,1,t2},
			{0,2,BRASS2},{1,2,BRASS1},{2,2,BRASS2},
			{0,3,BRASS2},{1,3,BRASS1},{2,3,BRASS2},
			{0,4,INK},{1,4,BRASS2},{2,4,INK},
		};
		// Flipping mirrors y as 4−y, so outline rows −1 and 5 swap places.
		for (int[] o : OUTLINE) c.plot(x + o[0], y + (flip ? 4 - o[1] : o[1]), INK, 0.5f * a);
		for (int[] q : px) c.plot(x + q[0], y + (flip ? 4 - q[1] : q[1]), q[2], a);
		if (glint)
			c.plot(x + 1, y + (flip ? 3 : 1), 0xFFFFFF, a);
	}

	/** 一个空弹槽。 */
	static void socket(PixelCanvas c, float x, float y, float a) {
		// Dark side walls and top cap, a lighter base pixel, and a half-alpha inner column.
		for (int dy = 1; dy < 5; dy++) { c.plot(x, y + dy, SOCK2, a); c.plot(x + 2, y + dy, SOCK2, a); }
		c.plot(x + 1, y, SOCK2, a);
		c.plot(x + 1, y + 4, SOCK1, a);
		for (int dy = 1; dy < 4; dy++) c.plot(x + 1, y + dy, SOCK1, a * 0.5f);
	}

	/** 把颜色向白色混合 {@code k}。 */
	static int lighten(int rgb, float k) {
		int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
		// For example, channel 64 with k = 0.45 becomes 64 + (int)(191·0.45) = 149.
		r += (int)((255 - r) * k); g += (int)((255 - g) * k); b += (int)((255 - b) * k);
		return (r << 16) | (g << 8) | b;
	}

}
