/*
 * Draws the echo mutation effect: a 0.6-alpha ECHO base sprite, the spell card's projectile frame
 * as a ghost sitting above the centre line, and a flipped reflection below it built from 12
 * horizontal slices of the same frame. The constructor cuts the slices from the texture. layout
 * places the ghost and slices, widening lower slices for perspective. animate repeats the slice
 * placement each tick and adds a sideways wave and alpha flicker. With no card, or no frame for
 * its image index, only the base sprite is shown.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.RectF;

/**
 * 回声变异特效 (对应 ECHO 类型)
 * 纯粹的 SpriteMutationVFX 光子效果 + 倒影
 */
class EchoVFX extends MutationVFX {
	
	private SpriteMutationVFX baseSprite;
	private SpellCard card;
	private Image originalGhost;
	
	/**
	 * Number of horizontal slices in the reflection; each covers one twelfth of the frame's
	 * texture height.
	 */
	private static final int STRIPS = 12;
	private Image[] mirrorStrips = new Image[STRIPS];
	
	public EchoVFX(float w, float h, SpellCard card) {
		super(w, h);
		this.card = card;
		
		// 光子底图
		baseSprite = new SpriteMutationVFX(DanmakuPactBuff.MutationType.ECHO, w, h);
		baseSprite.setAlpha(0.6f);
		add(baseSprite);
		
		// 弹幕帧按 0.75f 缩放绘制
		float scaleW = 0.75f;
		float scaleH = 0.75f;
		
		// If the card or its frame is missing, neither the ghost nor any strip is built, so every
		// mirrorStrips entry stays null and later loops skip it.
		if (card != null) {
			int imgIdx = card.image();
			RectF frame = getLocalFrame(imgIdx);
			
			if (frame != null) {
				// 1. 原体幽灵
				originalGhost = new Image("fpd/png/basic_danmaku_projectiles.png");
				originalGhost.frame(frame);
				originalGhost.scale.set(scaleW, scaleH);
				add(originalGhost);
				
				// 2. 翻转条带镜像
				float stripHeightTex = frame.height() / (float)STRIPS;
				
				for (int i = 0; i < STRIPS; i++) {
					// Strip i takes texture rows from top + i*step, so strip 0 is the frame's top
					// slice and strip 11 its bottom slice.
					RectF subFrame = new RectF(
						frame.left,
						frame.top + i * stripHeightTex,
						frame.right,
						frame.top + (i + 1) * stripHeightTex
					);
					
					mirrorStrips[i] = new Image("fpd/png/basic_danmaku_projectiles.png");
					mirrorStrips[i].frame(subFrame);
					// The negative y scale flips each slice vertically; layout and animate
					// overwrite the x scale per strip with a perspective width.
					mirrorStrips[i].scale.set(scaleW, -scaleH); //上下颠倒
					mirrorStrips[i].am = 0.5f;
					add(mirrorStrips[i]);
				}
			}
		}
		
		update();
	}

	private static RectF getLocalFrame(int imgIdx) {
		return DanmakuSpriteSheet.film.get(imgIdx);
	}
	
	private static float getLocalWidth(int imgIdx) {
		return DanmakuSpriteSheet.film.width(imgIdx);
	}
	
	private static float getLocalHeight(int imgIdx) {
		return DanmakuSpriteSheet.film.height(imgIdx);
	}
	
	@Override
	protected void layout() {
		if (baseSprite != null) baseSprite.setPos(x, y);
		
		float halfW = baseWidth / 2f;
		float halfH = baseHeight / 2f;
		
		float scaleW = 0.75f;
		float scaleH = 0.75f;
		
		// The base sprite is already positioned, so a card-less effect still places its only
		// visible child.
		if (card == null) return;
		
		float cardWidth = getLocalWidth(card.image()) * scaleW;
		float cardHeight = getLocalHeight(card.image()) * scaleH;
		
		float stripHeightScr = cardHeight / STRIPS;
		
		// 原体幽灵水平居中，略微右移
		if (originalGhost != null) {
			// The ghost's height is cardHeight, so its bottom edge lands exactly on y + halfH; the
			// +3 shifts it right, and every strip uses the same shift to stay under it.
			originalGhost.x = x + halfW - cardWidth / 2f + 3f;
			// 原体底边位于中心线，整体在中心线上方
			originalGhost.y = y + halfH - cardHeight;
		}
		
		// 倒影出现透视水平 X 轴非一致性拉伸
		for (int i = 0; i < STRIPS; i++) {
			if (mirrorStrips[i] == null) continue;
			
			// 索引 0 (最下面, 离原体远) 比例大 (1.35f 放大绘制)
			// 索引 11 (最上面, 离原体近) 比例小 (1.0f 原尺寸) 
			// perspectiveScale 代表当前这一块的目标宽度相对于 0.75f 标准宽度的比例倍数
			float perspectiveScale = 1.35f - 0.35f * (i / (float)(STRIPS - 1));
			float stripScaleW = scaleW * perspectiveScale;
			
			// 为了维持整体轴对齐，我们要倒推需要的未裁切 cardWidth
			float stripCardWidth = (cardWidth / scaleW) * stripScaleW;
			
			mirrorStrips[i].scale.set(stripScaleW, -scaleH);
			
			// 与原体同样水平居中并右移
			mirrorStrips[i].x = x + halfW - stripCardWidth / 2f + 3f;
			
			// 把原体在中心线 halfH 向下镜像生成
			float distFromCenter = STRIPS - i;
			
			// 因为此时水平宽度被拉大或缩小，其高度也要等比例非线性跟随缩放，
			// 这样在屏幕空间上排列才是保持连续平滑拼接的不穿插 (如果每一块 Y 轴的步长跟不上缩放比例，就会挤在一起或破开)
			float dynamicStripStepY = stripHeightScr * (perspectiveScale / 1.35f);
			
			// distFromCenter runs from 12 for i = 0 down to 1 for i = 11, so the frame's top slice
			// is drawn farthest below the centre line.
			mirrorStrips[i].y = y + halfH + distFromCenter * dynamicStripStepY;
		}
	}
	
	@Override
	protected void animate() {
		float halfW = baseWidth / 2f;
		float halfH = baseHeight / 2f;
		float scaleW = 0.75f;
		float scaleH = 0.75f;
		
		if (card == null) return;
		
		float cardWidth = getLocalWidth(card.image()) * scaleW;
		float cardHeight = getLocalHeight(card.image()) * scaleH;
		float stripHeightScr = cardHeight / STRIPS;
		
		for (int i = 0; i < STRIPS; i++) {
			if (mirrorStrips[i] == null) continue;
			
			// 索引低(离原体远)波动大，索引高(离原体近)波动小
			float ampFactor = (STRIPS - 1 - i) / (float)(STRIPS - 1);
			
			// 运动相位偏移：让各条带的波动依次错开，形成滚动起伏
			float phase = time * 0.15f - (STRIPS - 1 - i) * 0.4f; 
			float waveX = 2.0f * ampFactor * (float) Math.sin(phase); // 振幅约 2.0 像素
			
			//透视拉伸(宽度拉伸与高度等比拉伸)
			float perspectiveScale = 1.35f - 0.35f * (i / (float)(STRIPS - 1));
			float stripScaleW = scaleW * perspectiveScale;
			float stripCardWidth = (cardWidth / scaleW) * stripScaleW;
			
			mirrorStrips[i].scale.set(stripScaleW, -scaleH);
			// Position is recomputed from x each tick and not offset from the last value, so the
			// wave never drifts.
			mirrorStrips[i].x = x + halfW - stripCardWidth / 2f + 3f + waveX;
			
			float distFromCenter = STRIPS - i;
			float dynamicStripStepY = stripHeightScr * (perspectiveScale / 1.35f);
			mirrorStrips[i].y = y + halfH + distFromCenter * dynamicStripStepY;
			
			// 透明度随深度和时间流动
			float depthFactor = 0.15f + 0.55f * (i / (float)(STRIPS - 1));
			float alphaFlow = 0.5f + (float)Math.sin(time * 5f + i * 0.4f) * 0.1f;
			mirrorStrips[i].am = depthFactor * alphaFlow;
		}
	}
}
