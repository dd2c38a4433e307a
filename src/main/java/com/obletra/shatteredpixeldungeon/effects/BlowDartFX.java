package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Callback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Blow dart in flight: frames produced by {@link BlowDartRaster} are drawn
 * through {@link SnowScript} as blocky one-pixel quads. This visual only
 * flies and, at {@link BlowDartRaster#flight} frames, reports arrival; the
 * hit itself belongs to the caller.
 */
public class BlowDartFX extends Visual {

	private static final int STRIDE = 8; // x,y,u,v,r,g,b,a (SnowScript layout)

	private final BlowDartRaster raster = new BlowDartRaster();
	private Callback callback;
	private float time; // seconds since start, negative during the delay
	private int frame;

	private FloatBuffer vertices;
	private int maxQuads = 0;
	private int quadCount;

	private final float[] matrix = new float[16];
	/**
	 * The shot counter varies the raster seed per shot. Masking to 16 bits keeps it within
	 * 1000..1000+77×65535.
	 */
	private static int shots = 0;

	public BlowDartFX() {
		super(0, 0, 0, 0);
	}

	/**
	 * Fly from {@code (mx,my)} to {@code (tx,ty)} (scene coordinates) after
	 * {@code delay} seconds; {@code callback} runs once, on the arrival frame
	 * or when the visual is killed or destroyed before that.
	 */
	public void reset(float mx, float my, float tx, float ty, float delay,
					  Callback callback) {
		revive();
		raster.reset(BlowDartRaster.rnd(mx), BlowDartRaster.rnd(my),
				BlowDartRaster.rnd(tx), BlowDartRaster.rnd(ty), 1000L + 77L * (shots++ & 0xFFFF));
		this.callback = callback;
		// A negative time counts down the delay before the first frame.
		time = -Math.max(0f, delay);
		// Starting at -1 makes the first update render frame 0.
		frame = -1;
		quadCount = 0;
		visible = true;
	}

	/** Seconds from spawn to arrival (delay excluded) -- the hit lands here. */
	public float flightTime() {
		// Frames run at 30 per second; a flight of 15 frames lands after 0.5s.
		return raster.flight / 30f;
	}

	@Override
	public Camera camera() {
		return Camera.main != null ? Camera.main : super.camera();
	}

	@Override
	public boolean isVisible() {
		return visible && (parent == null || parent.isVisible());
	}

	@Override
	public void update() {
		super.update();
		if (!alive) return;
		time += Game.elapsed;
		if (time < 0) return; // delay still running

		// Catches up on every frame missed in a long update, but never steps past the last frame.
		int target = (int) (time * 30f);
		boolean changed = false;
		while (frame < target && frame < raster.total - 1) {
			frame++;
			raster.frame(frame);
			changed = true;
		}
		// Reached on every later update, but arrive fires only once because it clears callback.
		if (frame >= raster.flight) arrive(); // dart is in — hit lands
		// kill also calls arrive, so the callback still runs if flight ≥ total.
		if (target >= raster.total) {         // burst done
			kill();
			return;
		}
		if (changed) upload();
	}

	private void arrive() {
		Callback cb = callback;
		if (cb == null) return;
		callback = null; // exactly once
		cb.call();
	}

	private void upload() {
		int n = raster.count;
		if (n > maxQuads) {
			// Grows to the larger of n, 64 or double; the old contents are dropped, since every
			// quad is rewritten below.
			maxQuads = Math.max(n, Math.max(64, maxQuads * 2));
			vertices = ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * 4)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();
		}
		vertices.clear();
		double[] data = raster.out;

		for (int i = 0; i < n; i++) {
			// raster.out holds 6 doubles per pixel. Colour is in 0..255, and alpha is scaled by
			// this visual's am.
			int base = i * 6; // x, y, r, g, b, a per pixel
			float x = (float) data[base];
			float y = (float) data[base + 1];
			float r = (float) (data[base + 2] / 255.0);
			float g = (float) (data[base + 3] / 255.0);
			float b = (float) (data[base + 4] / 255.0);
			float a = (float) data[base + 5] * am;

			vertices.put(x).put(y).put(0f).put(0f).put(r).put(g).put(b).put(a);
			vertices.put(x + 1f).put(y).put(1f).put(0f).put(r).put(g).put(b).put(a);
			vertices.put(x + 1f).put(y + 1f).put(1f).put(1f).put(r).put(g).put(b).put(a);
			vertices.put(x).put(y + 1f).put(0f).put(1f).put(r).put(g).put(b).put(a);
		}

		vertices.position(0);
		quadCount = n;
	}

	@Override
	public void draw() {
		// Nothing is drawn while the delay runs.
		if (!visible || quadCount <= 0 || vertices == null || time < 0) return;

		SnowScript script = SnowScript.get();
		script.camera(camera());
		Matrix.setIdentity(matrix);
		script.uModel.valueM4(matrix);
		script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);
		Blending.enable();
		Blending.setNormalMode();

		vertices.position(0);
		script.drawQuadSet(vertices, quadCount);
	}

	@Override
	public void kill() {
		super.kill();
		quadCount = 0;
		arrive(); // in case the flight was cancelled before impact
	}

	@Override
	public void destroy() {
		super.destroy();
		quadCount = 0;
		vertices = null;
		maxQuads = 0;
		// Teardown mid-flight must still resolve the shot.
		try {
			arrive();
		} catch (Exception e) {
			Game.reportException(e);
		}
	}
}
