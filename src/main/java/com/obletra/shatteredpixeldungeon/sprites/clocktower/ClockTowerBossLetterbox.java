/*
 * Draws two dark bars at the top and bottom of the UI camera, each with a one-pixel trim line on
 * its inner edge. setProgress sizes and fades them from a 0..1 progress value. The blocks start as
 * 1x1 and get their real size only when setProgress runs.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Group;

/**
 * Boss 战电影式黑边，绘制在 {@link PixelScene#uiCamera} 上。
 */
public class ClockTowerBossLetterbox extends Group {

	private final ColorBlock topBar;
	private final ColorBlock botBar;
	private final ColorBlock topTrim;
	private final ColorBlock botTrim;

	public ClockTowerBossLetterbox() {
		super();
		camera = PixelScene.uiCamera;

		topBar = new ColorBlock(1, 1, 0xFF05060A);
		botBar = new ColorBlock(1, 1, 0xFF05060A);
		topTrim = new ColorBlock(1, 1, 0xFF5C4E38);
		botTrim = new ColorBlock(1, 1, 0xFF5C4E38);

		topBar.camera = botBar.camera = topTrim.camera = botTrim.camera = PixelScene.uiCamera;

		add(topBar);
		add(botBar);
		add(topTrim);
		add(botTrim);
	}

	/** @param frac letterbox progress 0..1 */
	public void setProgress(float frac, boolean impactLit) {
		// Nothing is resized until uiCamera exists.
		if (PixelScene.uiCamera == null) return;
		float uiW = PixelScene.uiCamera.width;
		float uiH = PixelScene.uiCamera.height;

		float heightRatio = 0.068f;
		// With uiH 200, frac 1 gives 13.6-pixel bars and frac 0.5 gives 6.8; Math.max keeps the
		// height non-negative.
		float barH = Math.max(0, uiH * heightRatio * frac);
		// The fade input reaches 1 at frac 0.35, so the bars fade in early.
		float barAlpha = ClockTowerBossRaster.smootherstep(frac / 0.35f);

		topBar.size(uiW, barH);
		topBar.x = 0;
		topBar.y = 0;
		topBar.alpha(barAlpha);

		botBar.size(uiW, barH);
		botBar.x = 0;
		botBar.y = uiH - barH;
		botBar.alpha(barAlpha);

		// The input goes from 0 at frac 0.35 to 1 at frac 0.8, so the trims appear after the bars.
		// At alpha 0.02 or below they stay hidden and unsized.
		float trimAlpha = ClockTowerBossRaster.smootherstep((frac - 0.35f) / 0.45f);
		topTrim.visible = botTrim.visible = trimAlpha > 0.02f;
		if (topTrim.visible) {
			// During impact the trims switch to a lighter color.
			int trimCol = impactLit ? 0xC4B28A : 0x5C4E38;
			topTrim.color(trimCol);
			botTrim.color(trimCol);
			topTrim.alpha(trimAlpha);
			botTrim.alpha(trimAlpha);

			topTrim.size(uiW, 1);
			topTrim.x = 0;
			topTrim.y = barH;
			botTrim.size(uiW, 1);
			botTrim.x = 0;
			botTrim.y = uiH - barH - 1;
		}
	}
}
