// Stand-in of the engine: small math helpers.
package com.watabou.utils;

public class GameMath {

	public static float speed(float speed, float acc) {
		if (acc != 0) {
			speed += acc * com.watabou.noosa.Game.elapsed;
		}
		return speed;
	}

	public static float gate(float min, float value, float max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static int gate(int min, int value, int max) {
		return value < min ? min : (value > max ? max : value);
	}
}
