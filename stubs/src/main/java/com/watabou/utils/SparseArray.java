// Stand-in of the engine: an int-keyed map kept in key order, indexable by position and iterable over its values.
package com.watabou.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Keys stay sorted here, so keyArray, valueList and iteration run in key order, unlike the
 * engine's class, which is built on a hash map with no fixed order.
 */
public class SparseArray<T> implements Iterable<T> {

	private int[] keys = new int[8];
	private Object[] values = new Object[8];
	private int size = 0;

	private int indexOfKey(int key) {
		return Arrays.binarySearch(keys, 0, size, key);
	}

	public synchronized T put(int key, T value) {
		int i = indexOfKey(key);
		if (i >= 0) {
			T old = valueAt(i);
			values[i] = value;
			return old;
		}
		i = -i - 1;
		if (size == keys.length) {
			keys = Arrays.copyOf(keys, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		System.arraycopy(keys, i, keys, i + 1, size - i);
		System.arraycopy(values, i, values, i + 1, size - i);
		keys[i] = key;
		values[i] = value;
		size++;
		return null;
	}

	public synchronized T get(int key) {
		int i = indexOfKey(key);
		return i >= 0 ? valueAt(i) : null;
	}

	public synchronized boolean containsKey(int key) {
		return indexOfKey(key) >= 0;
	}

	public synchronized T remove(int key) {
		int i = indexOfKey(key);
		if (i < 0) return null;
		T old = valueAt(i);
		System.arraycopy(keys, i + 1, keys, i, size - i - 1);
		System.arraycopy(values, i + 1, values, i, size - i - 1);
		size--;
		values[size] = null;
		return old;
	}

	public synchronized void clear() {
		Arrays.fill(values, 0, size, null);
		size = 0;
	}

	public synchronized int size() {
		return size;
	}

	public synchronized boolean isEmpty() {
		return size == 0;
	}


	@SuppressWarnings("unchecked")
	public synchronized T valueAt(int index) {
		return (T) values[index];
	}

	public synchronized int[] keyArray() {
		return Arrays.copyOf(keys, size);
	}

	public synchronized List<T> valueList() {
		ArrayList<T> list = new ArrayList<>(size);
		for (int i = 0; i < size; i++) list.add(valueAt(i));
		return list;
	}

	// iterates over a copy of the values, so the array may change meanwhile
	@Override
	public Iterator<T> iterator() {
		return valueList().iterator();
	}
}
