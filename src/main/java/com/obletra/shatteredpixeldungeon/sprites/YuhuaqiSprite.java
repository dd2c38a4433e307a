package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * The forest boss. Its second phase uses the lower half of the sheet.
 */
public class YuhuaqiSprite extends MobSprite {

	private static final int PHASE_ROW = 8;

	private TextureFilm frames;
	private boolean phase2 = false;

	public YuhuaqiSprite() {
		super();

		texture( "fpd/png/forest_boss.png" );
		frames = new TextureFilm( texture, 32, 32 );

		buildAnimations();
		play( idle );
	}

	private void buildAnimations() {
		int o = phase2 ? PHASE_ROW : 0;

		idle = new Animation( 4, true );
		idle.frames( frames, o, o, o + 1, o + 1 );

		run = new Animation( 8, true );
		run.frames( frames, o + 2, o + 3 );

		attack = new Animation( 12, false );
		attack.frames( frames, o + 4, o + 5, o + 6, o );

		zap = attack.clone();

		die = new Animation( 8, false );
		die.frames( frames, o + 7 );
	}

	/** Switches between the first and second phase looks. */
	public void setPhase2( boolean on ) {
		if (phase2 == on) return;
		phase2 = on;
		boolean dying = curAnim == die;
		buildAnimations();
		if (!dying) play( idle, true );
	}
}
