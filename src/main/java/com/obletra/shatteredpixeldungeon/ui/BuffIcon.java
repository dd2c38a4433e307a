/*
 * Shows one buff frame, from either the small 7-pixel sheet or the large 16-pixel sheet; which one
 * is fixed at construction. Frames are cut by a TextureFilm cached statically per size and built
 * on first use. refresh(Buff) also resets the texture, scale and rotation before letting the buff
 * tint the icon, whereas refresh(int) leaves the texture and scale as they are.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;

public class BuffIcon extends Image {

	private static final int LRG_SIZE	= 16;
	private static final int SML_SIZE	= 7;

	private static TextureFilm largeFilm;
	private static TextureFilm smallFilm;

	private final boolean large;

	public BuffIcon( Buff buff, boolean large ) {
		super(large ? "interfaces/large_buffs.png" : "interfaces/buffs.png");
		this.large = large;
		refresh( buff );
	}

	public boolean isLarge(){
		return large;
	}

	public BuffIcon( int icon, boolean large ) {
		super(large ? "interfaces/large_buffs.png" : "interfaces/buffs.png");
		this.large = large;
		refresh( icon );
	}

	public void refresh( Buff buff ){
		resetColor();
		texture(large ? "interfaces/large_buffs.png" : "interfaces/buffs.png");
		scale.set(1);
		angle = 0;
		origin.set(0);
		refresh( buff.icon());
		// The tint comes last so that the colour reset done in refresh(int) does not clear it.
		buff.tintIcon(this);
	}

	public void refresh( int icon ) {

		resetColor();
		angle = 0;
		origin.set(0);

		if (large) {

			if (largeFilm == null) {
				largeFilm = new TextureFilm( texture, LRG_SIZE, LRG_SIZE );
			}

			frame(largeFilm.get( icon ));

		} else {

			if (smallFilm == null) {
				smallFilm = new TextureFilm( texture, SML_SIZE, SML_SIZE );
			}

			frame(smallFilm.get( icon ));

		}

	}
}
