package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.nio.ByteBuffer;

/**
 * Vine Lash strike animation, rasterized each frame into two textures:
 * - ground: cracks, bulge, hole and dust trail, added as a terrain overlay (or to this group if that fails);
 * - front: the vine, its afterimage, the hole's front lip, the wrap, the impact and the clods.
 * VineLashScript decides what is drawn at each moment; the target position is followed live while its sprite exists.
 */
public class VineLash extends Group {

	private static final int MARGIN_X = 24, MARGIN_TOP = 20, MARGIN_BOTTOM = 18;

	private final Char target;
	private final Callback onThrow;
	private boolean thrown = false;

	private final int ox, oy;                 // top-left of the texture rect in world space
	private final VineRasterizer groundPx;    // ground layer — cracks, bulge, hole, dust
	private final VineRasterizer frontPx;     // front layer — vine, lip, clods, wrap, impact
	private final VineLashScript script;
	/**
	 * Fresh key objects give each instance its own cache entries, which release() removes.
	 */
	private final Object groundKey = new Object();
	private final Object frontKey = new Object();
	private SmartTexture groundTx;
	private SmartTexture frontTx;
	private Image groundImg;
	private Image frontImg;

	// last known target position, kept when the target's sprite is gone
	private final PointF lastTgt = new PointF();

	private float time = 0f;
	private boolean released = false;

	public VineLash(int rootCell, Char target, int landingCell, Callback onThrow) {
		this.target = target;
		this.onThrow = onThrow;

		PointF root = DungeonTilemap.tileCenterToWorld(rootCell);
		PointF from = DungeonTilemap.tileCenterToWorld(target.pos);
		PointF to = DungeonTilemap.tileCenterToWorld(landingCell);
		PointF live = liveTarget();
		if (live != null) from = live;

		// bounds large enough for the vine's highest arch above the target
		float dist = (float) Math.hypot(root.x - from.x, root.y - from.y);
		// Must reach the vine's tallest arch above the target, or the arch is clipped at the top.
		// For dist = 32: (4 + 9.216) * 1.1 + 11.2 ≈ 25.7 px.
		float maxLift = (4f + dist * 0.18f * 1.6f) * 1.1f + dist * 0.35f;
		float minX = Math.min(root.x, Math.min(from.x, to.x)) - MARGIN_X;
		float maxX = Math.max(root.x, Math.max(from.x, to.x)) + MARGIN_X;
		float minY = Math.min(root.y + 4f - 14f - 6.4f, Math.min(from.y, to.y) - maxLift) - MARGIN_TOP;
		float maxY = Math.max(root.y, Math.max(from.y, to.y)) + MARGIN_BOTTOM;

		// Floor and ceil keep fractional bounds inside the rect and put the images on whole
		// pixels.
		ox = (int) Math.floor(minX);
		oy = (int) Math.floor(minY);
		int w = (int) Math.ceil(maxX) - ox;
		int h = (int) Math.ceil(maxY) - oy;

		// The front layer gets seed + 7 so its random detail differs from the ground layer.
		long seed = rootCell * 31L + target.pos;   // deterministic per root/target pair
		groundPx = new VineRasterizer(w, h, seed);
		frontPx = new VineRasterizer(w, h, seed + 7);
		// The script works in texture-local coordinates; every world point passed in is offset by
		// ox, oy.
		script = new VineLashScript(root.x - ox, root.y - oy);

		// Without a sprite, use the tile centre lowered by 1, the smallest offset liveTarget adds.
		lastTgt.set(from.x, from.y + 1f);
		if (live != null) lastTgt.set(live);

		groundTx = makeTexture(groundKey, w, h);
		frontTx = makeTexture(frontKey, w, h);

		groundImg = new Image(groundTx);
		groundImg.x = ox;
		groundImg.y = oy;
		frontImg = new Image(frontTx);
		frontImg.x = ox;
		frontImg.y = oy;

		GameScene.addTerrainOverlayVisual(groundImg);
		// Falls back to this group when no terrain overlay is available, so the ground layer is
		// still drawn.
		if (groundImg.parent == null) add(groundImg);
		add(frontImg);

		redraw();
	}

	private static SmartTexture makeTexture(Object key, int w, int h) {
		SmartTexture tx = TextureCache.create(key, w, h);
		tx.filter(Texture.NEAREST, Texture.NEAREST);
		tx.wrap(Texture.CLAMP, Texture.CLAMP);
		// None overwrites pixels instead of blending, so transparent pixels stay transparent
		tx.bitmap.setBlending(Pixmap.Blending.None);
		return tx;
	}

	/** Current body point of the target's sprite, or null if it has no sprite on the scene. */
	private PointF liveTarget() {
		CharSprite s = target == null ? null : target.sprite;
		if (s != null && s.parent != null) {
			PointF c = s.center();
			c.y += Math.max(1f, s.height() * 0.5f - 7f);
			return c;
		}
		return null;
	}

	@Override
	public void update() {
		super.update();
		// After release the textures are gone; nothing may be drawn until the group is erased.
		if (released) return;

		float prev = time;
		time += Game.elapsed;
		// Each shake fires exactly once, even when one long frame jumps past several marks.
		if (crossed(prev, VineLashScript.T_BURST))
			PixelScene.shake(1.5f, 0.10f);    // ground burst
		if (crossed(prev, VineLashScript.T_IMPACT))
			PixelScene.shake(2.0f, 0.14f);    // impact
		if (crossed(prev, VineLashScript.T_YANK_END))
			PixelScene.shake(1.0f, 0.08f);    // end of the yank

		// the throw callback fires once; the animation keeps running afterwards
		if (!thrown && time >= VineLashScript.T_THROW) fireThrow();

		// Checked before redraw so nothing is uploaded into textures that finish() releases.
		if (script.finished(time)) {
			finish();
			return;
		}
		redraw();
	}

	private boolean crossed(float prev, float mark) {
		return prev < mark && time >= mark;
	}

	private void fireThrow() {
		thrown = true;
		if (onThrow != null) onThrow.call();
	}

	// --- render into the ground and front layers ---

	private void redraw() {
		PointF live = liveTarget();
		if (live != null) lastTgt.set(live);

		groundPx.clear();
		frontPx.clear();
		script.render(time, lastTgt.x - ox, lastTgt.y - oy, groundPx, frontPx);

		upload(groundPx, groundTx);
		upload(frontPx, frontTx);
	}

	/** Rasterized pixel ints (0xAARRGGBB) -> RGBA pixmap bytes, then re-uploads the texture. */
	private static void upload(VineRasterizer src, SmartTexture tx) {
		if (tx == null || tx.bitmap == null) return;
		ByteBuffer buf = tx.bitmap.getPixels();
		int[] px = src.pixels;
		// Assumes 4 bytes per pixel and a pixmap of the rasterizer's size; absolute puts leave the
		// buffer position unchanged.
		for (int i = 0, b = 0; i < px.length; i++, b += 4) {
			int c = px[i];
			buf.put(b, (byte) (c >> 16));        // R
			buf.put(b + 1, (byte) (c >> 8));    // G
			buf.put(b + 2, (byte) c);           // B
			buf.put(b + 3, (byte) (c >>> 24));  // A
		}
		// Passing the same pixmap back sends the changed pixels to the texture.
		tx.bitmap(tx.bitmap);
	}

	// --- teardown ---

	private void finish() {
		release();
		killAndErase();
	}

	private void release() {
		// Both finish() and destroy() call this; the flag keeps cache removal to one pass.
		if (released) return;
		released = true;
		if (groundImg != null) {
			groundImg.killAndErase();
			groundImg.destroy();
		}
		if (frontImg != null) {
			frontImg.killAndErase();
			frontImg.destroy();
		}
		TextureCache.remove(groundKey);
		TextureCache.remove(frontKey);
		// Nulled so a later upload() returns early.
		groundTx = frontTx = null;
	}

	@Override
	public synchronized void destroy() {
		release();
		super.destroy();
	}

	/** True once the throw callback has fired. */
	public boolean thrown() {
		return thrown;
	}
}
