/*
 * Plays the origami boat effect. show turns the launch cell and the target's cell into pixel
 * centers on 16-pixel tiles and resets an OrigamiBoatRaster with them on the render thread. onTime
 * tints the target sprite from 0.18 to 0.24 seconds, and flashState carries 0, 1 or 2 between
 * frames so that onFinish removes only a tint that is still on.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

public class OrigamiBoatFX extends RasterFX {

	private static final float FLASH_STRENGTH = 0.6f;

	private CharSprite sprite;
	private int flashState;

	private OrigamiBoatFX() {
		super(new OrigamiBoatRaster());
	}

	public static boolean canShow(Char target) {
		return target != null && target.sprite != null && target.sprite.parent != null
			&& target.sprite.visible && Dungeon.level != null && Dungeon.level.heroFOV[target.pos];
	}

	/** The boat launches from cell fromPos toward the target. */
	public static void show(int fromPos, Char target) {
		if (!canShow(target)) return;
		CharSprite s = target.sprite;
		int to = target.pos;
		int w = Dungeon.level.width();
		int ts = 16;
		// For example, with width 32, cell 35 is column 3, row 1, which gives the center (56, 24).
		Game.runOnRenderThread(() -> {
			// The sprite is checked again because it can leave the scene before the render thread
			// runs this.
			if (!alive(s)) return;
			OrigamiBoatFX fx = new OrigamiBoatFX();
			fx.sprite = s;
			((OrigamiBoatRaster) fx.raster).reset(
				fromPos % w * ts + ts / 2, fromPos / w * ts + ts / 2,
				to % w * ts + ts / 2, to / w * ts + ts / 2, Math.round(s.y));
			fx.start();
		});
	}

	@Override
	protected void onTime(float t) {
		flashState = flash(sprite, flashState, t,
			0.18f, 0.24f,
			OrigamiBoatRaster.FLASH_COLOR, FLASH_STRENGTH);
	}

	@Override
	protected void onFinish() {
		if (flashState == 1) unflash(sprite);
		flashState = 2;
	}
}
