// Stand-in of the engine: textures by key. An art file that is absent gives a blank placeholder of PLACEHOLDER_SIZE pixels.
package com.watabou.gltextures;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.watabou.noosa.Game;

import java.util.HashMap;

public class TextureCache {

	// edge of the blank square handed out for an art file that is absent
	public static final int PLACEHOLDER_SIZE = 256;

	private static final HashMap<Object, SmartTexture> all = new HashMap<>();

	// bumped whenever textures are reloaded or dropped, so callers can rebuild what they derived from them
	public static int reloadCounter = 0;

	// a blank texture of the given size, made once per key
	public static synchronized SmartTexture create(Object key, int width, int height) {
		return all.computeIfAbsent(key, k -> new SmartTexture(new Pixmap(width, height, Pixmap.Format.RGBA8888)));
	}

	// one pixel of an ARGB colour, made once per colour
	public static synchronized SmartTexture createSolid(int color) {
		return all.computeIfAbsent("1x1:" + color, k -> {
			Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			pixmap.setColor((color << 8) | (color >>> 24)); // the pixmap takes RGBA
			pixmap.fill();
			return new SmartTexture(pixmap);
		});
	}

	public static synchronized void remove(Object key) {
		SmartTexture tx = all.remove(key);
		if (tx != null) tx.delete();
	}

	// the texture kept under src; a texture that is not kept is handed back as it is, and
	// anything else (an art file's name or a pixmap) is loaded and kept
	public static synchronized SmartTexture get(Object src) {
		SmartTexture kept = all.get(src);
		if (kept != null) return kept;
		if (src instanceof SmartTexture) return (SmartTexture) src;
		SmartTexture tx = new SmartTexture(getBitmap(src));
		all.put(src, tx);
		return tx;
	}

	public static synchronized void clear() {

		for (SmartTexture txt : all.values()) {
			txt.delete();
		}
		all.clear();
		reloadCounter++;
	}

	// the pixels of an art file, or a blank placeholder when the file is absent
	public static Pixmap getBitmap(Object src) {

		try {
			if (src instanceof Pixmap) {
				return (Pixmap) src;
			} else if (src instanceof String && Gdx.files != null) {
				FileHandle file = Gdx.files.internal((String) src);
				if (file.exists()) {
					return new Pixmap(file);
				}
			}
		} catch (Exception e) {
			Game.reportException(e);
		}

		return new Pixmap(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, Pixmap.Format.RGBA8888);
	}

	public static synchronized boolean contains(Object key) {
		return all.containsKey(key);
	}
}
