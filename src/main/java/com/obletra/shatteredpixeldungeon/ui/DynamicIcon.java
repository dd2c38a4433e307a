/*
 * Shows one 16×16 frame of the dynamic UI sheet, cutting a fresh film on each refresh.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;

public class DynamicIcon extends Image {

	public DynamicIcon( int icon ) {
		super("fpd/png/dynamicui.png");
		refresh( icon );
	}

	public void refresh( int icon ) {
		TextureFilm textureFilm = new TextureFilm(texture, 16, 16);
		frame(textureFilm.get(icon));
	}
}
