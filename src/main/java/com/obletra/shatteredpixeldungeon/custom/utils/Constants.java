/*
 * Holds a depth limit and detects whether the game runs on Android.
 */
package com.obletra.shatteredpixeldungeon.custom.utils;

import com.watabou.noosa.Game;

public class Constants {
	public static final int MAX_DEPTH = 26;

	public static boolean gameIsAndroid(){
		// Matches any platform class whose simple name contains "Android".
		return Game.platform.getClass().getSimpleName().contains("Android");
	}
}
