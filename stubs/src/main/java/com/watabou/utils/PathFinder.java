// Stand-in of the engine: breadth-first distance maps and paths on a width x height cell grid.
package com.watabou.utils;

import java.util.Arrays;
import java.util.LinkedList;

public class PathFinder {

	public static int[] distance;
	private static int[] maxVal;

	private static boolean[] goals;
	private static int[] queue;

	private static int size = 0;
	private static int width = 0;

	private static int[] dir;
	private static int[] dirLR;

	// neighbour offsets in cell units, filled by setMapSize
	public static int[] NEIGHBOURS4;
	public static int[] NEIGHBOURS8;
	public static int[] NEIGHBOURS9;
	// the 16 cells two steps away, then the 8 adjacent ones
	public static int[] CIRCLE8;

	public static void setMapSize(int width, int height) {
		PathFinder.width = width;
		PathFinder.size = width * height;

		distance = new int[size];
		goals = new boolean[size];
		queue = new int[size];

		maxVal = new int[size];
		Arrays.fill(maxVal, Integer.MAX_VALUE);

		dir = new int[]{-1, +1, -width, +width, -width - 1, -width + 1, +width - 1, +width + 1};
		dirLR = new int[]{-1 - width, -1, -1 + width, -width, +width, +1 - width, +1, +1 + width};

		NEIGHBOURS4 = new int[]{-width, -1, +1, +width};
		NEIGHBOURS8 = new int[]{-width - 1, -width, -width + 1, -1, +1, +width - 1, +width, +width + 1};
		NEIGHBOURS9 = new int[]{-width - 1, -width, -width + 1, -1, 0, +1, +width - 1, +width, +width + 1};
		CIRCLE8 = new int[]{-width - 1, -width, -width + 1, +1, +width + 1, +width, +width - 1, -1};
	}

	public static Path find(int from, int to, boolean[] passable) {
		if (!buildDistanceMap(from, to, passable)) {
			return null;
		}

		Path result = new Path();
		int s = from;

		// walk down the distance map from the start to the goal
		do {
			int mins = closestNeighbour(s);
			if (mins == s) return null;
			s = mins;
			result.add(s);
		} while (s != to);

		return result;
	}

	public static int getStep(int from, int to, boolean[] passable) {
		if (!buildDistanceMap(from, to, passable)) {
			return -1;
		}

		// from the start, step to the neighbour closest to the goal
		int best = closestNeighbour(from);
		return best == from ? -1 : best;
	}

	public static int getStepBack(int cur, int from, boolean[] passable) {
		return getStepBack(cur, from, -1, passable, false);
	}

	// step away from 'from': to the reachable cell farthest from it, one step from cur
	public static int getStepBack(int cur, int from, int lastStep, boolean[] passable, boolean canApproachFromPos) {
		int d = buildEscapeDistanceMap(cur, from, 5, passable);
		for (int i = 0; i < size; i++) {
			goals[i] = distance[i] == d;
		}
		if (!buildDistanceMap(cur, goals, passable)) {
			return -1;
		}

		int mins = closestNeighbour(cur);
		return mins == cur ? -1 : mins;
	}

	// the neighbour of s with the lowest distance below s's own, or s itself when there is none
	private static int closestNeighbour(int s) {
		int minD = distance[s];
		int mins = s;
		for (int i = 0; i < dir.length; i++) {
			int n = s + dir[i];
			if (n < 0 || n >= size || !adjacent(s, n)) continue;
			if (distance[n] < minD) {
				minD = distance[n];
				mins = n;
			}
		}
		return mins;
	}

	private static boolean adjacent(int a, int b) {
		int ax = a % width, bx = b % width;
		return Math.abs(ax - bx) <= 1;
	}

	// distance map from 'to' that stops as soon as 'from' is reached
	private static boolean buildDistanceMap(int from, int to, boolean[] passable) {
		Arrays.fill(goals, false);
		goals[to] = true;
		return buildDistanceMap(from, goals, passable);
	}

	public static void buildDistanceMap(int to, boolean[] passable, int limit) {
		System.arraycopy(maxVal, 0, distance, 0, maxVal.length);

		int head = 0;
		int tail = 0;

		queue[tail++] = to;
		distance[to] = 0;

		while (head < tail) {
			int step = queue[head++];

			int nextDistance = distance[step] + 1;
			if (nextDistance > limit) {
				return;
			}

			for (int i = 0; i < dir.length; i++) {
				int n = step + dir[i];
				if (n < 0 || n >= size || !adjacent(step, n)) continue;
				if (passable[n] && (distance[n] > nextDistance)) {
					queue[tail++] = n;
					distance[n] = nextDistance;
				}
			}
		}
	}

	// distance map from several goal cells; true if 'from' was reached
	private static boolean buildDistanceMap(int from, boolean[] to, boolean[] passable) {
		if (to[from]) {
			return false;
		}

		System.arraycopy(maxVal, 0, distance, 0, maxVal.length);

		int head = 0;
		int tail = 0;

		for (int i = 0; i < size; i++) {
			if (to[i]) {
				queue[tail++] = i;
				distance[i] = 0;
			}
		}

		boolean pathFound = false;
		while (head < tail) {
			int step = queue[head++];
			if (step == from) {
				pathFound = true;
				break;
			}
			int nextDistance = distance[step] + 1;

			for (int i = 0; i < dir.length; i++) {
				int n = step + dir[i];
				if (n < 0 || n >= size || !adjacent(step, n)) continue;
				if (n == from || (passable[n] && distance[n] > nextDistance)) {
					queue[tail++] = n;
					distance[n] = nextDistance;
				}
			}
		}

		return pathFound;
	}

	// distance map from 'from'; returns the largest distance reached within 'limit' (steps from cur count)
	private static int buildEscapeDistanceMap(int cur, int from, int lookAhead, boolean[] passable) {
		System.arraycopy(maxVal, 0, distance, 0, maxVal.length);

		int destDist = Integer.MAX_VALUE;

		int head = 0;
		int tail = 0;

		queue[tail++] = from;
		distance[from] = 0;

		int dist = 0;

		while (head < tail) {
			int step = queue[head++];
			dist = distance[step];

			if (dist > destDist) {
				return destDist;
			}

			if (step == cur) {
				destDist = dist + lookAhead;
			}

			int nextDistance = dist + 1;

			for (int i = 0; i < dir.length; i++) {
				int n = step + dir[i];
				if (n < 0 || n >= size || !adjacent(step, n)) continue;
				if (n >= 0 && n < size && passable[n] && distance[n] > nextDistance) {
					queue[tail++] = n;
					distance[n] = nextDistance;
				}
			}
		}

		return dist;
	}

	public static void buildDistanceMap(int to, boolean[] passable) {
		buildDistanceMap(to, passable, Integer.MAX_VALUE);
	}

	@SuppressWarnings("serial")
	public static class Path extends LinkedList<Integer> {
	}
}
