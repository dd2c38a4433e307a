/*
 * Draws a scythe strike in one of three modes on the front and back canvases, working from elapsed
 * time t. The constructor fixes the mode, records each visible target's mask, position and
 * staggered hit time, and sets the total length. step fires a single screen shake as the hit
 * moment is crossed. render then redraws the whole frame from t with the arc, chop, crack and
 * cross helpers, plus a flash and blood for each recorded target.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Scythe: 镰刀劈砍特效。
 *  - SWEEP：扇形弧光掠过 + 命中白闪与血点；命中轻震。
 *  - CHOP：地裂(back) + 下劈刃光 + 两侧血缕；命中轻震。
 *  - CROSS：地裂 → 定格后弧光与下劈叠加 → 十字爆发 + 重血；命中重震。
 * 刃光在 front；地裂在 back。
 */
public class ScytheFx extends WeaponTypeFx {
	/** CROSS 命中后的定格时长 */
	private static final float STOP = 0.08f;
	/** 招式形态：扇形扫 / 下劈 / 十字斩 */
	public enum Mode { SWEEP, CHOP, CROSS }

	/**
	 * Filled once in the constructor: the sprite mask, the top-left copied as plain floats, the
	 * centre and the time this target flashes.
	 */
	private static class Victim {
		SpriteMask mask; float x, y; float at; PointF c;
	}

	private final Mode mode;
	private final List<Victim> victims = new ArrayList<>();
	private final float total;

	/**
	 * @param hero    攻击者
	 * @param enemy   主目标
	 * @param mode    招式形态
	 * @param others  同时命中的其余目标；null 则仅主目标
	 */
	public ScytheFx(Char hero, Char enemy, Mode mode, List<Char> others) {
		super(hero, enemy, 112, true);
		this.mode = mode;

		// Base hit time per mode is 0 s for CROSS, 0.04 s for CHOP and 0.03 s for SWEEP; render
		// moves CROSS flashes a further 0.06 s later.
		float hit = mode == Mode.CROSS ? 0.0f : mode == Mode.CHOP ? 0.04f : 0.03f;
		addVictim(enemy, hit);
		if (others != null) {
			// Extra targets start 0.02 s after the main one and add 0.01 s per list entry. The
			// step still advances for skipped null or duplicate entries, so in SWEEP the list [a,
			// null, b] puts a at 0.05 s and b at 0.07 s.
			float off = 0.02f;
			for (Char c : others) {
				if (c != null && c != enemy) addVictim(c, hit + off);
				off += 0.01f;
			}
		}
		// The CHOP crack finishes fading at exactly 0.7 s, which is when the non-CROSS modes end.
		total = mode == Mode.CROSS ? 0.95f : 0.7f;
	}

	private void addVictim(Char c, float at) {
		// A target with no sprite or an invisible sprite is never recorded, so it gets no flash
		// and no blood.
		if (c.sprite == null || !((CharSprite)c.sprite).visible) return;
		Victim v = new Victim();
		v.mask = SpriteMask.of(c.sprite);
		v.x = c.sprite.x; v.y = c.sprite.y; v.c = c.sprite.center();
		v.at = at; victims.add(v);
	}

	@Override
	protected void step(float prev, float now) {
		// 命中瞬间震屏，CROSS 更重
		float hit = mode == Mode.CROSS ? 0.06f : 0.04f;
		// crossed is true on one frame only, the frame whose interval passes 0.06 s (CROSS) or
		// 0.04 s (other modes), so the shake never repeats.
		if (crossed(prev, now, hit)) PixelScene.shake(mode == Mode.CROSS ? 2f : 1f, mode == Mode.CROSS ? 0.12f : 0.06f);
	}
	@Override
	protected boolean finished(float t) { return t >= total; }

	@Override
	protected void render(float t) {
		PixelCanvas f = front;

		// In SWEEP, prog reaches full over the first 0.06 s and fade runs from 0.06 s to 0.22 s.
		// At t = 0.03 the arc is half drawn at full thickness.
		if (mode == Mode.SWEEP) {
			// —— 扇形扫：弧光掠过 ——
			if (t < 0.26f) arc(f, PixelCanvas.clamp(t / 0.06f), PixelCanvas.clamp((t - 0.06f)/0.16f));

		} else if (mode == Mode.CHOP) {
			// —— 下劈：地裂 + 下劈刃光 + 血缕 ——
			// 地裂：从 0.45s 起渐隐
			crack(back, 1f - PixelCanvas.clamp((t - 0.45f) / 0.25f));
			float tc = t + 0.03f;                             // 下劈时间线提前 0.03s
			// With the 0.03 s lead, the blade finishes falling at t = 0.01, starts thinning at t =
			// 0.06 and has vanished by t = 0.21.
			if (tc < 0.25f) {
				float prog = PixelCanvas.clamp(tc / 0.04f);              // 劈落
				float fade = PixelCanvas.clamp((tc - 0.09f)/0.15f);      // 收回
				chop(f, prog, fade, -5f * (1f - PixelCanvas.easeOut(tc / 0.05f)));     // 下沉量由 -5 收到 0
			}
			// 血缕：沿刃方向按正弦弧起落
			if (t >= 0.04f && t < 0.36f) {
				// p runs from 0 to 1 between 0.04 s and 0.36 s. Each of the 8 dots lifts by
				// sin(p·π) and drops back, odd-indexed dots by 6 px and even ones by 3 px, while
				// alpha falls from 0.6 to 0.
				float p = (t - 0.04f) / 0.32f;
				for (int k = 0; k < 8; k++) {
					float u = 10 + k*4;                       // 沿刃方向偏移(px)
					float perp = 0f;                          // 中线
					float bx = wx(hc.x, u, perp), by = wy(hc.y, u, perp) + 4f - 3f*(float)Math.sin(p*3.14f)*(1+k%2);
					f.plot(bx, by, 0x10080C, 0.6f*(1f-p));
				}
			}

		} else {
			// —— 十字斩：地裂 → 定格后弧光与下劈叠加 → 十字爆发 + 重血 ——
			// 地裂自命中起显示，之后渐隐
			float crackStart = 0.06f;
			// The crack stays hidden until the 0.06 s hit, is full from then until 0.66 s, and
			// then fades out over 0.3 s.
			crack(back, t < crackStart ? 0f : 1f - PixelCanvas.clamp((t - crackStart - 0.6f) / 0.3f));

			float at = 0.06f;
			// Arc and chop read the same frozen clock tt and are drawn together until 0.40 s (hit
			// at 0.06 + hold of 0.08 + 0.26), so the two blades overlap.
			if (t < at + 0.08f + 0.26f) {
				float tt = frozen(t, at, 0.08f);           // 命中处定格
				arc(f, PixelCanvas.clamp(tt / 0.06f), PixelCanvas.clamp((tt - at - 0.02f)/0.18f));
				chop(f, PixelCanvas.clamp(tt / 0.045f), PixelCanvas.clamp((tt - at - 0.02f)/0.16f), -5f*(1f - PixelCanvas.easeOut(tt / 0.05f)));
			}
			// cross runs on every frame and works out its own timing from t.
			cross(f, t, at);
		}

		// 各目标：白闪 + 血点（CROSS 不画血点）
		for (Victim v : victims) {
			// In CROSS every flash is moved 0.06 s later and lasts 0.08 s instead of 0.05 s. For
			// example, the first extra target (at 0.02) flashes from 0.08 s to 0.16 s.
			float vat = mode == Mode.CROSS ? 0.06f + v.at : v.at;
			float vw = mode == Mode.CROSS ? 0.08f : 0.05f;
			if (t >= vat && t < vat + vw) flash(f, v.mask, v.x, v.y, 0xFFF6F0, 1f);
			// Blood progress reaches 1 at 0.4 s after the target's hit. The integer argument comes
			// from the recorded position, so it stays the same on every frame.
			if (mode != Mode.CROSS) blood(f, v.c.x - 1f, v.c.y, (t - vat) / 0.4f, 6, (int)v.x*31 + (int)v.y, 1f, 20f);
		}
	}

	/** 弧光：以英雄为中心、朝向目标左右各 75° 的弧。y 方向压缩 0.85。 */
	private void arc(PixelCanvas f, float prog, float fade) {
		// Thickness shrinks from 3.2 px as fade eases to 1, and the arc is skipped once it drops
		// below 0.2 px. 91 sample points cover 150° centred on (dx, dy), and prog cuts the sweep
		// short.
		float th = 3.2f * (1f - PixelCanvas.easeOut(fade));
		if (th < 0.2f) return;
		float base = (float)Math.atan2(dy, dx);            // 朝向目标
		int segs = 90; float r0 = 17f;
		for (int i = 0; i <= segs; i++) {
			float s = i / (float)segs;
			if (s > prog) break;
			float ang = base + (float)Math.toRadians(-75 + 150*s);   // -75° → +75°
			float w = (float)Math.pow(Math.sin(s*Math.PI), 1.2) * th;   // 中部厚、两端细
			for (int k = 0; k <= (int)w; k++) {                       // k=0 最亮内线 / k=1 中层 / k≥2 外层暗色
				// Each point stacks int(w)+1 pixels outward from r0 − 0.4w. At s = 0.5 with full
				// thickness, w = 3.2, giving layers at radii 15.72, 16.62, 17.52 and 18.42.
				float rk = r0 + k*0.9f - w*0.4f;
				int col = k==0 ? 0xFFF6F0 : k==1 ? 0xEC343C : 0x961222;   // 由内到外：白 → 红 → 暗红
				f.plot(hc.x + rk*(float)Math.cos(ang), hc.y + rk*0.85f*(float)Math.sin(ang), col, k<2?1f:0.8f);
			}
			// Where the arc is thicker than 2 px, every seventh point (i = 3, 10, 17, …) gets a
			// dark fleck just past its outer edge.
			if (w > 2 && i % 7 == 3) { float rd = r0 + w + 1f; f.plot(hc.x + rd*(float)Math.cos(ang), hc.y + rd*0.85f*(float)Math.sin(ang), 0x10080C, 0.8f); }
		}
	}

	/** 下劈刃光：沿朝向目标的直线画三层（白芯 + 红 + 暗红）。drop(px) 为下沉量。 */
	private void chop(PixelCanvas f, float prog, float fade, float drop) {
		float th = 2.4f * (1f - PixelCanvas.easeOut(fade));            // 宽度(px)，随 fade 收窄
		if (th < 0.2f) return;
		// The blade is 35 points along the target direction, from 6 to 40 px out, and prog stops
		// it early. Rounding drop makes the blade move in whole-pixel steps.
		int segs = 34;
		for (int i = 0; i <= segs; i++) {
			float s = i / (float)segs;
			if (s > prog) break;
			float w = (float)Math.pow(Math.sin(s*Math.PI), 0.8) * th;   // 中部厚、两端细
			float u = 6 + i, x = wx(hc.x, u, 0f), y = wy(hc.y, u, 0f) - 1f + Math.round(drop);   // drop 取整
			f.plot(x, y, 0xFFF6F0);                          // 中线：白芯
			if (w > 0.6f) { f.plot(x+nx, y+ny, 0xEC343C, Math.min(1f,w)); f.plot(x-nx, y-ny, 0xEC343C, Math.min(1f,w)); }   // 两侧红
			if (w > 1.6f) { f.plot(x+2f*nx, y+2f*ny, 0x961222, 0.8f); f.plot(x-2f*nx, y-2f*ny, 0x961222, 0.8f); }          // 外侧暗红
		}
	}

	/** 地裂：沿刃方向的深色裂纹，画在 back 层。fade 为整体透明度。 */
	private void crack(PixelCanvas f, float fade) {
		// Nothing is drawn when there is no back canvas or the fade has reached 0.
		if (f == null || fade <= 0f) return;
		int taps = 34;
		for (int i = 0; i < taps; i++) {
			float u = 7 + i, perp = 0f;                   // 沿刃方向
			// Samples run from 7 to 40 px along the blade, 5 px below it. Every fifth sample (i =
			// 0, 5, 10, …) drops one pixel further, which gives the crack a jagged edge.
			float bx = wx(hc.x, u, perp), by = wy(hc.y, u, perp) + 5f + (i*7%5==0?1:0);
			// Before the overall fade is applied, opacity peaks at sample 17 and falls to about
			// 0.23 at the near end and 0.27 at the far end.
			f.plot(bx, by, 0x10080C, fade*(1f - Math.abs(i-17)/22f));   // 裂缝主体（中部最深）
			if (i % 6 == 2) f.plot(bx, by + 1f, 0x500814, fade*0.7f);   // 间隔的暗红沟
		}
	}

	/** 十字斩：目标处横竖十字光芒展开后由亮转暗，随后重血。 */
	private void cross(PixelCanvas f, float t, float start) {
		float cx = ec.x, cy = ec.y - 1f;
		// The glow lasts 0.5 s from start. The arms open within 0.06 s and the white core lasts
		// until start + 0.14 s. Colours step darker at p = 0.5, and alpha reaches 0 by the end of
		// p.
		if (t >= start && t < start+STOP+0.42f) {
			float p = PixelCanvas.clamp((t - start - STOP)/0.42f);              // 定格后的退场进度
			int R = (int)(9f * PixelCanvas.easeOut((t - start)/0.06f));   // 长度快速展开到 9px
			boolean hot = t < start+STOP+0.06f;               // 爆发瞬间：白芯
			int mid = hot ? 0xFFF6F0 : (p<0.5f ? 0xEC343C : 0x961222);     // 芯色
			int edge = hot ? 0xEC343C : (p<0.5f ? 0x961222 : 0x10080C);    // 边色(比芯暗一级)
			float fxa = 1f - PixelCanvas.clamp((p - 0.5f)/0.5f);                        // 后半段淡出
			for (int i = -R; i <= R; i++) {
				// Alpha falls with distance from the centre: with R = 9 the tips get 0.25 of fxa.
				// The side edges leave out the outer two pixels of each arm.
				float a = fxa * (1f - Math.abs(i)/(float)(R+3));      // 两端淡出
				f.plot(cx + i, cy, mid, a); f.plot(cx, cy + i, mid, a);   // 横竖实心光芒
				if (Math.abs(i) < R-2) {                                  // 芒身两侧暗边
					f.plot(cx+i, cy-1f, edge, a*0.8f); f.plot(cx+i, cy+1f, edge, a*0.8f);
					f.plot(cx-1f, cy+i, edge, a*0.8f); f.plot(cx+1f, cy+i, edge, a*0.8f);
				}
			}
		}
		// 重血
		blood(f, cx, cy, (t - start - STOP)/0.50f, 14, 7, 2.6f, 20f);
	}
}
