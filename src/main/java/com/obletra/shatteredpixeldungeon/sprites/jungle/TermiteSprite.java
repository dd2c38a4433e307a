/*
 * Two termite sprites share one sheet: Soldier uses rows 4 to 7 and Worker rows 0 to 3. Worker
 * adds a looping chew row that its attack also reuses. Its linkVisuals restores chewing for a
 * worker that is already chewing.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteWorker;

// Both termites share termite.png (16px frames).
// Rows: 0 worker idle, 1 worker run, 2 worker chew, 3 worker death,
// 4 soldier idle, 5 soldier run, 6 soldier bite, 7 soldier death.
public abstract class TermiteSprite extends JungleSprite {

	public static class Soldier extends TermiteSprite {

		public Soldier() {
			super();

			sheet("termite.png", 16, 16, 4);

			idle = row(4, true, 4, 4);
			run = row(12, true, 5, 4);
			attack = row(9, false, 6, 5);
			die = row(7, false, 7, 4);

			play(idle);
		}
	}

	public static class Worker extends TermiteSprite {

		private Animation chew;

		public Worker() {
			super();

			sheet("termite.png", 16, 16);

			idle = row(4, true, 0, 4);
			run = row(12, true, 1, 4);
			chew = row(7, true, 2, 4);
			// Attack is its own copy of the chew frames.
			attack = chew.clone();
			die = row(7, false, 3, 4);

			play(idle);
		}
		
		public void chew( boolean on ) {
			// chew(false) always returns to idle, not to whatever played before.
			play( on ? chew : idle );
		}

		@Override
		public void linkVisuals(Char ch){
			super.linkVisuals(ch);
			if (ch instanceof TermiteWorker
					&& ((TermiteWorker) ch).isChewing()){
				chew(true);
			}
		}
	}
}
