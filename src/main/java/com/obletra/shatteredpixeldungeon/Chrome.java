package com.obletra.shatteredpixeldungeon;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.ui.UITheme;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.NinePatch;

/**
 * Frames for windows, buttons, toasts and tags, cut from the chrome sheet. The window frame
 * comes from the current UI theme's chrome sheet.
 */
public class Chrome {

	public enum Type {
		WINDOW,
		TOAST_WHITE,
		RED_BUTTON,
		GREY_BUTTON,
		GREY_BUTTON_TR,
		TAG,
		TAB_SET,
		TAB_SELECTED,
		TAB_UNSELECTED,
		BLANK
	}

	public static NinePatch get(Type type) {
		String asset = Assets.Interfaces.CHROME;
		switch (type) {
			case WINDOW:
				return new NinePatch(UITheme.current().chromeAsset(), 0, 0, 20, 20, 6);
			case TOAST_WHITE:
				return new NinePatch(asset, 58, 0, 18, 18, 5);
			case RED_BUTTON:
				return new NinePatch(asset, 76, 0, 6, 6, 2);
			case GREY_BUTTON:
				return new NinePatch(asset, 76, 6, 6, 6, 2);
			case GREY_BUTTON_TR:
				return new NinePatch(asset, 82, 6, 6, 6, 2);
			case TAG:
				return new NinePatch(asset, 22, 18, 16, 14, 3);
			case TAB_SET:
				return new NinePatch(asset, 64, 32, 14, 14, 4);
			case TAB_SELECTED:
				return new NinePatch(asset, 78, 32, 14, 14, 4);
			case TAB_UNSELECTED:
				return new NinePatch(asset, 92, 32, 14, 14, 4);
			case BLANK: default:
				return new NinePatch(asset, 0, 20, 3, 3, 1);
		}
	}

	/** Cache key of the generated sheet with the celestial cloud, star and wing decorations. */
	public static final String CACHE_KEY_CELESTIAL_DECO = "chrome_celestial_decorations";

	/**
	 * Paints the celestial decoration sheet once: a cloud at (0,0,26,14), a star at (28,0,9,9)
	 * and a left and right wing at (38,0,6,9) and (45,0,6,9).
	 */
	public static void ensureCelestialDecorationsTexture() {
		if (TextureCache.contains(CACHE_KEY_CELESTIAL_DECO)) return;
		SmartTexture tx = TextureCache.create(CACHE_KEY_CELESTIAL_DECO, 52, 14);
		Pixmap pm = tx.bitmap;
		pm.setBlending(Pixmap.Blending.None);
		pm.setColor(0x00000000);
		pm.fill();

		//cloud: three overlapping puffs over a flat base
		pm.setColor(0xF4F0FFE0);
		pm.fillCircle(7, 8, 5);
		pm.fillCircle(13, 6, 6);
		pm.fillCircle(19, 8, 5);
		pm.fillRectangle(3, 9, 20, 4);

		//star: a plus with a bright core
		pm.setColor(0xFFE27AFF);
		pm.fillRectangle(32, 0, 1, 9);
		pm.fillRectangle(28, 4, 9, 1);
		pm.fillRectangle(31, 3, 3, 3);

		//wings: feathers stepping down towards the outside
		pm.setColor(0xFFFFFFD0);
		for (int i = 0; i < 3; i++) {
			pm.fillRectangle(38 + i * 2, i * 2, 2, 9 - i * 3);
			pm.fillRectangle(49 - i * 2, i * 2, 2, 9 - i * 3);
		}
		tx.bitmap(pm);
	}
}
