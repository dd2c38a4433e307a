/*
 * Animates the strangler fig from a 24px sheet, picking a dormant loop or the normal rows by
 * whether the linked fig is awake. idle(), linkVisuals() and showSleep() each check the awake
 * flag, so a sleeping fig shows its dormant frame rather than the sleep marker. wake() and
 * reelIn() force one-shot rows to restart. Attacks on non-adjacent cells also add a GrabFx clip at
 * the target, which plays the grab row and removes itself when it finishes.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.StranglerFig;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

// Sheet fig.png, 24px frames. Rows: 0 dormant (while the fig is not awake),
// 1 wake, 2 idle, 3 attack and reel, 5 death, 6 ranged grab effect.
public class StranglerFigSprite extends JungleSprite {

	private Animation dormant, wake, grab, reel;

	public StranglerFigSprite() {
		super();

		sheet("fig.png", 24, 24, 2);

		dormant = row(1, true, 0, 1);
		wake = oneShot(row(10, false, 1, 10));
		idle = row(7, true, 2, 14);
		run = idle.clone();
		attack = row(15, false, 3, 10);
		die = row(9, false, 5, 14);
		grab = row(16, false, 6, 13);
		reel = oneShot(row(18, false, 3, 10));

		play(idle);
	}

	private boolean isDormant() {
		// False when ch is null or not a StranglerFig, so such sprites fall back to the normal
		// idle.
		return ch instanceof StranglerFig && !((StranglerFig) ch).awake;
	}

	@Override
	public void idle() {
		if (isDormant()) {
			play(dormant);
		} else {
			super.idle();
		}
	}

	@Override
	public void linkVisuals(Char ch){
		super.linkVisuals(ch);
		if (ch instanceof StranglerFig && !((StranglerFig) ch).awake){
			play(dormant);
		} else {
			play(idle);
		}
	}

	@Override
	public void showSleep() {
		if (isDormant()) {
			// A dormant fig drops the sleep marker and loops its dormant frame instead.
			hideSleep();
			idle();
		} else {
			super.showSleep();
		}
	}

	public void wake() {
		play(wake, true);
	}

	public void reelIn() {
		// Reeling is ignored while dormant.
		if (isDormant()) return;
		play(reel, true);
	}

	@Override
	public void attack( int cell ) {
		super.attack( cell );

		// Adjacent targets get only the attack row; farther ones also get the grab clip on their
		// cell.
		if (ch != null && !Dungeon.level.adjacent(ch.pos, cell) && parent != null) {
			parent.add(new GrabFx(this, cell));
		}
	}

	// One-shot grab effect drawn on the target cell, removed when it finishes.
	private static class GrabFx extends MovieClip implements Listener {
		GrabFx(StranglerFigSprite src, int cell) {
			super(src.texture);

			TextureFilm film = src.film;
			Animation anim = src.grab.clone();
			// Sets the first frame of row 6 (index cols * 6) so width and height are known before
			// positioning.
			frame(film.get(src.cols * 6));

			x = cell % Dungeon.level.width() * DungeonTilemap.SIZE;
			x += (DungeonTilemap.SIZE - width) / 2f;

			y = cell / Dungeon.level.width() * DungeonTilemap.SIZE;
			// Bottom-aligns the clip to the tile, then shifts it 2px down.
			y += DungeonTilemap.SIZE - height + 2;

			// Set before play() so finishing the grab row erases the clip.
			listener = this;

			play(anim);
		}

		@Override
		public void onComplete(Animation anim) {
			killAndErase();
		}
	}
}
