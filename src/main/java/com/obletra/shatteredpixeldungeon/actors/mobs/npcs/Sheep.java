/*
 * Makes a harmless obstacle that removes itself after a set time. act runs twice: the first call
 * marks it initialized and waits lifespan, and the second sets HP to 0 and destroys it. Damage,
 * buffs and hits are all refused. Both lifespan and the flag are saved, so a reload keeps its
 * place in that two-step cycle.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.sprites.SheepSprite;
import com.watabou.utils.Bundle;

/**
 * A sheep that stands in the way: it cannot be harmed and wanders off after its lifespan.
 */
public class Sheep extends NPC {

	{
		spriteClass = SheepSprite.class;
	}

	/** Turns left before the sheep vanishes. */
	public float lifespan;

	/**
	 * lifespan must be set before the first act. A lifespan of 0 makes the sheep vanish on its
	 * next turn.
	 */
	private boolean initialized = false;

	@Override
	protected boolean act() {
		if (initialized) {
			HP = 0;
			destroy();
			if (sprite != null) sprite.die();
		} else {
			initialized = true;
			spend( lifespan );
		}
		return true;
	}

	@Override
	public int defenseSkill( com.obletra.shatteredpixeldungeon.actors.Char enemy ) {
		return INFINITE_EVASION;
	}

	@Override
	public void damage( int dmg, Object src ) {
	}

	@Override
	public boolean add( Buff buff ) {
		return false;
	}

	private static final String LIFESPAN = "lifespan";
	private static final String INITIALIZED = "initialized";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LIFESPAN, lifespan );
		bundle.put( INITIALIZED, initialized );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		lifespan = bundle.getFloat( LIFESPAN );
		initialized = bundle.getBoolean( INITIALIZED );
	}
}
