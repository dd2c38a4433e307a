package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.journal.Bestiary;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.MobSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * A character driven by an AI state: it sleeps, wanders, hunts, flees or stays passive, picks an
 * enemy by alignment, paths toward it, attacks, and on death gives experience and loot.
 */
public abstract class Mob extends Char implements DamageType, Elements {

	/** One behaviour of the mob; act returns true when the mob's turn is over. */
	public interface AiState {
		boolean act( boolean enemyInFOV, boolean justAlerted );
	}

	{
		actPriority = MOB_PRIO;
		alignment = Alignment.ENEMY;
	}

	public AiState SLEEPING  = new Sleeping();
	public AiState HUNTING   = new Hunting();
	public AiState WANDERING = new Wandering();
	public AiState FLEEING   = new Fleeing();
	public AiState PASSIVE   = new Passive();
	public AiState state = SLEEPING;

	public Class<? extends CharSprite> spriteClass;

	/** Cell the mob is heading for, or -1. */
	protected int target = -1;

	public int defenseSkill = 0;

	public int EXP = 1;
	/** Highest hero level that still earns experience from this mob. */
	public int maxLvl = 30;

	public Char enemy;
	public boolean enemySeen;
	protected boolean alerted = false;

	/** An Item, an Item class or a Generator.Category. */
	public Object loot = null;
	public float lootChance = 0;

	public String mobDamageType = DamageType.BLUNT_TYPE;

	protected static final float TIME_TO_WAKE_UP = 1f;

	private static final String STATE  = "state";
	private static final String TARGET = "target";
	private static final String SEEN   = "enemy_seen";

	@Override
	public String getDamageType() {
		return mobDamageType;
	}

	public CharSprite sprite() {
		// A mob without art of its own still gets a (blank) figure.
		return spriteClass != null ? Reflection.newInstance( spriteClass ) : new MobSprite();
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		String s;
		if (state == SLEEPING)       s = "SLEEPING";
		else if (state == WANDERING) s = "WANDERING";
		else if (state == FLEEING)   s = "FLEEING";
		else if (state == PASSIVE)   s = "PASSIVE";
		else                         s = "HUNTING";
		bundle.put( STATE, s );
		bundle.put( TARGET, target );
		bundle.put( SEEN, enemySeen );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		String s = bundle.contains( STATE ) ? bundle.getString( STATE ) : "";
		switch (s) {
			case "SLEEPING":  state = SLEEPING; break;
			case "WANDERING": state = WANDERING; break;
			case "FLEEING":   state = FLEEING; break;
			case "PASSIVE":   state = PASSIVE; break;
			case "HUNTING":   state = HUNTING; break;
			default: break;
		}
		target = bundle.getInt( TARGET );
		enemySeen = bundle.getBoolean( SEEN );
	}

	@Override
	protected boolean act() {
		// Char.act refreshes the field of view.
		super.act();
		if (Dungeon.level.heroFOV[pos]) Bestiary.setSeen( getClass() );

		boolean justAlerted = alerted;
		alerted = false;

		if (sprite != null) {
			if (justAlerted) {
				sprite.showAlert();
			} else {
				sprite.hideAlert();
				sprite.hideLost();
			}
		}

		if (paralysed > 0) {
			enemySeen = false;
			spend( TICK );
			return true;
		}

		enemy = chooseEnemy();

		boolean enemyInFOV = enemy != null && enemy.isAlive() && fieldOfView != null
				&& enemy.pos >= 0 && enemy.pos < fieldOfView.length
				&& fieldOfView[enemy.pos] && enemy.invisible <= 0;

		return state.act( enemyInFOV, justAlerted );
	}

	/** Whether c stands on the other side: enemies fight the hero and its allies, allies fight enemies. */
	private boolean hostileTo( Char c ) {
		if (c == null || c == this || !c.isAlive()) return false;
		if (alignment == Alignment.ENEMY) return c.alignment == Alignment.ALLY;
		if (alignment == Alignment.ALLY)  return c.alignment == Alignment.ENEMY;
		return false;
	}

	protected Char chooseEnemy() {
		// Fear keeps the mob on whatever it is running from.
		if (enemy != null && enemy.isAlive() && (buff( Terror.class ) != null || buff( Dread.class ) != null)) {
			return enemy;
		}

		Char best = null;
		int bestDist = Integer.MAX_VALUE;
		ArrayList<Char> candidates = new ArrayList<>();
		if (Dungeon.hero != null) candidates.add( Dungeon.hero );
		if (Dungeon.level != null) candidates.addAll( Dungeon.level.mobs );
		for (Char c : candidates) {
			if (!hostileTo( c ) || c.invisible > 0) continue;
			if (fieldOfView == null || c.pos < 0 || c.pos >= fieldOfView.length || !fieldOfView[c.pos]) continue;
			int d = Dungeon.level.distance( pos, c.pos );
			// The current enemy wins ties, so the mob does not switch back and forth.
			if (d < bestDist || (d == bestDist && c == enemy)) {
				best = c;
				bestDist = d;
			}
		}
		if (best != null) return best;

		// Nobody in sight: keep tracking the last enemy while it lives and is still hostile.
		if (hostileTo( enemy )) return enemy;
		return null;
	}

	/** Whether the hero walking into this mob talks to it rather than attacking it. */
	public boolean heroShouldInteract() {
		return alignment != Alignment.ENEMY;
	}

	public boolean isTargeting( Char ch ) {
		return enemy == ch;
	}

	/** The hero is taken by surprise if this mob has not seen it coming. */
	public boolean surprisedBy( Char enemy ) {
		return surprisedBy( enemy, true );
	}

	public boolean surprisedBy( Char enemy, boolean attacking ) {
		return enemy == Dungeon.hero
				&& (enemy.invisible > 0 || !enemySeen || state == SLEEPING);
	}

	public void aggro( Char ch ) {
		enemy = ch;
		if (state != PASSIVE) {
			state = HUNTING;
		}
	}

	public void removeAggro() {
		enemy = null;
		enemySeen = false;
		if (state == HUNTING) {
			state = WANDERING;
		}
		target = -1;
	}

	/** Draws the mob toward a cell it heard something at. */
	public void beckon( int cell ) {
		// A passive mob pays no heed to noise.
		if (state == PASSIVE) return;
		if (state != HUNTING) {
			state = WANDERING;
		}
		target = cell;
	}

	public void notice() {
		if (sprite != null) sprite.showAlert();
	}

	public void yell( String str ) {
		GLog.n( "%s: \"%s\" ", Messages.titleCase( name() ), str );
	}

	protected boolean canAttack( Char enemy ) {
		return Dungeon.level.adjacent( pos, enemy.pos );
	}

	/**
	 * Plays the attack when someone can see it and returns false: the sprite calls
	 * onAttackComplete when the swing lands, which resolves the hit and hands the turn on.
	 */
	protected boolean doAttack( Char enemy ) {
		boolean visible = sprite != null && sprite.visible && Dungeon.level != null
				&& (Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[enemy.pos]);
		spend( attackDelay() );
		if (visible) {
			sprite.attack( enemy.pos );
			return false;
		}
		attack( enemy );
		return true;
	}

	@Override
	public void onAttackComplete() {
		if (enemy != null) {
			attack( enemy );
		}
		super.onAttackComplete();
	}

	/** Cells a step may go through: walkable, and for walkers not a cell to avoid. */
	private boolean[] walkable() {
		Level level = Dungeon.level;
		boolean[] pass = new boolean[level.length()];
		for (int i = 0; i < pass.length; i++) {
			pass[i] = level.passable[i] && (flying || !level.avoid[i]);
		}
		return pass;
	}

	private boolean freeCell( int cell, boolean[] pass ) {
		return cell >= 0 && cell < pass.length && pass[cell] && Actor.findChar( cell ) == null;
	}

	/** Takes one step toward target; true if the mob moved. */
	protected boolean getCloser( int target ) {
		GameHooks.MoveOverride o = GameHooks.tryOverrideMobMove( this, target, true );
		if (o == GameHooks.MoveOverride.MOVED) return true;
		if (o == GameHooks.MoveOverride.BLOCKED) return false;

		if (rooted || target == pos || target < 0 || Dungeon.level == null) return false;

		boolean[] pass = walkable();
		int step = -1;
		if (Dungeon.level.adjacent( pos, target )) {
			if (freeCell( target, pass )) step = target;
		}
		if (step == -1) {
			// Occupied cells other than the goal block the path.
			boolean[] open = pass.clone();
			for (Char c : Actor.chars()) {
				if (c != this && c.pos != target && c.pos >= 0 && c.pos < open.length) open[c.pos] = false;
			}
			open[pos] = true;
			open[target] = true;
			step = stepAlong( open, pass, target );
			if (step == -1) {
				// Others block every way through: still edge closer past them where a cell is free.
				boolean[] around = pass.clone();
				around[pos] = true;
				around[target] = true;
				step = stepAlong( around, pass, target );
			}
		}
		if (step == -1) return false;
		move( step );
		return true;
	}

	/** The free neighbour that starts the shortest way to target on the given map, or -1. */
	private int stepAlong( boolean[] map, boolean[] pass, int target ) {
		int step = PathFinder.getStep( pos, target, map );
		return step != -1 && freeCell( step, pass ) ? step : -1;
	}

	/** Takes one step away from target; true if the mob moved. */
	protected boolean getFurther( int target ) {
		GameHooks.MoveOverride o = GameHooks.tryOverrideMobMove( this, target, false );
		if (o == GameHooks.MoveOverride.MOVED) return true;
		if (o == GameHooks.MoveOverride.BLOCKED) return false;

		if (rooted || target < 0 || Dungeon.level == null) return false;

		boolean[] pass = walkable();
		int step = -1;
		int best = Dungeon.level.distance( pos, target );
		for (int n : PathFinder.NEIGHBOURS8) {
			int c = pos + n;
			if (c < 0 || c >= pass.length || !Dungeon.level.adjacent( pos, c )) continue;
			int d = Dungeon.level.distance( c, target );
			if (freeCell( c, pass ) && d > best) {
				best = d;
				step = c;
			}
		}
		if (step == -1) return false;
		move( step );
		return true;
	}

	/** A mob's turn never waits for its walk to be drawn. */
	@Override
	public void onMotionComplete() {
	}

	/** Shows the step; the mob does not wait for the animation. */
	public boolean moveSprite( int from, int to ) {
		if (sprite != null) {
			if (sprite.visible && Dungeon.level != null
					&& (Dungeon.level.heroFOV[from] || Dungeon.level.heroFOV[to])) {
				sprite.move( from, to );
			} else {
				sprite.place( to );
			}
		}
		return true;
	}

	private int randomDestination() {
		Level level = Dungeon.level;
		for (int tries = 0; tries < 50; tries++) {
			int c = Random.Int( level.length() );
			if (level.passable[c] && !level.solid[c] && (flying || !level.avoid[c])) return c;
		}
		return -1;
	}

	@Override
	public int defenseSkill( Char enemy ) {
		if (enemySeen && paralysed <= 0) {
			return defenseSkill;
		}
		// Asleep, unaware or paralysed: every attack lands.
		return 0;
	}

	@Override
	public void damage( int dmg, Object src ) {
		super.damage( dmg, src );
		if (!isAlive()) return;
		// Being hurt wakes the mob and turns it on its attacker.
		if (state == SLEEPING || state == WANDERING) {
			state = HUNTING;
			alerted = true;
		}
		if (src instanceof Char && hostileTo( (Char) src )) {
			enemy = (Char) src;
			target = enemy.pos;
		}
	}

	/** Leaves the level as well as the turn order. */
	@Override
	public void destroy() {
		super.destroy();
		if (Dungeon.level != null) {
			Dungeon.level.mobs.remove( this );
		}
	}

	@Override
	public void die( Object cause ) {
		Hero hero = Dungeon.hero;
		if (alignment == Alignment.ENEMY && hero != null) {
			GameHooks.triggerEnemyKilled( this, cause );
			if (cause == hero || GameHooks.isHeroSource( cause )) {
				GameHooks.triggerHeroKill( hero, this );
				Bestiary.countEncounters( getClass(), 1 );
			}
			if (hero.isAlive()) {
				if (hero.lvl <= maxLvl && EXP > 0) {
					hero.earnExp( EXP, getClass() );
				}
				// Loot stops two levels after experience does.
				if (hero.lvl <= maxLvl + 2) {
					rollToDropLoot();
				}
			}
		}
		super.die( cause );
	}

	private void rollToDropLoot() {
		ArrayList<Item> drops = new ArrayList<>();
		if (lootChance > 0 && Random.Float() < lootChance) {
			Item item = createLoot();
			if (item != null) drops.add( item );
		}
		GameHooks.triggerMobDrop( Dungeon.hero, this, drops );
		for (Item item : drops) {
			Dungeon.level.drop( item, pos ).sprite.drop();
		}
	}

	public Object lootType() {
		return loot;
	}

	@SuppressWarnings("unchecked")
	public Item createLoot() {
		if (loot instanceof Generator.Category) {
			return Generator.random( (Generator.Category) loot );
		} else if (loot instanceof Class<?>) {
			return Reflection.newInstance( (Class<? extends Item>) loot );
		} else if (loot instanceof Item) {
			return (Item) loot;
		}
		return null;
	}

	/** Relative chance to be picked from a spawn table; 0 keeps it out of random spawns. */
	public float spawningWeight() {
		return 1f;
	}

	/** Puts a mob back into its starting behaviour after it is brought back; true if it changed. */
	public boolean reset() {
		return false;
	}

	public String description() {
		return Messages.get( this, "desc" );
	}

	public String info() {
		return description();
	}

	public class Sleeping implements AiState {
		@Override
		public boolean act( boolean enemyInFOV, boolean justAlerted ) {
			if (enemyInFOV && (justAlerted || noticeEnemy())) {
				enemySeen = true;
				notice();
				state = HUNTING;
				target = enemy.pos;
				spend( TIME_TO_WAKE_UP );
			} else {
				enemySeen = false;
				spend( TICK );
			}
			return true;
		}

		/** The closer the enemy, the likelier the mob wakes. */
		protected boolean noticeEnemy() {
			int d = Dungeon.level.distance( pos, enemy.pos ) + Math.round( enemy.stealth() );
			return Random.Int( d + 2 ) < 2;
		}
	}

	public class Wandering implements AiState {
		@Override
		public boolean act( boolean enemyInFOV, boolean justAlerted ) {
			if (enemyInFOV && (justAlerted || noticeEnemy())) {
				enemySeen = true;
				notice();
				alerted = true;
				state = HUNTING;
				target = enemy.pos;
				spend( TICK );
				return true;
			}
			enemySeen = false;
			if (alignment == Alignment.ALLY && Dungeon.hero != null && Dungeon.hero.isAlive()) {
				// Allies with nothing to fight keep close to the hero.
				if (Dungeon.level.distance( pos, Dungeon.hero.pos ) <= 2) {
					spend( TICK );
					return true;
				}
				target = Dungeon.hero.pos;
			} else if (target == -1 || target == pos) {
				target = randomDestination();
			}
			int old = pos;
			if (target != -1 && getCloser( target )) {
				spend( 1 / speed() );
				return moveSprite( old, pos );
			}
			target = randomDestination();
			spend( TICK );
			return true;
		}

		protected boolean noticeEnemy() {
			int d = Dungeon.level.distance( pos, enemy.pos ) + Math.round( enemy.stealth() );
			return Random.Int( d + 1 ) < 3;
		}
	}

	public class Hunting implements AiState {
		@Override
		public boolean act( boolean enemyInFOV, boolean justAlerted ) {
			enemySeen = enemyInFOV;
			if (enemyInFOV && !isCharmedBy( enemy ) && canAttack( enemy )) {
				target = enemy.pos;
				return doAttack( enemy );
			}

			if (enemyInFOV) {
				target = enemy.pos;
			} else if (enemy == null) {
				// Nothing left to hunt.
				if (sprite != null) sprite.showLost();
				state = WANDERING;
				target = randomDestination();
				spend( TICK );
				return true;
			}

			int old = pos;
			if (target != -1 && getCloser( target )) {
				spend( 1 / speed() );
				return moveSprite( old, pos );
			}

			if (!enemyInFOV) {
				// The trail went cold.
				if (sprite != null) sprite.showLost();
				state = WANDERING;
				target = randomDestination();
			}
			spend( TICK );
			return true;
		}
	}

	public class Fleeing implements AiState {
		@Override
		public boolean act( boolean enemyInFOV, boolean justAlerted ) {
			enemySeen = enemyInFOV;
			if (enemyInFOV) {
				target = enemy.pos;
			}
			// Without a fear buff and out of sight of its enemy, the mob turns back to hunting.
			if (!enemyInFOV && buff( Terror.class ) == null && buff( Dread.class ) == null) {
				state = HUNTING;
				spend( TICK );
				return true;
			}
			int old = pos;
			if (target != -1 && getFurther( target )) {
				spend( 1 / speed() );
				return moveSprite( old, pos );
			}
			spend( TICK );
			return true;
		}
	}

	public class Passive implements AiState {
		@Override
		public boolean act( boolean enemyInFOV, boolean justAlerted ) {
			enemySeen = false;
			spend( TICK );
			return true;
		}
	}
}
