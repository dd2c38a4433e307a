/*
 * Holds indices into a 16-pixel grid of element icons and paints them onto images. The film is
 * created on first use through getFilm.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;

public class ElementContentSpriteSheet {

	public static final int SIZE = 16;
	public static TextureFilm film;

	public static final int FIRE = 0;
	public static final int ICE = 1;
	public static final int LIGHTNING = 2;
	public static final int CORROSION = 3;
	public static final int LIGHT = 4;
	public static final int DARK = 5;
	public static final int DISINTEGRATE = 6;
	public static final int HIGH_ENERGY = 7;
	public static final int RUNAWAY_COMBUSTION = 16;
	/**
	 * Sets the texture first, then the frame. A BuffIcon that is not large is scaled to 0.4375, so
	 * a 16-pixel frame draws 7 pixels wide.
	 */
	public static void applyIcon(Image icon, int index) {
		icon.texture("fpd/png/element_content.png");
		icon.frame(getFilm().get(index));
		if(icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
			icon.scale.set(0.4375f);
		}
	}

	/**
	 * Builds the grid film lazily. Read it through this method, because the field stays null until
	 * the first call.
	 */
	public static TextureFilm getFilm() {
		if(film == null) {
			film = new TextureFilm("fpd/png/element_content.png", SIZE, SIZE);
		}
		return film;
	}

}
