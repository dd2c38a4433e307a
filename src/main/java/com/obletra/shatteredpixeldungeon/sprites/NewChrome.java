/*
 * Hands out window backgrounds as nine-patches cut from 20×20 tiles of one texture, each with a
 * 6-pixel border. A new patch is created on every call. The danmaku window uses its own texture
 * and falls back to the default window when that file is missing.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.badlogic.gdx.Gdx;
import com.watabou.noosa.NinePatch;

public class NewChrome {

	public static final String Asset = "fpd/png/newchrome.png";
	public static final String DANMAKU_WINDOW = "fpd/png/danmaku_window.png";

	//Window
	public static NinePatch getWindow(){
		// Tiles sit on a 20-pixel grid: x 0, 20 and 40 across the top row, and y 20 for the second
		// row.
		return new NinePatch(Asset, 0, 0, 20, 20, 6);
	}

	public static NinePatch getShelfWindow(){
		return new NinePatch(Asset, 20, 0, 20, 20, 6);
	}

	public static NinePatch getDanmakuWindow(){
		// Without this check the patch would be built from a texture file that isn't there, so the
		// default window is returned instead.
		if (!Gdx.files.internal(DANMAKU_WINDOW).exists()) {
			return getWindow();
		}
		// This 57×57 image sets its four border widths separately rather than using one margin.
		return new NinePatch(DANMAKU_WINDOW, 0, 0, 57, 57, 16, 16, 18, 18);
	}

	public static NinePatch getDanmakuMerchantWindow(){
		// Uses the same tile as getWindow, so this window looks identical to the default one.
		return new NinePatch(Asset, 0, 0, 20, 20, 6);
	}

	public static NinePatch getGunMerchantWindow(){
		return new NinePatch(Asset, 40, 0, 20, 20, 6);
	}

	public static NinePatch getAnvilWindow(){
		return new NinePatch(Asset, 0, 20, 20, 20, 6);
	}

	public static NinePatch getCauldronWindow(){
		return new NinePatch(Asset, 20, 20, 20, 20, 6);
	}


}
