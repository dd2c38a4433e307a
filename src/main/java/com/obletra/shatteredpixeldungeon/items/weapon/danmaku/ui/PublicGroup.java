package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;

/**
 * A group whose children the pact window walks and rebuilds from outside: it tells whether it has
 * been destroyed, gives its children by index, and destroys them all while staying usable itself.
 */
public class PublicGroup extends Group {

	public boolean isDestroyed() {
		return members == null;
	}

	public int count() {
		return length;
	}

	public Gizmo getChild(int index) {
		return members.get(index);
	}

	//destroys every child; the group keeps its (now dead) slots until clear()
	public void destroyChildren() {
		for (int i = 0; i < length; i++) {
			Gizmo g = members.get(i);
			if (g != null) {
				g.destroy();
			}
		}
	}
}
