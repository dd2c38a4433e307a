package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.watabou.noosa.Camera;
import com.watabou.noosa.Image;
import com.watabou.utils.RectF;

// An image showing a clipped rows/cols region of a source image's current frame,
// placed over the same spot as the source.
public class SpriteClip extends Image {

	public Image src;
	// When set, sync hides the clip while src is not attached to a parent.
	public boolean needsParent = true;

	/**
	 * Starts hidden; sync shows it once a non-empty clip is set.
	 */
	public SpriteClip(Image src) {
		super(src.texture);
		this.src = src;
		visible = false;
	}

	// Draw with the main camera when there is one.
	@Override public Camera camera() { return Camera.main != null ? Camera.main : super.camera(); }

	// Visible on its own flag and, if attached, its parent's visibility.
	@Override public boolean isVisible() { return visible && (parent == null || parent.isVisible()); }

	/**
	 * Rows r0..r1 and columns c0..c1 are half-open, in frame pixels. They are clamped to the
	 * frame, and an empty range hides the clip.
	 */
	public void sync(int r0, int r1, int c0, int c1) {
		if (src == null || src.texture == null || (needsParent && src.parent == null)) {
			visible = false;
			return;
		}
		RectF f = src.frame();
		// The frame is in texture UV units; multiplying by texture size gives pixels.
		int w = Math.round(f.width() * src.texture.width);
		int h = Math.round(f.height() * src.texture.height);
		r0 = Math.max(0, r0); r1 = Math.min(h, r1);
		c0 = Math.max(0, c0); c1 = Math.min(w, c1);
		if (r1 <= r0 || c1 <= c0) { visible = false; return; }

		texture = src.texture;
		float tw = src.texture.width, th = src.texture.height;
		// Mirror the column range when the source is flipped so the same visible part is clipped.
		int tc0 = src.flipHorizontal ? (w - c1) : c0;
		// E.g. a flipped 12px-wide frame with columns 0..4 reads texture columns 8..12.
		int tc1 = src.flipHorizontal ? (w - c0) : c1;
		flipHorizontal = src.flipHorizontal;
		flipVertical = false;
		frame(new RectF(f.left + tc0 / tw, f.top + r0 / th, f.left + tc1 / tw, f.top + r1 / th));
		scale.set(src.scale);
		// Origin moves by the clip offset so scale and rotation pivot on the same point as the
		// source.
		origin.set(src.origin.x - c0, src.origin.y - r0);
		angle = src.angle;
		x = src.x + c0;
		y = src.y + r0;
		visible = true;
	}

	/**
	 * Frame size in texture pixels, before scale.
	 */
	public static int frameWidth(Image s) { return Math.round(s.frame().width() * s.texture.width); }
	public static int frameHeight(Image s) { return Math.round(s.frame().height() * s.texture.height); }
}
