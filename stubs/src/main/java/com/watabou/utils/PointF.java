// Stand-in of the engine: a float point / vector.
package com.watabou.utils;

public class PointF {

	public static final float PI = (float) Math.PI;

	public float x;
	public float y;

	public PointF() {
	}

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public PointF(PointF p) {
		this(p.x, p.y);
	}

	public PointF(Point p) {
		this(p.x, p.y);
	}

	public PointF clone() {
		return new PointF(this);
	}

	public PointF scale(float f) {
		x *= f;
		y *= f;
		return this;
	}

	public PointF invScale(float f) {
		x /= f;
		y /= f;
		return this;
	}

	public PointF set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public PointF set(PointF p) {
		return set(p.x, p.y);
	}

	public PointF set(float v) {
		return set(v, v);
	}

	public PointF polar(float a, float l) {
		x = l * (float) Math.cos(a);
		y = l * (float) Math.sin(a);
		return this;
	}

	public PointF offset(float dx, float dy) {
		x += dx;
		y += dy;
		return this;
	}

	public PointF offset(PointF p) {
		return offset(p.x, p.y);
	}

	public PointF normalize() {
		float l = length();
		if (l > 0) {
			x /= l;
			y /= l;
		}
		return this;
	}

	public Point floor() {
		return new Point((int) Math.floor(x), (int) Math.floor(y));
	}

	public float length() {
		return (float) Math.sqrt(x * x + y * y);
	}

	public static PointF sum(PointF a, PointF b) {
		return new PointF(a.x + b.x, a.y + b.y);
	}

	public static PointF diff(PointF a, PointF b) {
		return new PointF(a.x - b.x, a.y - b.y);
	}

	public static PointF inter(PointF a, PointF b, float d) {
		return new PointF(a.x + (b.x - a.x) * d, a.y + (b.y - a.y) * d);
	}

	public static float distance(PointF a, PointF b) {
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public static float angle(float x, float y) {
		return (float) Math.atan2(y, x);
	}

	public static float angle(PointF start, PointF end) {
		return (float) Math.atan2(end.y - start.y, end.x - start.x);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PointF)) return false;
		PointF p = (PointF) obj;
		return p.x == x && p.y == y;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(x) * 31 + Float.hashCode(y);
	}

	@Override
	public String toString() {
		return x + ", " + y;
	}
}
