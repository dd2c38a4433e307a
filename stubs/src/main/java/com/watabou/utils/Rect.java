// Stand-in of the engine: an integer rectangle (right and bottom exclusive for width/height).
package com.watabou.utils;

public class Rect {

	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect() {
	}

	public Rect(Rect r) {
		this(r.left, r.top, r.right, r.bottom);
	}

	public Rect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public int width() {
		return right - left;
	}

	public int height() {
		return bottom - top;
	}

	public int square() {
		return width() * height();
	}

	public Rect set(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		return this;
	}

	public Rect set(Rect r) {
		return set(r.left, r.top, r.right, r.bottom);
	}

	public Rect setPos(int x, int y) {
		return set(x, y, x + right - left, y + bottom - top);
	}

	public Rect shift(int x, int y) {
		return set(left + x, top + y, right + x, bottom + y);
	}

	public Rect resize(int w, int h) {
		return set(left, top, left + w, top + h);
	}

	public boolean isEmpty() {
		return right <= left || bottom <= top;
	}

	public Rect setEmpty() {
		return set(0, 0, 0, 0);
	}

	public Rect intersect(Rect other) {
		Rect r = new Rect();
		r.left = Math.max(left, other.left);
		r.right = Math.min(right, other.right);
		r.top = Math.max(top, other.top);
		r.bottom = Math.min(bottom, other.bottom);
		return r;
	}

	public Rect union(Rect other) {
		Rect r = new Rect();
		r.left = Math.min(left, other.left);
		r.right = Math.max(right, other.right);
		r.top = Math.min(top, other.top);
		r.bottom = Math.max(bottom, other.bottom);
		return r;
	}

	public Rect union(int x, int y) {
		if (isEmpty()) {
			return set(x, y, x + 1, y + 1);
		}
		if (x < left) left = x;
		else if (x >= right) right = x + 1;
		if (y < top) top = y;
		else if (y >= bottom) bottom = y + 1;
		return this;
	}

	public Rect union(Point p) {
		return union(p.x, p.y);
	}

	public boolean inside(Point p) {
		return p.x >= left && p.x < right && p.y >= top && p.y < bottom;
	}

	public Point center() {
		return new Point((left + right) / 2 + (((right - left) % 2) == 1 ? Random.Int(2) : 0),
				(top + bottom) / 2 + (((bottom - top) % 2) == 1 ? Random.Int(2) : 0));
	}

	public Rect shrink(int d) {
		return new Rect(left + d, top + d, right - d, bottom - d);
	}

	public Rect shrink() {
		return shrink(1);
	}

	public Rect scale(int d) {
		return new Rect(left * d, top * d, right * d, bottom * d);
	}
}
