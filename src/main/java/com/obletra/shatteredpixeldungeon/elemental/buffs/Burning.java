/*
 * Burns its target once per turn until the timer left runs out or the target stands on water
 * without flying, and seeds fire on flammable ground beneath it. reignite and setLeft set the
 * timer, act counts it down, and the bundle saves it. totalIncomingDMG forecasts the rest of the
 * burn from the same range tickDamage draws from. Each change to left flags the target so its
 * expected incoming damage gets recounted.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * Fire on the target: damage each turn, fire spread to flammable ground, put out by water.
 */
public class Burning extends DamageInterceptorBuff implements Buff.DOTbuff, Hero.Doom {

	public static final float DURATION = 8f;

	private float left;

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	@Override
	public String getElement() {
		return FIRE_ELEMENT;
	}

	private int tickDamage() {
		// Draws from 1 to 3 + scalingDepth / 4 and adds any intensity above 1. At scaling depth 10
		// with intensity 2 that gives 1 to 5, plus 1.
		return Random.NormalIntRange( 1, 3 + Dungeon.scalingDepth() / 4 ) + Math.max( 0, (int)intensity - 1 );
	}

	@Override
	public boolean act() {

		// Immunity is checked every turn, so once the target becomes immune the buff removes
		// itself without dealing damage.
		if (target.isAlive() && !target.isImmune( getClass() )) {

			target.damage( tickDamage(), this );

			if (target.sprite != null) {
				target.sprite.emitter().burst( FlameParticle.FACTORY, 3 );
			}

		} else {
			detach();
			return true;
		}

		// Fire is seeded only where none is burning yet, so standing in fire does not keep adding
		// more.
		if (Dungeon.level.flamable[target.pos] && Blob.volumeAt( target.pos, Fire.class ) == 0) {
			GameScene.add( Blob.seed( target.pos, 4, Fire.class ) );
		}

		spend( TICK );
		left -= TICK;

		// The water check comes after the damage, so the turn the target spends on water still
		// burns once.
		if (left <= 0
				|| (Dungeon.level.water[target.pos] && !target.flying)) {
			detach();
		}
		target.needsIncomingDOTUpdate = true;

		return true;
	}

	@Override
	public void onDeath() {
		Dungeon.fail( this );
		GLog.n( Messages.get( this, "ondeath" ) );
	}

	public void reignite( Char ch ) {
		reignite( ch, DURATION );
	}

	public void reignite( Char ch, float duration ) {
		if (ch.isImmune( Burning.class )) {
			detach();
			return;
		}
		// The timer is replaced rather than kept at the longer value, so a shorter duration can
		// cut a burn short.
		left = duration;
		ch.needsIncomingDOTUpdate = true;
	}

	public float getLeft() {
		return left;
	}

	public void setLeft( float left ) {
		this.left = left;
		if (target != null) target.needsIncomingDOTUpdate = true;
	}

	@Override
	public int totalIncomingDMG() {
		// Uses the middle of tickDamage's range with integer halving. At scaling depth 10 that is
		// (4 + 2) / 2 = 3 per turn, and 2.5 turns left count as 3, giving 9.
		int perTurn = (1 + 3 + Dungeon.scalingDepth() / 4) / 2 + Math.max( 0, (int)intensity - 1 );
		return (int)Math.ceil( left ) * perTurn;
	}

	@Override
	public int icon() {
		return BuffIndicator.FIRE;
	}

	@Override
	public float iconFadePercent() {
		// Left 6 gives 0.25; a timer above 8 would give a negative value, which is clamped to 0.
		return Math.max( 0, (DURATION - left) / DURATION );
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString( (int)left );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc", dispTurns( left ) );
	}

	private static final String LEFT = "left";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LEFT, left );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		left = bundle.getFloat( LEFT );
	}
}
