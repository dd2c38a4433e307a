// Stand-in of the engine: a GL20 that does nothing, for the headless backend where Gdx.gl is unset.
// Calls return zero/false/empty, except glGen*/glCreate* which hand out increasing object names.
package com.watabou.glwrap;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

public class HeadlessGL {

	private static final AtomicInteger names = new AtomicInteger(0);

	public static synchronized void install() {
		if (Gdx.gl != null) return;
		GL20 gl = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
				(proxy, method, args) -> {
					String name = method.getName();
					Class<?> type = method.getReturnType();
					if (name.equals("toString") && args == null) return "HeadlessGL";
					if (name.equals("hashCode") && args == null) return System.identityHashCode(proxy);
					if (name.equals("equals") && args != null && args.length == 1) return proxy == args[0];
					if (type == int.class) {
						return (name.startsWith("glGen") || name.startsWith("glCreate")) ? names.incrementAndGet() : 0;
					}
					if (type == boolean.class) return false;
					if (type == float.class) return 0f;
					if (type == long.class) return 0L;
					if (type == String.class) return "";
					return null;
				});
		Gdx.gl = gl;
		Gdx.gl20 = gl;
	}
}
