/*
 * Merchant NPC sprite with 16 by 20 frames; idle cycles a long pattern that mostly holds frame 0,
 * run and death show frame 0 only, and the sprite is drawn at three quarters size.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

public class DanmakuMerchantSprite extends MobSprite {

	public DanmakuMerchantSprite() {
		super();

		texture("fpd/png/npc_spirit_danmaku_merchant.png");

		TextureFilm frames = new TextureFilm(texture, 16, 20);

		idle = new Animation(4, true);
		idle.frames(frames, 0, 0, 2, 2, 0, 0, 3, 3, 0, 0, 1, 0, 2, 2, 0, 0, 3, 3, 0, 0);

		run = new Animation(5, true);
		run.frames(frames, 0);

		die = new Animation(5, false);
		die.frames(frames, 0);

		play(idle);

		scale.x = 0.75f;
		scale.y = 0.75f;
	}
}
