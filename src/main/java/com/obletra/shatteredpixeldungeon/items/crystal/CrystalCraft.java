package com.obletra.shatteredpixeldungeon.items.crystal;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

/**
 * A fixed lifespan carried by an item. The countdown starts once the item is
 * collected and runs on the game clock; when it is spent the item shatters.
 * Items opt in by implementing {@link Holder}.
 */
public class CrystalCraft implements Bundlable {

	/** default lifespan in game turns when an item provides none */
	public static final float DEFAULT_LIFESPAN = 1500f;

	/** below this remaining fraction the crystal is cracked */
	public static final float CRACKED_BELOW = 0.50f;

	/** below this remaining fraction the crystal is shattering */
	public static final float SHATTERING_BELOW = 0.15f;

	public static enum Stage { INTACT, CRACKED, SHATTERING, SHATTERED }

	public interface Holder {
		/** The crystal lifespan of this item. Implementations create and keep
		 * a single instance so the countdown persists (saves/restores). */
		CrystalCraft crystal();

		/** Optional hook fired when this item shatters, after it was removed. */
		default void onCrystalShatter(Hero hero) {}
	}

	// created == -1 means this item's crystal has not "started" yet (dormant:
	// full lifespan)
	private float created = -1f;
	private float lifespan = DEFAULT_LIFESPAN;

	public CrystalCraft() { }

	public CrystalCraft( float lifespan ) {
		this.lifespan = lifespan;
	}

	// ---- time source ----

	public static float clockNow() {
		// Every start and expiry check reads this clock, so a crystal's age is measured on the
		// same scale it was stamped with.
		return Statistics.duration + Actor.now();
	}

	// ---- predicates ----

	public boolean dormant() {
		return created < 0;
	}

	public float created() {
		return created;
	}

	public float lifespan() {
		return lifespan;
	}

	// ---- core computation ----

	/** Start counting from {@code now} if the crystal hasn't started yet.
	 * Idempotent once started. */
	public CrystalCraft start( float now ) {
		if( dormant() ) {
			created = now;
		}
		return this;
	}

	/** Sets the creation time directly, without the collection hook. */
	public void setCreated( float now ) {
		created = now;
	}

	/** Remaining life at {@code now}. Dormant or future starts = full lifespan. */
	public float remaining( float now ) {
		if( dormant() ) return lifespan;
		// The upper clamp caps a start stamped in the future at the full lifespan, and the lower
		// clamp holds 0 after expiry. With lifespan 1500 and created 100: at now 1000, 600 remain;
		// at now 2000, 0 remain.
		return Math.max(0f, Math.min(lifespan, created + lifespan - now));
	}

	/** Fraction of lifespan remaining at {@code now}, 1.0 dormant. */
	public float fraction( float now ) {
		// A zero or negative lifespan reads as fully spent, which also avoids dividing by zero.
		if( lifespan <= 0 ) return 0f;
		return remaining(now) / lifespan;
	}

	/** True once the crystal has been fully spent. Dormant never expires. */
	public boolean expired( float now ) {
		return !dormant() && remaining(now) <= 0;
	}

	/** Stage for a given remaining fraction. */
	public static Stage stageOf( float fraction ) {
		// Each boundary belongs to the healthier stage. A fraction of exactly 0.50 is INTACT and
		// exactly 0.15 is CRACKED. With 300 of 1500 turns left the fraction is 0.2, which is
		// CRACKED.
		if( fraction <= 0 )                return Stage.SHATTERED;
		if( fraction < SHATTERING_BELOW )   return Stage.SHATTERING;
		if( fraction < CRACKED_BELOW )      return Stage.CRACKED;
		return Stage.INTACT;
	}

	/** Stage of this crystal at {@code now}. */
	public Stage stage( float now ) {
		return stageOf( fraction(now) );
	}

	// ---- clock-based shorthands ----

	public float remaining() { return remaining( clockNow() ); }
	public boolean expired() { return expired( clockNow() ); }
	public Stage stage()     { return stage( clockNow() ); }

	// ---- collection hook: collecting starts the countdown ----

	/** Called when the holder is added to the hero's inventory. Starts the
	 * crystal countdown at the current clock time and attaches the Tracker
	 * buff that shatters expired crystal items. */
	public void onCollected( Hero hero ) {
		// start() is a no-op once started, so collecting the item again does not reset its
		// countdown.
		start( clockNow() );
		// ensure expiry is tracked for this hero
		if( hero != null ) {
			Buff.affect( hero, Tracker.class );
		}
	}

	// ---- display ----

	/** Description text: remaining turns and the stage of the crystal. */
	public String desc() {
		// Rounded up so that a fraction of a turn left still shows as 1.
		int left = (int) Math.ceil( remaining() );
		Stage st = stage();
		String key;
		switch( st ) {
			case SHATTERING: key = "desc_shattering"; break;
			case CRACKED:    key = "desc_cracked";    break;
			default:         key = "desc_intact";     break;
		}
		// Dormant wins over the stage key, so an unstarted crystal never shows a stage text.
		if( dormant() ) key = "desc_dormant";
		return Messages.get(CrystalCraft.class, key, left, (int) lifespan);
	}

	// ---- decay overlay ----

	/** Progress overlay drawn over the item sprite (frames 48/49/50 of the
	 * new items sheet), showing how far the crystal has decayed. */
	public com.obletra.shatteredpixeldungeon.sprites.ItemOverlay.Layer overlay() {
		int frame;
		switch( stage() ) {
			case SHATTERING: frame = 50; break; // critical
			// A spent crystal is drawn with the same frame as a shattering one.
			case SHATTERED:  frame = 50; break; // gone - drawn critical
			case CRACKED:    frame = 49; break; // cracked
			default:         frame = 48; break; // intact
		}
		return new com.obletra.shatteredpixeldungeon.sprites.ItemOverlay.Layer(
				"fpd/png/new_items.png",
				com.obletra.shatteredpixeldungeon.sprites.newsprites
						.NewItemsSpriteSheet.film,
				frame );
	}

	// ---- shatter handling ----

	/** The crystal of {@code item} via the Holder interface, or null for items
	 * that carry no lifespan. */
	public static CrystalCraft of( Item item ) {
		return item instanceof Holder ? ((Holder) item).crystal() : null;
	}

	/** True if this item is a crystal item whose lifespan has run out
	 * (false for non-crystal items and dormant crystals). */
	public static boolean isExpired( Item item ) {
		CrystalCraft c = of(item);
		return c != null && c.expired();
	}

	/** Shatter {@code item} if its crystal has expired. Returns true if it did
	 * (caller must stop using that reference). */
	public static boolean checkExpired( Hero hero, Item item ) {
		if( !isExpired(item) ) return false;
		shatter(hero, item);
		return true;
	}

	/** Shatter a crystal item: remove it from the hero, clear its quickslot,
	 * then log, play a sound and show a sparkle. */
	public static void shatter( Hero hero, Item item ) {
		if( hero == null || item == null ) return;
		if( item instanceof EquipableItem && ((EquipableItem) item).isEquipped(hero) ) {
			// clear the curse so the item can be unequipped
			item.cursed = false;
			// Cooldown is sampled before unequipping so that only the time doUnequip adds gets
			// refunded.
			float before = hero.cooldown();
			((EquipableItem) item).doUnequip( hero, false, false );
			float spent = hero.cooldown() - before;
			// undo the time charged by doUnequip, so the item leaving costs
			// the hero no time
			if( spent != 0 ) hero.spendConstant( -spent );
		} else {
			item.detachAll( hero.belongings.backpack );
		}
		// The quickslot is cleared after removal so no slot keeps pointing at the shattered item.
		Dungeon.quickslot.clearItem( item );
		Item.updateQuickslot();
		// give the item a chance to clean up anything else it set up
		if( item instanceof Holder ) ((Holder) item).onCrystalShatter( hero );
		GLog.w( Messages.get(CrystalCraft.class, "shatter", item.name()) );
		com.watabou.noosa.audio.Sample.INSTANCE.play(
				com.obletra.shatteredpixeldungeon.Assets.Sounds.SHATTER );
		if( hero.sprite != null && ((com.obletra.shatteredpixeldungeon.sprites.CharSprite)
				hero.sprite).visible ) {
			hero.sprite.emitter().burst(
					com.obletra.shatteredpixeldungeon.effects.Speck.factory(
							com.obletra.shatteredpixeldungeon.effects.Speck.STAR),
					6 );
		}
	}

	/** Sweep the current level's heaps for expired crystal items and remove
	 * them. No-op when no level is loaded. */
	public static void cleanLevelHeaps() {
		if( Dungeon.level == null ) return;
		java.util.ArrayList<com.obletra.shatteredpixeldungeon.items.Heap> heaps =
				new java.util.ArrayList<>(Dungeon.level.heaps.valueList());
		for( com.obletra.shatteredpixeldungeon.items.Heap heap : heaps ) {
			// Expired items are gathered first and removed afterwards, so heap.items is not
			// changed mid-iteration.
			java.util.ArrayList<Item> expired = new java.util.ArrayList<>();
			for( Item i : heap.items ) {
				if( isExpired(i) ) expired.add(i);
			}
			for( Item i : expired ) {
				heap.remove(i);
				// log/sound only if this heap is seen and in the hero's FOV
				if( heap.seen && Dungeon.level.heroFOV[heap.pos] ) {
					GLog.w( Messages.get(CrystalCraft.class, "shatter_floor", i.name()) );
					com.watabou.noosa.audio.Sample.INSTANCE.play(
							com.obletra.shatteredpixeldungeon.Assets.Sounds.SHATTER );
				}
			}
		}
	}

	/** Expiry tracker: each turn {@link #act()} starts dormant crystals held
	 * by the hero, shatters the expired ones and sweeps the level's heaps.
	 * revivePersists so the tracker survives the hero's revival. */
	public static class Tracker extends Buff {

		{
			revivePersists = true;
		}

		@Override
		public boolean act() {
			if( target instanceof Hero ) {
				Hero hero = (Hero) target;
				// shatter() removes items from belongings, so expired items are collected here and
				// shattered after the loop.
				java.util.ArrayList<Item> expired = new java.util.ArrayList<>();
				// start any newly-held dormant crystal and collect what has
				// run out.
				for( Item item : hero.belongings ) {
					CrystalCraft c = CrystalCraft.of(item);
					if( c == null ) continue;
					// A dormant crystal is only started here, so an item held without passing
					// through onCollected gets its countdown on this tick and cannot expire until
					// a later one.
					if( c.dormant() ) {
						c.start( clockNow() );
					} else if( c.expired() ) {
						expired.add(item);
					}
				}
				for( Item item : expired ) {
					shatter( hero, item );
				}
				cleanLevelHeaps();
			}
			// Runs once per game turn.
			spend( 1f );
			return true;
		}
	}

	// ---- persistence ----

	private static final String CREATED  = "created";
	private static final String LIFESPAN = "lifespan";

	@Override
	public void storeInBundle( Bundle bundle ) {
		bundle.put( CREATED, created );
		bundle.put( LIFESPAN, lifespan );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		created = bundle.getFloat( CREATED );
		// Bundles without a lifespan keep the current value, which is the default or the
		// constructor's value.
		if( bundle.contains( LIFESPAN ) ) lifespan = bundle.getFloat( LIFESPAN );
	}
}
