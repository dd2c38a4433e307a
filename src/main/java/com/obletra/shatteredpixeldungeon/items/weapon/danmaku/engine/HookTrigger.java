package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

/**
 * The point of a shot's flight at which a hook card hands over to its effector.
 */
public enum HookTrigger {
	START,       //as the shot leaves the caster
	END,         //where the shot stops
	HALF,        //halfway along its range
	ODD_STEP,    //on every odd cell travelled
	EVEN_STEP,   //on every even cell travelled
	BOUNDARY,    //where the shot meets a wall
	ECHO_BOUNCE; //each time the shot bounces back

	//periodic triggers fire again and again along the flight, one cell at a time
	public boolean isResonance() {
		return this == ODD_STEP || this == EVEN_STEP;
	}
}
