package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.EyeSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * A floating eye: it charges its gaze for a turn, then fires a beam through everything on the line
 * to where its enemy stood.
 */
public class Eye extends Mob {

	{
		spriteClass = EyeSprite.class;

		HP = HT = 100;
		defenseSkill = 20;
		viewDistance = 6;

		EXP = 13;
		maxLvl = 26;

		flying = true;
		properties.add( Property.DEMONIC );
	}

	/** Marks damage dealt by the eye's beam. */
	public static class DeathGaze implements Elements {
		@Override
		public String getElement() {
			return DISINTEGRATE_ELEMENT;
		}
	}

	public boolean beamCharged = false;
	private int beamTarget = -1;
	private int beamCooldown = 0;

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 20, 30 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 30;
	}

	@Override
	protected boolean act() {
		if (beamCooldown > 0) beamCooldown--;
		return super.act();
	}

	@Override
	protected boolean canAttack( Char enemy ) {
		if (beamCharged) return true;
		return beamCooldown == 0
				&& new Ballistica( pos, enemy.pos, Ballistica.STOP_SOLID ).collisionPos == enemy.pos;
	}

	@Override
	protected boolean doAttack( Char enemy ) {
		spend( attackDelay() );
		if (!beamCharged) {
			// The first turn only charges.
			beamCharged = true;
			beamTarget = enemy.pos;
			if (sprite instanceof EyeSprite) ((EyeSprite) sprite).charge( enemy.pos );
			return true;
		}
		if (sprite != null && sprite.visible) {
			// The sprite fires the beam when the zap ends and hands the turn on.
			sprite.zap( beamTarget );
			return false;
		}
		deathGaze();
		return true;
	}

	/** Fires the charged beam along the line to the target cell. */
	public void deathGaze() {
		if (!beamCharged || beamTarget == -1) return;
		beamCharged = false;
		beamCooldown = Random.IntRange( 4, 6 );

		Ballistica beam = new Ballistica( pos, beamTarget, Ballistica.STOP_SOLID );
		for (int cell : beam.subPath( 1, beam.dist )) {
			Char ch = Actor.findChar( cell );
			if (ch == null || ch == this) continue;
			if (hit( this, ch, true )) {
				ch.damage( Random.NormalIntRange( 30, 50 ), new DeathGaze() );
			} else if (ch.sprite != null) {
				ch.sprite.showStatus( com.obletra.shatteredpixeldungeon.sprites.CharSprite.NEUTRAL, ch.defenseVerb() );
			}
			// a hero that holds the beam back shields whoever stands behind
			if (GameHooks.stopsEnemyBeamAt( cell )) break;
		}
		beamTarget = -1;
		if (Dungeon.hero != null && !Dungeon.hero.isAlive()) {
			Dungeon.fail( this );
		}
	}

	private static final String CHARGED  = "beam_charged";
	private static final String TARGET   = "beam_target";
	private static final String COOLDOWN = "beam_cooldown";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( CHARGED, beamCharged );
		bundle.put( TARGET, beamTarget );
		bundle.put( COOLDOWN, beamCooldown );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		beamCharged = bundle.getBoolean( CHARGED );
		beamTarget = bundle.getInt( TARGET );
		beamCooldown = bundle.getInt( COOLDOWN );
	}
}
