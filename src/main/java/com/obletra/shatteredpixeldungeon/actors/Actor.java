package com.obletra.shatteredpixeldungeon.actors;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Everything that takes turns: the hero, mobs, buffs, blobs and timed effects. Each actor has the
 * time of its next turn; {@link #process()} gives the turn to the actor whose time is lowest (a
 * higher actPriority goes first on a tie) until one of them returns false from act(), which means
 * it waits (for input or an animation) until {@link #next()} is called.
 */
public abstract class Actor implements Bundlable {

	public static final float TICK = 1f;

	// acting order on a tie of time: higher goes first
	public static final int VFX_PRIO = 100;
	public static final int HERO_PRIO = 0;
	public static final int BLOB_PRIO = -10;
	public static final int MOB_PRIO = -20;
	public static final int BUFF_PRIO = -25;
	private static final int DEFAULT = -100;

	private float time;

	private int id = 0;

	protected int actPriority = DEFAULT;

	/**
	 * Takes this actor's turn. Returns true when done, false when the queue must wait until
	 * next() is called.
	 */
	protected abstract boolean act();

	public void spend( float time ) {
		this.time += time;
	}

	public void spendConstant( float time ) {
		this.time += time;
	}

	/** Moves the next turn to {@code now + time} if that is later than it is now. */
	protected void postpone( float time ) {
		float at = queued() ? now + time : time;
		if (this.time < at) {
			this.time = at;
		}
	}

	/**
	 * Time left until this actor's next turn. While an actor is in the queue its time is absolute;
	 * outside the queue (not added yet, removed, or just loaded) it is kept relative to now.
	 */
	public float cooldown() {
		return queued() ? time - now : time;
	}

	private boolean queued() {
		synchronized (Actor.class) {
			return all.contains( this );
		}
	}

	/** Cooldown as shown by indicators. */
	public float visualcooldown() {
		return cooldown();
	}

	/** The next turn comes right now. */
	public void timeToNow() {
		time = queued() ? now : 0;
	}

	protected void clearTime() {
		timeToNow();
	}

	/** Puts this actor's next turn out of reach; it stays in the queue without acting. */
	protected void diactivate() {
		time = Float.MAX_VALUE;
	}

	protected void onAdd() {}

	protected void onRemove() {}

	private static final String TIME = "time";
	private static final String ID = "id";

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( TIME, cooldown() );
		bundle.put( ID, id );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		time = bundle.getFloat( TIME );
		int incomingID = bundle.getInt( ID );
		if (incomingID > 0 && findById( incomingID ) == null) {
			id = incomingID;
		} else {
			id = 0;
		}
	}

	public int id() {
		if (id > 0) {
			return id;
		} else {
			return (id = nextID++);
		}
	}

	// *** Queue ***

	private static final HashSet<Actor> all = new HashSet<>();
	private static final HashSet<Char> chars = new HashSet<>();
	private static final HashMap<Integer, Actor> ids = new HashMap<>();

	private static int nextID = 1;

	private static volatile Actor current;

	private static float now = 0;

	public static float now() {
		return now;
	}

	public static synchronized void clear() {
		now = 0;
		all.clear();
		chars.clear();
		ids.clear();
		current = null;
	}

	private static final String NEXTID = "nextid";

	public static void storeNextID( Bundle bundle ) {
		bundle.put( NEXTID, nextID );
	}

	public static void restoreNextID( Bundle bundle ) {
		nextID = bundle.getInt( NEXTID );
	}

	public static void resetNextID() {
		nextID = 1;
	}

	/** Rebases all times so that the earliest actor acts at 0 (keeps floats small over long runs). */
	public static synchronized void fixTime() {
		if (all.isEmpty()) return;
		float min = Float.MAX_VALUE;
		for (Actor a : all) {
			if (a.time < min) min = a.time;
		}
		min = (float)Math.floor( min );
		for (Actor a : all) {
			if (a.time != Float.MAX_VALUE) a.time -= min;
		}
		//the turns taken off the floor's clock go on the run's clock
		Statistics.duration += min;
		now -= min;
	}

	/** Ends the wait of the actor that returned false from act(): the queue goes on. */
	public static synchronized void next() {
		current = null;
	}

	/**
	 * Runs turns until an actor waits or nothing is left to act. Called each frame by the game
	 * scene.
	 */
	public static void process() {
		while (current == null) {
			Actor acting = null;
			synchronized (Actor.class) {
				float earliest = Float.MAX_VALUE;
				for (Actor a : all) {
					if (a.time < earliest
							|| (a.time == earliest && acting != null && a.actPriority > acting.actPriority)) {
						earliest = a.time;
						acting = a;
					}
				}
				if (acting == null) return;
				now = acting.time;
				current = acting;
			}

			boolean done = acting.act();

			synchronized (Actor.class) {
				if (done || current != acting) {
					current = null;
				} else {
					return;
				}
			}

			// with the hero dead nothing waits for input any more: the run is over
			if (Dungeon.hero != null && !Dungeon.hero.isAlive()) {
				return;
			}
		}
	}

	public static void add( Actor actor ) {
		add( actor, now );
	}

	public static void addDelayed( Actor actor, float delay ) {
		add( actor, now + Math.max( delay, 0 ) );
	}

	private static synchronized void add( Actor actor, float time ) {
		if (all.contains( actor )) return;

		ids.put( actor.id(), actor );

		all.add( actor );
		if (actor.time != Float.MAX_VALUE) actor.time += time;
		actor.onAdd();

		if (actor instanceof Char) {
			Char ch = (Char)actor;
			chars.add( ch );
			for (com.obletra.shatteredpixeldungeon.actors.buffs.Buff buff : ch.buffs()) {
				add( buff, now );
			}
		}
	}

	public static synchronized void remove( Actor actor ) {
		if (actor != null) {
			if (all.remove( actor ) && actor.time != Float.MAX_VALUE) {
				actor.time -= now;
			}
			chars.remove( actor );
			actor.onRemove();

			if (actor.id > 0) {
				ids.remove( actor.id );
			}
		}
	}

	public static synchronized Char findChar( int pos ) {
		for (Char ch : chars) {
			if (ch.pos == pos) return ch;
		}
		return null;
	}

	public static synchronized Actor findById( int id ) {
		return ids.get( id );
	}

	public static synchronized HashSet<Actor> all() {
		return new HashSet<>( all );
	}

	public static synchronized HashSet<Char> chars() {
		return new HashSet<>( chars );
	}
}
