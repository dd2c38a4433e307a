/*
 * Shows a short-lived tinted splash over a character, a map cell or any visual, fading over one
 * second. Each static hit method recycles a pooled instance from the parent group of a sprite,
 * brings it to front, then calls a reset overload that revives it, positions and tints it and
 * restarts the timer. Update then fades and narrows it each frame until it kills itself.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

public class Wound extends Image {

	private static final float TIME_TO_FADE = 1f;

	private float time;

	public Wound() {
		super(Effects.get(Effects.Type.WOUND));
		
		hardlight( 1.0f, 0, 0 );
		
		origin.set( width / 2, height / 2 );
	}
	
	public Wound( float r, float g, float b ) {
		super( Effects.get( Effects.Type.WOUND ) );
		
		hardlight( r, g, b );
		
		origin.set( width / 2, height / 2 );
	}
	
	public void reset( int p ) {
		revive();

		scale.set( 1 );
		hardlight( 1.0f, 0, 0 );
		
		// Splits the cell index into column and row and centres the image in that tile; with a
		// level width of 32, cell 70 is column 6, row 2.
		x = p % Dungeon.level.width() * DungeonTilemap.SIZE + (DungeonTilemap.SIZE - width) / 2;
		y = p / Dungeon.level.width() * DungeonTilemap.SIZE + (DungeonTilemap.SIZE - height) / 2;
		
		time = TIME_TO_FADE;
	}
	
	public void reset( Visual v ) {
		revive();

		scale.set( 1 );
		hardlight( 1.0f, 0, 0 );
		
		point( v.center( this ) );
		
		time = TIME_TO_FADE;
	}

	public void reset( Visual v, float r, float g, float b ) {
		revive();

		// Only the vertical scale keeps this random value, since update rewrites scale.x every
		// frame.
		scale.set( Random.Float(0.3f, 1.7f) );

		point( v.center( this ) );

		hardlight( r, g, b );

		time = TIME_TO_FADE;
	}

	@Override
	public void update() {
		super.update();
		
		if ((time -= Game.elapsed) <= 0) {
			
			kill();
			
		} else {
			// p falls from 1 to 0; at half time alpha is about 0.71 and scale.x is 1.5.
			float p = time / TIME_TO_FADE;
			alpha( (float)Math.sqrt( p ) );
			
			scale.x = 1 + p;
		}
	}
	
	public static void hit( Char ch ) {
		hit( ch, 0f );
	}
	
	public static void hit( Char ch, float angle ) {
		// With a detached sprite no wound is shown.
		if (((CharSprite)ch.sprite).parent != null) {
			Wound w = (Wound)((CharSprite)ch.sprite).parent.recycle( Wound.class );
			((CharSprite)ch.sprite).parent.bringToFront( w );
			
			w.reset( ch.sprite );
			w.angle = angle;
		}
	}

	public static void hit( Visual ch, float angle, float r, float g, float b ) {
		Group parent = ((CharSprite)Dungeon.hero.sprite).parent;
		Wound w = (Wound)parent.recycle( Wound.class );
		parent.bringToFront( w );

		w.reset( ch, r, g, b );
		w.angle = angle;
	}
	
	public static void hit( int pos ) {
		hit( pos, 0 );
	}
	
	public static void hit( int pos, float angle ) {
		Group parent = ((CharSprite)Dungeon.hero.sprite).parent;
		Wound w = (Wound)parent.recycle( Wound.class );
		parent.bringToFront( w );
		
		w.reset( pos );
		w.angle = angle;
	}
}
