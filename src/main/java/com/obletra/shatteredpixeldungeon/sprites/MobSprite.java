package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.watabou.noosa.tweeners.AlphaTweener;

/**
 * The figure of a mob: shows the sleep bubble while its mob sleeps, and fades away after dying.
 */
public class MobSprite extends CharSprite {

	private static final float FADE_TIME = 1f;

	@Override
	public void update() {
		sleeping = ch instanceof Mob && ch.isAlive() && ((Mob) ch).state == ((Mob) ch).SLEEPING;
		super.update();
	}

	@Override
	public void onComplete( Animation anim ) {
		super.onComplete( anim );

		if (anim == die && parent != null) {
			AlphaTweener fade = new AlphaTweener( this, 0, FADE_TIME );
			fade.listener = t -> killAndErase();
			parent.add( fade );
		}
	}
}
