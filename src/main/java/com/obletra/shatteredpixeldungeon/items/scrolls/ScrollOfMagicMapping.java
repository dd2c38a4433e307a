/*
 * Reading marks every discoverable cell of the current floor as mapped, discovers the secret ones
 * among them, then refreshes the fog display.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/** Maps the whole floor and reveals its secrets. */
public class ScrollOfMagicMapping extends Scroll {

	@Override
	public void doRead() {
		read();
		Level level = Dungeon.level;
		for (int i = 0; i < level.length(); i++) {
			if (level.discoverable[i]) {
				level.mapped[i] = true;
				// Secrets on cells that are not discoverable stay hidden.
				if (level.secret[i]) {
					level.discover(i);
				}
			}
		}
		GameScene.updateFog();
		GLog.i(Messages.get(this, "layout"));
		readAnimation();
	}
}
