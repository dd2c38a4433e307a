/*
 * Keeps a hunger level that rises by one each turn up to a cap. At the cap, each turn adds a
 * fraction of max health to partialDamage instead. Eating lowers the level through satisfy or
 * affectHunger, and any rise past the cap is turned into the same pending damage. Both values are
 * saved. When starvation kills the hero, this buff is named as the cause of death.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

/**
 * Hunger grows one point a turn; starving costs health until the target eats.
 */
public class Hunger extends Buff implements Hero.Doom {

	{
		type = buffType.NEGATIVE;
	}

	/**
	 * isHungry is true from 300 and isStarving from 450; 450 is also the most level can reach.
	 */
	public static final float HUNGRY = 300f;
	public static final float STARVING = 450f;

	private float level;
	private float partialDamage;

	@Override
	public boolean act() {
		if (target.isAlive()) {
			if (isStarving()) {
				// Starving costs 0.1% of max health per turn. With HT 100 that is 0.1 a turn, and
				// damage is dealt only once the sum passes 1.
				partialDamage += target.HT / 1000f;
				if (partialDamage > 1) {
					target.damage( (int)partialDamage, this );
					// Only the whole part is dealt; the fraction carries over to later turns.
					partialDamage -= (int)partialDamage;
				}
			} else {
				float newLevel = level + 1;
				// The message shows on the turn the level reaches the cap. From then on isStarving
				// is true, so this branch stops running.
				if (newLevel >= STARVING && target.sprite != null) {
					target.sprite.showStatus( CharSprite.NEGATIVE, Messages.get( this, "onstarving" ) );
				}
				// Clamped, so ticking never pushes level past STARVING.
				level = Math.min( newLevel, STARVING );
			}
			spend( TICK );
		} else {
			// A dead target gets no hunger change and no damage; the buff is deactivated rather
			// than detached.
			diactivate();
		}
		return true;
	}

	@Override
	public void onDeath() {
		Dungeon.fail( this );
		GLog.n( Messages.get( this, "ondeath" ) );
	}

	/**
	 * Positive energy lowers hunger, with a floor of 0.
	 */
	public void satisfy( float energy ) {
		affectHunger( energy, false );
	}

	public void affectHunger( float energy ) {
		affectHunger( energy, false );
	}

	/**
	 * Negative energy raises hunger. overrideLimits lets the level go below 0, which gives extra
	 * turns before hunger returns. A rise past the cap becomes pending damage: level 440 with
	 * energy -20 gives 460, which clamps to 450 and adds 10 × HT/1000 to partialDamage.
	 */
	public void affectHunger( float energy, boolean overrideLimits ) {
		level -= energy;
		if (level < 0 && !overrideLimits) {
			level = 0;
		} else if (level > STARVING) {
			float excess = level - STARVING;
			level = STARVING;
			// With no target, the excess is dropped and not converted.
			partialDamage += excess * (target != null ? target.HT / 1000f : 0);
		}
	}

	public boolean isStarving() {
		return level >= STARVING;
	}

	public boolean isHungry() {
		return level >= HUNGRY;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)level );
	}

	private static final String LEVEL = "level";
	private static final String PARTIAL = "partialDamage";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEVEL, level );
		bundle.put( PARTIAL, partialDamage );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		level = bundle.getFloat( LEVEL );
		partialDamage = bundle.getFloat( PARTIAL );
	}

	@Override
	public int icon() {
		return BuffIndicator.HUNGER;
	}
}
