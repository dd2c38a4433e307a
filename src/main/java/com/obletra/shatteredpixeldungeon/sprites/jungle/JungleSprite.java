package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.sprites.MobSprite;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.RectF;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Base for jungle mob sprites cut from uniform-frame sheets.
 *
 * Poses are padded inside their frames and not always centred, so drawing
 * and hit-testing go through a BODY box: the bounds of all opaque pixels in
 * one reference row of the sheet, measured at runtime. Animations prepared
 * with anchored() also get a per-frame x compensation so each frame's
 * content stays centred on the body.
 */
public abstract class JungleSprite extends MobSprite {

	public static final String DIR = "fpd/png/jungle_mobs/";

	protected TextureFilm film;
	protected int cols;

	private final HashSet<Animation> oneShots = new HashSet<>();

	// body rect (frame-local px) per sheet path and reference row, shared by all instances
	private static final HashMap<String, int[]> BODY = new HashMap<>();
	private int[] body;

	/** Frame size of the current sheet (for any hand-built animations). */
	protected int frameW, frameH;

	/** Loads a jungle sheet and measures the body box (cached per key). */
	protected void sheet(String file, int frameW, int frameH) {
		sheetAt(DIR + file, frameW, frameH, 0);
	}

	/** As above, measuring the body box from the given row. */
	protected void sheet(String file, int frameW, int frameH, int bodyRow) {
		sheetAt(DIR + file, frameW, frameH, bodyRow);
	}

	/** Loads a sheet by full path. */
	protected void sheetAt(String path, int frameW, int frameH) {
		sheetAt(path, frameW, frameH, 0);
	}

	/** Loads a sheet by full path and measures (or reuses) its body box from the given row. */
	protected void sheetAt(String path, int frameW, int frameH, int bodyRow) {
		// The cache is keyed by path and row, so one sheet measured from two rows gets two
		// entries. Entries are shared by all instances and never removed.
		String key = path + "#" + bodyRow;
		texture(path);
		film = new TextureFilm(texture, frameW, frameH);
		cols = texture.width / frameW;
		this.frameW = frameW;
		this.frameH = frameH;
		// Compensations measured against the previous sheet are discarded.
		anchored.clear();

		body = BODY.get(key);
		if (body == null) {
			body = measureBody(texture.bitmap, frameW, frameH, cols, bodyRow);
			BODY.put(key, body);
		}
	}

	private static int[] measureBody(Pixmap pm, int fw, int fh, int cols, int row) {
		// Without pixel data the body is the whole frame.
		if (pm == null) return new int[]{0, 0, fw, fh};
		// the reference row off the sheet; fall back to row 0 if it does
		// not fit the texture.
		int y0 = row * fh;
		// A row that does not fit the texture falls back to row 0.
		if (y0 < 0 || y0 + fh > pm.getHeight()) y0 = 0;
		int minX = fw, minY = fh, maxX = -1, maxY = -1;
		for (int c = 0; c < cols; c++) {
			for (int py = 0; py < fh; py++) {
				for (int px = 0; px < fw; px++) {
					// The low byte is alpha. Pixels at alpha 32 or below do not count as body.
					int a = pm.getPixel(c * fw + px, y0 + py) & 0xFF;
					if (a > 32) {
						if (px < minX) minX = px;
						if (px > maxX) maxX = px;
						if (py < minY) minY = py;
						if (py > maxY) maxY = py;
					}
				}
			}
		}
		// A fully transparent row gives the whole frame.
		if (maxX < 0) return new int[]{0, 0, fw, fh};
		// For example, opaque columns 10..40 give x=10, width=31.
		return new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
	}

	private float bodyCenter() {
		return body == null ? frameW / 2f : body[0] + body[2] / 2f;
	}

	/** The body-centre compensation for the current frame, flip-aware, scaled. */
	protected float drawOffsetX() {
		if (body == null || frameW == 0) return 0;
		// This shift puts the body centre on the frame centre. With frameW 58 and body x 10, width
		// 31, the centre is 25.5 and the shift is 3.5.
		float off = frameW / 2f - bodyCenter();
		float[] comp = curAnim == null ? null : anchored.get(curAnim);
		if (comp == null || curFrame < 0 || curFrame >= comp.length) {
			// not a prepared animation: base shift alone.
		} else {
			off += comp[curFrame];
		}
		// The shift is mirrored when flipped and scaled, so 3.5 at 0.75 becomes 2.625.
		return (flipHorizontal ? -off : off) * scale.x;
	}

	/**
	 * Prepares an animation so every frame draws in place: each frame's own
	 * content-centre offset from the body centre is measured here, once, and
	 * applied on every draw. Returns the anim.
	 */
	protected Animation anchored(Animation a) {
		Pixmap pm = texture == null ? null : texture.bitmap;
		float[] comp = new float[a.frames.length];
		if (pm != null && body != null) {
			float base = bodyCenter();
			for (int i = 0; i < a.frames.length; i++) {
				RectF r = a.frames[i];
				// Frame rects are normalised UVs, so they are multiplied by the texture size to
				// get pixel origins.
				int px0 = Math.round(r.left * texture.width);
				int py0 = Math.round(r.top * texture.height);
				float c = frameCenterX(pm, px0, py0, frameW, frameH);
				// An empty frame gets no compensation.
				comp[i] = Float.isNaN(c) ? 0f : base - c;
			}
		}
		anchored.put(a, comp);
		return a;
	}

	// per-animation compensations, measured by anchored()
	private final HashMap<Animation, float[]> anchored = new HashMap<>();

	/** Content x-centre of one frame (NaN if empty) -- measurement only. */
	private static float frameCenterX(Pixmap pm, int x0, int y0, int fw, int fh) {
		int minX = fw, maxX = -1;
		for (int py = 0; py < fh; py++) {
			for (int px = 0; px < fw; px++) {
				if ((pm.getPixel(x0 + px, y0 + py) & 0xFF) > 32) {
					if (px < minX) minX = px;
					if (px > maxX) maxX = px;
				}
			}
		}
		// This uses the same convention as bodyCenter(): pixels 10..40 give 25.5.
		return maxX < 0 ? Float.NaN : (minX + maxX + 1) / 2f;
	}

	@Override
	protected void updateMatrix() {
		// translate by the compensation only while the matrix is built
		float ox = x, oy = y;
		// The offset only moves the drawn quad. Logical x and y are restored below.
		x += drawOffsetX();
		// pixel-snap when scaled so the quad does not land on a half-texel
		if (scale.x != 1f || scale.y != 1f) {
			x = Math.round(x);
			y = Math.round(y);
		}
		super.updateMatrix();
		x = ox; y = oy;
	}

	@Override
	public float bodyX() {
		if (body == null) return super.bodyX();
		// When flipped, the body's left edge is mirrored about the frame width.
		float left = flipHorizontal ? (width - (body[0] + body[2])) : body[0];
		return x + drawOffsetX() + left * scale.x;
	}

	@Override
	public float bodyY() {
		return body == null ? super.bodyY() : y + body[1] * scale.y;
	}

	@Override
	public float bodyWidth()  { return body == null ? super.bodyWidth()  : body[2] * scale.x; }
	@Override
	public float bodyHeight() { return body == null ? super.bodyHeight() : body[3] * scale.y; }

	@Override
	public boolean overlapsPoint(float px, float py) {
		if (!visible) return false;
		if (body == null) return super.overlapsPoint(px, py);
		// The tap area gets a 1.5px margin on each side, so it is 3px wider and taller than the
		// body.
		float bx = bodyX() - 1.5f, by = bodyY() - 1.5f;
		float bw = bodyWidth() + 3f, bh = bodyHeight() + 3f;
		return px >= bx && px < bx + bw && py >= by && py < by + bh;
	}

	/** Uniform display scale. */
	protected void displayScale(float s) { scale.set(s); }

	/** Animation of `frames` consecutive frames on row `row`. */
	protected Animation row(float fps, boolean loop, int row, int frames) {
		// fps is rounded to an integer, so fractional rates are lost.
		Animation a = new Animation(Math.round(fps), loop);
		Object[] f = new Object[frames];
		// Frame indices run row-major. With 8 columns, row 2 frame 3 is index 19.
		for (int i = 0; i < frames; i++) f[i] = row * cols + i;
		a.frames(film, f);
		return a;
	}

	/** Animation of arbitrary frames from one row. */
	protected Animation frames(float fps, boolean loop, int row, int... idx) {
		Animation a = new Animation(Math.round(fps), loop);
		Object[] f = new Object[idx.length];
		for (int i = 0; i < idx.length; i++) f[i] = row * cols + idx[i];
		a.frames(film, f);
		return a;
	}

	/** Marks an animation to return to idle when it completes. */
	protected Animation oneShot(Animation a) {
		oneShots.add(a);
		return a;
	}

	/** Plays an animation, optionally facing a cell. */
	public void playOnce(Animation a, int facing) {
		if (a == null) return;
		if (facing >= 0 && ch != null) turnTo(ch.pos, facing);
		play(a, true);
	}

	@Override
	public void onComplete(Animation anim) {
		super.onComplete(anim);
		// Idle is applied only if the animation is still current, so one replaced before it
		// finishes does not force idle.
		if (oneShots.contains(anim) && curAnim == anim) idle();
	}
}
