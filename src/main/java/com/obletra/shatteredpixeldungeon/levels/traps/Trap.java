package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

/**
 * A trap on a floor cell. Stepping on it triggers it: a hidden one shows itself, most are spent
 * by going off, and then the trap's own effect happens.
 */
public abstract class Trap implements Bundlable {

	//the colour and the shape of the trap on the trap sheet
	public int color;
	public int shape;

	public int pos;

	public boolean visible;
	public boolean active = true;
	public boolean disarmedByActivation = true;

	public boolean canBeHidden = true;

	public boolean avoidsHallways = false;

	//set when the hero took the trap up with a spell and set it off elsewhere
	public boolean reclaimed = false;

	public Trap set( int pos ) {
		this.pos = pos;
		return this;
	}

	public Trap reveal() {
		visible = true;
		if (Dungeon.level != null && Dungeon.level.traps.get( pos ) == this && GameScene.scene != null) {
			GameScene.updateMap( pos );
		}
		return this;
	}

	public Trap hide() {
		if (canBeHidden) {
			visible = false;
		}
		return this;
	}

	public void trigger() {
		if (active) {
			if (Dungeon.level.heroFOV[pos]) {
				Sample.INSTANCE.play( "sounds/trap.mp3" );
			}
			if (disarmedByActivation) {
				disarm();
			}
			reveal();
			activate();
		}
	}

	public abstract void activate();

	public void disarm() {
		active = false;
		if (Dungeon.level != null && Dungeon.level.traps.get( pos ) == this) {
			Level.set( pos, Terrain.INACTIVE_TRAP );
			if (GameScene.scene != null) GameScene.updateMap( pos );
		}
	}

	public String name() {
		return Messages.get( this, "name" );
	}

	public String desc() {
		return Messages.get( this, "desc" );
	}

	private static final String POS     = "pos";
	private static final String VISIBLE = "visible";
	private static final String ACTIVE  = "active";

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		pos = bundle.getInt( POS );
		visible = bundle.getBoolean( VISIBLE );
		if (bundle.contains( ACTIVE )) {
			active = bundle.getBoolean( ACTIVE );
		}
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( POS, pos );
		bundle.put( VISIBLE, visible );
		bundle.put( ACTIVE, active );
	}
}
