// Stand-in of the engine: a node holding an ordered list of child nodes (erased slots become null and are reused).
package com.watabou.noosa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Group extends Gizmo {

	protected ArrayList<Gizmo> members;

	// Accessing it is a little faster than calling members.size()
	public int length;

	public Group() {
		members = new ArrayList<>();
		length = 0;
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
		for (int i = 0; i < length; i++) {
			Gizmo g = members.get(i);
			if (g != null) {
				g.destroy();
			}
		}

		if (members != null) {
			members.clear();
			members = null;
		}
		length = 0;
		erased = 0;
	}

	// erased slots waiting to be dropped
	private int erased = 0;

	@Override
	public synchronized void update() {
		if (erased > 0 && members != null) {
			// drops the slots left by erase() before walking the members
			members.removeIf(g -> g == null);
			length = members.size();
			erased = 0;
		}
		for (int i = 0; i < length; i++) {
			Gizmo g = members.get(i);
			if (g != null && g.exists && g.active) {
				g.update();
			}
		}
	}

	@Override
	public synchronized void draw() {
		for (int i = 0; i < length; i++) {
			Gizmo g = members.get(i);
			if (g != null && g.exists && g.isVisible()) {
				g.draw();
			}
		}
	}

	@Override
	public synchronized void kill() {
		// A killed group keeps all its members,
		// but they get killed too
		for (int i = 0; i < length; i++) {
			Gizmo g = members.get(i);
			if (g != null && g.exists) {
				g.kill();
			}
		}

		super.kill();
	}

	public synchronized int indexOf(Gizmo g) {
		return members.indexOf(g);
	}

	public synchronized Gizmo add(Gizmo g) {

		if (g.parent == this) {
			return g;
		}

		if (g.parent != null) {
			g.parent.remove(g);
		}

		members.add(g);
		g.parent = this;
		length++;
		return g;
	}

	public synchronized Gizmo addToFront(Gizmo g) {

		if (g.parent == this) {
			return g;
		}

		if (g.parent != null) {
			g.parent.remove(g);
		}

		// Trying to find an empty space for a new member
		// starts from the front and never goes over a none-null element
		for (int i = length - 1; i >= 0; i--) {
			if (members.get(i) == null) {
				if (i == 0 || members.get(i - 1) != null) {
					members.set(i, g);
					g.parent = this;
					return g;
				}
			} else {
				break;
			}
		}

		members.add(g);
		g.parent = this;
		length++;
		return g;
	}

	public synchronized Gizmo addToBack(Gizmo g) {

		if (g.parent == this) {
			sendToBack(g);
			return g;
		}

		if (g.parent != null) {
			g.parent.remove(g);
		}

		if (length > 0 && members.get(0) == null) {
			members.set(0, g);
			g.parent = this;
			return g;
		}

		members.add(0, g);
		g.parent = this;
		length++;
		return g;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends Gizmo> T recycle(Class<T> c) {

		T g = (T) getFirstAvailable(c);
		if (g != null) {

			return g;
		} else if (c == null) {

			return null;
		} else {

			try {
				return (T) add(c.getDeclaredConstructor().newInstance());
			} catch (Exception e) {
				Game.reportException(e);
			}
		}

		return null;
	}

	// Fast removal - replacing with null
	public synchronized Gizmo erase(Gizmo g) {
		int index = members.indexOf(g);
		if (index != -1) {
			members.set(index, null);
			g.parent = null;
			erased++;
			return g;
		} else {
			return null;
		}
	}

	// Real removal
	public synchronized Gizmo remove(Gizmo g) {
		if (members.remove(g)) {
			length--;
			g.parent = null;
			return g;
		} else {
			return null;
		}
	}

	public synchronized Gizmo replace(Gizmo oldOne, Gizmo newOne) {
		int index = members.indexOf(oldOne);
		if (index != -1) {
			members.set(index, newOne);
			newOne.parent = this;
			oldOne.parent = null;
			return newOne;
		} else {
			return null;
		}
	}

	public synchronized Gizmo getFirstAvailable(Class<? extends Gizmo> c) {

		for (int i = 0; i < length; i++) {
			Gizmo g = members.get(i);
			if (g != null && !g.exists && ((c == null) || g.getClass() == c)) {
				return g;
			}
		}

		return null;
	}

	public synchronized int countLiving() {

		int count = 0;

		for (int i = 0; i < length; i++) {
			Gizmo g = members.get(i);
			if (g != null && g.exists && g.alive) {
				count++;
			}
		}

		return count;
	}

	public synchronized Gizmo random() {
		if (length > 0) {
			return members.get(com.watabou.utils.Random.Int(length));
		} else {
			return null;
		}
	}

	public synchronized void clear() {
		for (int i = 0; i < length; i++) {
			Gizmo g = members.get(i);
			if (g != null) {
				g.parent = null;
			}
		}
		members.clear();
		length = 0;
		erased = 0;
	}

	public synchronized Gizmo bringToFront(Gizmo g) {
		if (members.contains(g)) {
			members.remove(g);
			members.add(g);
			return g;
		} else {
			return null;
		}
	}

	public synchronized Gizmo sendToBack(Gizmo g) {
		if (members.contains(g)) {
			members.remove(g);
			members.add(0, g);
			return g;
		} else {
			return null;
		}
	}

	public synchronized List<Gizmo> membersSnapshot() {
		return new ArrayList<>(members);
	}

	public synchronized void sort(Comparator<? super Gizmo> c) {
		ArrayList<Gizmo> sorted = new ArrayList<>(members);
		sorted.removeIf(g -> g == null);
		Collections.sort(sorted, c);
		members.clear();
		members.addAll(sorted);
		length = members.size();
	}
}
