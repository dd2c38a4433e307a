// Stand-in of the engine: a node holding an ordered list of child nodes, the last one in front.
package com.watabou.noosa;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class Group extends Gizmo {

	// the children, back to front; erase() leaves a null in a child's slot until the next update,
	// so a walk over the children that is under way keeps its place. Null once destroyed.
	protected ArrayList<Gizmo> members = new ArrayList<>();

	// the number of slots in members, nulls included
	public int length;

	private boolean hasEmptySlots;

	@Override
	public synchronized void update() {
		if (hasEmptySlots) {
			members.removeIf(Objects::isNull);
			length = members.size();
			hasEmptySlots = false;
		}
		// children added during the walk are updated in the same frame
		for (int i = 0; i < length; i++) {
			Gizmo g = members.get(i);
			if (g != null && g.exists && g.active) g.update();
		}
	}

	@Override
	public synchronized void draw() {
		for (int i = 0; i < length; i++) {
			Gizmo g = members.get(i);
			if (g != null && g.exists && g.isVisible()) g.draw();
		}
	}

	// the children are killed as well but stay in the group
	@Override
	public synchronized void kill() {
		for (Gizmo g : membersSnapshot()) {
			if (g != null && g.exists) g.kill();
		}
		super.kill();
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
		for (Gizmo g : membersSnapshot()) {
			if (g != null) g.destroy();
		}
		members = null;
		length = 0;
		hasEmptySlots = false;
	}

	// takes g from its former parent; false if it is a child here already
	private boolean adopt(Gizmo g) {
		if (g.parent == this) return false;
		if (g.parent != null) g.parent.remove(g);
		g.parent = this;
		return true;
	}

	private Gizmo putInFront(Gizmo g) {
		if (adopt(g)) {
			members.add(g);
			length = members.size();
		}
		return g;
	}

	// a child already here keeps its place
	public synchronized Gizmo add(Gizmo g) {
		return putInFront(g);
	}

	public synchronized Gizmo addToFront(Gizmo g) {
		return putInFront(g);
	}

	// a child already here is moved to the back too
	public synchronized Gizmo addToBack(Gizmo g) {
		if (!adopt(g)) members.remove(g);
		members.add(0, g);
		length = members.size();
		return g;
	}

	public synchronized Gizmo bringToFront(Gizmo g) {
		if (!members.remove(g)) return null;
		members.add(g);
		return g;
	}

	// takes g out at once, the children behind it move up a slot
	public synchronized Gizmo remove(Gizmo g) {
		if (!members.remove(g)) return null;
		g.parent = null;
		length = members.size();
		return g;
	}

	// takes g out but leaves its slot empty until the next update
	public synchronized Gizmo erase(Gizmo g) {
		int slot = members.indexOf(g);
		if (slot < 0) return null;
		members.set(slot, null);
		g.parent = null;
		hasEmptySlots = true;
		return g;
	}

	// a killed child of exactly class c for the caller to set up again, or else a new one in front
	public synchronized <T extends Gizmo> T recycle(Class<T> c) {
		for (Gizmo g : children()) {
			if (g != null && !g.exists && g.getClass() == c) return c.cast(g);
		}
		try {
			return c.cast(add(c.getDeclaredConstructor().newInstance()));
		} catch (Exception e) {
			Game.reportException(e);
			return null;
		}
	}

	public synchronized int countLiving() {
		int living = 0;
		for (Gizmo g : children()) {
			if (g != null && g.exists && g.alive) living++;
		}
		return living;
	}

	public synchronized void clear() {
		for (Gizmo g : children()) {
			if (g != null) g.parent = null;
		}
		members.clear();
		length = 0;
		hasEmptySlots = false;
	}

	// none once destroyed
	private List<Gizmo> children() {
		return members != null ? members : List.of();
	}

	public synchronized List<Gizmo> membersSnapshot() {
		return new ArrayList<>(children());
	}

	// drops the empty slots and orders the children back to front by c (equal ones keep their order)
	public synchronized void sort(Comparator<? super Gizmo> c) {
		members.removeIf(Objects::isNull);
		members.sort(c);
		length = members.size();
		hasEmptySlots = false;
	}
}
