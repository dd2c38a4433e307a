/*
 * Pools the unknown potion and scroll classes, then removes random entries one at a time,
 * instantiating and identifying each. It stops once four have been identified or the pool runs
 * dry.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/** Reveals up to four unknown kinds of potion and scroll. */
public class ScrollOfDivination extends ExoticScroll {

	private static final int COUNT = 4;

	@Override
	public void doRead() {
		read();
		ArrayList<Class<?>> unknown = new ArrayList<>();
		unknown.addAll(Potion.getUnknown());
		unknown.addAll(Scroll.getUnknown());
		int n = 0;
		while (n < COUNT && !unknown.isEmpty()) {
			// Removing by random index means no class is drawn twice; a class that fails to
			// instantiate is dropped without counting toward the four, so the loop still ends.
			Item item = (Item) Reflection.newInstance(unknown.remove(Random.Int(unknown.size())));
			if (item == null) continue;
			item.identify();
			GLog.i(Messages.get(this, "identify", item.name()));
			n++;
		}
		// The nothing-left message appears only when not a single kind was identified.
		if (n == 0) {
			GLog.i(Messages.get(this, "nothing_left"));
		}
		readAnimation();
	}
}
