/*
 * A ranged jungle beast that, while hunting, whistles at its enemy and then leaps away and shoots
 * on the following turn. The custom Hunting state reads and clears flipPending each turn. With the
 * enemy in view, a pending flag leads to flipShot. Otherwise an expired cooldown lets it whistle,
 * which puts a PreyMark on the enemy, calls JungleMobs.rouse at the enemy's cell and sets the
 * flag. An enemy within two cells makes it hop back instead. Both fields are saved in the bundle
 * so the combo survives a reload.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.AlchemistCauldron;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.darts.Dart;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.WhistleBaboonSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class WhistleBaboon extends Mob {
	/**
	 * Shared limit for whistling and shooting, measured with level.distance.
	 */
	public static final int RANGE = 6;

	{
		properties.add(Property.BEAST);
		
		spriteClass = WhistleBaboonSprite.class;

		HT = HP = 22;
		defenseSkill = 14;

		EXP = 5;
		maxLvl = 12;

		mobDamageType = "PIERCE_TYPE";

		setElementalResistance("PIERCE_TYPE", -0.20f);
		setElementalResistance("CHOP_TYPE", -0.20f);
		setElementalResistance("SLASH_TYPE", -0.30f);
		setElementalResistance("FIRE_ELEMENT", -0.40f);
		setElementalResistance("ICE_ELEMENT", -0.30f);
		setElementalResistance("CORROSION_ELEMENT", -0.30f);
		
		loot = Dart.class;
		lootChance = 1/3f;

		HUNTING = new Hunting();
	}

	private boolean flipPending = false;//set after whistling, triggers a leap and shot on the next turn
	/**
	 * Turns until another whistle is allowed. whistle sets it to 4 and act lowers it once per
	 * turn, so after a whistle on turn T the next one can come on turn T+4 at the earliest.
	 */
	private int whistleCooldown = 0;

	@Override
	protected boolean act() {
		// Counted down before super.act so it ticks whatever state the mob is in; it stops at zero
		// and never goes negative.
		if (whistleCooldown > 0) {
			whistleCooldown--;
		}
		return super.act();
	}

	private class Hunting extends Mob.Hunting{
		@Override
		public boolean act( boolean enemyInFOV, boolean justAlerted ) {
			// The flag is copied and cleared first, so one whistle triggers at most one flipShot,
			// even when this turn falls through to the default hunting.
			boolean pending = flipPending;
			flipPending = false;
			
			if (enemyInFOV
					&& enemy != null
					&& enemy.isAlive()
					&& !isCharmedBy(enemy)){

				//if we whistled last turn, leap away and shoot
				if (pending){
					return flipShot();

				} else if (whistleCooldown <= 0
						&& enemy.buff(PreyMark.class) == null
						&& !(enemy instanceof AlchemistCauldron)
						&& Dungeon.level.distance(pos, enemy.pos) <= RANGE){
					// Needs the cooldown over, no PreyMark already on the enemy, an enemy that is
					// not the AlchemistCauldron, and a distance within RANGE.
					return whistle();

				} else if (Dungeon.level.distance(pos, enemy.pos) <= 2) {
					// The old cell is kept so the hop animation can start from it.
					int old = pos;
					if (leapAway(enemy.pos)) {
						enemySeen = true;
						spend( 1 / speed() );

						// The hop is animated only when the sprite is on stage and the hero sees
						// either end; otherwise the sprite snaps to the new cell.
						if (visibleTo(old, pos)) {
							if (sprite instanceof WhistleBaboonSprite) {
								((WhistleBaboonSprite) sprite).hop(old, pos);
							} else {
								sprite.move(old, pos);
							}
						} else if (sprite != null) {
							sprite.place(pos);
						}
						return true;
					}
				}
			}

			// Reached when no branch used the turn, including a failed leap, so the normal
			// chase-and-attack logic still runs.
			return super.act(enemyInFOV, justAlerted);
		}
	}
	
	@Override
	public int damageRoll() {
		// Adjacent blows are weak (1–3) and ranged shots strong (8–15), so the mob gains from
		// keeping its distance.
		if (enemy != null && (Dungeon.level.adjacent(pos, enemy.pos))){
			return Random.NormalIntRange(1, 3);
		} else {
			return Random.NormalIntRange( 8, 15 );
		}
	}
	
	@Override
	public int attackSkill(Char target) {
		return 15;
	}
	
	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 2);
	}

	
	@Override
	protected boolean canAttack( Char enemy ) {
		// Melee is always allowed when adjacent; any other range has to pass canShoot.
		if (Dungeon.level.adjacent(pos, enemy.pos)){
			return true;
		} else {
			return canShoot( enemy );
		}
	}
	
	/**
	 * A shot needs a gap of at least one cell, a distance within RANGE, and a projectile path that
	 * stops exactly on the enemy, so a wall or another char in between blocks it.
	 */
	private boolean canShoot( Char enemy ){
		return enemy != null &&
				!Dungeon.level.adjacent(pos, enemy.pos) &&
				Dungeon.level.distance( pos, enemy.pos ) <= RANGE
				&& new Ballistica( pos, enemy.pos, Ballistica.PROJECTILE).collisionPos == enemy.pos;
	}
	
	@Override
	public Item createLoot() {
		return new Dart().quantity(2);
	}

	private boolean visibleTo(int old, int now){
		return sprite != null
				&& ((CharSprite)sprite).parent != null
				&& sprite.isVisible()
				&& (Dungeon.level.heroFOV[old] || Dungeon.level.heroFOV[now]);
	}

	/**
	 * Tries up to two steps away. The second step runs only if the first leaves it within two
	 * cells. The result reports whether the first step succeeded, which is false when rooted.
	 */
	private boolean leapAway(int from){
		if (rooted) return false;
		if (!getFurther(from)) return false;
		if (Dungeon.level.distance(pos, from) <= 2){
			getFurther( from );
		}
		return true;
	}

	private boolean whistle(){
		enemySeen = true;
		target = enemy.pos;
		flipPending = true;
		whistleCooldown = 4;

		PreyMark.mark(this, enemy);
		JungleMobs.rouse(this, 4, enemy.pos);
		if (sprite instanceof WhistleBaboonSprite) {
			((WhistleBaboonSprite) sprite).whistle(enemy.pos);
		}

		if ((Dungeon.level.heroFOV[pos]) && sprite != null) {
			sprite.showStatus(0xFF8800, Messages.get(WhistleBaboon.class,"whistle"));
		}

		if (Dungeon.level.heroFOV[pos] || enemy == Dungeon.hero) {
			Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_baboon_whistle.mp3", 0.95f, Random.Float(0.96f, 1.04f));
		}

		if (enemy == Dungeon.hero){
			GLog.w(Messages.get(WhistleBaboon.class, "marked"));
		}

		spend( 1 );
		return true;
	}

	/**
	 * Leaps first, then checks canShoot from the new cell. A leap can open enough distance for a
	 * shot that was impossible before.
	 */
	private boolean flipShot(){
		int old = pos;
		boolean moved = leapAway(enemy.pos);
		enemySeen = true;
		target = enemy.pos;
		boolean shoot = canShoot( enemy );

		// Animation is used only with the baboon sprite, and only when the hero could see the move
		// or the enemy's sprite is visible.
		boolean animate = sprite instanceof WhistleBaboonSprite &&
				(visibleTo(old, pos)
				   || enemy.sprite != null && enemy.sprite.visible);

		if (!animate){
			if (moved && sprite != null) sprite.place( pos );
			// Even without a clear shot, an adjacent enemy is still attacked in melee; otherwise
			// the turn passes with no attack.
			if (shoot || Dungeon.level.adjacent(pos, enemy.pos)){
				attack( enemy );
				Invisibility.dispel(this);
				spend( attackDelay() );
			} else {
				spend( 1 );
			}
			return true;
		}

		WhistleBaboonSprite bs = (WhistleBaboonSprite) sprite;
		if (!moved){
			if (shoot || Dungeon.level.adjacent(pos, enemy.pos)){
				// Without a leap, doAttack is used so the sprite plays the attack.
				return doAttack(enemy);
			} else {
				spend( 1 );
				return true;
			}
		} else if (!shoot){
			spend( 1 / speed() );
			bs.hop(old, pos);
			return true;
		} else {
			//the sprite plays the leap and the shot, so the turn isn't finished yet
			bs.hopShot(old, pos, enemy.pos);
			return false;
		}
	}
	
	private static final String FLIP = "flip_pending";
	private static final String WHISTLE_CD = "whistle_cd";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle(bundle);
		bundle.put( FLIP, flipPending );
		bundle.put( WHISTLE_CD, whistleCooldown );
	}
	
	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle(bundle);
		flipPending = bundle.getBoolean( FLIP );
		whistleCooldown = bundle.getInt( WHISTLE_CD );
	}
}
