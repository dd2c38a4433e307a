/*
 * Animates the eye mob, with a charging loop whose attracting particles run only while that
 * animation plays. When the zap animation ends, it fires the beam. link creates the emitter and
 * resumes charging if the mob is already charged, play switches the emitter on and off, and
 * onComplete draws the death ray, possibly split at a gate point, before calling deathGaze and
 * ending the actor's turn.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Eye;
import com.obletra.shatteredpixeldungeon.effects.Beam;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.PointF;

public class EyeSprite extends MobSprite {
	
	private MovieClip.Animation charging;
	
	private Emitter chargeParticles;
	
	public EyeSprite() {
		super();
		
		texture( "sprites/eye.png" );
		
		// Frames are 16 by 18 pixels.
		TextureFilm frames = new TextureFilm( texture, 16, 18 );
		
		idle = new MovieClip.Animation( 8, true );
		idle.frames( frames, 0, 1, 2 );
		
		charging = new MovieClip.Animation( 12, true );
		charging.frames( frames, 3, 4 );
		
		run = new MovieClip.Animation( 12, true );
		run.frames( frames, 5, 6 );
		
		attack = new MovieClip.Animation( 8, false );
		attack.frames( frames, 4, 3 );
		
		// The zap animation reuses the attack frames.
		zap = attack.clone();
		
		die = new MovieClip.Animation( 8, false );
		die.frames( frames, 7, 8, 9 );
		
		play( idle );
	}
	
	@Override
	public void link( Char ch ) {
		super.link( ch );
		
		chargeParticles = centerEmitter();
		// autoKill is off so the emitter survives being switched off between charges; kill and the
		// end of the die animation erase it.
		chargeParticles.autoKill = false;
		chargeParticles.pour( MagicMissile.MagicParticle.ATTRACTING, 0.05f );
		// Starts off; play turns it on only for the charging animation.
		chargeParticles.on = false;
		
		if (((Eye)ch).beamCharged) play( charging );
	}
	
	@Override
	public void update() {
		super.update();
		
		if (chargeParticles != null) {
			// Keeps the particles on the sprite's center and hides them whenever the sprite is
			// hidden.
			chargeParticles.pos( center() );
			((Emitter)chargeParticles).visible = visible;
		}
	}
	
	@Override
	public void die() {
		super.die();
		if (chargeParticles != null){
			chargeParticles.on = false;
		}
	}
	
	@Override
	public void kill() {
		super.kill();
		if (chargeParticles != null){
			chargeParticles.killAndErase();
		}
	}
	
	public void charge( int pos ) {
		turnTo( ch.pos , pos );
		play( charging );
		if (visible) {
			Sample.INSTANCE.play( "sounds/chargeup.mp3" );
		}
	}
	
	@Override
	public void play(Animation anim) {
		if (chargeParticles != null){
			chargeParticles.on = (anim == charging);
		}
		super.play(anim);
	}
	
	private int zapPos;
	
	@Override
	public void zap( int pos ) {
		// Stored so onComplete knows where to aim the beam once the animation ends.
		zapPos = pos;
		super.zap( pos );
	}
	
	@Override
	public void onComplete( Animation anim ) {
		super.onComplete( anim );
		if (anim == zap) {
			idle();
			PointF startPt = this.center();
			// The beam ends at the center of the sprite of any character standing on zapPos,
			// otherwise at the raised tile center; the hooks may then clip that endpoint.
			PointF defaultEnd = (Actor.findChar( zapPos ) != null) ? Actor.findChar(zapPos).sprite.center() : DungeonTilemap.raisedTileCenterToWorld(zapPos);
			PointF endPt = (ch != null) ? GameHooks.clipEnemyBeamEndpoint(ch.pos, zapPos, startPt, defaultEnd) : defaultEnd;
			PointF gatePt = (ch != null) ? GameHooks.tryBeginBeamIntercept(ch, zapPos, startPt, endPt) : null;
			// When a gate point is returned, the ray is drawn to the gate and back, with the gate
			// hook called in between.
			if (gatePt != null) {
				this.parent.add(new Beam.DeathRay(startPt, gatePt));
				GameHooks.onProjectileGateReached(ch, gatePt.x, gatePt.y);
				this.parent.add(new Beam.DeathRay(gatePt, startPt));
			} else {
				this.parent.add(new Beam.DeathRay(startPt, endPt));
			}
			((Eye)ch).deathGaze();
			// The turn is ended only after deathGaze has run.
			ch.next();
		} else if (anim == die){
			chargeParticles.killAndErase();
		}
	}
	
}
