package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/** Sends the reader to a random free cell of the floor. */
public class ScrollOfTeleportation extends Scroll {

	@Override
	public void doRead() {
		read();
		Sample.INSTANCE.play(Assets.Sounds.TELEPORT);
		if (teleportChar(curUser)) {
			GLog.i(Messages.get(this, "tele"));
		} else {
			GLog.w(Messages.get(this, "no_tele"));
		}
		readAnimation();
	}

	/** Moves ch to a random cell it may stand on; false when there is none. */
	public static boolean teleportChar(Char ch) {
		int pos = Dungeon.level.randomRespawnCell(ch);
		if (pos == -1) {
			return false;
		}
		appear(ch, pos);
		Dungeon.level.occupyCell(ch);
		if (ch == Dungeon.hero) {
			((Hero) ch).interrupt();
		}
		return true;
	}

	/** Puts ch on pos at once, with the teleport flash where it appears. */
	public static void appear(Char ch, int pos) {
		if (ch.sprite != null) {
			ch.sprite.interruptMotion();
		}
		ch.pos = pos;
		if (ch.sprite != null) {
			ch.sprite.place(pos);
			ch.sprite.visible = Dungeon.level.heroFOV[pos];
			if (ch.sprite.visible) {
				ch.sprite.emitter().start(Speck.factory(Speck.LIGHT), 0.2f, 3);
			}
		}
		if (Dungeon.level.heroFOV[pos] || ch == Dungeon.hero) {
			CellEmitter.get(pos).start(Speck.factory(Speck.LIGHT), 0.2f, 3);
		}
		if (ch == Dungeon.hero) {
			Dungeon.observe();
		}
	}
}
