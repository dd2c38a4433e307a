/*
 * Draws an elemental fountain around the effect's centre: a faint ELEMENTAL base sprite, a ring of
 * 8 rotating nodes with a dot between each neighbouring pair, 8 three-dot orbit trails, and 16
 * rising embers. realTime, advanced by Game.elapsed inside animate, drives every motion and colour
 * cycle; each ember also keeps its own life counter and respawns when that runs out. If the card
 * has an element, all particles blend between its colour and a 35% whitened version of it.
 * Otherwise each particle uses a fixed pair from ELEMENT_COLORS and TARGET_COLORS chosen by its
 * index.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.utils.Random;

/**
 * 元素涌喷泉特效
 *
 * 组成：
 *   - 16 颗上升余烬: 在初始化时按索引分配配色
 *   - 8 个魔法阵节点及连线
 *   - 8 组魔法阵外围流动旋转粒子 (每组 3 颗)
 *   - 1 个小尺寸的能量底图
 */
class ElementalVFX extends MutationVFX {
	
	private SpriteMutationVFX baseSprite;
	private SpellCard card;
	private float realTime = 0;
	
	private static final int NUM_EMBERS = 16;
	private static final int NUM_MAGIC_NODES = 8;
	private static final int NUM_TRAIL_ORBS = 8; // 8组旋转流动轨道/轨迹点
	private static final int TRAIL_LEN = 3;      // 每组轨迹由 3 颗小点组成 (主控点 + 2尾迹)
	
	// 元素配色池
	private static final int[] ELEMENT_COLORS = {
		0xFFFF3300, // 橙红火
		0xFF33CCFF, // 冰蓝
		0xFF66CC00, // 毒绿
		0xFFFFEE00, // 雷亮黄
		0xFFFFFFFF, // 光洁白
		0xFF442255, // 暗沉紫
		0xFF4400CC, // 深靛紫
		0xFFCC00FF  // 亮紫
	};
	
	// 每个基础元素伴随变色的梯度目标色
	private static final int[] TARGET_COLORS = {
		0xFFFFAA00, // 橙红火 -> 金橙
		0xFF88EEFF, // 冰蓝 -> 浅天青
		0xFF99EE00, // 毒绿 -> 亮黄绿
		0xFFFFFFAA, // 雷亮黄 -> 淡黄
		0xFFFFFFDD, // 光洁白 -> 暖白
		0xFF662288, // 暗沉紫 -> 紫
		0xFF7700FF, // 深靛紫 -> 蓝紫
		0xFFFF44EE  // 亮紫 -> 亮洋红
	};
	
	private ColorBlock[] embers = new ColorBlock[NUM_EMBERS];
	/**
	 * Per-ember state arrays, all indexed by ember number and rewritten together by respawnEmber.
	 */
	private float[] emberSpawnX = new float[NUM_EMBERS];
	private float[] emberWobble = new float[NUM_EMBERS];
	private float[] emberLife = new float[NUM_EMBERS];
	private float[] emberMaxLife = new float[NUM_EMBERS];
	private int[] emberColorIdx = new int[NUM_EMBERS];
	
	private ColorBlock[] magicNodes = new ColorBlock[NUM_MAGIC_NODES];
	private ColorBlock[] magicLines = new ColorBlock[NUM_MAGIC_NODES];
	
	private ColorBlock[][] trailOrbs = new ColorBlock[NUM_TRAIL_ORBS][TRAIL_LEN];

	public ElementalVFX(float w, float h, SpellCard card) {
		super(w, h);
		this.card = card;
		
		// 底图：调低透明度
		baseSprite = new SpriteMutationVFX(DanmakuPactBuff.MutationType.ELEMENTAL, w, h);
		baseSprite.setAlpha(0.35f);
		add(baseSprite);

		// 旋转魔法阵
		for (int i = 0; i < NUM_MAGIC_NODES; i++) {
			magicNodes[i] = new ColorBlock(2f, 2f, 0xFFFFFFFF);
			add(magicNodes[i]);
			magicLines[i] = new ColorBlock(1f, 1f, 0xFFFFFFFF);
			add(magicLines[i]);
		}
        
        // 双层轨辙绕动卫星：8 组轨迹，每组 3 颗点，共 24 个 ColorBlock。
        for (int i = 0; i < NUM_TRAIL_ORBS; i++) {
            for (int t = 0; t < TRAIL_LEN; t++) {
                // Slot 0 is the 2 px core of each trail and slots 1–2 are 1 px tail dots, matching
                // the centring offsets used in animate.
                int size = (t == 0) ? 2 : 1;
                trailOrbs[i][t] = new ColorBlock(size, size, 0xFFFFFFFF);
                add(trailOrbs[i][t]);
            }
        }

		// 上升余烬
		for (int i = 0; i < NUM_EMBERS; i++) {
			embers[i] = new ColorBlock(1f, 1f, 0xFFFFFFFF);
			add(embers[i]);
			respawnEmber(i);
			// Starting each ember at a random point of its life staggers the fountain, so the
			// embers don't all rise from the bottom together.
			emberLife[i] = Random.Float() * emberMaxLife[i];
		}

		update();
		// realTime is zeroed after update(), so the clock starts from zero whatever that call may
		// have added to it.
		realTime = 0;
	}
	
	private void respawnEmber(int i) {
		// Horizontal spawn offset lies in [-10, 10) px from centre, and lifetime in [1.0, 1.8)
		// seconds.
		emberSpawnX[i] = (Random.Float() - 0.5f) * 20f;
		emberWobble[i] = Random.Float() * (float) Math.PI * 2;
		emberLife[i] = 0;
		emberMaxLife[i] = 1.0f + Random.Float() * 0.8f;
		// 按索引轮转分配配色
		emberColorIdx[i] = i % ELEMENT_COLORS.length;
	}
	
	/**
	 * Only the RGB bytes are used; the alpha byte of the packed color is ignored, and particle
	 * opacity is set separately through am.
	 */
	private static void setParticleColor(ColorBlock block, int color) {
		float r = ((color >> 16) & 0xFF) / 255f;
		float g = ((color >> 8) & 0xFF) / 255f;
		float b = (color & 0xFF) / 255f;
		block.hardlight(r, g, b);
	}

	private static int interpolateColor(int c1, int c2, float ratio) {
		// The ratio is clamped to 0–1. Example: 0xFF3300 to 0xFFAA00 at 0.5 gives green 51 + (170
		// − 51) × 0.5 = 110, so the result is 0xFFFF6E00, always fully opaque.
		ratio = Math.max(0f, Math.min(1f, ratio));
		int r1 = (c1 >> 16) & 0xFF;
		int g1 = (c1 >> 8) & 0xFF;
		int b1 = c1 & 0xFF;
		int r2 = (c2 >> 16) & 0xFF;
		int g2 = (c2 >> 8) & 0xFF;
		int b2 = c2 & 0xFF;

		int r = (int) (r1 + (r2 - r1) * ratio);
		int g = (int) (g1 + (g2 - g1) * ratio);
		int b = (int) (b1 + (b2 - b1) * ratio);
		return 0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}
	
	@Override
	public void setBaseSpriteAlpha(float a) {
		if (baseSprite != null) {
			baseSprite.setAlpha(a);
		}
	}

	@Override
	protected void layout() {
		if (baseSprite != null) baseSprite.setPos(x, y);
	}

	@Override
	protected void animate() {
		float dt = Game.elapsed;
		realTime += dt;

		float cx = x + baseWidth / 2f;
		float cy = y + baseHeight / 2f;
		
		int mainColor = 0;
		int mainTargetColor = 0;
		if (card != null && card.element != null) {
			// Forcing the alpha byte makes mainColor nonzero whenever an element exists, so
			// mainColor != 0 below means a card element is present. A pure red element gets a
			// target whose green is 255 × 0.35 ≈ 89.
			mainColor = 0xFF000000 | (card.element.color & 0x00FFFFFF);
			mainTargetColor = interpolateColor(mainColor, 0xFFFFFFFF, 0.35f);
		}

		// 旋转魔法阵多色流动
		float magicRadius = 13.5f;
		float magicSpeed = 0.5f;

		for (int i = 0; i < NUM_MAGIC_NODES; i++) {
			// Nodes are spaced π/4 (45°) apart on a 13.5 px circle and turn at 0.5 rad/s;
			// subtracting 1 centres each 2×2 block on its point.
			float a1 = realTime * magicSpeed + i * (float) Math.PI * 0.25f;
			float nx1 = cx + (float) Math.cos(a1) * magicRadius;
			float ny1 = cy + (float) Math.sin(a1) * magicRadius;

			magicNodes[i].x = nx1 - 1f;
			magicNodes[i].y = ny1 - 1f;
			
			// 颜色过渡逻辑
			int colorIdx = i % ELEMENT_COLORS.length;
			// 在源色与目标色之间循环过渡
			float cycleProgress = 0.5f + 0.5f * (float) Math.sin(realTime * 1.5f + i);
			int col;
			if (mainColor != 0) {
				col = interpolateColor(mainColor, mainTargetColor, cycleProgress);
			} else {
				col = interpolateColor(ELEMENT_COLORS[colorIdx], TARGET_COLORS[colorIdx], cycleProgress);
			}
			setParticleColor(magicNodes[i], col);

			// Node alpha pulses between 0.1 and 1.0, each node offset by one radian of phase.
			magicNodes[i].am = 0.55f + 0.45f * (float) Math.sin(realTime * 2f + i);

			float a2 = realTime * magicSpeed + (i + 1) * (float) Math.PI * 0.25f;
			float nx2 = cx + (float) Math.cos(a2) * magicRadius;
			float ny2 = cy + (float) Math.sin(a2) * magicRadius;

			// The 'line' is a single 1×1 dot at the midpoint between node i and the next angle,
			// which for i = 7 wraps around to node 0's position.
			float midX = (nx1 + nx2) / 2f;
			float midY = (ny1 + ny2) / 2f;
			magicLines[i].x = midX - 0.5f;
			magicLines[i].y = midY - 0.5f;
			
			setParticleColor(magicLines[i], col);
			magicLines[i].am = 0.25f + 0.25f * (float) Math.sin(realTime * 2.5f + i);
		}

		// 8组轨道点 (内外圈正反旋)
		float orbitRadiusInner = 9.5f;
		float orbitRadiusOuter = 11.5f;
		for (int i = 0; i < NUM_TRAIL_ORBS; i++) {
			// 交错控制内圈和外圈以及方向
			boolean isInner = (i % 2 == 0);
			float orbitRad = isInner ? orbitRadiusInner : orbitRadiusOuter;
			float orbitDir = isInner ? 1.5f : -1.2f; // 正向和反向流动
			
			// 每一组使用一种元素配色及其梯度色
			int colorIdx = (i) % ELEMENT_COLORS.length;
			
			for (int t = 0; t < TRAIL_LEN; t++) {
				float tailLag = t * 0.09f; // 尾随点的时间延迟 (t=0 为核心点)
				// Each tail dot sits where the core was 0.09 s earlier per step back, giving a
				// short trail behind the core.
				float angle = (realTime - tailLag) * orbitDir + i * (float) Math.PI * 0.25f;
				
				float ox = (float) Math.cos(angle) * orbitRad;
				float oy = (float) Math.sin(angle) * orbitRad;
				
				trailOrbs[i][t].x = cx + ox - (t == 0 ? 1f : 0.5f);
				trailOrbs[i][t].y = cy + oy - (t == 0 ? 1f : 0.5f);
				
				// 越靠近尾端越接近目标色
				float progress = (t / (float)(TRAIL_LEN - 1)); 
				int col;
				if (mainColor != 0) {
					// Progress is 0, 0.5 and 1 for the three dots; an element colour moves only up
					// to halfway toward its target, and the fixed palette pairs go all the way.
					col = interpolateColor(mainColor, mainTargetColor, progress * 0.5f); // 只过渡小半截颜色
				} else {
					col = interpolateColor(ELEMENT_COLORS[colorIdx], TARGET_COLORS[colorIdx], progress);
				}
				setParticleColor(trailOrbs[i][t], col);
				
				// 核心点最明显，尾迹逐渐变淡
				float trailFade = 1.0f - (t / (float)TRAIL_LEN);
				trailOrbs[i][t].am = trailFade * (0.5f + 0.5f * (float) Math.sin(realTime * 3 + i));
			}
		}

		// 上升余烬
		float startY = 11f;
		float endY = -11f;

		for (int i = 0; i < NUM_EMBERS; i++) {
			emberLife[i] += dt;
			// After a respawn life is 0, so the ember appears at the bottom this same frame with
			// its new spawn offset.
			if (emberLife[i] >= emberMaxLife[i]) {
				respawnEmber(i);
			}

			float progress = emberLife[i] / emberMaxLife[i];
			// The ember rises from 11 px below centre to 11 px above it over its lifetime.
			float currY = startY + (endY - startY) * progress;
			float sinWobble = (float) Math.sin(realTime * 3.5f + emberWobble[i] + i) * 1.5f;

			embers[i].x = cx + emberSpawnX[i] + sinWobble - 0.5f;
			embers[i].y = cy + currY - 0.5f;
			
			int colorIdx = emberColorIdx[i];
			int col;
			if (mainColor != 0) {
				col = interpolateColor(mainColor, mainTargetColor, progress);
			} else {
				col = interpolateColor(ELEMENT_COLORS[colorIdx], TARGET_COLORS[colorIdx], progress);
			}
			setParticleColor(embers[i], col);

			float rawAlpha = 1.0f;
			// The ember fades in over the first 25% of its life and out over the last 30%. At
			// progress 0.85 the raw alpha is 0.15 / 0.3 = 0.5, which the smoothstep keeps at 0.5,
			// and the 0.85 cap then gives 0.425.
			if (progress < 0.25f) {
				rawAlpha = progress / 0.25f;
			} else if (progress > 0.70f) {
				rawAlpha = (1.0f - progress) / 0.30f;
			}

			float smoothAlpha = rawAlpha * rawAlpha * (3 - 2 * rawAlpha);
			embers[i].am = Math.max(0, Math.min(1, smoothAlpha * 0.85f));
		}
	}
}
