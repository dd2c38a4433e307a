package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * Extra pictures drawn over an item's own picture.
 */
public class ItemOverlay {

	/** One frame of a sheet, laid over the item. */
	public static class Layer {

		public final String texture;
		public final TextureFilm film;
		public final int frame;

		public Layer( String texture, TextureFilm film, int frame ) {
			this.texture = texture;
			this.film = film;
			this.frame = frame;
		}
	}
}
