package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;
import com.watabou.utils.Callback;

// One Star Hairpins hit: a star falls onto the target, which flashes gold on landing.
public class StarHairpinsFX extends RasterFX {

	private static final float FLASH_STRENGTH = 0.75f;

	private CharSprite sprite;
	private Callback onLand;
	private int flashState; // 0 not started, 1 active, 2 ended

	private StarHairpinsFX() { super(new StarHairpinsRaster()); }

	public static boolean canShow(Char target) {
		return target != null
				&& target.sprite != null && target.sprite.parent != null && target.sprite.visible
				&& Dungeon.level != null && Dungeon.level.heroFOV[target.pos];
	}

	// onLand is called once the star lands, at t >= FALL.
	public static void show(final Char target, final int dir, final Callback onLand) {
		final CharSprite s = target.sprite;
		Game.runOnRenderThread(() -> {
			StarHairpinsFX fx = new StarHairpinsFX();
			fx.sprite = s;
			fx.onLand = onLand;
			((StarHairpinsRaster) fx.raster).reset(
					Math.round(s.x + s.width() / 2f), Math.round(s.y + s.height() / 2f), dir);
			fx.start();
		});
	}

	@Override
	protected void onTime(float t) {
		// Checked every tick; land() clears onLand, so the callback runs once.
		if (t >= StarHairpinsRaster.FALL) land();
		// The gold flash runs 0.10 to 0.18, starting as the star lands at FALL.
		flashState = flash(sprite, flashState, t, 0.10f, 0.18f, StarHairpinsRaster.GOLD, FLASH_STRENGTH);
	}

	private void land() { // runs onLand at most once
		if (onLand == null) return; Callback c = onLand; onLand = null; c.call();
	}

	@Override
	protected void onFinish() {
		if (flashState == 1) unflash(sprite);
		flashState = 2;
		land(); // if onLand is still pending the hook hasn't run yet — run it now, never drop it
	}
}
