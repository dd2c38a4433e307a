/*
 * Plays a short scripted strike: a contracting pixel heart sight marks the enemy, the hero lunges
 * a few pixels along the attack line, the enemy flashes, and the heart breaks into shards flying
 * along that line. step fires the attack animation, the onStrike and onDone callbacks and the
 * lunge at fixed times, while render draws everything for the given time. strike snapshots the
 * enemy's center, mask and position, so later frames replay them even if the enemy moves.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

/**
 * 瞄心特写：在目标身上显出收拢的像素心形准星，命中瞬间目标闪白后转红，
 * 随后心形碎成碎片沿攻击方向飞散。
 * <p>
 * 时间轴：
 *   0.18 英雄出招动画，开始向目标前冲
 *   0.26 命中：快照目标遮罩，小幅震屏，回调 onStrike
 *   0.32 心形消失，碎片飞散
 *   0.58 英雄回弹，屏幕暗化开始退去
 *   0.76 英雄归位，回调 onDone
 *   0.92 结束
 */
public class AimHeartFx extends SkillFx {

	public static final float LOCK1   = 0.18f;   // 出招动画、开始前冲
	public static final float STRIKE  = 0.26f;   // 命中逻辑点
	public static final float STOP    = 0.32f;   // 心形消失、碎片起飞
	public static final float BURST   = 0.58f;   // 英雄回弹、暗化退去
	public static final float DONE    = 0.76f;
	public static final float TOTAL   = 0.92f;

	private static final int RED = 0xE82830;
	private static final int RED2 = 0xA81224;
	private static final int DRED = 0x5C0818;
	private static final int BLK = 0x0E060C;
	private static final int WHT = 0xFFFAF0;

	// X=心形像素 .=空
	private static final String[] HEART = {
			".XX.XX.",
			"X..X..X",
			"X.....X",
			".X...X.",
			"..X.X..",
			"...X..."
	};

	private static final int SIZE = 112;

	private final Char hero, enemy;
	private final Callback onStrike, onDone;

	private final float dx, dy, nx, ny;      // 单位朝向向量 + 法线
	private final float heroBaseX, heroBaseY;

	private PointF ec;                       // 目标中心

	private boolean struck = false, done = false;

	// 碎片：26 片（沿轴速度 / 横向速度 / 竖向初速 / 色 / 寿命）
	private final float[][] parts = new float[26][];

	public AimHeartFx(Char hero, Char enemy, Callback onStrike, Callback onDone) {
		super(SIZE, SIZE, false);
		this.hero = hero;
		this.enemy = enemy;
		this.onStrike = onStrike;
		this.onDone = onDone;

		PointF hc = hero.sprite.center();
		ec = enemy.sprite.center();
		float vx = ec.x - hc.x, vy = ec.y - hc.y;
		// Clamping the distance to at least 1 avoids dividing by zero when both centers coincide;
		// e.g. an offset of (3, 4) gives d 5, direction (0.6, 0.8) and normal (-0.8, 0.6).
		float d = (float) Math.max(1, Math.hypot(vx, vy));
		dx = vx/d; dy = vy/d; nx = -dy; ny = dx;
		heroBaseX = hero.sprite.x;
		heroBaseY = hero.sprite.y;
		// Centers the SIZE×SIZE canvas on the midpoint between hero and enemy.
		front.origin((hc.x + ec.x)/2f - SIZE/2f, (hc.y + ec.y)/2f - SIZE/2f);

		for (int i = 0; i < parts.length; i++){
			// Shard data comes from index hashes, so every run produces the same spray; ax is the
			// shard's angle from the attack axis, split into along-axis and sideways speed.
			float ax = (PixelCanvas.hash(i,1)+PixelCanvas.hash(i,2)+PixelCanvas.hash(i,3)-1.5f) * 0.9f;
			float sp = 25 + 60f*PixelCanvas.hash(i,4);
			int[] cs = {RED, RED2, DRED, DRED};
			parts[i] = new float[]{
					(float)Math.cos(ax)*sp, (float)Math.sin(ax)*sp,
					-20f*PixelCanvas.hash(i,5), cs[(int)(PixelCanvas.hash(i,6)*4)], 0.15f+0.15f*PixelCanvas.hash(i,7)
			};
		}

		redraw();
	}

	@Override
	protected void step(float prev, float now) {
		if (crossed(prev,now,LOCK1)) attackAnim(hero, enemy.pos); // 出招动画
		// Flags, not exact timestamps, gate strike and finishLogic, so each fires once even if a
		// frame jumps past its time.
		if (!struck && now >= STRIKE) strike();
		if (!done && now >= DONE) finishLogic();

		// 英雄前冲：LOCK1 起冲 3 像素，BURST 后弹回原位
		if (hero.sprite != null && !done) {
			float lag = 0;
			// The lunge eases out to 3 pixels over 0.08 s after LOCK1, then eases back over 0.15 s
			// after BURST; rounding keeps the sprite on whole pixels.
			if (now >= LOCK1 && now < BURST)  lag = 3f * PixelCanvas.easeOut((now-LOCK1)/0.08f);
			else if (now >= BURST)        lag = 3f * (1f - PixelCanvas.easeOut((now-BURST)/0.15f));
			hero.sprite.x = heroBaseX + Math.round(lag*dx);
			hero.sprite.y = heroBaseY + Math.round(lag*dy);
		}
	}

	private void strike() {
		struck = true;
		if (enemy.sprite != null){
			ec = enemy.sprite.center();
			// 击点快照：目标之后位移/消失也不影响遮罩与碎片的回放
			enemyMask = SpriteMask.of(enemy.sprite);
			enemyX = enemy.sprite.x; enemyY = enemy.sprite.y;
		}
		PixelScene.shake(1, 0.06f);                          // 小幅震屏
		if (onStrike != null) onStrike.call();
	}

	private void finishLogic(){
		done = true;
		if (hero.sprite != null){ hero.sprite.x = heroBaseX; hero.sprite.y = heroBaseY; }
		if (onDone != null) onDone.call();
	}

	// 提前结束时也补完命中与结算
	@Override
	protected void onEnd() {
		if (!struck) strike();
		if (!done) finishLogic();
	}

	@Override
	protected boolean finished(float t) {
		return t >= TOTAL;
	}

	private float enemyX, enemyY;      // strike 快照：遮罩锚点
	private SpriteMask enemyMask;

	@Override
	protected void render(float t) {
		PixelCanvas c = front;
		PointF hc = hero.sprite != null ? hero.sprite.center() : ec;
		float mx = (hc.x + dx*4 + ec.x)/2f, my = (hc.y + dy*4 + ec.y)/2f;

		// 沿攻击方向的椭圆形屏幕暗化，BURST 后退去
		float dim = 0.45f * PixelCanvas.clamp(t/0.15f) * (1f - PixelCanvas.clamp((t-BURST)/0.18f));
		// Dimming ramps in over the first 0.15 s and fades out over 0.18 s after BURST; e.g. at t
		// 0.075 it is 0.45 × 0.5 = 0.225.
		screenDim(BLK).ellipse(mx, my, dx, dy, 1.6f, 14, 36).dim = dim;

		// 目标遮罩：命中后先闪白，再转半透红色直到 0.44
		if (enemyMask != null) {
			if (t >= STRIKE && t < STOP) enemyMask.fill(c, enemyX, enemyY, WHT, 1f);
			else if (t >= STOP && t < 0.44f) enemyMask.fill(c, enemyX, enemyY, RED, 0.55f);
		}

		// 心形准星：由大收拢到原尺寸，出招前闪白，带暗色投影与四向刻线
		if (t < STOP) {
			// safe is the spacing between heart pixels, 1 + 1.2·(1 − easeOut(f)), which shrinks as
			// f climbs over the first 0.14 s; a reaches full opacity by t 0.07.
			float f = PixelCanvas.clamp(t/0.14f), safe = 1f + 1.2f*(1f-PixelCanvas.easeOut(f));
			float rezz = (t >= 0.12f && t < LOCK1)?1f:0f, a = PixelCanvas.clamp(f*2f);
			for (int j = 0; j < HEART.length; j++)
				for (int i = 0; i < HEART[j].length(); i++)
					if (HEART[j].charAt(i) == 'X'){
						// The offsets of 3 and 2.5 center the 7×6 heart grid on the enemy center.
						float px = ec.x + (i-3)*safe, py = ec.y - 1 + (j-2.5f)*safe;
						c.plot(px+1, py+1, BLK, a*0.7f);
						c.plot(px, py, rezz>0 ? WHT : RED, a);
					}
			for (int d = 6; d <= 7; d++){            // 四向准星刻线
				c.plot(ec.x - d*safe*1f +1, ec.y-1, RED, a*0.8f);
				c.plot(ec.x + d*safe*1f -1, ec.y-1, RED, a*0.8f);
				c.plot(ec.x, ec.y-1 - d*safe*0.9f, RED, a*0.8f);
				c.plot(ec.x, ec.y + d*safe*0.7f, RED, a*0.8f);
			}
		}

		// 碎片沿攻击方向飞散，带重力下坠
		if (t >= STOP) {
			float dt = t - STOP;
			for (float[] p : parts){
				float life = p[4];
				if (dt > life) continue;
				float k = 1f - dt/life, prog = dt/life;
				// 沿轴先快后慢
				float dist = (4f + p[0]*dt*(1f-0.6f*prog));
				float off  = p[1]*dt;
				float px = ec.x + dx*dist + nx*off;
				float py = ec.y + dy*dist + ny*off + p[2]*dt + 60*dt*dt;
				int cc = (int)p[3];
				c.plot(px, py, cc, Math.min(1f, k*1.5f));
				if (k > 0.6f) c.plot(px - dx, py - dy, cc, k*0.6f);
			}
			// 中心四角碎块向外散开并淡出
			float e = dt/0.26f;
			// The corner blocks spread for 0.26 s after STOP, fading linearly and switching to
			// RED2 past 60% of that time.
			if (e < 1f){
				int[][] shard = {{-1,-1},{1,-1},{-1,1},{1,1}};
				float[][] velC = {{-28,-34},{30,-30},{-26,22},{28,26}};
				for (int i = 0; i < 4; i++){
					float cx = ec.x+shard[i][0]*2 + velC[i][0]*PixelCanvas.easeOut(e)*0.35f;
					float cy = ec.y-1+shard[i][1]*2 + velC[i][1]*PixelCanvas.easeOut(e)*0.35f;
					int cc = e < 0.6f ? RED : RED2;
					c.plot(cx, cy, cc, 1f-e);
					c.plot(cx+shard[i][0], cy, cc, 1f-e);
					c.plot(cx, cy+shard[i][1], cc, 1f-e);
				}
			}
		}
	}
}
