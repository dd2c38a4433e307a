/*
 * Cuts one 16x16 frame out of the talent icon sheet by index. The frame grid is built from the
 * first icon's texture and kept in a static field shared by all later icons.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;

/**
 * A talent's picture, a 16x16 cell of the talent icon sheet.
 */
public class TalentIcon extends Image {

	public static final String TALENT_ICONS = "interfaces/talent_icons.png";

	private static final int SIZE = 16;

	private static TextureFilm film;

	public TalentIcon(Talent talent) {
		this(talent.icon());
	}

	public TalentIcon(int icon) {
		super(TALENT_ICONS);

		if (film == null) {
			film = new TextureFilm(texture, SIZE, SIZE);
		}

		frame(film.get(icon));
	}
}
