// Stand-in of the engine: facts about the device the game runs on.
package com.watabou.utils;

public class DeviceCompat {

	// a debug build is asked for with -Ddebug=true
	public static boolean isDebug() {
		return Boolean.getBoolean("debug");
	}
}
