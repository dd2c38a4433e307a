/*
 * Turns caller-supplied rectangles into coloured quads in a reusable direct float buffer and draws
 * them through SnowScript with an identity model matrix. upload must run before draw has anything
 * to show; each upload replaces the previous set, and clear or release empty it. Layer wraps one
 * instance as a scene Visual that draws it with a chosen camera and frees the buffer when
 * destroyed.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * CPU-uploaded solid-color pixel quad layer rendered through SnowScript.
 */
public final class PixelQuads {

	private static final int STRIDE = 8; // x,y,u,v,r,g,b,a

	private FloatBuffer vertices;
	private int maxQuads = 0;
	private int quadCount = 0;
	private final float[] matrix = new float[16];
	/**
	 * When true, quads are drawn with light blending, and blending is reset to normal afterwards.
	 */
	public boolean lightMode = false;

	/**
	 * data holds eight values per quad: x, y, width, height, then red, green and blue in 0..255,
	 * then alpha, which is multiplied by am.
	 */
	public void upload( double[] data, int count, float am ) {
		if (count <= 0) {
			quadCount = 0;
			return;
		}

		if (count > maxQuads) {
			// Capacity at least doubles and is never below 256: from empty, 100 quads allocate 256
			// and 300 allocate 300; a later 400 then allocates 600.
			maxQuads = Math.max(count, Math.max(256, maxQuads * 2));
			vertices = ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * 4)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();
		}

		vertices.clear();
		for (int i = 0; i < count; i++) {
			// Here STRIDE indexes the input at eight doubles per quad, while each vertex written
			// also has eight floats.
			int p = i * STRIDE;
			float x = (float) data[p];
			float y = (float) data[p + 1];
			float w = (float) data[p + 2];
			float h = (float) data[p + 3];
			float r = (float) (data[p + 4] / 255d);
			float g = (float) (data[p + 5] / 255d);
			float b = (float) (data[p + 6] / 255d);
			float alpha = (float) data[p + 7] * am;

			vertices.put(x).put(y).put(0f).put(0f).put(r).put(g).put(b).put(alpha);
			vertices.put(x + w).put(y).put(1f).put(0f).put(r).put(g).put(b).put(alpha);
			vertices.put(x + w).put(y + h).put(1f).put(1f).put(r).put(g).put(b).put(alpha);
			vertices.put(x).put(y + h).put(0f).put(1f).put(r).put(g).put(b).put(alpha);
		}
		vertices.position(0);
		quadCount = count;
	}

	public void draw( Camera camera ) {
		if (quadCount <= 0 || vertices == null) {
			return;
		}
		SnowScript script = SnowScript.get();
		script.camera(camera);
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);
		script.lighting(
				1f, 1f, 1f, 1f,
				0f, 0f, 0f, 0f
		);
		Blending.enable();
		if (lightMode)  Blending.setLightMode();
		else            Blending.setNormalMode();
		vertices.position(0);
		script.drawQuadSet(vertices, quadCount);
		// Restores normal blending so later draws are not affected.
		if (lightMode) Blending.setNormalMode();
	}

	public void clear() {
		quadCount = 0;
	}

	public void release() {
		quadCount = 0;
		vertices = null;
		maxQuads = 0;
	}

	public static class Layer extends Visual {
		public final PixelQuads quads = new PixelQuads();
		public Camera cam;

		public Layer() {
			super(0, 0, 0, 0);
		}

		@Override
		public Camera camera() {
			if (cam != null) {
				return cam;
			}
			// An explicit cam wins, then the main camera, then the inherited one.
			return Camera.main != null ? Camera.main : super.camera();
		}

		@Override
		public boolean isVisible() {
			// Hidden whenever its parent reports that it is not visible.
			return visible && (parent == null || parent.isVisible());
		}

		@Override
		public void draw() {
			if (visible) {
				quads.draw(camera());
			}
		}

		@Override
		public void kill() {
			// Killing only resets the quad count; the buffer stays allocated for reuse, unlike
			// destroy.
			super.kill();
			quads.clear();
		}

		@Override
		public void destroy() {
			super.destroy();
			quads.release();
		}
	}
}
