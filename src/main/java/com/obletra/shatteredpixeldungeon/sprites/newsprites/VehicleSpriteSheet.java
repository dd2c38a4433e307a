/*
 * Maps vehicle art on a 32-pixel grid eight cells wide to frame indices. xy(1,1) gives index 0 for
 * YALI_X5.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class VehicleSpriteSheet {

	public static final int SIZE = 32;
	private static final int WIDTH = 8;
	
	public static final TextureFilm film = new TextureFilm( "fpd/png/vehicle.png", SIZE, SIZE );
	
	protected static int xy( int col, int row ){
		return (col-1) + ((row-1) * WIDTH);
	}
	
	public static final int YALI_X5 = xy(1,1);
}
