package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfWarding;
import com.watabou.noosa.TextureFilm;

/**
 * A stationary ward: its zap plays the ward's own effects at the target, and its death plays the
 * ward's own death effects.
 */
public class WardSprite extends MobSprite {

	public WardSprite() {
		super();

		texture( "sprites/ward.png" );

		TextureFilm frames = new TextureFilm( texture, 8, 15 );

		idle = new Animation( 2, true );
		idle.frames( frames, 0, 0, 0, 1 );

		run = idle.clone();

		attack = new Animation( 10, false );
		attack.frames( frames, 0, 2, 2 );

		zap = attack.clone();

		die = new Animation( 5, false );
		die.frames( frames, 0 );

		play( idle );
	}

	/** The ward's shot lands when the animation ends. */
	@Override
	public void zap( int cell ) {
		super.zap( cell, () -> {
			if (ch instanceof WandOfWarding.Ward) {
				((WandOfWarding.Ward) ch).onZapComplete();
			}
		} );
		playZapEffects( cell );
	}

	/** Effects of a shot at the given cell. */
	protected void playZapEffects( int pos ) {
		if (parent != null && ch != null) {
			MagicMissile.boltFromChar( parent, MagicMissile.SHADOW, this, pos, null );
		}
	}

	@Override
	public void die() {
		super.die();
		onDieEffects();
	}

	/** Effects when the ward breaks. */
	protected void onDieEffects() {
		if (visible) {
			burst( 0xFFFFFFFF, 6 );
		}
	}
}
