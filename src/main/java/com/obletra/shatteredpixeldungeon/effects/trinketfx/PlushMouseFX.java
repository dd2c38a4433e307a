/*
 * Keeps mouse ears on the hero's head. show builds the effect on the render thread, and each
 * onTime moves the raster anchor to the sprite's rounded position and copies its visibility.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

//mouse ears on the hero's head, following the hero sprite
public class PlushMouseFX extends RasterFX {

	private CharSprite sprite;

	private PlushMouseFX() {
		super(new PlushMouseRaster());
	}

	public static boolean canShow(Hero hero) {
		return hero != null && hero.sprite != null && alive(hero.sprite)
			&& hero.sprite.visible;
	}

	public static void show(Hero hero) {
		if (!canShow(hero)) return;
		CharSprite s = hero.sprite;
		Game.runOnRenderThread(() -> {
			if (!alive(s)) return;
			PlushMouseFX fx = new PlushMouseFX();
			fx.sprite = s;
			// This anchors the ears before start uploads the first frame, which would otherwise
			// use the default anchor of 0, 0.
			fx.onTime(0);
			fx.start();
		});
	}

	@Override
	protected void onTime(float t) {
		if (sprite != null && alive(sprite)) {
			((PlushMouseRaster) raster).anchor(Math.round(sprite.x), Math.round(sprite.y));
			visible = sprite.visible;
		}
	}
}
