// Stand-in of the engine: reflection helpers that return null when a class cannot be made.
package com.watabou.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

public class Reflection {

	public static boolean isMemberClass(Class<?> cls) {
		return cls.isMemberClass();
	}

	public static boolean isStatic(Class<?> cls) {
		return Modifier.isStatic(cls.getModifiers());
	}

	public static <T> T newInstance(Class<T> cls) {
		if (cls == null) return null;
		try {
			Constructor<T> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (Exception e) {
			com.watabou.noosa.Game.reportException(e);
			return null;
		}
	}

	public static Class<?> forName(String name) {
		try {
			return Class.forName(name);
		} catch (Exception e) {
			// Fails silently here; the engine also reports the exception before returning null.
			return null;
		}
	}
}
