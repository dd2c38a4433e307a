package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.watabou.noosa.TextureFilm;

/**
 * A copy of the hero's figure, drawn in the armor tier it is given.
 */
public class MirrorSprite extends MobSprite {

	public MirrorSprite() {
		super();
		updateArmor( 0 );
		idle();
	}

	/** Rebuilds the animations from the hero's sheet at the given armor tier. */
	public void updateArmor( int tier ) {
		HeroClass cl = Dungeon.hero != null ? Dungeon.hero.heroClass : HeroClass.EI_V;

		texture( HeroSprite.activeSpritesheet( cl ) );
		TextureFilm film = new TextureFilm( HeroSprite.tiers( cl ), tier, HeroSprite.frameWidth( cl ), HeroSprite.frameHeight( cl ) );
		scale.set( HeroSprite.worldScale( cl ) );

		idle = new Animation( 1, true );
		idle.frames( film, 0, 0, 0, 1, 0, 0, 1, 1 );

		run = new Animation( 20, true );
		run.frames( film, 2, 3, 4, 5, 6, 7 );

		die = new Animation( 20, false );
		die.frames( film, 0 );

		attack = new Animation( 15, false );
		attack.frames( film, 13, 14, 15, 0 );

		idle();
	}
}
