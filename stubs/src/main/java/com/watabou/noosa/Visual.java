// Stand-in of the engine: a positioned, scaled, rotated and coloured node that moves by speed and acceleration.
package com.watabou.noosa;

import com.watabou.glwrap.Matrix;
import com.watabou.utils.GameMath;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;

public class Visual extends Gizmo {

	public float x;
	public float y;
	public float width;
	public float height;

	public PointF scale;
	public PointF origin;

	protected float[] matrix;

	public float rm;
	public float gm;
	public float bm;
	public float am;
	public float ra;
	public float ga;
	public float ba;
	public float aa;

	public PointF speed;
	public PointF acc;

	public float angle;
	public float angularSpeed;

	public Visual(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		scale = new PointF(1, 1);
		origin = new PointF();

		matrix = new float[16];

		resetColor();

		speed = new PointF();
		acc = new PointF();
	}

	@Override
	public void update() {
		updateMotion();
	}

	@Override
	public void draw() {
		updateMatrix();
	}

	// place, then turn and scale about the origin
	protected void updateMatrix() {
		Matrix.setIdentity(matrix);
		Matrix.translate(matrix, x + origin.x, y + origin.y);
		Matrix.rotate(matrix, angle);
		Matrix.scale(matrix, scale.x, scale.y);
		Matrix.translate(matrix, -origin.x, -origin.y);
	}

	public PointF point() {
		return new PointF(x, y);
	}

	public PointF point(PointF p) {
		x = p.x;
		y = p.y;
		return p;
	}

	public Point point(Point p) {
		x = p.x;
		y = p.y;
		return p;
	}

	public PointF point(float x, float y) {
		return point(new PointF(x, y));
	}

	public PointF center() {
		return new PointF(x + width() / 2, y + height() / 2);
	}

	public PointF center(PointF p) {
		x = p.x - width() / 2;
		y = p.y - height() / 2;
		return p;
	}

	// where 'v' must be placed to be centred on this visual
	public PointF center(Visual v) {
		PointF c = center();
		return c.offset(-v.width() / 2, -v.height() / 2);
	}

	public void originToCenter() {
		origin.set(width / 2, height / 2);
	}

	public float width() {
		return width * scale.x;
	}

	public float height() {
		return height * scale.y;
	}

	// speed changes by acc, then the place by the new speed
	protected void updateMotion() {
		float dt = Game.elapsed;
		speed.x += acc.x * dt;
		speed.y += acc.y * dt;
		x += speed.x * dt;
		y += speed.y * dt;
		angle += angularSpeed * dt;
	}

	public void alpha(float value) {
		am = value;
		aa = 0;
	}

	public float alpha() {
		return am + aa;
	}

	public void invert() {
		rm = gm = bm = -1f;
		ra = ga = ba = +1f;
	}

	public void lightness(float value) {
		if (value < 0.5f) {
			rm = gm = bm = value * 2f;
			ra = ga = ba = 0;
		} else {
			rm = gm = bm = 2f - value * 2f;
			ra = ga = ba = value * 2f - 1f;
		}
	}

	public void brightness(float value) {
		rm = gm = bm = value;
	}

	public void tint(float r, float g, float b, float strength) {
		rm = gm = bm = 1f - strength;
		ra = r * strength;
		ga = g * strength;
		ba = b * strength;
	}

	public void tint(int color, float strength) {
		tint(channel(color, 16), channel(color, 8), channel(color, 0), strength);
	}

	// the top byte of color is the strength of the tint
	public void tint(int color) {
		tint(color, channel(color, 24));
	}

	// one byte of a packed colour, from 0 to 1
	private static float channel(int color, int shift) {
		return ((color >> shift) & 0xFF) / 255f;
	}

	public void color(float r, float g, float b) {
		rm = gm = bm = 0;
		ra = r;
		ga = g;
		ba = b;
	}

	public void color(int color) {
		color(channel(color, 16), channel(color, 8), channel(color, 0));
	}

	public void hardlight(float r, float g, float b) {
		ra = ga = ba = 0;
		rm = r;
		gm = g;
		bm = b;
	}

	// the top byte is ignored, so 0xFFFFFFFF is white as callers mean it
	public void hardlight(int color) {
		hardlight(channel(color, 16), channel(color, 8), channel(color, 0));
	}

	public void resetColor() {
		rm = gm = bm = am = 1;
		ra = ga = ba = aa = 0;
	}

	public boolean overlapsPoint(float x, float y) {
		return x >= this.x && x < this.x + width() && y >= this.y && y < this.y + height();
	}

	public boolean overlapsScreenPoint(int x, int y) {
		Camera c = camera();

		if (c == null) return false;

		PointF p = c.screenToCamera(x, y);
		return overlapsPoint(p.x, p.y);
	}

	// true if its bounding box is at least partly inside its camera's view
	@Override
	public boolean isVisible() {
		Camera c = camera();
		if (c == null || !visible) return false;
		// the bounds ignore rotation, so a rotated visual counts as visible
		return angle != 0 || (overlaps(x, width(), c.scroll.x, c.width) && overlaps(y, height(), c.scroll.y, c.height));
	}

	// whether the span from pos over size (which is negative when flipped) meets the view's span
	private static boolean overlaps(float pos, float size, float viewPos, float viewSize) {
		return pos <= viewPos + viewSize && Math.max(pos, pos + size) >= viewPos;
	}
}
