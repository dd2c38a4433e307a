/*
 * Animates a thrown pocket watch: it arcs from the hero to a target cell, then either hops at the
 * landing point (miss) or strikes the primary target, ricochets through any bounce targets and
 * flies back to the hero's hand. launch sizes and centres a canvas around both points and starts
 * playback. The caller then reports the outcome through onHitResult or onMissResult, which set
 * wasHit, build the hits list and fix returnStartT, catchT and totalDur. From those fields, step
 * fires onArrive at first contact, settles each bounce through its callback and releases the turn
 * once. render redraws every frame: watchPoseAt places the watch, and drawClockworkHit draws the
 * layered effects for each HitBeat.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.List;

/**
 * 破碎怀表技能特效
 * <p>
 * 表镜飞向目标，命中后在后续目标间跳弹，最后回到英雄手中。
 */
public class PocketWatchFx extends SmoothSkillFx {

	/**
	 * Called once for each bounce beat (index 1 and up) as it settles, either from step when its
	 * hitTime is reached or from onEnd if playback stops first; the primary beat is built already
	 * settled and never triggers it.
	 */
	public interface BounceHitCallback {
		void onBounceHit(Char target);
	}

	/**
	 * Palette handed as RGB to the canvas primitives; opacity is passed separately on each draw
	 * call.
	 */
	private static final int C_INK    = 0x14122B;  // 极深墨色
	private static final int C_CASE   = 0x26244A;  // 暗色外壳
	private static final int C_STEEL  = 0x6E78A8;  // 钢蓝金属
	private static final int C_SLV    = 0xB8C6EA;  // 银色高光
	private static final int C_FACE   = 0xE8EFFC;  // 表盘白
	private static final int C_WHT    = 0xFFFFFF;
	private static final int C_AZUR   = 0x62B4FF;  // 蔚蓝
	private static final int C_ICE    = 0xA6ECFF;
	private static final int C_GOLD   = 0xFFE699;  // 暖金

	// 节点时刻（s）
	private static final float T_HIT0     = 0.18f; // 第一击到达
	/**
	 * Each beat hovers from hitTime to hitTime + HIT_STOP, and the next beat lands BOUNCE_FLY
	 * later, so hits fall at 0.18, 0.375, 0.57 s and so on.
	 */
	private static final float HIT_STOP   = 0.055f; // 每次时停
	private static final float BOUNCE_FLY = 0.14f; // 跳弹飞行
	private static final float RET_FLY    = 0.25f; // 回手飞行
	/**
	 * A miss shows the watch only until T_HIT0 + MISS_HOP = 0.32 s; the impact ring and debris
	 * keep drawing after that.
	 */
	private static final float MISS_HOP   = 0.14f; // 未命中时的跳动

	private final Hero       hero;
	private final int        targetCell;
	private final Callback   onArrive;
	/**
	 * Both points are stored one unit higher than the sprite or tile centre, matching the y - 1
	 * applied to every landing point.
	 */
	private final float hx, hy, tx0, ty0; // 起点 / 初始目标

	/**
	 * Ensures onArrive runs exactly once, from step at T_HIT0 or from onEnd if playback ends
	 * before that.
	 */
	private boolean arrived = false;
	/**
	 * Switches step, watchPoseAt and render between the hit and miss branches; it stays false
	 * until onHitResult runs, so the miss hop is what shows until then.
	 */
	private boolean wasHit  = false;
	/**
	 * Keeps the catch sound to a single play.
	 */
	private boolean catchPlayed = false;

	// 每一击的落点与时刻
	private static class HitBeat {
		/**
		 * Landing point already lifted by one unit, so it matches the pose watchPoseAt returns
		 * while hovering.
		 */
		final float x, y;           // 表镜落点（hp 浮空 y-1）
		/**
		 * Unnormalized travel vector; drawClockworkHit normalizes it to orient the flare, shards
		 * and gears.
		 */
		final float dirX, dirY;     // 本击行进方向
		/**
		 * Absolute time in seconds since the effect started, not time since the previous beat.
		 */
		final float hitTime;
		/**
		 * Varies the hashed shard spread and the spark angles between beats: 1 for the primary,
		 * then 2, 3, ... for bounces in order.
		 */
		final int seed;
		final Char target;
		/**
		 * Captured at construction so the silhouette flash can still be drawn at the recorded
		 * place if the target dies or loses its sprite.
		 */
		final SpriteMask mask;
		/**
		 * Top-left of the scaled sprite around its pivot, x + origin.x * (1 - scale.x); for
		 * example x = 10, origin 8, scale 1.5 gives 10 - 4 = 6.
		 */
		final float maskLeft, maskTop, maskSx, maskSy;
		boolean settled = false;

		/**
		 * With no target or no sprite, mask stays null and the mask geometry takes neutral
		 * defaults, so drawClockworkHit skips the silhouette flash.
		 */
		HitBeat(float x, float y, float dx, float dy, float t, int seed, Char target, boolean settled) {
			this.x = x; this.y = y; dirX = dx; dirY = dy; hitTime = t; this.seed = seed;
			this.target = target; this.settled = settled;
			this.mask = (target != null && target.sprite != null) ? SpriteMask.of(target.sprite) : null;
			if (target != null && target.sprite != null) {
				maskSx = Math.abs(target.sprite.scale.x);
				maskSy = Math.abs(target.sprite.scale.y);
				maskLeft = target.sprite.x + target.sprite.origin.x * (1f - target.sprite.scale.x);
				maskTop  = target.sprite.y + target.sprite.origin.y * (1f - target.sprite.scale.y);
			} else {
				maskLeft = maskTop = 0f;
				maskSx = maskSy = 1f;
			}
		}
	}
	/**
	 * Index 0 is the primary strike and later entries are bounces in the order the caller
	 * supplied; the list stays empty until onHitResult.
	 */
	private final ArrayList<HitBeat> hits = new ArrayList<>();
	private BounceHitCallback bounceCallback;
	private Callback onTurnDone;
	/**
	 * Makes finishTurn idempotent, because onHitResult, onMissResult, step and onEnd can all reach
	 * it.
	 */
	private boolean turnDoneCalled = false;

	// 回手开始与接住的时刻
	private float returnStartT = -1f;
	/**
	 * Set to returnStartT + RET_FLY; -1 means no return is scheduled, which the > 0 checks in step
	 * and render rely on.
	 */
	private float catchT = -1f;
	/**
	 * Fallback length used if no result arrives; onHitResult and onMissResult overwrite it.
	 */
	private float totalDur = 0.96f;

	// 表尾挥动拖影（过去几个位置）
	private final float[] histX = new float[12];
	/**
	 * Scratch buffers render fills with up to 11 recent watch positions, oldest first, for
	 * drawChainAndRibbon.
	 */
	private final float[] histY = new float[12];

	/**
	 * Canvas side = distance + 2 * pad, clamped to 96..200. For example 48 units apart
	 * horizontally without the talent gives W = 48 + 84 = 132 and H = 96, so ppu is 3.0; with the
	 * talent W = 176, which exceeds 140, so ppu drops to 2.25.
	 */
	public static PocketWatchFx launch(Hero hero, int targetCell, Callback onArrive) {
		// Uses the tile centre when the hero has no sprite.
		PointF hp = hero.sprite != null ? hero.sprite.center() : DungeonTilemap.tileCenterToWorld(hero.pos);
		PointF tp = DungeonTilemap.tileCenterToWorld(targetCell);

		// 拥有连环回响天赋时留出更大边距，以容纳后续跳弹目标。
		final boolean hasEcho = hero.hasTalent(Talent.CHAIN_ECHO);
		final int pad = hasEcho ? 64 : 42;
		int worldW = Math.min(200, Math.max(96, Math.round(Math.abs(tp.x - hp.x)) + pad * 2));
		int worldH = Math.min(200, Math.max(96, Math.round(Math.abs(tp.y - hp.y)) + pad * 2));
		// 画布较大时降低像素密度。
		float ppu = Math.max(worldW, worldH) > 140 ? 2.25f : 3.0f;

		PocketWatchFx fx = new PocketWatchFx(hero, targetCell, hp, tp, worldW, worldH, ppu, onArrive);
		fx.play();
		return fx;
	}

	private PocketWatchFx(Hero hero, int targetCell, PointF hp, PointF tp,
						  int worldW, int worldH, float normPpu, Callback onArrive) {
		// Places the canvas so its centre sits on the midpoint between the lifted hero and target
		// points.
		super(worldW, worldH, true, normPpu, normPpu * 0.5f);
		this.hero = hero;
		this.targetCell = targetCell;
		this.onArrive = onArrive;
		this.hx = hp.x; this.hy = hp.y - 1; this.tx0 = tp.x; this.ty0 = tp.y - 1;
		originAll((hx + tx0) * 0.5f - worldW * 0.5f,
				(hy + ty0) * 0.5f - worldH * 0.5f);
		redraw();
	}

	/** 收到主目标命中：构建跳弹链 + 回手动画 */
	public void onHitResult(Char primary, List<Char> bounceTargets, BounceHitCallback bounceCb, Callback turnDoneCb) {
		// Clears hits first, so the chain is rebuilt from scratch rather than appended.
		wasHit = true;
		this.bounceCallback = bounceCb;
		this.onTurnDone = turnDoneCb;
		hits.clear();

		// 第一击：表镜轰击主目标
		PointF pp = primary != null && primary.sprite != null ? primary.sprite.center() : new PointF(tx0, ty0);
		// The primary beat lands at T_HIT0 and is marked settled, because its effect is handled by
		// the caller that reported the hit.
		hits.add(new HitBeat(pp.x, pp.y - 1, pp.x - hx, pp.y - hy, T_HIT0, 1, primary, true));
		PixelScene.shake(1f, 0.05f);

		// Time cursor: each bounce lands BOUNCE_FLY after the previous hover ends, and the cursor
		// then advances past its HIT_STOP.
		float curT = T_HIT0 + HIT_STOP;
		float prevX = pp.x, prevY = pp.y - 1;
		int seed = 2;
		if (bounceTargets != null) {
			for (Char bt : bounceTargets) {
				// Null entries are skipped without consuming a seed.
				if (bt == null) continue;
				PointF bp = bt.sprite != null ? bt.sprite.center() : DungeonTilemap.tileCenterToWorld(bt.pos);
				float hitT = curT + BOUNCE_FLY;
				// 方向用「上一击→本击」
				hits.add(new HitBeat(bp.x, bp.y - 1, bp.x - prevX, bp.y - prevY, hitT, seed++, bt, false));
				prevX = bp.x; prevY = bp.y - 1;
				curT = hitT + HIT_STOP;
			}
		}

		// 多跳时暂停回合队列，并把画布重新对准全部落点。
		if (hits.size() > 1) {
			holdQueue();
			float minX = hx, maxX = hx, minY = hy, maxY = hy;
			for (HitBeat h : hits) {
				minX = Math.min(minX, h.x); maxX = Math.max(maxX, h.x);
				minY = Math.min(minY, h.y); maxY = Math.max(maxY, h.y);
			}
			float w = front.w / front.ppu, hh = front.h / front.ppu;
			originAll((minX + maxX) * 0.5f - w * 0.5f, (minY + maxY) * 0.5f - hh * 0.5f);
		} else {
			finishTurn();
		}

		// Return starts after the last hover. One hit: return at 0.235, catch at 0.485, total
		// max(0.725, 0.80) = 0.80 s. Two hits: return at 0.43, catch at 0.68, total max(0.92,
		// 0.995) = 0.995 s; the 0.62 matches drawClockworkHit's cutoff.
		returnStartT = curT;
		catchT = returnStartT + RET_FLY;
		float lastHitEnd = hits.get(hits.size() - 1).hitTime + 0.62f;
		totalDur = Math.max(catchT + 0.24f, lastHitEnd);
	}

	/** 未命中：落点跳一下再收回 */
	public void onMissResult(Callback turnDoneCb) {
		wasHit = false;
		this.onTurnDone = turnDoneCb;
		// Covers the hop ending at 0.32 s and the impact ring that lasts until 0.42 s.
		totalDur = 0.58f;
		finishTurn();
	}

	/**
	 * Runs only on its first call: releases the queue and then notifies the turn callback.
	 */
	private void finishTurn() {
		if (turnDoneCalled) return;
		turnDoneCalled = true;
		releaseQueue();
		if (onTurnDone != null) onTurnDone.call();
	}

	@Override
	protected void step(float prev, float now) {
		// First contact with the target cell, reached at the same moment the initial flight in
		// watchPoseAt ends.
		if (!arrived && now >= T_HIT0) {
			arrived = true;
			if (onArrive != null) onArrive.call();
		}
		if (wasHit) {
			// 时停 / 跳弹结算
			boolean allSettled = true;
			// Starts at 1 because the primary beat is created already settled.
			for (int i = 1; i < hits.size(); i++) {
				HitBeat hb = hits.get(i);
				if (!hb.settled && now >= hb.hitTime) {
					hb.settled = true;
					PixelScene.shake(1f, 0.045f);
					if (bounceCallback != null) bounceCallback.onBounceHit(hb.target);
				}
				if (!hb.settled) allSettled = false;
			}
			// Ends the held turn once every bounce has landed and the return flight has begun; the
			// size check skips single hits, which finished in onHitResult.
			if (allSettled && hits.size() > 1
					&& returnStartT > 0 && now >= returnStartT) {
				finishTurn();
			}
			if (!catchPlayed && catchT > 0 && now >= catchT) {
				catchPlayed = true;
				// Catch sound plays once when the watch reaches the hero, with a small random
				// variation on its last argument.
				Sample.INSTANCE.play("fpd/mp3/eiv/eiv_watch_catch.mp3", 0.95f, Random.Float(0.96f, 1.04f));
			}
		}
	}

	@Override
	protected void onEnd() {
		// Flushes any callbacks still pending, so onArrive, every bounce callback and the turn end
		// still fire if playback stops before their times.
		if (!arrived) { arrived = true; if (onArrive != null) onArrive.call(); }
		for (int i = 1; i < hits.size(); i++) {
			HitBeat hb = hits.get(i);
			if (!hb.settled) {
				hb.settled = true;
				if (bounceCallback != null) bounceCallback.onBounceHit(hb.target);
			}
		}
		finishTurn();
	}

	@Override
	protected boolean finished(float t) {
		// 总时长由 onHitResult/onMissResult 决定
		return t >= totalDur;
	}

	// ===== 表镜轨迹 =====

	/** 计算表镜在时刻 t 的位置、转角与所在段；不可见时返回 false */
	private boolean watchPoseAt(float t, float[] out) {
		// The return aims at the hero's current sprite position, so it follows a hero that moved;
		// the outgoing flight uses the stored start.
		float curHx = hero.sprite != null ? hero.sprite.center().x : hx;
		float curHy = hero.sprite != null ? hero.sprite.center().y - 1 : hy;
		if (t < T_HIT0) {
			float p = SmoothCanvas.clamp(t / T_HIT0);
			// 从 hp 沿弧飞到主目标
			float sx = hx + (tx0 >= hx ? 3.5f : -3.5f);
			out[0] = sx + (tx0 - sx) * p;
			out[1] = hy + (ty0 - hy) * p - (float) Math.sin(p * Math.PI) * 5.2f;
			out[2] = p * (float) Math.PI * 3.5f * (tx0 >= hx ? 1 : -1); // 飞行自转
			out[3] = 0;
			return true;
		}
		if (wasHit && !hits.isEmpty()) {
			for (int i = 0; i < hits.size(); i++) {
				HitBeat hb = hits.get(i);
				if (t < hb.hitTime + HIT_STOP) {
					// 时停：悬停在落点
					out[0] = hb.x; out[1] = hb.y; out[2] = (float) Math.PI * (3.5f + i * 3f);
					out[3] = i;
					return true;
				}
				if (i + 1 < hits.size()) {
					HitBeat nxt = hits.get(i + 1);
					if (t < nxt.hitTime) {
						float p = SmoothCanvas.clamp((t - (hb.hitTime + HIT_STOP)) / BOUNCE_FLY);
						out[0] = hb.x + (nxt.x - hb.x) * p;
						out[1] = hb.y + (nxt.y - hb.y) * p - (float) Math.sin(p * Math.PI) * 4.5f;
						out[2] = (float) Math.PI * (3.5f + i * 3f + p * 3f);
						out[3] = i + 1;
						return true;
					}
				}
			}
			// 回手：从末击收回
			if (t < catchT) {
				HitBeat last = hits.get(hits.size() - 1);
				float p = SmoothCanvas.clamp((t - returnStartT) / RET_FLY);
				float exRet = curHx + (last.x >= curHx ? 3.2f : -3.2f);
				out[0] = last.x + (exRet - last.x) * p;
				out[1] = last.y + (curHy - last.y) * p - (float) Math.sin(p * Math.PI) * 8.0f;
				out[2] = (float) Math.PI * 6.0f - p * (float) Math.PI * 4.5f; // 回手减速转至表面对准
				out[3] = hits.size() + 1;
				return true;
			}
			// After the catch the watch is not drawn.
			return false;
		}
		// 未命中：落点跳一下
		float hopEnd = T_HIT0 + MISS_HOP;
		if (t < hopEnd) {
			float p = SmoothCanvas.clamp((t - T_HIT0) / MISS_HOP);
			float dir = tx0 >= hx ? 1 : -1;
			out[0] = tx0 - dir * 3.5f + dir * 3.5f * p;
			out[1] = ty0 + 1.2f - (float) Math.sin(p * Math.PI) * 3f;
			out[2] = (float) Math.PI * 3.5f + p * (float) Math.PI * 1.4f;
			out[3] = 1;
			return true;
		}
		return false;
	}

	@Override
	protected void render(float t) {
		float curHx = hero.sprite != null ? hero.sprite.center().x : hx;
		float curHy = hero.sprite != null ? hero.sprite.center().y - 1 : hy;

		// ---- 起点启动闪光 ----
		if (t < T_HIT0 * 0.5f) {
			float lk = 1f - t / (T_HIT0 * 0.5f);
			float sx = hx + (tx0 >= hx ? 4.2f : -4.2f);
			front.starFlare(sx, hy - 0.5f, 2.0f * lk, 1.5f * lk, C_WHT, lk, 0, 0.25f);
			frontGlow.starFlare(sx, hy - 0.5f, 2.8f * lk, 2.2f * lk, C_ICE, lk * 0.85f, 0, 0.4f);
		}

		// ---- 表链拖影 + 表盘 ----
		float[] pose = new float[4];
		if (watchPoseAt(t, pose)) {
			float wx = pose[0], wy = pose[1], ang = pose[2];
			float leg = pose[3];
			// 历史位置（同一段腿内）
			int count = 0;
			float[] tmp = new float[4];
			for (int k = 10; k >= 0; k--) {
				float ht = t - k * 0.008f;
				if (ht < 0) continue;
				if (watchPoseAt(ht, tmp) && Math.abs(tmp[3] - leg) < 0.1f) {
					histX[count] = tmp[0]; histY[count] = tmp[1]; count++;
				}
			}
			drawChainAndRibbon(count, t);

			// 浮空暗影
			back.ellipseFill(wx, wy + 4f, 2.1f, 0.8f, C_INK, 0.34f);
			drawExquisiteWatch(wx, wy, ang);
		}

		// ---- 命中后：跳弹尾迹 / 时停 ----
		if (wasHit) {
			// 跳弹尾迹（上一击→本击的拖影）
			for (int i = 0; i + 1 < hits.size(); i++) {
				HitBeat a = hits.get(i), b = hits.get(i + 1);
				float t0 = a.hitTime + HIT_STOP;
				if (t < t0 || t >= b.hitTime + 0.18f) continue;
				float bp = SmoothCanvas.clamp((t - t0) / BOUNCE_FLY);
				float ba = (1f - SmoothCanvas.clamp((t - b.hitTime) / 0.18f)) * 0.78f;
				float prevX = a.x, prevY = a.y;
				int segs = 12;
				for (int s = 1; s <= segs; s++) {
					float u = (s / (float) segs) * bp;
					float px = a.x + (b.x - a.x) * u;
					float py = a.y + (b.y - a.y) * u - (float) Math.sin(u * Math.PI) * 4.5f;
					frontGlow.line(prevX, prevY, px, py, C_ICE, ba * 0.65f, 0.45f);
					front.line(prevX, prevY, px, py, C_WHT, ba * 0.55f, 0.2f);
					prevX = px; prevY = py;
				}
			}
			// 每击爆开光环 + 碎光
			for (HitBeat hb : hits) {
				// Called for each beat once its time has passed; drawClockworkHit stops on its own
				// after 0.62 s.
				if (t >= hb.hitTime) drawClockworkHit(hb, t - hb.hitTime, curHx, curHy);
			}
			// 回手完成光晕
			if (catchT > 0 && t >= catchT) {
				// Glint sits on the hero's side facing the last landing point, beside where the
				// return flight ends.
				float cx = curHx + (hits.get(hits.size() - 1).x >= curHx ? 3.5f : -3.5f);
				float cy = curHy - 0.5f;
				drawCatchGlint(cx, cy, t - catchT);
			}
		} else if (arrived && t >= T_HIT0) {
			// 未命中：落点冲击纹与碎屑
			float dt = t - T_HIT0;
			// Miss impact lasts 0.24 s: a silver ring widening from an offset point below the
			// target, a gold flash for the first 0.10 s, and five debris bits.
			if (dt < 0.24f) {
				float p = dt / 0.24f;
				float k = (float) Math.pow(1f - p, 1.2);
				float dir = tx0 >= hx ? 1f : -1f;
				float cxH = tx0 - dir * 3.5f, cyH = ty0 + 2.2f;
				back.ellipseOutline(cxH, cyH, 1.3f + 3.4f * SmoothCanvas.easeOut(p),
						0.7f + 1.8f * SmoothCanvas.easeOut(p), C_SLV, k * 0.72f, 0.28f, 20);
				if (dt < 0.10f) {
					float ck = 1f - dt / 0.10f;
					front.starFlare(cxH, cyH - 0.5f, 2.2f * ck, 1.6f * ck, C_GOLD, ck, 0, 0.26f);
					frontGlow.starFlare(cxH, cyH - 0.5f, 3.0f * ck, 2.2f * ck, C_WHT, ck * 0.85f, 0, 0.35f);
				}
				for (int di = 0; di < 5; di++) {
					// Debris angles spread evenly from -0.18π to -0.82π, an upward fan; speeds run
					// 9.5 to 15 with downward pull 36·dt².
					float ang = (float) (-Math.PI * (0.18 + 0.64 * (di / 4.0)));
					float sp = 9.5f + 5.5f * SmoothCanvas.hash(di, 5);
					float px = cxH + (float) Math.cos(ang) * sp * dt;
					float py = cyH + (float) Math.sin(ang) * sp * dt + 36f * dt * dt;
					front.ellipseFill(px, py, 0.35f * k + 0.12f, 0.35f * k + 0.12f,
							(di % 2 == 0 ? C_FACE : C_SLV), k * 0.85f);
				}
			}
		}
	}

	/**
	 * 精致钟表：多层外壳、表盘与指针，随转角自旋。
	 */
	private void drawExquisiteWatch(float cx, float cy, float angleRad) {
		float r = 2.3f;
		float ca = (float) Math.cos(angleRad);
		float sa = (float) Math.sin(angleRad);
		// The crown and bow lie along (sin, -cos) of the angle, so at angle 0 they sit straight
		// above the dial and then rotate with the spin.
		float crx = cx + (r + 0.55f) * sa;
		float cry = cy - (r + 0.55f) * ca;
		float bx = cx + (r + 1.05f) * sa;
		float by = cy - (r + 1.05f) * ca;
		front.ellipseOutline(bx, by, 0.62f, 0.62f, C_INK, 0.95f, 0.52f, 12);
		front.ellipseOutline(bx, by, 0.62f, 0.62f, C_SLV, 0.98f, 0.28f, 12);
		front.ellipseFill(crx, cry, 0.55f, 0.55f, C_INK, 1f);
		front.ellipseFill(crx, cry, 0.36f, 0.36f, C_SLV, 1f);

		front.ellipseFill(cx, cy + 0.25f, r + 0.42f, r + 0.42f, C_INK, 0.55f);
		front.ellipseFill(cx, cy, r + 0.36f, r + 0.36f, C_INK, 1f);
		front.ellipseFill(cx, cy, r, r, C_STEEL, 1f);
		front.ellipseFill(cx - 0.2f, cy - 0.2f, r - 0.3f, r - 0.3f, C_SLV, 0.95f);
		front.ellipseFill(cx, cy, r - 0.52f, r - 0.52f, C_FACE, 1f);
		front.ellipseOutline(cx, cy, r - 0.52f, r - 0.52f, C_CASE, 0.65f, 0.22f, 18);

		// 指针：时针与分针。
		front.line(cx, cy, cx + 1.1f * sa, cy - 1.1f * ca, C_INK, 0.9f, 0.28f);
		front.line(cx, cy, cx + 0.85f * ca - 0.3f * sa, cy + 0.85f * sa + 0.3f * ca, C_CASE, 0.85f, 0.25f);
		front.ellipseFill(cx, cy, 0.28f, 0.28f, C_INK, 1f);

		// 两颗点缀宝石。
		float sx = cx - 0.8f * ca + 0.8f * sa;
		float sy = cy - 0.8f * sa - 0.8f * ca;
		front.ellipseFill(sx, sy, 0.52f, 0.38f, C_WHT, 0.92f);
		float gx = cx + 1.0f * ca - 1.0f * sa;
		float gy = cy + 1.0f * sa + 1.0f * ca;
		front.ellipseFill(gx, gy, 0.52f, 0.52f, C_AZUR, 0.95f);
		frontGlow.ellipseFill(gx, gy, 0.7f, 0.7f, C_ICE, 0.75f);

		// 随转角闪过一道冷光，形成“转动中”暗示。
		float glint = (float) Math.pow(Math.max(0, Math.sin(angleRad * 2f)), 3);
		if (glint > 0.25f) {
			frontGlow.starFlare(cx - 0.6f, cy - 0.6f, 1.5f * glint, 1.5f * glint, C_WHT, glint * 0.85f, 0.3f, 0.28f);
		}
	}

	/** 表链拖影与沿轨迹铺开的链节。 */
	private void drawChainAndRibbon(int n, float t) {
		// Needs at least two samples. The ribbon alpha grows as u^1.8 toward the newest sample,
		// with a white core on the newest 55%.
		if (n < 2) return;
		for (int i = 1; i < n; i++) {
			float u = (float) i / (n - 1);
			frontGlow.line(histX[i - 1], histY[i - 1], histX[i], histY[i],
					C_ICE, (float) Math.pow(u, 1.8) * 0.45f, 0.22f + u * 0.32f);
			if (u > 0.45f) {
				front.line(histX[i - 1], histY[i - 1], histX[i], histY[i],
						C_WHT, (u - 0.45f) * 0.65f, 0.2f);
			}
		}

		// 沿历史路径铺出较短的链段，中间给少量张力摆动。
		float acc = 0f;
		float maxLen = 6.2f;
		float prevX = histX[n - 1], prevY = histY[n - 1];
		int linkI = 0;
		for (int i = n - 2; i >= 0; i--) {
			float x = histX[i], y = histY[i];
			float seg = (float) Math.hypot(x - prevX, y - prevY);
			if (seg < 0.01f) continue;
			int steps = Math.max(1, (int) Math.ceil(seg / 0.65f));
			for (int s = 1; s <= steps; s++) {
				float u = s / (float) steps;
				float px = prevX + (x - prevX) * u;
				float py = prevY + (y - prevY) * u;
				acc += seg / steps;
				if (acc < 2.1f) continue;
				if (acc > maxLen) return;

				float tl = (acc - 2.1f) / (maxLen - 2.1f);
				float fade = 1f - tl * 0.35f;
				float ly = py + (float) Math.sin(acc * 1.45f - t * 28f) * tl * 0.8f;
				front.ellipseFill(px, ly + 0.3f, 0.5f, 0.38f, C_INK, fade * 0.6f);
				front.ellipseOutline(px, ly, 0.46f, 0.34f,
						(linkI % 2 == 0) ? C_FACE : C_STEEL, fade * 0.95f, 0.26f, 8);
				linkI++;
			}
			prevX = x; prevY = y;
		}
	}

	/** 齿轮：外圈、内圈、轮辐与齿。 */
	private void drawFiligreeGear(float cx, float cy, float radius, float rot, int rgb, float a, int teeth) {
		// Skips near-invisible or tiny gears. The dark outline offset 0.25 down acts as a shadow;
		// four spokes span the inner ring (0.42 r) to the rim, and teeth extend 0.28 r outward.
		if (a <= 0.004f || radius < 0.5f) return;
		front.ellipseOutline(cx, cy + 0.25f, radius, radius, C_INK, a * 0.45f, 0.38f, 18);
		front.ellipseOutline(cx, cy, radius, radius, rgb, a * 0.92f, 0.28f, 18);
		front.ellipseOutline(cx, cy, radius * 0.42f, radius * 0.42f, rgb, a * 0.85f, 0.22f, 12);
		frontGlow.ellipseOutline(cx, cy, radius, radius, rgb, a * 0.45f, 0.35f, 16);
		for (int s = 0; s < 4; s++) {
			float ang = rot + s * (float) (Math.PI * 0.5f);
			float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
			front.line(cx + ca * radius * 0.42f, cy + sa * radius * 0.42f,
					cx + ca * radius, cy + sa * radius, rgb, a * 0.8f, 0.2f);
		}
		float tLen = radius * 0.28f;
		for (int ti = 0; ti < teeth; ti++) {
			float ang = rot + ti * (float) (Math.PI * 2 / teeth);
			float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
			front.line(cx + ca * (radius - 0.08f), cy + sa * (radius - 0.08f),
					cx + ca * (radius + tLen), cy + sa * (radius + tLen), rgb, a * 0.95f, 0.32f);
		}
	}

	/**
	 * 单次命中的多层特效：
	 * 目标剪影闪光、冲击光芒、碎光、齿轮、时计环、扫描弧与回流星链。
	 */
	private void drawClockworkHit(HitBeat hb, float dt, float curHx, float curHy) {
		// dt is time since this beat landed; 0.62 s is the same window onHitResult adds to the
		// last hitTime.
		if (dt < 0 || dt > 0.62f) return;
		float ex = hb.x, ey = hb.y;
		// The 0.0001 floor avoids division by zero when the travel vector is zero, for example a
		// target at the start point.
		float dlen = (float) Math.max(0.0001, Math.hypot(hb.dirX, hb.dirY));
		float dx = hb.dirX / dlen, dy = hb.dirY / dlen;
		// Impact point is set back along the strike direction, 2.2 units in x and 1.2 in y.
		float ix = ex - dx * 2.2f, iy = ey - dy * 1.2f;
		float strikeAng = (float) Math.atan2(dy, dx);

		// 目标剪影闪光：目标存活时跟随其 sprite，否则使用命中时记录的位置。
		if (hb.mask != null) {
			if (dt < HIT_STOP) {
				if (hb.target != null && hb.target.isAlive() && hb.target.sprite != null)
					front.fillSpriteMask(hb.mask, hb.target.sprite, C_WHT, 0.85f, 0, 0);
				else front.fillSpriteMaskAt(hb.mask, hb.maskLeft, hb.maskTop, hb.maskSx, hb.maskSy, C_WHT, 0.85f);
			} else if (dt < HIT_STOP + 0.26f) {
				float u = (dt - HIT_STOP) / 0.26f;
				if (hb.target != null && hb.target.isAlive() && hb.target.sprite != null) {
					back.fillSpriteMask(hb.mask, hb.target.sprite, C_AZUR, (1f - u) * 0.36f, -dx * 1.6f, -dy * 1.6f);
					front.fillSpriteMask(hb.mask, hb.target.sprite, C_ICE, (1f - u) * 0.34f, 0, 0);
				} else {
					back.fillSpriteMaskAt(hb.mask, hb.maskLeft - dx * 1.6f, hb.maskTop - dy * 1.6f,
							hb.maskSx, hb.maskSy, C_AZUR, (1f - u) * 0.36f);
					front.fillSpriteMaskAt(hb.mask, hb.maskLeft, hb.maskTop, hb.maskSx, hb.maskSy,
							C_ICE, (1f - u) * 0.34f);
				}
			}
		}

		// 冷光命中点：bloom + star flare 形成真正发光体。
		if (dt < 0.17f) {
			float p = dt / 0.17f;
			float k = (float) Math.pow(1f - p, 1.25);
			float br = 3.0f * (0.6f + 0.5f * SmoothCanvas.easeOut(p));
			frontGlow.ellipseFill(ix, iy, br, br, C_AZUR, k * 0.55f);
			float rL = (5.5f + 3.5f*SmoothCanvas.easeOut(p)) * k;
			float rS = (3.5f + 2f*SmoothCanvas.easeOut(p)) * k;
			front.starFlare(ix, iy, rL, rS, C_WHT, k, strikeAng, 0.45f*k + 0.1f);
			frontGlow.starFlare(ix, iy, rL*1.15f, rS*1.15f, C_ICE, k*0.9f, strikeAng, 0.65f*k + 0.16f);
			if (dt < 0.09f) {
				float gk = 1f - dt / 0.09f;
				front.starFlare(ix, iy, 3f*gk, 3f*gk, C_GOLD, gk*0.9f, strikeAng + 0.7853982f, 0.25f);
			}

			float rxS = 0.75f + 3.25f * SmoothCanvas.easeOut(p);
			float ryS = 1.75f + 6.0f * SmoothCanvas.easeOut(p);
			front.ellipseOutline(ix + dx*p, iy + dy*p, rxS, ryS,
					(p < 0.35f ? C_WHT : C_ICE), k*0.85f, Math.max(0.18f, 0.4f*k), 24, 0, (float)Math.PI*2, strikeAng);
			frontGlow.ellipseOutline(ix + dx*p, iy + dy*p, rxS, ryS,
					C_AZUR, k*0.7f, 0.48f*k, 20, 0, (float)Math.PI*2, strikeAng);
		}

		// 碎光：沿打击方向飞散的双色 taperedStreak 光锋。
		for (int pi = 0; pi < 14; pi++) {
			float life = 0.20f + 0.16f * SmoothCanvas.hash(pi + hb.seed * 37, 1);
			if (dt > life) continue;
			float u = dt / life;
			float k = (float) Math.pow(1f - u, 1.15);
			float ang = strikeAng + (SmoothCanvas.hash(pi + hb.seed * 37, 2) - 0.5f) * 1.95f;
			float sp = 26f + 41f * SmoothCanvas.hash(pi + hb.seed * 37, 3);
			float drag = 1f - 0.58f * u;
			float upV = 10.5f * SmoothCanvas.hash(pi + hb.seed * 37, 4);
			float px = ix + dx * 2f + (float) Math.cos(ang) * sp * dt * drag;
			float py = iy + dy * 2f + (float) Math.sin(ang) * sp * dt * drag - upV * dt + 41f * dt * dt;
			float dt0 = Math.max(0, dt - 0.025f);
			float d0 = 1f - 0.58f * (dt0 / life);
			float px0 = ix + dx * 2f + (float) Math.cos(ang) * sp * dt0 * d0;
			float py0 = iy + dy * 2f + (float) Math.sin(ang) * sp * dt0 * d0 - upV * dt0 + 41f * dt0 * dt0;
			int col = pi % 4 == 0 ? C_WHT : pi % 4 == 1 ? C_GOLD : pi % 4 == 2 ? C_ICE : C_AZUR;
			front.taperedStreak(px0, py0, px, py, col, Math.min(1f, k*1.15f), 0.42f*k + 0.15f);
			if (pi % 2 == 0)
				frontGlow.taperedStreak(px0, py0, px, py, col, Math.min(1f, k*0.85f), 0.58f*k + 0.2f);
		}

		// 镀银齿轮纹（双向旋转）制造精密钟表质感。
		if (dt >= 0.02f && dt < 0.40f) {
			float gt = dt - 0.02f;
			float gu = gt / 0.38f;
			float ga = SmoothCanvas.clamp(gt / 0.04f) * (1f - SmoothCanvas.clamp((gu - 0.62f) / 0.38f));
			// 齿轮在目标左右侧升起。
			float sideX = Math.abs(dx) > 0.2f ? (dx >= 0 ? 1f : -1f) : 1f;
			float gx = ex + sideX * (5.0f + 4.5f * SmoothCanvas.easeOut(gu));
			float gy = ey - 4.0f - 4.0f * (float) Math.sin(gu * Math.PI) - 2.0f * SmoothCanvas.easeOut(gu);
			float gRot = 3.2f * SmoothCanvas.easeOut(SmoothCanvas.clamp(gt / 0.22f)) - 0.25f * SmoothCanvas.easeOut(SmoothCanvas.clamp((gt - 0.22f) / 0.08f));
			drawFiligreeGear(gx, gy, 1.8f, gRot, C_GOLD, ga * 0.92f, 8);
			drawFiligreeGear(gx + sideX * 2.65f, gy + 1.35f, 1.0f, -gRot * 1.5f + 0.4f, C_ICE, ga * 0.75f, 6);
		}

		// 浮空时计环：刻度、指针与锁定闪光。
		if (dt >= 0.02f && dt <= 0.58f) {
			float ft = dt - 0.02f;
			float grow = Math.min(1.04f, SmoothCanvas.easeOutBack(SmoothCanvas.clamp(ft / 0.12f)));
			float a = SmoothCanvas.clamp(ft / 0.04f) * (1f - SmoothCanvas.clamp((ft - 0.38f) / 0.18f));
			float cyF = ey + 5.2f;
			float rx = 7.75f * grow, ry = 4.4f * grow;
			float lockF = ft >= 0.13f && ft <= 0.26f ? SmoothCanvas.clamp(1f - Math.abs((ft-0.19f)/0.06f)) : 0f;

			back.ellipseFill(ex, cyF, rx*0.98f, ry*0.98f, C_INK, a*0.42f);
			backGlow.ellipseFill(ex, cyF, rx*0.85f, ry*0.85f, C_AZUR, a*(0.16f + 0.28f*lockF)); // 锁定时环心微亮
			back.ellipseOutline(ex, cyF, rx, ry, lockF > 0.45f ? C_WHT : C_AZUR, a*0.95f, 0.30f, 36);
			// 内层环/边框跟着锁定亮度提升。
			backGlow.ellipseOutline(ex, cyF, rx, ry, lockF > 0.3f ? C_ICE : C_AZUR, a*(0.65f + 0.35f*lockF), 0.42f, 32);
			back.ellipseOutline(ex, cyF, rx*0.88f, ry*0.88f, C_SLV, a*0.55f, 0.20f, 32);
			back.dashedEllipse(ex, cyF, rx*0.64f, ry*0.64f, C_ICE, a*0.62f, 0.20f, 16, 0.45f,
					-1.6f * SmoothCanvas.easeOut(SmoothCanvas.clamp(ft / 0.19f)));
			// Twelve ticks 30° apart; every third tick (0, 3, 6, 9) is longer and brighter, and it
			// flares while the lock is on.
			for (int ti = 0; ti < 12; ti++) {
				float ang = ti * 0.5235988f; // 30°
				boolean card = (ti % 3 == 0);
				float rIn = card ? 0.72f : 0.82f;
				float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
				float x1 = ex + ca*rx*0.98f, y1 = cyF + sa*ry*0.98f;
				back.line(ex + ca*rx*rIn, cyF + sa*ry*rIn, x1, y1, card ? C_WHT : C_SLV, a*(card ? 0.98f : 0.7f), card ? 0.33f : 0.20f);
				// 锁定时主刻度闪光
				if (card && lockF > 0.10f) backGlow.starFlare(x1, y1, 1.7f*lockF, 1.2f*lockF, C_WHT, lockF*a, 0, 0.25f);
			}
			// 分针先转过去再回摆定格，时针缓慢转动。
			float minAng;
			// Minute hand sweeps 3.6 rad from -π/2 to 2.029 by ft 0.16, swings back 0.42 to 1.609
			// by 0.23, then holds; the hour hand turns 0.9 rad over 0.18 s.
			if (ft < 0.16f) minAng = -1.5707964f + 3.6f * SmoothCanvas.easeOut(ft / 0.16f);
			else if (ft < 0.23f) minAng = 2.0292034f - 0.42f * SmoothCanvas.easeOut((ft - 0.16f) / 0.07f);
			else minAng = 1.6092037f;
			float hrAng = -1.5707964f + 0.9f * SmoothCanvas.clamp(ft / 0.18f);
			float hxMin = ex + (float)Math.cos(hrAng)*rx*0.52f, hyMin = cyF + (float)Math.sin(hrAng)*ry*0.52f;
			float mx = ex + (float)Math.cos(minAng)*rx*0.82f, my = cyF + (float)Math.sin(minAng)*ry*0.82f;
			back.taperedStreak(hxMin, hyMin, ex, cyF, C_ICE, a*0.9f, 0.4f);
			back.taperedStreak(mx, my, ex, cyF, lockF > 0.5f ? C_WHT : C_GOLD, a*0.98f, 0.45f);
			backGlow.line(ex, cyF, mx, my, C_GOLD, a*(0.45f + 0.45f*lockF), 0.38f);
			back.ellipseFill(ex, cyF, 0.45f, 0.3f, C_WHT, a);
			// Echo ring expands 32% during the lock phase, 0.16 to 0.36.
			if (ft >= 0.16f && ft <= 0.36f) {
				float ep = (ft-0.16f)/0.20f; float ek = (float)Math.pow(1f-ep,1.3);
				back.ellipseOutline(ex, cyF, rx*(1.0f+0.32f*SmoothCanvas.easeOut(ep)), ry*(1.0f+0.32f*SmoothCanvas.easeOut(ep)),
						C_ICE, ek*0.75f, 0.24f, 32);
			}
			// 收尾火花
			if (ft > 0.34f) {
				// Closing sparks from 0.34 s, rising off the rim at angles offset by the beat's
				// seed.
				float du = (ft - 0.34f) / 0.24f;
				for (int si = 0; si < 8; si++) {
					float ang = si * 0.7853982f + hb.seed * 0.7f;
					float sx = ex + (float)Math.cos(ang)*rx*(0.85f+0.12f*du), sy = cyF + (float)Math.sin(ang)*ry - du*(4f + 2.5f*SmoothCanvas.hash(si,9));
					frontGlow.starFlare(sx, sy, 0.65f*(1f-du), 0.65f*(1f-du), (si%2==0?C_ICE:C_WHT), (1f-du)*0.9f, 0, 0.20f);
				}
			}
		}

		// 扫描弧：自上而下扫过目标。
		if (dt >= 0.04f && dt <= 0.36f) {
			// The far half of the arc (π to 2π) goes on the back layers and the near half on the
			// front, so the arc wraps around the target. Two opposite nodes travel 2.5 turns and
			// choose their layer by the sign of sin.
			float st = (dt - 0.04f) / 0.32f;
			float sa = SmoothCanvas.clamp(st / 0.14f) * (1f - SmoothCanvas.clamp((st - 0.70f) / 0.30f));
			float scanY = ey - 6.2f + 11.5f*SmoothCanvas.easeOut(st);
			float srx = 6.25f, sry = 2.05f;
			back.ellipseOutline(ex, scanY, srx, sry, C_AZUR, sa * 0.75f, 0.26f, 20, (float)Math.PI, (float)Math.PI*2f, 0);
			backGlow.ellipseOutline(ex, scanY, srx, sry, C_AZUR, sa * 0.55f, 0.42f, 18, (float)Math.PI, (float)Math.PI*2f, 0);
			front.ellipseOutline(ex, scanY, srx, sry, st > 0.55f ? C_WHT : C_ICE, sa * 0.95f, 0.28f, 20, 0, (float)Math.PI, 0);
			frontGlow.ellipseOutline(ex, scanY, srx, sry, C_ICE, sa * 0.85f, 0.48f, 18, 0, (float)Math.PI, 0);
			float nAng = st * 7.8539815f;
			for (int k = 0; k < 2; k++) {
				float ang = nAng + k * (float)Math.PI;
				float px = ex + (float)Math.cos(ang)*srx, py = scanY + (float)Math.sin(ang)*sry;
				if (Math.sin(ang) >= 0) frontGlow.starFlare(px, py, 1.2f*sa, 1.2f*sa, C_WHT, sa, 0, 0.24f);
				else backGlow.starFlare(px, py, 1.0f*sa, 1.0f*sa, C_ICE, sa*0.8f, 0, 0.22f);
			}
		}

		// 双纠缠星链：渐进生长 + 尾部短拖 + 头部光针，强调高速流动。
		for (int mi = 0; mi < 2; mi++) {
			// Two streams start 0.055 s apart and last 0.34 s each, arcing in opposite directions
			// toward the hero's current position. Ten samples trail the head by up to 0.24 of
			// progress, and easeIn speeds them up toward the hero; the head flare fades over the
			// last 15%.
			float t0 = 0.08f + mi * 0.055f;
			float dur = 0.34f;
			if (dt < t0 || dt > t0 + dur) continue;
			float u = (dt - t0) / dur;
			float arch = mi == 0 ? 6.0f : -4.5f;
			int segs = 9;
			float prevX = 0, prevY = 0; boolean hasPrev = false;
			for (int si = 0; si <= segs; si++) {
				float s = u - (1f - si / (float)segs) * 0.24f;
				if (s < 0) continue;
				float mp = SmoothCanvas.easeIn(SmoothCanvas.clamp(s));
				float mx = ex + (curHx - ex)*mp, my = ey + (curHy - ey)*mp - (float)Math.sin(mp*Math.PI)*arch;
				if (hasPrev) {
					float tf = (float)Math.pow(si / (float)segs, 1.6);
					frontGlow.line(prevX,prevY,mx,my, mi==0?C_ICE:C_AZUR, tf*0.75f, 0.16f + 0.35f*tf);
					front.line(prevX,prevY,mx,my, C_WHT, tf*0.8f, 0.14f + 0.16f*tf);
				}
				prevX = mx; prevY = my; hasPrev = true;
			}
			float fadeH = 1f - SmoothCanvas.clamp((u - 0.85f) / 0.15f);
			float mpH = SmoothCanvas.easeIn(SmoothCanvas.clamp(u));
			float hxM = ex + (curHx - ex)*mpH, hyM = ey + (curHy - ey)*mpH - (float)Math.sin(mpH*Math.PI)*arch;
			front.starFlare(hxM, hyM, 1.2f*fadeH, 1.2f*fadeH, C_WHT, fadeH, 0, 0.22f);
			frontGlow.starFlare(hxM, hyM, 1.8f*fadeH, 1.8f*fadeH, C_ICE, fadeH*0.9f, 0, 0.32f);
		}

	}

	/** 回手握住：冷光脉冲 + bloom 高光 */
	private void drawCatchGlint(float cx, float cy, float dt) {
		// Lasts 0.22 s: paired flares, a gold cross for the first 0.11 s, and a ring growing from
		// 1.25 to 4 units.
		if (dt < 0 || dt >= 0.22f) return;
		float p = dt / 0.22f;
		float k = (float) Math.pow(1f - p, 1.2);
		front.starFlare(cx, cy, 3.25f*k, 3.25f*k, C_WHT, k, 0, 0.34f*k + 0.08f);
		frontGlow.starFlare(cx, cy, 4.2f*k, 4.2f*k, C_ICE, k*0.9f, 0, 0.5f*k + 0.14f);
		if (dt < 0.11f) {
			float gk = 1f - dt / 0.11f;
			front.starFlare(cx, cy, 1.9f*gk, 1.9f*gk, C_GOLD, gk*0.9f, 0.7853982f, 0.22f);
		}
		float r = 1.25f + 2.75f * SmoothCanvas.easeOut(p);
		front.ellipseOutline(cx, cy, r, r, C_ICE, k * 0.8f, 0.22f, 22);
		frontGlow.ellipseOutline(cx, cy, r, r, C_AZUR, k * 0.6f, 0.36f, 20);
	}

}
