package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.utils.Bundle;

/**
 * The amulet's curse on the way back up: enemies grow stronger, the hero slower.
 */
public class AscensionChallenge extends Buff {

	{
		type = buffType.NEGATIVE;
		revivePersists = true;
	}

	/** Grows as the hero climbs back up with the amulet. */
	public float stacks = 0;

	private static AscensionChallenge active() {
		return Dungeon.hero == null ? null : Dungeon.hero.buff( AscensionChallenge.class );
	}

	/** Damage and accuracy multiplier of enemies while the challenge is on: +10% per stack. */
	public static float statModifier( Char ch ) {
		AscensionChallenge asc = active();
		if (asc == null || ch == null || ch == Dungeon.hero || ch.alignment != Char.Alignment.ENEMY) return 1f;
		return 1f + 0.1f * asc.stacks;
	}

	/** The hero slows by 5% per stack, to no less than half speed. */
	public static float modifyHeroSpeed( float speed ) {
		AscensionChallenge asc = active();
		if (asc == null) return speed;
		return speed * Math.max( 0.5f, 1f - 0.05f * asc.stacks );
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)stacks );
	}

	private static final String STACKS = "stacks";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( STACKS, stacks );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		stacks = bundle.getFloat( STACKS );
	}

	@Override
	public int icon() {
		return BuffIndicator.ASCENSION_CHALLENGE;
	}
}
