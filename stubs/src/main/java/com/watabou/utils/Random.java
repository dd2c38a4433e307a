// Stand-in of the engine: random numbers with a stack of seeded generators.
package com.watabou.utils;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Random {

	private static final ArrayDeque<java.util.Random> generators = new ArrayDeque<>();
	static {
		generators.push(new java.util.Random());
	}

	private static java.util.Random gen() {
		return generators.peek();
	}

	public static synchronized void pushGenerator() {
		generators.push(new java.util.Random());
	}

	public static synchronized void pushGenerator(long seed) {
		// The seed goes straight to java.util.Random here, while the engine scrambles it first, so
		// one seed gives other numbers than in the game.
		generators.push(new java.util.Random(seed));
	}

	public static synchronized void popGenerator() {
		// Popping the last generator is silently ignored here; the engine reports an exception
		// instead.
		if (generators.size() > 1) generators.pop();
	}

	public static synchronized float Float() {
		return gen().nextFloat();
	}

	public static float Float(float max) {
		return Float() * max;
	}

	public static float Float(float min, float max) {
		return min + Float() * (max - min);
	}

	public static float NormalFloat(float min, float max) {
		return min + (Float() + Float()) * (max - min) / 2f;
	}

	public static synchronized int Int() {
		return gen().nextInt(Integer.MAX_VALUE);
	}

	public static synchronized int Int(int max) {
		return max > 0 ? gen().nextInt(max) : 0;
	}

	public static int Int(int min, int max) {
		return min + Int(max - min);
	}

	public static int IntRange(int min, int max) {
		return min + Int(max - min + 1);
	}

	public static int NormalIntRange(int min, int max) {
		return min + (int) ((Float() + Float()) * (max - min + 1) / 2f);
	}

	public static synchronized long Long() {
		return gen().nextLong();
	}

	public static int chances(float[] chances) {
		float sum = 0;
		for (float c : chances) sum += c;
		float value = Float(sum);
		sum = 0;
		for (int i = 0; i < chances.length; i++) {
			sum += chances[i];
			if (value < sum) return i;
		}
		return -1;
	}

	public static <K> K chances(HashMap<K, Float> chances) {
		float sum = 0;
		for (float c : chances.values()) sum += c;
		float value = Float(sum);
		sum = 0;
		for (Map.Entry<K, Float> e : chances.entrySet()) {
			sum += e.getValue();
			if (value < sum) return e.getKey();
		}
		return null;
	}

	@SafeVarargs
	public static <T> T oneOf(T... items) {
		return items[Int(items.length)];
	}

	public static <T> T element(T[] array) {
		return element(array, array.length);
	}

	public static <T> T element(T[] array, int max) {
		return max > 0 ? array[Int(max)] : null;
	}

	public static int element(int[] array) {
		return array[Int(array.length)];
	}

	public static float element(float[] array) {
		return array[Int(array.length)];
	}

	public static <T> T element(Collection<? extends T> collection) {
		int size = collection.size();
		if (size == 0) return null;
		if (collection instanceof List) return ((List<? extends T>) collection).get(Int(size));
		Iterator<? extends T> it = collection.iterator();
		for (int i = Int(size); i > 0; i--) it.next();
		return it.next();
	}

	public static <T> void shuffle(List<?> list) {
		java.util.Collections.shuffle(list, gen());
	}

	public static <T> void shuffle(T[] array) {
		for (int i = array.length - 1; i > 0; i--) {
			int j = Int(i + 1);
			T t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

	public static void shuffle(int[] array) {
		for (int i = array.length - 1; i > 0; i--) {
			int j = Int(i + 1);
			int t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}
}
