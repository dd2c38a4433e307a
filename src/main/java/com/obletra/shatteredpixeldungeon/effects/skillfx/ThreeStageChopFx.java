/*
 * Plays a three-beat chop animation on a square pixel canvas centred midway between hero and
 * enemy, drawing on a front and a back layer. step() advances the timeline: it fires each beat at
 * T1, T2 and T3, passing the beat index to onHit, nudges the hero sprite toward the enemy around
 * each beat, and at DONE puts the hero back and calls onDone. render(t) draws everything from the
 * time alone plus the enemy centre and outline captured at the latest beat. If the effect ends
 * early, onEnd() still fires the remaining beats and the finishing step, so each beat and onDone
 * run exactly once.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

/**
 * 三段斩：三拍命中（hit 回调传入段号 0..2），之后英雄复位并调用收尾回调。
 */
public class ThreeStageChopFx extends SkillFx {

	/* 秒——三拍命中时刻、逻辑收尾、淡出起点与总时长 */
	public static final float T1    = 0.22f;
	public static final float T2    = 0.38f;
	public static final float T3    = 0.64f;
	public static final float DONE  = 0.9f;
	public static final float END   = 1.1f;
	public static final float TOTAL = 1.4f;

	public interface HitCallback { void hit( int beat ); }

	/**
	 * Indexed by beat number, so hitsDone and the drop setup can look up a beat's start time
	 * directly.
	 */
	private static final float[] BEATS = { T1, T2, T3 };

	private static final int WHT = 0xFFF6F0, CR = 0xDC1424, CR2 = 0x820818, CRL = 0xFF786E;
	private static final int DRK = 0x08040A, BLD = 0x960A16;

	private static final int SIZE = 112;

	private final Char hero, enemy;
	private final HitCallback onHit;
	private final Callback onDone;

	private final float heroBaseX, heroBaseY;   /* 英雄精灵原位:折跳后复位用 */
	private final float dx, dy;                 /* 英雄→敌的单位向量(折跳方向) */
	private PointF ec;                          /* 敌中心快照:每拍命中前刷新 */
	private final float mx, my;                 /* 英雄与敌的中点:画布中心 */

	private int hitsDone = 0;
	private boolean done = false;
	private SpriteMask enemyMask;
	private float enemyX, enemyY;               /* 取轮廓时的敌精灵位置 */

	private final float[][] drops;
	private final float[][] stains;

	public ThreeStageChopFx( Char hero, Char enemy, HitCallback onHit, Callback onDone ) {
		super( SIZE, SIZE, true );
		this.hero = hero;
		this.enemy = enemy;
		this.onHit = onHit;
		this.onDone = onDone;

		heroBaseX = hero.sprite.x;
		heroBaseY = hero.sprite.y;
		PointF hc = hero.sprite.center();
		ec = enemy.sprite.center();
		float vx = ec.x - hc.x, vy = ec.y - hc.y;
		// The max(1, …) stops a divide by zero when both centres coincide. For example, hero at
		// (0,0) and enemy at (16,0) give len 16 and a unit direction (1,0).
		float len = (float)Math.max( 1, Math.hypot( vx, vy ) );
		dx = vx / len; dy = vy / len;
		mx = (hc.x + ec.x) / 2f; my = (hc.y + ec.y) / 2f;
		// The back layer copies the front's origin so both layers line up over the same midpoint.
		front.origin( mx - SIZE / 2f, my - SIZE / 2f );
		back.origin( front.ox, front.oy );

		drops = new float[36][];
		for (int i = 0; i < drops.length; i++) {
			// Drops 0–5 belong to beat 0, 6–11 to beat 1, and the remaining 24 to beat 2.
			int beat = i < 6 ? 0 : (i < 12 ? 1 : 2);   /* 前两斩各 6 滴 · 第三斩更多更急 */
			float spd = beat == 2 ? 70f : 40f;
			float spread = beat == 2 ? 1.5f : 1.2f;
			float life = beat == 2 ? 0.6f : 0.35f;
			// Each drop holds a start time (beat time plus up to 0.04·hash), a signed sideways
			// factor, a launch speed and a lifetime, all fixed per index so every frame draws the
			// same drops.
			drops[i] = new float[]{ BEATS[beat] + 0.04f * PixelCanvas.hash( i, 1 ),
					(PixelCanvas.hash( i, 2 ) * 2 - 1) * spread,
					spd * (0.5f + 0.5f * PixelCanvas.hash( i, 3 )),
					life * (0.6f + 0.4f * PixelCanvas.hash( i, 4 )) };
		}

		stains = new float[9][];
		for (int i = 0; i < stains.length; i++) {   /* 血痕:相对敌中心的横向偏移、纵向偏移、半宽 */
			stains[i] = new float[]{ PixelCanvas.hash( i, 11 ) * 22f - 11f,
					4f + 5f * PixelCanvas.hash( i, 12 ),
					PixelCanvas.hash( i, 13 ) < 0.5f ? 1f : 2f };
		}

		redraw();   /* 构造期先渲一帧 */
	}

	@Override
	protected void step( float prev, float now ) {
		/* 0.18s 起英雄攻击动画 */
		if (crossed( prev, now, 0.18f )) attackAnim( hero, enemy.pos );

		// A loop rather than an if, so one long frame that crosses several beats fires all of them
		// in order. For example, going from 0.2 to 0.4 fires beats 0 and 1. The hitsDone < 3 check
		// keeps BEATS in bounds.
		while (hitsDone < 3 && now >= BEATS[hitsDone]) {
			beat( hitsDone++ );
		}
		// Runs once, after all three beats have fired, because DONE is later than T3.
		if (!done && now >= DONE) finishLogic();

		// The !done guard stops the offset from overwriting the position that finishLogic just
		// restored.
		if (hero.sprite != null && !done) {   /* 每拍前后英雄沿攻击方向折跳:先猛出 3px,再回 1px */
			float l = 0f;
			for (float b : BEATS) {
				// Around T1 = 0.22, the offset is 3 from 0.18 to 0.25, 1 from 0.25 to 0.30, and 0
				// otherwise.
				if (now >= b - 0.04f && now < b + 0.08f) l = now < b + 0.03f ? 3f : 1f;
			}
			// Rounding keeps the sprite on whole pixels. With direction (1,0), a 3px lunge moves
			// it exactly 3px right.
			hero.sprite.x = heroBaseX + Math.round( l * dx );
			hero.sprite.y = heroBaseY + Math.round( l * dy );
		}
	}

	/**
	 * If the enemy sprite is gone, the last centre and outline stay in use, so the visuals stay
	 * where the previous beat hit.
	 */
	private void beat( int i ) {
		if (enemy.sprite != null) {
			ec = enemy.sprite.center();
			enemyMask = SpriteMask.of( enemy.sprite );   /* 每拍重取敌中心与轮廓 */
			enemyX = enemy.sprite.x; enemyY = enemy.sprite.y;
		}
		/* 末斩震得更重更久 */
		PixelScene.shake( i == 2 ? 2f : 1f, i == 2 ? 0.16f : 0.04f );
		// Called after the shake, with beat indices 0, 1 and 2 in that order.
		if (onHit != null) onHit.hit( i );
	}

	private void finishLogic() {
		done = true;
		if (hero.sprite != null) {   /* 英雄精灵复位到原位 */
			hero.sprite.x = heroBaseX;
			hero.sprite.y = heroBaseY;
		}
		if (onDone != null) onDone.call();
	}

	@Override
	protected void onEnd() {
		while (hitsDone < 3) beat( hitsDone++ );
		if (!done) finishLogic();   /* 提前结束时补齐未出的拍与收尾 */
	}

	@Override
	protected boolean finished( float t ) {
		return t >= TOTAL;
	}

	@Override
	protected void render( float t ) {
		PixelCanvas f = front, g = back;
		float ex = ec.x, ey = ec.y;   /* 统一以快照的敌中心渲染 */

		/* 暗幕：渐入,END 后 0.3s 淡出 */
		float dark = PixelCanvas.clamp( t / 0.15f )
				* (1f - PixelCanvas.clamp( (t - END) / 0.3f )) * 0.5f;
		// The dim starts at 0, reaches 0.5 by t = 0.15, and falls back to 0 between END and
		// END+0.3, which is exactly TOTAL.
		screenDim( DRK ).ellipse( mx + 3f*dx, my, 1f, 0f, 1.4f, 10f, 26f ).dim = dark;

		/* 血痕：第三斩后在后层横向溅开,END 后淡去 */
		if (t >= T3 + 0.06f) {
			// p grows over 0.2s and scales each stain's sideways offset, so the stains slide out
			// from the enemy centre.
			float p = PixelCanvas.easeOut( (t - T3 - 0.06f) / 0.2f );
			float fade = 1f - PixelCanvas.clamp( (t - END - 0.1f) / 0.3f );
			for (float[] s : stains) {
				// Each stain is a horizontal run of 3 or 5 pixels, since its half-width is 1 or 2.
				for (int k = (int)-s[2]; k <= s[2]; k++) {
					g.plot( ex + s[0]*p + k, ey + s[1], BLD, 0.8f*fade );
				}
			}
		}

		/* 敌轮廓：每拍命中时白闪,第三斩后残留渐淡的红晕 */
		if (enemyMask != null) {
			// Each white flash covers the enemy outline for 0.05s after a beat, or 0.06s after the
			// last one.
			if (t >= T1 && t < T1+0.05f || t >= T2 && t < T2+0.05f || t >= T3 && t < T3+0.06f) {
				enemyMask.fill( f, enemyX, enemyY, WHT, 1f );
			} else if (t >= T3+0.06f && t < END && enemy.sprite != null && enemy.isAlive()) {
				SpriteMask m = SpriteMask.of( enemy.sprite );   /* 红晕跟随敌精灵当前位置 */
				// The alpha falls from 0.25 at T3+0.06 to 0 at END, because that span is exactly
				// 0.4s.
				if (m != null) m.fill( f, enemy.sprite.x, enemy.sprite.y, CR,
						0.25f * (1f - PixelCanvas.clamp( (t - T3 - 0.06f) / 0.4f )) );
			}
		}

		/* 两道交叉斜斩,第三斩前蓄出十字白光 */
		if (t >= T1 && t < T3) slash( f, ex-7, ey-7, ex+7, ey+7, PixelCanvas.clamp( (t-T1) / 0.07f ) );
		// Both diagonal strokes stay on screen until T3 and grow to full length over 0.07s.
		if (t >= T2 && t < T3) slash( f, ex+7, ey-7, ex-7, ey+7, PixelCanvas.clamp( (t-T2) / 0.07f ) );
		if (t >= T3-0.06f && t < T3) {
			// p runs from 0 up toward 1 over the 0.06s before T3. Because p < 1 in this window, r
			// is at most 2.
			float p = (t - T3 + 0.06f) / 0.06f;
			int r = (int)(3*p);
			for (int d = -r; d <= r; d++) {
				f.plot( ex + d, ey, WHT, p );
				f.plot( ex, ey + d, WHT, p );
			}
		}

		/* 终斩横扫：白芯红边横线拉长后淡去,外圈十个红点扩散 */
		if (t >= T3 && t < 1f) {
			// p reaches 1 at T3+0.36 = 1.0, which matches the t < 1 limit.
			float p = PixelCanvas.clamp( (t - T3) / 0.36f );
			// The line grows from 6 to 18 px half-length during the first third of p, about 0.12s.
			float L = 6 + 12*PixelCanvas.easeOut( Math.min( 1f, p*3 ) );
			for (int d = (int)-L; d <= L; d++) {
				// Brightness falls toward the ends. At d = ±L it is 1/(L+1) of the centre value.
				float a = (1f - Math.abs( d ) / (L+1)) * (1f - p);
				f.plot( ex + d, ey, WHT, a );
				f.plot( ex + d, ey-1, CR, a*0.9f );
				f.plot( ex + d, ey+1, CR, a*0.9f );
			}
			for (int k = 0; k < 10; k++) {
				double ang = k/10.0*Math.PI*2 + 0.3;
				float r = 5 + 10*PixelCanvas.easeOut( p );
				f.plot( ex + (float)Math.cos( ang )*r, ey + (float)Math.sin( ang )*r*0.8f, CR, 1f - p );
			}
		}

		/* 碎裂：两道斜斩缝先白闪 0.04s,再向两侧分开成碎段 */
		if (t >= T3 && t < T3+0.24f) {
			float p = PixelCanvas.clamp( (t - T3) / 0.24f );
			float off = 3.5f * PixelCanvas.easeOut( p );
			boolean white = t < T3+0.04f;
			for (int sgn = -1; sgn <= 1; sgn += 2) {   /* ±1:两条对角线 */
				// This is the unit normal of the current diagonal. For sgn = 1 the line runs along
				// (1,1), so the normal is about (-0.707, 0.707).
				float nx = -sgn / 1.414f, ny = 1f / 1.414f;
				for (int side : (white ? new int[]{0} : new int[]{1,-1})) {
					for (int d = -8; d <= 8; d++) {
						// d+8 runs from 0 to 16, giving segments 0–5 of three cells each.
						int seg = (d + 8) / 3;
						if (!white && (d+8) % 3 == 2 && p > 0.15f) continue;   /* 每三格空一格,切成碎段 */
						// Both halves move off by off, and odd-numbered segments drift another
						// 1.5·p, so the pieces separate unevenly.
						float fly = off * side + seg % 2 * p * 1.5f * side;
						float x = ex + d + nx*fly;
						float y = ey + d*sgn + ny*fly;
						if (white) {
							f.plot( x, y, WHT );
							f.plot( x+1, y, WHT, 0.8f );
						} else {
							f.plot( x, y, p < 0.4f ? CRL : CR, 1f - p );
							if (p < 0.5f) f.plot( x + nx*side, y + ny*side, WHT, (1f-p)*0.8f );
						}
					}
				}
			}
		}

		/* 血滴：自各拍起从敌中心抛出,受重力下落 */
		for (float[] d : drops) {
			// A drop is drawn only while 0 ≤ dt < its lifetime, and its alpha k fades linearly to
			// 0.
			float dt = t - d[0];
			if (dt < 0 || dt >= d[3]) continue;
			float k = 1f - dt/d[3];
			float x = ex + d[1]*d[2]*dt*1.4f;
			// The rise is linear and the fall is quadratic. With speed 40 and dt 0.2, the drop
			// rises 9.6 and falls 6.4, ending 3.2 px above the centre.
			float y = ey - d[2]*dt*1.2f + 160*dt*dt;
			f.plot( x, y, CR, k );
			f.plot( x, y+1, CR2, k*0.7f );
		}

	}

	/**
	 * 刀光：从 a 向 b 按进度延伸,推进中的前端为白芯红边,其后为红刃带暗影。
	 */
	private static void slash( PixelCanvas c, float ax, float ay, float bx, float by, float p ) {
		// Forty samples along a stroke that is at most about 20 px long leave no gaps between
		// pixels.
		final int n = 40;
		float e = PixelCanvas.easeOut( p );
		for (int i = 0; i <= (int)(n*e); i++) {
			float s = (float)i/n;
			float x = ax + (bx-ax)*s, y = ay + (by-ay)*s;
			// While p < 1, the last quarter of the drawn length is the bright head. Once p reaches
			// 1, the whole blade is drawn red.
			if (e - s < 0.25f && p < 1f) {
				c.plot( x, y, WHT );
				c.plot( x+1, y, CR, 0.8f );
				c.plot( x-1, y, CR, 0.8f );
			} else {
				c.plot( x, y, CR );
				c.plot( x, y+1, CR2, 0.7f );
			}
		}
	}
}
