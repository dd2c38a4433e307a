/*
 * Forest mob sprite cut from a shared 16 by 16 sheet using row 2 only, each index being row * 16 +
 * column, so idle shows frames 32, 32, 32, 33.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

public class DandelionSprite extends MobSprite {

	public DandelionSprite() {
		super();

		texture("fpd/png/forest_mobs.png");

		TextureFilm frames = new TextureFilm(texture, 16, 16);

		// 图集中的行号，每行 16 帧
		int r = 2;

		idle = new Animation(2, true);
		idle.frames(frames,
				r * 16 + 0, r * 16 + 0, r * 16 + 0, r * 16 + 1);

		run = new Animation(10, true);
		run.frames(frames,
				r * 16 + 6, r * 16 + 7, r * 16 + 8, r * 16 + 9, r * 16 + 10);

		attack = new Animation(15, false);
		// The attack ends on column 0, the first idle frame.
		attack.frames(frames,
				r * 16 + 2, r * 16 + 3, r * 16 + 4, r * 16 + 5, r * 16 + 0);

		die = new Animation(10, false);
		die.frames(frames,
				r * 16 + 11, r * 16 + 12, r * 16 + 13, r * 16 + 14);

		play(idle);
	}
}
