// Stand-in of the engine: a float rectangle.
package com.watabou.utils;

public class RectF {

	public float left;
	public float top;
	public float right;
	public float bottom;

	public RectF() {
	}

	public RectF(RectF r) {
		this(r.left, r.top, r.right, r.bottom);
	}

	public RectF(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public float width() {
		return right - left;
	}

	public float height() {
		return bottom - top;
	}

	public RectF set(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		return this;
	}

	public RectF set(RectF r) {
		return set(r.left, r.top, r.right, r.bottom);
	}

	public RectF shift(float x, float y) {
		return set(left + x, top + y, right + x, bottom + y);
	}

	public boolean isEmpty() {
		return right <= left || bottom <= top;
	}

	public boolean inside(PointF p) {
		return p.x >= left && p.x < right && p.y >= top && p.y < bottom;
	}

	public boolean contains(float x, float y) {
		return x >= left && x < right && y >= top && y < bottom;
	}

	public RectF intersect(RectF other) {
		return new RectF(Math.max(left, other.left), Math.max(top, other.top),
				Math.min(right, other.right), Math.min(bottom, other.bottom));
	}

	public RectF union(RectF other) {
		return new RectF(Math.min(left, other.left), Math.min(top, other.top),
				Math.max(right, other.right), Math.max(bottom, other.bottom));
	}

	public RectF scale(float d) {
		return new RectF(left * d, top * d, right * d, bottom * d);
	}

	public PointF center() {
		return new PointF((left + right) / 2f, (top + bottom) / 2f);
	}
}
