// Stand-in of the engine: an integer point.
package com.watabou.utils;

public class Point {

	public int x;
	public int y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Point(Point p) {
		this(p.x, p.y);
	}

	public Point set(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Point set(Point p) {
		return set(p.x, p.y);
	}

	public Point clone() {
		return new Point(this);
	}

	public Point offset(int dx, int dy) {
		x += dx;
		y += dy;
		return this;
	}

	public Point offset(Point d) {
		return offset(d.x, d.y);
	}

	public float length() {
		return (float) Math.sqrt(x * x + y * y);
	}

	public static float distance(Point a, Point b) {
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Point)) return false;
		Point p = (Point) obj;
		return p.x == x && p.y == y;
	}

	@Override
	public int hashCode() {
		return x * 31 + y;
	}

	@Override
	public String toString() {
		return x + ", " + y;
	}
}
