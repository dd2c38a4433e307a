package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Reflection;

import java.text.DecimalFormat;
import java.util.HashSet;

/**
 * An effect attached to a char. It acts in the turn queue while attached; the static helpers
 * attach, lengthen and remove buffs by class.
 */
public class Buff extends Actor {

	public Char target;

	{
		actPriority = BUFF_PRIO;
	}

	public enum buffType { POSITIVE, NEGATIVE, NEUTRAL }
	public buffType type = buffType.NEUTRAL;

	/** Whether attaching shows the buff's name over the target. */
	public boolean announced = false;

	/** Whether the buff stays when its target is revived. */
	public boolean revivePersists = false;

	/** Buffs that deal damage over time report what they still will deal. */
	public interface DOTbuff {
		int totalIncomingDMG();
	}

	protected HashSet<Class> resistances = new HashSet<>();

	public HashSet<Class> resistances() {
		return new HashSet<>( resistances );
	}

	protected HashSet<Class> immunities = new HashSet<>();

	public HashSet<Class> immunities() {
		return new HashSet<>( immunities );
	}

	public boolean attachTo( Char target ) {

		if (target.isImmune( getClass() )) {
			return false;
		}

		this.target = target;

		if (target.add( this )) {
			if (target.sprite != null) fx( true );
			if (target == Dungeon.hero) BuffIndicator.refreshHero();
			return true;
		} else {
			this.target = null;
			return false;
		}
	}

	public void detach() {
		if (target != null) {
			if (target.sprite != null) fx( false );
			target.remove( this );
			if (target == Dungeon.hero) BuffIndicator.refreshHero();
		}
	}

	@Override
	public boolean act() {
		diactivate();
		return true;
	}

	public int icon() {
		return BuffIndicator.NONE;
	}

	public void tintIcon( Image icon ) {
		// no tint by default
	}

	public float iconFadePercent() {
		return 0;
	}

	public String iconTextDisplay() {
		return "";
	}

	public String iconTextDisplayLeft() {
		return "";
	}

	public int iconTextColor() {
		return 0xFFFFFF;
	}

	public int iconTextLeftColor() {
		return 0xFFFFFF;
	}

	/** Shows or hides the buff's visual on the target's sprite. */
	public void stack() {
		// nothing by default: subclasses add to themselves when stacked
	}

	public void fx( boolean on ) {
		// no visual by default
	}

	public String name() {
		return Messages.get( this, "name" );
	}

	@Override
	public String toString() {
		return name();
	}

	public String desc() {
		return Messages.get( this, "desc" );
	}

	private static final DecimalFormat TURNS = new DecimalFormat( "#.##" );

	/** Turns left, for descriptions. */
	protected String dispTurns( float input ) {
		return TURNS.format( input );
	}

	protected String dispTurns() {
		return dispTurns( visualcooldown() );
	}

	// *** Static helpers ***

	/** Attaches a new instance whether or not one is already there. */
	public static <T extends Buff> T append( Char target, Class<T> buffClass ) {
		T buff = Reflection.newInstance( buffClass );
		buff.attachTo( target );
		return buff;
	}

	public static <T extends Buff> T append( Char target, Class<T> buffClass, float duration ) {
		T buff = append( target, buffClass );
		buff.spend( GameHooks.triggerBuffDuration( target, buffClass, duration ) );
		return buff;
	}

	/**
	 * Returns the buff of this class on the target, stacked once more, attaching a new one if there
	 * is none. When a hook blocks the effect, a detached instance is returned so the caller's
	 * changes go nowhere.
	 */
	public static <T extends Buff> T affect( Char target, Class<T> buffClass ) {
		T buff = target.buff( buffClass );
		if (buff != null) {
			if (GameHooks.triggerBuffAffect( target, buff )) {
				return Reflection.newInstance( buffClass );
			}
			buff.stack();
			return buff;
		} else {
			return append( target, buffClass );
		}
	}

	/** Attaches or finds the buff and adds the duration to its remaining time. */
	public static <T extends Buff> T affect( Char target, Class<T> buffClass, float duration ) {
		T buff = affect( target, buffClass );
		buff.spend( GameHooks.triggerBuffDuration( target, buffClass, duration ) );
		return buff;
	}

	/** Attaches or finds the buff and makes its remaining time at least the duration. */
	public static <T extends Buff> T prolong( Char target, Class<T> buffClass, float duration ) {
		T buff = affect( target, buffClass );
		buff.postpone( GameHooks.triggerBuffDuration( target, buffClass, duration ) );
		return buff;
	}

	public static <T extends CounterBuff> T count( Char target, Class<T> buffclass, float count ) {
		T buff = affect( target, buffclass );
		buff.countUp( count );
		return buff;
	}

	public static void detach( Char target, Class<? extends Buff> cl ) {
		for (Buff b : target.buffs( cl )) {
			b.detach();
		}
	}
}
