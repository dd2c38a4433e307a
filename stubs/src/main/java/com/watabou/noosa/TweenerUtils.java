// Stand-in of the engine: helpers over the tweeners of a group.
package com.watabou.noosa;

import com.watabou.noosa.tweeners.PosTweener;

public class TweenerUtils {

	// removes from 'group' every position tweener that moves 'target'; true if one was removed
	public static boolean removePosTweener(Group group, Visual target) {
		if (group == null) return false;
		boolean removed = false;
		for (Gizmo g : group.membersSnapshot()) {
			if (g instanceof PosTweener && ((PosTweener) g).target == target) {
				group.remove(g);
				removed = true;
			}
		}
		return removed;
	}
}
