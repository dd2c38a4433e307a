/*
 * Floating trait icons shown above character sprites, fading in and out as they rise. show posts
 * work to the render thread. showNow either restarts a matching live pop-up or creates one in the
 * owner's lowest free slot and adds it over the fog. update advances time, alpha and position each
 * frame. The static ACTIVE list is shared by all owners, and entries leave it through kill or
 * destroy.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.Callback;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Trait icon pop-up that floats above a character sprite. The trait sheet is copied into a keyed texture in which
 * the opaque black background connected to each 16x16 cell's border is punched to transparent. Pop-ups of one
 * owner stack upward by slot and rise while fading in and out.
 */
public class TraitPopup extends Image {

	public static final float DURATION = 0.9f;
	private static final float FADE_IN = 0.08f;
	private static final float FADE_OUT = 0.35f;
	private static final float RISE = 5f;
	private static final float GAP = 2f;
	/**
	 * Vertical spacing per slot: slot 2 starts 34 px above slot 0.
	 */
	private static final float STACK = 14f + 3f;

	private static final ArrayList<TraitPopup> ACTIVE = new ArrayList<>();

	private final CharSprite owner;
	private final int iconIdx;
	private int slot;
	private float time;

	private static final String KEYED_TEXTURE = "trait_popup_icons";
	/**
	 * Compared against getPixel's RGBA8888 int, so this is black with full alpha.
	 */
	private static final int BG = 255;

	private TraitPopup(CharSprite owner, int iconIdx, int slot) {
		super(iconTexture());
		frame(TraitsSpriteSheet.getFilm().get(iconIdx));
		this.owner = owner;
		this.iconIdx = iconIdx;
		this.slot = slot;
		time = 0f;
		alpha(0f);
		place();
	}

	/**
	 * The punched texture is built once under KEYED_TEXTURE, and later calls return the key at
	 * once. If the source bitmap is unavailable, the raw sheet path is returned instead, with no
	 * punching.
	 */
	private static Object iconTexture() {
		if (TextureCache.contains(KEYED_TEXTURE)) return KEYED_TEXTURE;
		SmartTexture src = TextureCache.get("fpd/png/traits.png");
		if (src == null || src.bitmap == null) return "fpd/png/traits.png";
		Pixmap srcPixmap = src.bitmap;
		int w = srcPixmap.getWidth(), h = srcPixmap.getHeight();
		SmartTexture dst = TextureCache.create(KEYED_TEXTURE, w, h);
		dst.filter(Texture.NEAREST, Texture.NEAREST);
		Pixmap dstPixmap = dst.bitmap;
		// Without blending disabled, drawing 0 (transparent) over a pixel would leave it unchanged
		// instead of clearing it.
		dstPixmap.setBlending(Pixmap.Blending.None);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				dstPixmap.drawPixel(x, y, srcPixmap.getPixel(x, y));
		// flood fill from each cell's border, clearing background pixels reachable from the edge
		int tile = 16;
		// 64 border seeds, plus at most 4 pushes for each of the 256 pixels (each is expanded only
		// once), bounds the stack at 1088 entries.
		int[] stack = new int[tile * tile * 4 + 4 * tile];
		boolean[] seen = new boolean[tile * tile];
		// Partial cells at the right and bottom edges are skipped.
		for (int cy = 0; cy + tile <= h; cy += tile)
			for (int cx = 0; cx + tile <= w; cx += tile) {
				Arrays.fill(seen, false);
				int top = 0;
				// Corner pixels are seeded twice; the seen check absorbs the duplicates.
				for (int k = 0; k < tile; k++) {
					stack[top++] = k;
					stack[top++] = (tile - 1) * tile + k;
					stack[top++] = k * tile;
					stack[top++] = k * tile + tile - 1;
				}
				while (top > 0) {
					int i = stack[--top];
					if (seen[i]) continue;
					seen[i] = true;
					int lx = i % tile, ly = i / tile;
					// Reads the unmodified source, and only background pixels spread the fill, so
					// black areas enclosed by the icon survive.
					if (srcPixmap.getPixel(cx + lx, cy + ly) != BG) continue;
					dstPixmap.drawPixel(cx + lx, cy + ly, 0);
					if (lx > 0) stack[top++] = i - 1;
					if (lx < tile - 1) stack[top++] = i + 1;
					if (ly > 0) stack[top++] = i - tile;
					if (ly < tile - 1) stack[top++] = i + tile;
				}
			}
		return KEYED_TEXTURE;
	}

	/** Shows an icon above a sprite; an active pop-up with the same icon restarts instead, others stack above. */
	public static void show(final CharSprite owner, final int iconIdx) {
		if (owner == null || iconIdx < 0) return;
		Game.runOnRenderThread(new Callback() {
			@Override
			public void call() {
				showNow(owner, iconIdx);
			}
		});
	}

	private static void showNow(final CharSprite owner, final int iconIdx) {
		if (owner.parent == null || !owner.visible) return;

		// Restarting resets only time; the pop-up keeps its slot and fades in again.
		for (TraitPopup p : ACTIVE)
			if (p.owner == owner && p.iconIdx == iconIdx && p.alive && p.parent != null) {
				p.time = 0f;
				return;
			}

		// Rescans after each bump to find the lowest free slot. With slots 0 and 2 live, take
		// becomes 1. Slots of dead pop-ups are free.
		int take = 0;
		boolean free = false;
		while (!free) {
			free = true;
			for (TraitPopup p : ACTIVE)
				if (p.owner == owner && p.slot == take && p.alive) {
					take++;
					free = false;
					break;
				}
		}

		TraitPopup popup = new TraitPopup(owner, iconIdx, take);
		ACTIVE.add(popup);
		GameScene.addOverFogVisual(popup);
		// If the scene did not attach it, dropping it keeps it from holding a slot.
		if (popup.parent == null) ACTIVE.remove(popup);
	}

	public static int activeCount() {
		return ACTIVE.size();
	}

	private float progress() {
		return Math.min(1f, time / DURATION);
	}

	private void place() {
		float p = progress();
		// Ease-out quad: at p = 0.5, eased = 0.75, so the icon has risen 3.75 of its 5 px.
		float eased = 1f - (1f - p) * (1f - p);
		x = Math.round(owner.bodyX() + (owner.bodyWidth() - width) / 2f);
		y = Math.round(owner.bodyY() - height - GAP - slot * STACK - RISE * eased);
	}

	@Override
	public void update() {
		super.update();
		if (owner.parent == null) {
			killAndErase();
			return;
		}
		time += Game.elapsed;
		if (time >= DURATION) {
			killAndErase();
			return;
		}
		float alphaValue;
		// At time 0.04, alpha is 0.5. Fade-out starts at 0.55, and at 0.7 alpha is about 0.57.
		if (time < FADE_IN) alphaValue = time / FADE_IN;
		else if (time > (DURATION - FADE_OUT)) alphaValue = (DURATION - time) / FADE_OUT;
		else alphaValue = 1f;
		alpha(Math.max(0f, Math.min(1f, alphaValue)));
		visible = owner.visible;
		place();
	}

	@Override
	public void kill() {
		super.kill();
		ACTIVE.remove(this);
	}

	@Override
	public void destroy() {
		super.destroy();
		ACTIVE.remove(this);
	}
}
