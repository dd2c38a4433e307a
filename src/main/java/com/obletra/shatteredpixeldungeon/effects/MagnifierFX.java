package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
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
 * Magnifier lock-on effect. The quads are computed by MagnifierRaster and drawn through
 * SnowScript. Fires onFocused once (at IGNITE_AT, or on death), flashes the target sprite
 * white briefly after focus and restores its tint on death/destroy.
 */
public class MagnifierFX extends Visual {

	/**
	 * Floats per vertex (x, y, u, v, r, g, b, a). It is also the per-quad stride of
	 * MagnifierRaster.out, which uses eight slots the same way.
	 */
	private static final int STRIDE = 8;
	// length of the white flash on the target, starting at FOC
	private static final float FLASH = 0.08f;
	// time at which onFocused fires
	public static final float IGNITE_AT = 0.84000003f;

	private final MagnifierRaster raster = new MagnifierRaster();
	private FloatBuffer vertices;
	private int maxQuads = 0;
	private int quadCount;
	private final float[] matrix = new float[16];

	private CharSprite targetSprite;
	private int flashState;        // 0 none  1 flashing  2 restored
	private Callback onFocused;    // fired exactly once: at IGNITE_AT, or on death
	private float time;

	public MagnifierFX() {
		super(0, 0, 0, 0);
	}

	/** Whether the effect can be shown for this hero and target cell. */
	public static boolean canShow(Hero hero, int target) {
		return hero != null && hero.sprite != null && hero.sprite.parent != null
				&& Dungeon.level != null
				&& target >= 0 && target < Dungeon.level.length()
				&& Dungeon.level.heroFOV[target];
	}

	/** Computes the lens and target anchors from the current sprite state; the
	 *  Visual is created on the render thread. */
	public static void show(Hero hero, int target, Char ch, Callback onFocused) {
		CharSprite hs = hero.sprite;
		// Turn first: the lens side below depends on flipHorizontal after facing the target.
		hs.turnTo(hero.pos, target);
		int sx = (int) Math.rint(hs.x);
		int sy = (int) Math.rint(hs.y);
		int sw = (int) Math.rint(hs.width());
		// The lens sits 11 px in from the leading edge and is mirrored when flipped; e.g. sx=100,
		// sw=12 gives 111 facing right and 100 flipped.
		int lx = hs.flipHorizontal ? sx + sw - 1 - 11 : sx + 11;
		int ly = sy + 6;
		int w = Dungeon.level.width();
		// Centre of the 16 px tile, one pixel lower; e.g. width 32 and cell 70 give (104, 41). The
		// anchors are captured here, so the effect does not follow later sprite movement.
		int tx = target % w * DungeonTilemap.SIZE + 8;
		int ty = target / w * DungeonTilemap.SIZE + 8 + 1;
		CharSprite ts = ch != null ? ch.sprite : null;
		Game.runOnRenderThread(() -> {
			MagnifierFX fx = new MagnifierFX();
			fx.reset(lx, ly, tx, ty, ts, onFocused);
			GameScene.effect(fx);
		});
	}

	/** Arms the effect: revives it and resets all per-shot state. */
	public void reset(int lx, int ly, int tx, int ty, CharSprite target, Callback onFocused) {
		revive();
		raster.reset(lx, ly, tx, ty);
		this.targetSprite = target;
		this.flashState = 0;
		this.onFocused = onFocused;
		time = 0f;
		quadCount = 0;
		visible = true;
		// Build frame 0 now so a draw before the first update already has geometry.
		raster.frame(0);
		upload();
	}

	// Pin to the main camera when there is one.
	@Override
	public Camera camera() {
		return Camera.main != null ? Camera.main : super.camera();
	}

	@Override
	public boolean isVisible() {
		// Hidden whenever any ancestor is hidden.
		return visible && (parent == null || parent.isVisible());
	}

	@Override
	public void update() {
		super.update();
		if (!alive) return;
		time += Game.elapsed;
		// Flash the target by elapsed time, independent of the raster.
		updateFlash();

		// The callback is checked before the lifetime, so a frame that jumps past both still fires
		// it before removal.
		if (time >= IGNITE_AT) fireCallback();
		if (time >= MagnifierRaster.duration()) { killAndErase(); return; }
		raster.frame(time);
		upload();
	}

	private void fireCallback() {
		Callback cb = onFocused;
		// Cleared before the call, so a re-entrant kill() from inside the callback cannot fire it
		// twice.
		onFocused = null;
		if (cb != null) cb.call();
	}

	private void updateFlash() {
		CharSprite s = targetSprite;
		if (s == null || flashState == 2) return;
		float lt = time - (float) MagnifierRaster.FOC;
		if (lt < 0f) return; // not focused yet
		// A removed sprite is never tinted again.
		if (s.parent == null) { flashState = 2; return; } // sprite was removed
		if (lt < FLASH) {
			// white highlight for the flash duration
			s.tint(MagnifierRaster.WHITE, 1f);
			flashState = 1;
		} else {
			// Restore once after FLASH; state 2 ends all further tinting.
			unflash(s);
			flashState = 2;
		}
	}

	/** Restores the target sprite if it is still flashing. */
	private void restoreSprite() {
		// State 0 was never tinted, so there is nothing to undo; marking 2 keeps a later update
		// from starting the flash.
		if (flashState == 1 && targetSprite != null) unflash(targetSprite);
		flashState = 2;
	}

	/** Resets the sprite's color; for a dead or detached character, sets a neutral tint directly. */
	private static void unflash(CharSprite s) {
		// resetColor only for a living character; otherwise the tint is cleared by hand to unit
		// multipliers and no offset.
		if (s.ch != null && s.ch.isAlive()) s.resetColor();
		else {
			s.bm = 1; s.gm = 1; s.rm = 1;
			s.ba = 0; s.ga = 0; s.ra = 0;
		}
	}

	private void upload() {
		int n = raster.count;
		if (n == 0) { quadCount = 0; return; }
		if (n > maxQuads) {
			// Grow to at least 256 quads and at least double; e.g. a first set of 40 quads
			// allocates 256 quads, 32768 bytes.
			maxQuads = Math.max(n, Math.max(256, maxQuads * 2));
			vertices = ByteBuffer.allocateDirect(maxQuads * 4 * STRIDE * Float.BYTES)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		vertices.clear();
		double[] o = raster.out;
		for (int i = 0; i < n; i++) {
			int p = i * STRIDE;
			float x = (float) o[p], y = (float) o[p + 1], w = (float) o[p + 2], h = (float) o[p + 3];
			// Raster colours are 0-255 and are scaled to 0-1 here. Alpha also scales by this
			// Visual's am.
			float r = (float) (o[p + 4] / 255.0), g = (float) (o[p + 5] / 255.0), b = (float) (o[p + 6] / 255.0);
			// same color on all four corners, so each quad is flat
			float a = (float) o[p + 7] * am;
			vertices.put(x).put(y).put(0f).put(0f).put(r).put(g).put(b).put(a);
			vertices.put(x + w).put(y).put(1f).put(0f).put(r).put(g).put(b).put(a);
			vertices.put(x + w).put(y + h).put(1f).put(1f).put(r).put(g).put(b).put(a);
			vertices.put(x).put(y + h).put(0f).put(1f).put(r).put(g).put(b).put(a);
		}
		vertices.position(0);
		quadCount = n;
	}

	@Override
	public void draw() {
		if (!visible || quadCount <= 0 || vertices == null) return;
		SnowScript script = SnowScript.get();
		script.camera(camera());
		Matrix.setIdentity(matrix);
		// Vertices already hold world pixel positions, so the model matrix stays identity and this
		// Visual's own x, y and scale are not applied.
		script.uModel.valueM4(matrix);
		// Set neutral lighting explicitly rather than inheriting it from an earlier draw.
		script.lighting(1, 1, 1, 1, 0, 0, 0, 0);
		Blending.enable();
		Blending.setNormalMode();
		vertices.position(0);
		script.drawQuadSet(vertices, quadCount);
	}

	@Override
	public void kill() {
		super.kill();
		// No quads after kill, so draw stops at once.
		quadCount = 0;
		restoreSprite();
		// Killed early: still fire the callback exactly once. After IGNITE_AT it is already spent.
		fireCallback();
	}

	@Override
	public void destroy() {
		// Restore before targetSprite is cleared below.
		restoreSprite();
		super.destroy();
		quadCount = 0;
		// Drop the vertex buffer.
		vertices = null;
		maxQuads = 0;
		targetSprite = null;
		onFocused = null;
	}
}
