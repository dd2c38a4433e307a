/*
 * Draws the ghost from a sheet cut into 14 by 15 cells and gives it four animations. Idle and run
 * show the same two frames and differ only in speed. It is drawn with light blending, and its
 * death adds two particle bursts on top of the parent class's death handling.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.particles.ShaftParticle;
import com.watabou.glwrap.Blending;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

public class GhostSprite extends MobSprite {
	
	public GhostSprite() {
		super();
		
		texture( "sprites/ghost.png" );
		
		// Frame indices used below count cells of this 14 by 15 grid.
		TextureFilm frames = new TextureFilm( texture, 14, 15 );
		
		idle = new MovieClip.Animation( 5, true );
		idle.frames( frames, 0, 1 );
		
		run = new MovieClip.Animation( 10, true );
		run.frames( frames, 0, 1 );
		
		attack = new MovieClip.Animation( 10, false );
		attack.frames( frames, 0, 2, 3 );
		
		die = new MovieClip.Animation( 8, false );
		// Eight frames per second over five entries plays the death in about 0.6 seconds.
		die.frames( frames, 0, 4, 5, 6, 7 );
		
		play( idle );
	}
	
	@Override
	public void draw() {
		// Light mode is switched back to normal right after drawing, so sprites drawn later are
		// not blended the same way.
		Blending.setLightMode();
		super.draw();
		Blending.setNormalMode();
	}
	
	@Override
	public void die() {
		super.die();
		
		// Both emitters start after super.die(), so the bursts run alongside the death animation
		// it plays.
		emitter().start( ShaftParticle.FACTORY, 0.3f, 4 );
		emitter().start( Speck.factory( 2 ), 0.2f, 3 );
	}
	
	@Override
	public int blood() {
		return 0xFFFFFF;
	}
}
