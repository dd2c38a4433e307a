package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMirrorImage;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Calls up a ring of mirror images: every free cell next to the reader gets one. */
public class ScrollOfPrismaticImage extends ExoticScroll {

	@Override
	public void doRead() {
		read();
		int spawned = ScrollOfMirrorImage.spawnImages(curUser, 8);
		GLog.i(Messages.get(this, spawned > 0 ? "appear" : "no_room"));
		readAnimation();
	}
}
