// Stand-in of the engine: boolean array helpers.
package com.watabou.utils;

public class BArray {

	public static boolean[] and(boolean[] a, boolean[] b, boolean[] result) {
		int length = a.length;
		if (result == null) result = new boolean[length];
		for (int i = 0; i < length; i++) result[i] = a[i] && b[i];
		return result;
	}

	public static boolean[] or(boolean[] a, boolean[] b, boolean[] result) {
		int length = a.length;
		if (result == null) result = new boolean[length];
		for (int i = 0; i < length; i++) result[i] = a[i] || b[i];
		return result;
	}

	public static boolean[] not(boolean[] a, boolean[] result) {
		int length = a.length;
		if (result == null) result = new boolean[length];
		for (int i = 0; i < length; i++) result[i] = !a[i];
		return result;
	}
}
