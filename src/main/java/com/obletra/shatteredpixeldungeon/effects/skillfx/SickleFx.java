/*
 * Draws a sickle strike in a plain or a harvest variant, selected by harvest. In the plain variant
 * the target's sprite is also yanked for a moment. The constructor records the target's mask, its
 * original position and the burst time. step fires the shakes as their moments are crossed, and in
 * the plain variant it moves the sprite on each frame of a fixed window, putting it back through
 * restore once the window passes or the effect ends. render draws the stains on the back canvas
 * and everything else on the front.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;

/**
 * Sickle(镰): 镰刀特效。
 *  - 普通(harvest=false)：钩刃月弧 + 命中白闪 + 血点，目标被钩拽一下后复位；命中轻震。
 *  - 收割(harvest=true)：地上血迹被吸入目标 → 爆发环 + 白十字 → 重血；爆发时重震。
 */
public class SickleFx extends WeaponTypeFx {
	/** 钩刃命中时刻 */
	private static final float HIT = 0.045f;

	private final boolean harvest;            // true: 收割  false: 普通钩击
	private final SpriteMask mask;
	private final float sx, sy;               // 目标原位（拉拽后复位用）
	/**
	 * Burst time is 0.265 s: the 0.085 s hit plus hold, followed by the 0.18 s suck.
	 */
	private final float popAt;
	private float jerkBase = Float.NaN;       // NaN=未拉拽；非 NaN=已拉拽，需复位
	/**
	 * Kept so that step can tell this effect's own shift apart from movement caused by other code.
	 */
	private float offX, offY;                 // offset this effect last applied to the sprite

	public SickleFx(Char hero, Char enemy, boolean harvest) {
		super(hero, enemy, 72, true);
		this.harvest = harvest;
		mask = SpriteMask.of(enemy.sprite);
		sx = enemy.sprite.x; sy = enemy.sprite.y;
		popAt = HIT + 0.04f + 0.18f; // 吸入结束即爆发
	}

	@Override
	protected void step(float prev, float now) {
		if (!harvest && crossed(prev, now, HIT)) PixelScene.shake(1f, 0.04f);                        // 钩刃命中：轻震
		if (harvest && crossed(prev, now, popAt)) PixelScene.shake(2f, 0.08f);                       // 爆发瞬间：重震
		// 目标仍活着且没挪太远才拉拽
		if (harvest || enemy.sprite == null) return;
		// The sprite should sit at sx − offX. If it is more than 3 px away from that on either
		// axis, other code has moved it, so the pull stops and restore will not write its
		// position.
		if (!enemy.isAlive() || Math.abs(enemy.sprite.x - sx + offX) > 3 || Math.abs(enemy.sprite.y - sy + offY) > 3) {
			jerkBase = Float.NaN;            // 目标已死或已被移开 → 停止拉拽
			return;
		}
		// The pull window runs from 0.085 s to 0.305 s. The offset is (dx, dy) × 1.6 for the first
		// 0.12 s and × 0.8 after that, shrinking linearly to 0 and rounded. For example, dx = 2 at
		// s0 + 0.06 gives round(2·1.6·0.727) = 2.
		float s0 = HIT+0.04f, s1 = s0+0.22f;
		if (now >= s0 && now < s1) {
			// This marks the sprite as moved, so the first frame after the window puts it back.
			if (Float.isNaN(jerkBase)) jerkBase = 0;
			float a = ((now - s0) < 0.12f) ? 1.6f : 0.8f;   // 前 0.12s 拉得更狠
			offX = Math.round(dx * a * (1 - (now - s0)/0.22f));
			offY = Math.round(dy * a * (1 - (now - s0)/0.22f));
			enemy.sprite.x = sx - offX;
			enemy.sprite.y = sy - offY;
		} else if (!Float.isNaN(jerkBase)) restore();
	}
	/**
	 * The sprite is moved back only if this effect moved it and the pull was not cancelled. The
	 * flag and offset are then cleared, so a repeat call writes nothing.
	 */
	private void restore() {
		if (enemy.sprite != null && !Float.isNaN(jerkBase)) { enemy.sprite.x = sx; enemy.sprite.y = sy; }
		jerkBase = Float.NaN;
		offX = 0; offY = 0;
	}
	/**
	 * Ending through end() always restores the sprite, so an effect that ends mid-pull leaves it
	 * back in place.
	 */
	@Override protected void onEnd() { restore(); }
	@Override
	protected boolean finished(float t) {
		// Harvest ends at 0.885 s, when its heavy blood reaches progress 1 (popAt + 0.06 + 0.56).
		// The plain hook ends at 0.65 s, when its stains have faded out.
		return t >= (harvest ? popAt + 0.62f : 0.65f);
	}

	@Override
	protected void render(float t) {
		PixelCanvas f = front;
		float HOOK = 0.3f;

		if (!harvest) {
			// —— 普通：钩刃 + 命中白闪 + 血点 + 后段地上血迹 ——
			float tt = frozen(t, HIT, 0.04f);                   // 命中处定格
			// The plain hook's blade reads the frozen clock tt, and the white flash is drawn at
			// the recorded position from 0.045 s to 0.085 s.
			if (t < HOOK) hook(f, PixelCanvas.clamp(tt / 0.045f), PixelCanvas.clamp((tt - HIT - 0.01f)/0.13f));
			if (t >= HIT && t < HIT + 0.04f) flash(f, mask, sx, sy, 0xFFF6F0, 1f);   // 命中白闪
			blood(f, ec.x - 2f*dx, ec.y, (t - HIT - 0.04f)/0.5f, 7, 3, 1f, 18f);
			// Alpha is a fade-in from 0.345 s over 0.2 s multiplied by a fade-out from 0.50 s to
			// 0.65 s, then scaled by 0.8. At t = 0.5 this gives 0.8 × 0.775 = 0.62.
			stains(back, 0.8f*PixelCanvas.clamp((t - HIT - 0.30f)/0.20f) * (1f - PixelCanvas.clamp((t - 0.50f)/0.15f)));
			return;
		}

		// —— 收割：血迹被吸入 → 爆发 → 重血 ——
		float s0 = HIT + 0.04f;
		// Harvest starts with the stains already at 0.8 and fades them out by 0.205 s, while the
		// suck runs from 0.085 s.
		stains(back, 0.8f * (1f - PixelCanvas.clamp((t - s0)/0.12f)));    // 血迹随吸入渐隐
		if (t < HOOK) hook(f, PixelCanvas.clamp(t / 0.045f), PixelCanvas.clamp((t - HIT - 0.01f)/0.13f));
		// Progress is an ease-in multiplied by a linear ramp over 0.085 s to 0.265 s, so the
		// points start slowly and converge as the burst arrives.
		if (t >= s0 && t < popAt) suck(f, PixelCanvas.easeIn((t - s0)/0.18f) * PixelCanvas.clamp((t - s0)/0.18f));
		if (t >= popAt && t < popAt + 0.06f) flash(f, mask, sx, sy, 0xFFF6F0, 1f);   // 爆发白闪
		if (t >= popAt && t < popAt + 0.26f) {                      // 爆发环
			// The ring radius eases from 2 to 11 px over 0.26 s. Its 28 points are squashed to
			// 0.85 vertically, turn dark red halfway and fade out linearly. A white cross with
			// 5-pixel arms marks the centre for the first 30%.
			float ph = (t - popAt) / 0.26f;
			float r = 2f + 9f*PixelCanvas.easeOut(ph);
			for (int i = 0; i < 28; i++) {
				int col = ph < 0.5f ? 0xEC343C : 0x961222;       // 由红转暗红
				double a = i*2*Math.PI/28.0;
				f.plot(ec.x + r*(float)Math.cos(a), ec.y + r*0.85f*(float)Math.sin(a), col, 1f-ph);
			}
			if (ph < 0.3f) for (int k=-2;k<=2;k++){ f.plot(ec.x+k, ec.y, 0xFFF6F0); f.plot(ec.x, ec.y+k, 0xFFF6F0); }   // 中心白十字
		}
		// 重血
		blood(f, ec.x, ec.y, (t - popAt - 0.06f)/0.56f, 14, 5, 1.6f, 26f);
	}

	/** 钩刃月弧：绕目标从 -110° 扫到 +140°，半径渐收。 */
	private void hook(PixelCanvas f, float prog, float fade) {
		// Thickness shrinks from 2.2 px as fade eases to 1, and the hook is skipped once it drops
		// below 0.25 px.
		float th = 2.2f * (1f - PixelCanvas.easeOut(fade)); if (th < 0.25f) return;
		float a0 = (float)Math.atan2(dy, dx);
		int seg = 60;
		// 61 points sweep 250° around a centre offset by (dx, −1) from the target. The path is an
		// ellipse stretched 1.05 horizontally and 0.9 vertically, with its radius tightening from
		// 7.5 to 4.5 px.
		for (int i = 0; i <= seg; i++) {
			float s = i/(float)seg; if (s > prog) break;
			float a = a0 + (float)Math.toRadians(-110 + 250 * s);  // -110° → +140°
			float r = 7.5f - 3f*s;                          // 半径 7.5 → 4.5
			float ca = (float)Math.cos(a), sa = (float)Math.sin(a);
			float x = ec.x + dx + r*ca*1.05f, y = ec.y - 1 + r*sa*0.9f;   // 弧心偏向 +dx
			// Width reaches 0 at s ≈ 0.87 and stays there, because min caps the angle at π, so the
			// tail is a bare white line. Red and dark pixels are stacked outward along the radius.
			float w = (float)Math.pow(Math.sin(Math.min(1f,s*1.15f)*Math.PI), 0.9) * th;
			f.plot(x, y, 0xFFF6F0);
			if (w>0.7f) f.plot(x+ca, y+sa, 0xEC343C, Math.min(1f,w));
			if (w>1.5f) f.plot(x+2f*ca, y+2f*sa, 0x961222, 0.8f);
		}
	}

	/** 地上血迹相对目标中心的偏移 */
	private static final float[][] STAINS = {{-4f,7f},{3f,8f},{-1f,9f},{6f,6f}};
	/** 地上血迹（back 层），a 为透明度。 */
	private void stains(PixelCanvas f, float a) {
		if (f == null || a <= 0f) return;
		for (float[] s : STAINS) {
			// Each stain is a dark red pixel with a darker one to its right at 0.7 of the alpha.
			f.plot(ec.x + s[0], ec.y + s[1], 0x961222, a);
			f.plot(ec.x + s[0]+1, ec.y + s[1], 0x500814, a*0.7f);
		}
	}

	/** 吸入：STAINS 各点与外圈 8 点随 p 收向目标中心。 */
	private void suck(PixelCanvas f, float p) {
		// The 4 stain offsets come first, then 8 ring points at 45° steps, turned by 0.3 rad, on
		// an 11 × 9 px ellipse. Each point moves linearly to the target centre as p goes to 1,
		// with a trail pixel 8% further out.
		for (int k = 0; k < STAINS.length + 8; k++) {
			float ox, oy;
			if (k < STAINS.length) { ox = STAINS[k][0]; oy = STAINS[k][1]; }
			else { double a = (k-STAINS.length)*Math.PI/4.0 + 0.3; ox = 11f*(float)Math.cos(a); oy = 9f*(float)Math.sin(a); }   // 外圈点
			float tx = ec.x + ox*(1f-p), ty = ec.y + oy*(1f-p);   // 拉向目标中心
			f.plot(tx, ty, 0xEC343C);
			f.plot(tx + ox*0.08f, ty + oy*0.08f, 0x961222, 0.7f);   // 拖尾
		}
	}

}
