/*
 * Draws a rope that flies from the hero to the enemy, wraps it, and holds it until told to let go,
 * on a canvas kept centred on the hero. Before ARRIVE the rope tip travels on an arc. At ARRIVE,
 * step() shakes the screen, captures the enemy outline and calls onArrive. The coils then finish
 * wrapping by WRAP. After that, pulse() adds a short squeeze, and release(), which step() also
 * calls on its own when the enemy dies or loses its sprite, starts a REL-second retraction that
 * ends the effect. The enemy centre is tracked only while the enemy is alive, so the rope stays at
 * the last known spot.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

/**
 * 绞紧：绳索从英雄飞向敌人并缠绕,之后可脉动勒紧,释放时收回。
 */
public class TightenFx extends SkillFx {

	/* 秒——绳尖到达、缠绕完成、收回时长 */
	public static final float ARRIVE    = 0.23f;
	/**
	 * WRAP also serves as the starting time for effects created already bound.
	 */
	public static final float WRAP      = 0.37f;
	public static final float REL       = 0.35f;

	private static final int WHT = 0xFFFAEC, LD = 0x3A2018, LM = 0x804C2E,
			LH = 0xC48854, LHH = 0xECC48C;
	private static final int RED = 0xE62828;

	private final Char hero, enemy;
	private final Callback onArrive;
	private final int size;
	private boolean arrived = false;
	/**
	 * Sits far in the past, so squeeze() returns 0 until the first pulse().
	 */
	private float pulseT = -9f;
	/**
	 * A negative value means no release has started. Otherwise it holds the time the release
	 * began.
	 */
	private float releaseT = -1f;
	private float lastEX, lastEY;   /* 敌中心快照:敌死后停在最后位置 */
	private SpriteMask enemyMask;   /* 绳尖到达时取一次的敌轮廓 */

	public TightenFx( Char hero, Char enemy, int reach, Callback onArrive ) {
		this( hero, enemy, reach, onArrive, false );
	}

	/** bound=已缠住:直接从缠绕完成时刻开始,不再调用 onArrive */
	public TightenFx( Char hero, Char enemy, int reach, Callback onArrive, boolean bound ) {
		super( sizeFor( reach ), sizeFor( reach ), true );
		size = sizeFor( reach );
		this.hero = hero;
		this.enemy = enemy;
		this.onArrive = onArrive;
		// Jumping the clock to WRAP shows the coils fully wrapped at once. Setting arrived means
		// onArrive is never called, not even from onEnd.
		if (bound) { time = WRAP; arrived = true; }
		PointF ec = enemy.sprite.center();
		lastEX = ec.x; lastEY = ec.y;
		place();
		redraw();   /* 构造期先渲一帧 */
	}

	private static int sizeFor( int reach ) {
		// Reach 0 and reach 1 both give 2 tiles. Reach 3 gives 4 tiles. The tile count is doubled
		// and 48 px of margin is added, so the canvas covers the reach on every side of the hero.
		return (Math.max( 2, reach + 1 ) * DungeonTilemap.SIZE) * 2 + 48;
	}

	/* 画布以英雄中心为中心 */
	private void place() {
		// Without a hero sprite the canvas keeps its previous origin.
		if (hero.sprite == null) return;
		PointF hc = hero.sprite.center();
		front.origin( hc.x - size/2f, hc.y - size/2f );
		back.origin( front.ox, front.oy );
	}

	/** 勒紧一次:释放前触发挤压脉冲与轻震 */
	public void pulse() { if (releaseT < 0) { pulseT = time; PixelScene.shake( 1f, 0.06f ); } }

	/** 开始收回绳索 */
	public void release() { if (releaseT < 0) releaseT = time; }
	public boolean releasing() { return releaseT >= 0; }

	private float squeeze( float t ) {
		// Zero at pulseT and at pulseT+0.18. For example, at pulseT+0.045 it returns 0.5.
		float d = Math.abs( t - pulseT - 0.09f );  /* 以 pulseT+0.09 为峰、半宽 0.09s 的三角脉冲 */
		return Math.max( 0f, 1f - d / 0.09f );
	}

	@Override
	protected void step( float prev, float now ) {
		if (!arrived && now >= ARRIVE) {
			arrived = true;
			PixelScene.shake( 1f, 0.05f );
			if (enemy.sprite != null) enemyMask = SpriteMask.of( enemy.sprite );
			if (onArrive != null) onArrive.call();
		}
		// Re-centred every step so the canvas follows the hero as it moves.
		place();
		if (enemy.sprite != null && enemy.isAlive()) {
			PointF ec = enemy.sprite.center();
			lastEX = ec.x; lastEY = ec.y;
		} else if (releaseT < 0 && arrived) release();   /* 敌已死或无精灵:收回绳索 */
	}

	@Override
	protected void onEnd() { if (!arrived) { arrived = true; if (onArrive != null) onArrive.call(); } }   /* 提前结束时补调到达回调 */

	@Override
	protected boolean finished( float t ) {
		if (hero.sprite == null) return true;   /* 英雄精灵消失时立即结束 */
		// Always false until release() has recorded a time.
		return releaseT >= 0 && t - releaseT >= REL;
	}

	@Override
	public void update() {
		/* 敌或英雄精灵不可见时隐藏 */
		boolean vis = enemy.sprite != null && ((CharSprite)enemy.sprite).visible && hero.sprite != null;
		shown( vis );
		super.update();
	}

	@Override
	protected void render( float t ) {
		PixelCanvas f = front, g = back;
		PointF hc = hero.sprite.center();
		float ex = lastEX, ey = lastEY;

		float vx = ex - hc.x, vy = ey - hc.y;
		float len = (float)Math.max( 1, Math.hypot( vx, vy ) );
		float dx = vx / len, dy = vy / len;
		float nx = -dy, ny = dx;
		/* 绳起点在英雄手边,终点停在敌中心前方 */
		float hx = hc.x + 4f*dx + 1f, hy = hc.y - 1f + 3f*dy;
		// The rope ends 6px short of the enemy centre along the hero–enemy direction.
		float endX = ex - 6f*dx, endY = ey + 1f - 3f*dy;
		float sq = squeeze( t );
		float rel = releaseT >= 0 ? PixelCanvas.clamp( (t - releaseT) / REL ) : 0f;

		/* 缠绕后半圈:画在后层 */
		if (t >= ARRIVE) {
			float prog = PixelCanvas.clamp( (t - ARRIVE) / (WRAP - ARRIVE) );
			// The back half of the coils is drawn first so the rope and the front half appear on
			// top of it.
			coils( g, ex, ey, false, 1f - rel, PixelCanvas.easeOut( rel ), prog, sq );
		}

		if (t < ARRIVE) {
			/* 飞出：绳尖沿上拱弧线飞向敌人 */
			float p = PixelCanvas.clamp( t / ARRIVE );
			float tx = hx + (endX - hx)*PixelCanvas.easeOut( p );
			float ty = hy + (endY - hy)*p - 10f*(float)Math.sin( Math.PI*p );
			rope( f, hx, hy, tx, ty, -2f, 3f*(1f - p), p*12f, 1f );
			f.plot( tx, ty, LH );
			f.plot( tx + dx, ty + dy, WHT, 0.7f );
		} else if (releaseT < 0) {
			/* 拉住：下垂渐收,缠绕后轻颤;勒紧时绷直 */
			float sag = t >= WRAP ? 1.5f * (1f - sq) : 2.0f * (1f - (t - ARRIVE) / (WRAP - ARRIVE));
			float wob = t >= WRAP ? 0.6f * (float)Math.sin( t*1000/45 ) * (1f - sq) : 0f;
			rope( f, hx, hy, endX, endY, sag + wob, 0f, 0f, 1f );
			/* 勒紧时沿绳流动的亮点 */
			if (sq > 0.4f) for (int i = 0; i < 30; i += 6) {
				// Five dots, at 0, 0.2, 0.4, 0.6 and 0.8 of the rope, drift at 2.5 rope lengths
				// per second and wrap round at the end.
				float s = (i/30f + t*2.5f) % 1f;
				f.plot( hx + (endX-hx)*s, hy + (endY-hy)*s, WHT, sq*0.8f );
			}
		} else {
			/* 收回：绳尖带波动与下垂飞回英雄 */
			float p = PixelCanvas.easeOut( rel );
			float tx = endX + (hx - endX)*p;
			float ty = endY + (hy - endY)*p + 3f*(float)Math.sin( Math.PI*p );
			rope( f, hx, hy, tx, ty, 5f*(1f - p) + 2f, 2f*(1f - p), t*25f, 1f );
		}

		/* 到达瞬间敌轮廓白闪 */
		if (enemyMask != null && t >= ARRIVE && t < ARRIVE+0.06f && enemy.sprite != null) {
			enemyMask.fill( f, enemy.sprite.x, enemy.sprite.y, WHT, 1f );
		}

		/* 勒紧时敌轮廓泛红 */
		if (sq > 0.2f && releaseT < 0 && enemy.sprite != null) {
			SpriteMask m = SpriteMask.of( enemy.sprite );
			if (m != null) m.fill( f, enemy.sprite.x, enemy.sprite.y, RED, 0.35f*sq );
		}

		/* 缠绕前半圈:画在前层 */
		if (t >= ARRIVE) {
			float prog = PixelCanvas.clamp( (t - ARRIVE) / (WRAP - ARRIVE) );
			coils( f, ex, ey, true, 1f - rel, PixelCanvas.easeOut( rel ), prog, sq );
		}

		/* 到达时绳尖处八向迸散的光点 */
		if (t >= ARRIVE && t < 0.39f) {
			// This window is 0.16s long, matching the 0.39 cutoff.
			float p = PixelCanvas.clamp( (t - ARRIVE) / 0.16f );
			float cx = endX - dx, cy = endY - 4f;
			for (int k = 0; k < 8; k++) {
				double ang = Math.toRadians( k*45 + 22 );
				float d = 2f + 7f*PixelCanvas.easeOut( p );
				f.plot( cx + (float)Math.cos( ang )*d, cy + (float)Math.sin( ang )*d, WHT, 1f - p );
				f.plot( cx + (float)Math.cos( ang )*(d-1), cy + (float)Math.sin( ang )*(d-1), LH, (1f - p)*0.7f );
			}
		}

		/* 勒紧时敌两侧的挤压短线 */
		if (sq > 0f && releaseT < 0) {
			for (int side = -1; side <= 1; side += 2) {
				for (int i = 0; i < 3; i++) {
					f.plot( ex + side*(9 + i), ey - 1 + i*2, WHT, sq*(1f - i*0.25f) );
				}
			}
		}
	}

	/** 绳：从 a 到 b,带抛物下垂与随 phase 移动的波动,暗底、主色与间隔高光三层。 */
	private static void rope( PixelCanvas c, float ax, float ay, float bx, float by,
							  float sag, float wave, float phase, float alpha ) {
		float dx = bx - ax, dy = by - ay;
		float L = (float)Math.max( 1, Math.hypot( dx, dy ) );
		float nx = -dy / L, ny = dx / L;
		// For example, L = 40 gives n = 62, which is 63 samples.
		int n = (int)(L * 1.5f) + 2;   /* 采样比像素更密,避免断线 */
		for (int i = 0; i <= n; i++) {
			float s = i / (float)n;
			// Multiplying by s pins the start of the rope, so the wave grows toward the tip over
			// one and a half sine periods.
			float w = wave * (float)Math.sin( Math.PI*s*3 - phase ) * s;
			// 4·s·(1-s) peaks at s = 0.5, so the rope's midpoint hangs exactly sag pixels low.
			float x = ax + dx*s + nx*w, y = ay + dy*s + ny*w + sag*4*s*(1f - s);
			c.plot( x, y+1, LD, alpha );
			c.plot( x, y, LM, alpha );
			if (i % 3 == 0) c.plot( x, y, LH, alpha*0.8f );
		}
	}

	/** 两圈椭圆缠绕:按 prog 画出角度范围,只画属于 front 一侧的半圈;spread 使其松开散去。 */
	private static void coils( PixelCanvas c, float ex, float ey, boolean front, float alpha,
							   float spread, float prog, float squeeze ) {
		// At the end of a release alpha reaches 0, so the coils disappear entirely.
		if (alpha <= 0f) return;
		int[] oys = { -2, 2 };
		for (int k = 0; k < 2; k++) {
			float rx = 6.5f - squeeze*1.2f + spread*4f;
			float ry = 2f + spread;
			float span = prog * 360f;
			// Steps of 8 degrees up to prog·360, so the wrap grows as prog goes from 0 to 1. The
			// second coil starts 40 degrees further round.
			for (int d = 0; d < span; d += 8) {
				double ang = Math.toRadians( d + k*40 );
				// Positive sine means a point below the centre in screen coordinates, and that
				// lower half is drawn on the front layer.
				boolean isFront = Math.sin( ang ) > 0;
				if (isFront != front) continue;   /* 下半圈在前,上半圈在后 */
				float x = ex + rx*(float)Math.cos( ang );
				// spread moves coil 0 up and coil 1 down by 3px per unit and widens both, so the
				// coils drift apart as they loosen.
				float y = ey + 1 + oys[k] + ry*(float)Math.sin( ang ) + spread*3*(k == 1 ? 1 : -1);
				if (front) {
					c.plot( x, y+1, LD, alpha );
					c.plot( x, y, d % 24 == 0 ? LHH : LH, alpha );
				} else {
					c.plot( x, y, LM, alpha*0.9f );
				}
			}
		}
	}
}
