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

	protected void updateMatrix() {
		Matrix.setIdentity(matrix);
		Matrix.translate(matrix, x, y);
		if (origin.x != 0 || origin.y != 0)
			Matrix.translate(matrix, origin.x, origin.y);
		if (angle != 0) {
			Matrix.rotate(matrix, angle);
		}
		if (scale.x != 1 || scale.y != 1) {
			Matrix.scale(matrix, scale.x, scale.y);
		}
		if (origin.x != 0 || origin.y != 0)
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

	protected void updateMotion() {

		if (acc.x != 0)
			speed.x += acc.x * Game.elapsed;
		if (speed.x != 0)
			x += speed.x * Game.elapsed;

		if (acc.y != 0)
			speed.y += acc.y * Game.elapsed;
		if (speed.y != 0)
			y += speed.y * Game.elapsed;

		if (angularSpeed != 0)
			angle += angularSpeed * Game.elapsed;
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
		rm = gm = bm = 1f - strength;
		ra = ((color >> 16) & 0xFF) / 255f * strength;
		ga = ((color >> 8) & 0xFF) / 255f * strength;
		ba = (color & 0xFF) / 255f * strength;
	}

	// color must include an alpha component (e.g. 0x80FF0000 for red at 0.5 strength)
	public void tint(int color) {
		tint(color & 0xFFFFFF, ((color >> 24) & 0xFF) / (float) 0xFF);
	}

	public void color(float r, float g, float b) {
		rm = gm = bm = 0;
		ra = r;
		ga = g;
		ba = b;
	}

	public void color(int color) {
		color(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f);
	}

	public void hardlight(float r, float g, float b) {
		ra = ga = ba = 0;
		rm = r;
		gm = g;
		bm = b;
	}

	public void hardlight(int color) {
		hardlight((color >> 16) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f);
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
		if (angle != 0)
			return true;

		if (x > c.scroll.x + c.width)
			return false;
		else if (!(x >= c.scroll.x || x + width() >= c.scroll.x))
			return false;

		if (y > c.scroll.y + c.height)
			return false;
		else if (!(y >= c.scroll.y || y + height() >= c.scroll.y))
			return false;

		return true;
	}
}
