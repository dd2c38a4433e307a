// Stand-in of the engine: a list of listeners; the one added last hears a signal first and can stop it.
package com.watabou.utils;

import java.util.LinkedList;

public class Signal<T> {

	private final LinkedList<Listener<T>> listeners = new LinkedList<>();

	private final boolean stackMode;

	public Signal() {
		this(false);
	}

	// in stack mode the listener added last is called first
	public Signal(boolean stackMode) {
		this.stackMode = stackMode;
	}

	public synchronized void add(Listener<T> listener) {
		if (!listeners.contains(listener)) {
			if (stackMode) {
				listeners.addFirst(listener);
			} else {
				listeners.addLast(listener);
			}
		}
	}

	public synchronized void remove(Listener<T> listener) {
		listeners.remove(listener);
	}

	public synchronized void removeAll() {
		listeners.clear();
	}

	public synchronized void replace(Listener<T> listener) {
		removeAll();
		add(listener);
	}

	// moves a listener to the place that hears signals first
	public synchronized void giveFirst(Listener<T> listener) {
		if (listeners.remove(listener)) {
			listeners.addFirst(listener);
		}
	}

	public synchronized void dispatch(T t) {

		@SuppressWarnings("unchecked")
		Listener<T>[] list = listeners.toArray(new Listener[0]);

		for (Listener<T> listener : list) {

			if (listeners.contains(listener)) {
				if (listener.onSignal(t)) {
					return;
				}
			}
		}
	}

	public interface Listener<T> {
		// true stops the signal here
		boolean onSignal(T t);
	}
}
