/*
 * Deals acid damage each turn, starting at damage and rising by one per turn, until the timer left
 * runs out or the target dies. set merges a new application into the running one, act applies and
 * advances it, and totalIncomingDMG forecasts the rest. damage, left and source are saved with the
 * buff.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

/**
 * Acid eating at the target: damage each turn that grows by one every turn.
 */
public class Corrosion extends DamageInterceptorBuff implements Buff.DOTbuff, Hero.Doom {

	private float damage = 1;
	protected float left;

	/** The blob or item class that applied it, for death messages. */
	public Class source;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public String getElement() {
		return CORROSION_ELEMENT;
	}

	public void set( float duration, int damage ) {
		set( duration, damage, null );
	}

	public void set( float duration, int damage, Class source ) {
		// Reapplying keeps the longer timer and the larger damage, so it never weakens a running
		// corrosion. A null source keeps the earlier one.
		this.left = Math.max( duration, left );
		if (this.damage < damage) this.damage = damage;
		if (source != null) this.source = source;
		if (target != null) target.needsIncomingDOTUpdate = true;
	}

	public float getLeft() {
		return left;
	}

	@Override
	public boolean act() {
		if (target.isAlive()) {
			target.damage( (int)damage, this );
			// Growth stops once damage reaches half of HT. With HT 10 it climbs 1, 2, 3, 4, 5 and
			// then stays at 5.
			if (damage < target.HT / 2f) {
				damage += 1;
			}
			spend( TICK );
			if ((left -= TICK) <= 0) {
				detach();
			}
		} else {
			detach();
		}
		target.needsIncomingDOTUpdate = true;
		return true;
	}

	@Override
	public void onDeath() {
		// The death is charged to the applying class when it is known, otherwise to the buff
		// itself.
		Dungeon.fail( source != null ? source : this );
		GLog.n( Messages.get( this, "ondeath" ) );
	}

	@Override
	public int totalIncomingDMG() {
		int total = 0;
		float d = damage;
		// Sums a damage that rises by one over ceil(left) turns. Damage 2 with 2.5 turns left
		// gives 2 + 3 + 4 = 9.
		for (int i = (int)Math.ceil( left ); i > 0; i--) {
			total += (int)d;
			d += 1;
		}
		return total;
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)left );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns( left ), (int)damage );
	}

	private static final String DAMAGE = "damage";
	private static final String LEFT = "left";
	private static final String SOURCE = "source";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( DAMAGE, damage );
		bundle.put( LEFT, left );
		if (source != null) bundle.put( SOURCE, source );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		damage = bundle.getFloat( DAMAGE );
		left = bundle.getFloat( LEFT );
		if (bundle.contains( SOURCE )) source = bundle.getClass( SOURCE );
	}
}
