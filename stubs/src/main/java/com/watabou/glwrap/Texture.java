// Stand-in of the engine: a GL texture object with filter/wrap state and pixel upload (GL calls are no-ops under headless).
package com.watabou.glwrap;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Keeps the engine's lazy creation of the GL object and its skipping of repeat binds, but defines
 * only clamp-to-edge wrapping, while the engine's Texture also has REPEAT and MIRROR modes.
 */
public class Texture {

	public static final int NEAREST = GL20.GL_NEAREST;
	public static final int LINEAR = GL20.GL_LINEAR;

	public static final int CLAMP = GL20.GL_CLAMP_TO_EDGE;

	public int id = -1;
	// the texture last bound, so binding it again is skipped
	private static int bound_id = 0;

	public boolean premultiplied = false;

	protected void generate() {
		id = Gdx.gl.glGenTexture();
	}

	public static void activate(int index) {
		Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0 + index);
	}

	// the GL object is made on the first bind
	public void bind() {
		if (id == -1) generate();
		bindId(id);
	}

	public static void bindId(int id) {
		if (id != bound_id) {
			Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, id);
			bound_id = id;
		}
	}

	public static void clear() {
		bound_id = 0;
	}

	public void filter(int minMode, int maxMode) {
		bind();
		Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, minMode);
		Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, maxMode);
	}

	public void wrap(int s, int t) {
		bind();
		Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, s);
		Gdx.gl.glTexParameterf(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, t);
	}

	public void delete() {
		if (bound_id == id) bound_id = 0;
		Gdx.gl.glDeleteTexture(id);
	}

	public void bitmap(Pixmap pixmap) {
		bind();

		Gdx.gl.glTexImage2D(
				GL20.GL_TEXTURE_2D,
				0,
				pixmap.getGLInternalFormat(),
				pixmap.getWidth(),
				pixmap.getHeight(),
				0,
				pixmap.getGLFormat(),
				pixmap.getGLType(),
				pixmap.getPixels()
		);

		premultiplied = true;
	}

	public void pixels(int w, int h, int[] pixels) {

		bind();

		IntBuffer imageBuffer = ByteBuffer.
				allocateDirect(w * h * 4).
				order(ByteOrder.nativeOrder()).
				asIntBuffer();
		imageBuffer.put(pixels);
		imageBuffer.position(0);

		Gdx.gl.glTexImage2D(
				GL20.GL_TEXTURE_2D,
				0,
				GL20.GL_RGBA,
				w,
				h,
				0,
				GL20.GL_RGBA,
				GL20.GL_UNSIGNED_BYTE,
				imageBuffer);
	}
}
