/*
 * Draws a seed that sprouts just above a character's sprite and tints the sprite green for a
 * moment. show checks that the target can be seen, then builds the effect on the render thread.
 * Each onTime call moves the raster to the sprite's current position and advances the tint through
 * flashState. onFinish removes a tint that is still on.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

// A seed sprouting above a target's sprite, with a short green flash on the sprite itself.
public class SeedlingArrowFX extends RasterFX {

	private static final float FLASH_STRENGTH = 0.5f;

	private CharSprite sprite;
	/**
	 * Carries the value that flash returns back into the next flash call, so the tint's state
	 * lasts across frames.
	 */
	private int flashState; // 0 none, 1 active, 2 ended

	private SeedlingArrowFX() { super(new SeedlingArrowRaster()); }

	public static boolean canShow(Char target) {
		return target != null
				&& target.sprite != null && target.sprite.parent != null && target.sprite.visible
				&& Dungeon.level != null && Dungeon.level.heroFOV[target.pos];
	}

	public static void show(final Char target) {
		if (!canShow(target)) return;
		final CharSprite s = target.sprite;
		Game.runOnRenderThread(() -> {
			if (s.parent == null) return; // sprite died/detached between request and render-thread run
			SeedlingArrowFX fx = new SeedlingArrowFX();
			fx.sprite = s;
			fx.follow();
			fx.start();
		});
	}

	private void follow() {
		if (sprite == null || sprite.parent == null) return;
		// Centres the 2-px-wide seed glyph on the frame. For example, a 12-px frame at x=100 gives
		// 100+6-1=105, so the seed covers pixels 105 and 106. The seed sits 4 px below the
		// sprite's top edge.
		int w = SpriteClip.frameWidth(sprite);
		((SeedlingArrowRaster) raster).anchor(
				Math.round(sprite.x) + w / 2 - 1, Math.round(sprite.y) + 4);
	}

	@Override
	protected void onTime(float t) {
		follow();
		// The 0.06–0.10 s window matches SeedlingArrowRaster.flash and the sprout's first growth
		// tier.
		flashState = flash(sprite, flashState, t, 0.06f, 0.10f, SeedlingArrowRaster.FLASH_COLOR, FLASH_STRENGTH);
	}

	@Override
	protected void onFinish() { if (flashState == 1) unflash(sprite); flashState = 2; }
}
