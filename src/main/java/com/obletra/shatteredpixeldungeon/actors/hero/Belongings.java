/*
 * Holds the hero's equipped slots, the backpack, and the relic, trait and trinket lists kept by
 * their holder components, and answers item queries while respecting the LostInventory buff. The
 * slot accessors and getItem/getAllItems hide items that are not kept through lost inventory,
 * whereas the public fields always hold them. Iteration walks the equipped slots, then the
 * equipped trinkets, then the backpack, and its remove clears whichever slot or list held the
 * item. Saving writes each slot under its own key and hands relics, traits and trinkets to their
 * holders; restoring rebuilds the backpack, activates equipped items, recharges backpack wands and
 * then clears the hook listener cache.
 */
package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.actors.buffs.LostInventory;
import com.obletra.shatteredpixeldungeon.actors.hero.components.HeroRelics;
import com.obletra.shatteredpixeldungeon.actors.hero.components.HeroTraits;
import com.obletra.shatteredpixeldungeon.actors.hero.components.HeroTrinketLoadout;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.items.relics.RelicHooks;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.traits.TraitPool;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Everything the hero carries: the equipped slots, the backpack, and the hero's relics, traits
 * and trinket loadout (held by the components and saved with the hero).
 */
public class Belongings implements Iterable<Item> {

	/**
	 * If owner is null, lostInventory() reports false and the backpack gets no relic slot bonus.
	 */
	private final Hero owner;

	/**
	 * A bag whose capacity rises by one for each Bag directly inside it, plus the owner's relic
	 * bonus; with a base of 20, two bags and a bonus of 1, that gives 23.
	 */
	public static class Backpack extends Bag {

		//the hero carrying it (set by Belongings, not saved)
		private transient Hero owner;

		@Override
		public int capacity() {
			int cap = super.capacity();
			//bags carried in the backpack do not take a slot
			for (Item item : items) {
				if (item instanceof Bag) cap++;
			}
			//relics such as the patch satchel add slots
			if (owner != null) cap += RelicHooks.backpackBonusSlots( owner );
			return cap;
		}
	}

	/**
	 * restoreFromBundle replaces this object, so a reference taken before a load still points to
	 * the old backpack.
	 */
	public Backpack backpack;

	/**
	 * These raw slot fields ignore LostInventory; the accessor methods of the same names return
	 * what the hero can use right now.
	 */
	public KindOfWeapon weapon = null;
	public Armor armor = null;
	public InnerArmor innerArmor = null;
	public Artifact artifact = null;
	public EquipableItem misc = null;
	public Ring ring = null;
	public KindOfWeapon secondWep = null;

	//temporary slots, set while a thrown weapon or a weapon ability is in use
	public KindOfWeapon thrownWeapon = null;
	public KindOfWeapon abilityWeapon = null;

	public final HeroRelics relicHolder = new HeroRelics();
	/**
	 * This keeps the list that items() returned at construction, so it is the same list object the
	 * holder saves.
	 */
	public final ArrayList<Relic> relics = relicHolder.items();

	public final HeroTraits traitHolder = new HeroTraits();
	/**
	 * Not final and may be pointed at another list; storeInBundle copies any such list back into
	 * the holder before saving.
	 */
	public ArrayList<Trait> traits = traitHolder.items();
	public final ArrayList<String> traitOffer = traitHolder.offer();
	/**
	 * These three mirror the trait holder: restoreFromBundle copies them out of it, and
	 * storeInBundle passes them back in.
	 */
	public int pendingTraitPicks = 0;
	public boolean robustStrGranted = false;
	public TraitPool.Usage traitUsage = traitHolder.usage();

	public final HeroTrinketLoadout trinketLoadout = new HeroTrinketLoadout();
	public final ArrayList<EquipTrinket> equippedTrinkets = trinketLoadout.items();
	/**
	 * This is the saved count; trinketSlotCap and unlockTrinketSlot push it into the loadout
	 * first, so this field is what counts.
	 */
	public int trinketSlotsUnlocked = 0;

	public Belongings( Hero owner ) {
		this.owner = owner;
		backpack = new Backpack();
		// The backpack needs its owner for the relic slot bonus; restoreFromBundle sets it again
		// on the new backpack.
		backpack.owner = owner;
	}

	public KindOfWeapon weapon(){
		// While LostInventory is on, an equipped item is hidden unless it reports that it is kept;
		// an empty slot returns null either way. The six accessors below follow the same rule.
		if (!lostInventory() || (weapon != null && weapon.keptThroughLostInventory())) {
			return weapon;
		}
		return null;
	}

	public Armor armor(){
		if (!lostInventory() || (armor != null && armor.keptThroughLostInventory())) {
			return armor;
		}
		return null;
	}

	public InnerArmor innerArmor(){
		if (!lostInventory() || (innerArmor != null && innerArmor.keptThroughLostInventory())) {
			return innerArmor;
		}
		return null;
	}

	public Artifact artifact(){
		if (!lostInventory() || (artifact != null && artifact.keptThroughLostInventory())) {
			return artifact;
		}
		return null;
	}

	public EquipableItem misc(){
		if (!lostInventory() || (misc != null && misc.keptThroughLostInventory())) {
			return misc;
		}
		return null;
	}

	public Ring ring(){
		if (!lostInventory() || (ring != null && ring.keptThroughLostInventory())) {
			return ring;
		}
		return null;
	}

	public KindOfWeapon secondWep(){
		if (!lostInventory() || (secondWep != null && secondWep.keptThroughLostInventory())) {
			return secondWep;
		}
		return null;
	}

	/** The weapon the current attack is made with: a thrown or ability weapon first. */
	public KindOfWeapon attackingWeapon(){
		// The temporary slots bypass the lost-inventory check; only the main weapon goes through
		// weapon().
		if (thrownWeapon != null) return thrownWeapon;
		if (abilityWeapon != null) return abilityWeapon;
		return weapon();
	}

	public boolean lostInventory(){
		// With no owner, the inventory never counts as lost.
		return owner != null && owner.buff(LostInventory.class) != null;
	}

	public ArrayList<EquipTrinket> activeTrinkets(){
		return trinketLoadout.activeTrinkets();
	}

	public int trinketSlotCap(){
		// The loadout is synced to the saved count first, so a direct change to
		// trinketSlotsUnlocked is reflected in the cap.
		trinketLoadout.setSlotsUnlocked(trinketSlotsUnlocked);
		return trinketLoadout.slotCap();
	}

	public boolean unlockTrinketSlot(){
		trinketLoadout.setSlotsUnlocked(trinketSlotsUnlocked);
		// The field changes only when the loadout accepts the unlock; if it refuses, nothing
		// changes and false is returned.
		if (trinketLoadout.unlockSlot()){
			trinketSlotsUnlocked = trinketLoadout.slotsUnlocked();
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public <T extends Item> T getItem( Class<T> itemClass ){
		// The buff is looked up once, not per item. The first match in iteration order wins, so an
		// equipped item beats one in the backpack.
		boolean lostInvent = lostInventory();
		for (Item item : this) {
			if (itemClass.isInstance( item )) {
				if (!lostInvent || item.keptThroughLostInventory()) {
					return (T) item;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Item> ArrayList<T> getAllItems( Class<T> itemClass ){
		ArrayList<T> result = new ArrayList<>();
		// Uses the same filter as getItem but gathers every match in iteration order; it returns
		// an empty list, not null, when nothing matches.
		boolean lostInvent = lostInventory();
		for (Item item : this) {
			if (itemClass.isInstance( item )) {
				if (!lostInvent || item.keptThroughLostInventory()) {
					result.add((T) item);
				}
			}
		}
		return result;
	}

	/** The backpack and every bag carried in it. */
	public ArrayList<Bag> getBags(){
		ArrayList<Bag> result = new ArrayList<>();
		// The backpack comes first, followed by each Bag its iterator yields.
		result.add(backpack);
		for (Item item : backpack) {
			if (item instanceof Bag) {
				result.add((Bag) item);
			}
		}
		return result;
	}

	public boolean contains( Item contains ){
		for (Item item : this) {
			// Items are compared by identity, so an equal but distinct item does not count. Items
			// hidden by lost inventory still count, unlike in getItem.
			if (contains == item) {
				return true;
			}
		}
		return false;
	}

	/**
	 * restoreFromBundle reads each slot back under these same keys.
	 */
	private static final String BACKPACK    = "backpack";
	private static final String WEAPON      = "weapon";
	private static final String ARMOR       = "armor";
	private static final String INNER_ARMOR = "inner_armor";
	private static final String ARTIFACT    = "artifact";
	private static final String MISC        = "misc";
	private static final String RING        = "ring";
	private static final String SECOND_WEP  = "second_wep";

	public void storeInBundle( Bundle bundle ) {
		bundle.put( BACKPACK, backpack );

		bundle.put( WEAPON, weapon );
		bundle.put( ARMOR, armor );
		bundle.put( INNER_ARMOR, innerArmor );
		bundle.put( ARTIFACT, artifact );
		bundle.put( MISC, misc );
		bundle.put( RING, ring );
		bundle.put( SECOND_WEP, secondWep );

		//the trait list may have been replaced; the component saves the current one
		if (traits != traitHolder.items()) {
			// Clearing and refilling keeps the holder's own list object; traits is then pointed
			// back at it, so both names share one list again.
			traitHolder.items().clear();
			if (traits != null) traitHolder.items().addAll(traits);
			traits = traitHolder.items();
		}
		relicHolder.storeInBundle( bundle );
		traitHolder.storeInBundle( bundle, pendingTraitPicks, robustStrGranted, traitUsage );
		trinketLoadout.storeInBundle( bundle, trinketSlotsUnlocked );
	}

	public void restoreFromBundle( Bundle bundle ) {
		Bundlable pack = bundle.get( BACKPACK );
		// A missing or foreign backpack entry falls back to an empty Backpack, so the backpack is
		// never left null.
		backpack = pack instanceof Backpack ? (Backpack) pack : new Backpack();
		// Backpack's owner is transient, so it has to be set again on every restore.
		backpack.owner = owner;

		// Each restored slot is activated for the owner, and an empty slot is skipped.
		weapon = (KindOfWeapon) bundle.get( WEAPON );
		if (weapon != null) weapon.activate( owner );

		armor = (Armor) bundle.get( ARMOR );
		if (armor != null) armor.activate( owner );

		innerArmor = (InnerArmor) bundle.get( INNER_ARMOR );
		if (innerArmor != null) innerArmor.activate( owner );

		artifact = (Artifact) bundle.get( ARTIFACT );
		if (artifact != null) artifact.activate( owner );

		misc = (EquipableItem) bundle.get( MISC );
		if (misc != null) misc.activate( owner );

		ring = (Ring) bundle.get( RING );
		if (ring != null) ring.activate( owner );

		secondWep = (KindOfWeapon) bundle.get( SECOND_WEP );
		if (secondWep != null) secondWep.activate( owner );

		//wand chargers are not saved: they start again with the hero
		for (Item item : backpack) {
			// The equipped slots were activated above; this pass covers the backpack.
			if (item instanceof Wand) ((Wand) item).charge( owner );
		}

		relicHolder.restoreFromBundle( bundle );
		// The trait holder is given the backpack and returns the usage; the pick count and the
		// strength flag are copied out of it afterwards.
		traitUsage = traitHolder.restoreFromBundle( bundle, backpack );
		pendingTraitPicks = traitHolder.pendingTraitPicks;
		robustStrGranted = traitHolder.robustStrGranted;
		// Trinket restore runs last, with the owner and the backpack, and returns the unlocked
		// slot count.
		trinketSlotsUnlocked = trinketLoadout.restoreFromBundle( bundle, owner, backpack );

		// The equipment has changed wholesale, so the cached hook listeners are dropped and
		// rebuilt.
		GameHooks.invalidateListenerCache();
	}

	@Override
	public Iterator<Item> iterator() {
		// Each call builds a new iterator that snapshots the equipped slots and trinkets at that
		// moment.
		return new ItemIterator();
	}

	//equipped items first, then the trinkets, then everything in the backpack
	private class ItemIterator implements Iterator<Item> {

		/**
		 * This counts equipped items already returned. Once the backpack phase starts it is pushed
		 * past the end, which is how remove() tells the two phases apart.
		 */
		private int index = 0;

		/**
		 * Created along with the iterator, so it walks the backpack that existed at that moment.
		 */
		private final Iterator<Item> backpackIterator = backpack.iterator();

		private final ArrayList<Item> equipped = new ArrayList<>();

		ItemIterator() {
			// Empty slots are skipped, so positions in equipped do not match fixed slots.
			Item[] slots = new Item[]{weapon, armor, innerArmor, artifact, misc, ring, secondWep};
			for (Item slot : slots) {
				if (slot != null) equipped.add(slot);
			}
			// The trinkets are copied in after the slots, so changes to equippedTrinkets during
			// iteration do not show here.
			equipped.addAll(equippedTrinkets);
		}

		@Override
		public boolean hasNext() {
			return index < equipped.size() || backpackIterator.hasNext();
		}

		@Override
		public Item next() {
			if (index < equipped.size()) {
				return equipped.get(index++);
			}
			// Set to size + 1 so that, after any backpack item, remove() takes the backpack
			// branch; with 3 equipped items, index becomes 4.
			index = equipped.size() + 1;
			return backpackIterator.next();
		}

		@Override
		public void remove() {
			// An index from 1 to size means the last item returned was equipped; index 2 means
			// equipped.get(1).
			if (index > 0 && index <= equipped.size()) {
				Item item = equipped.get(index - 1);
				// The slot is found by identity, and an item in no slot is taken from the trinket
				// list. The snapshot list itself is left unchanged.
				if (item == weapon) weapon = null;
				else if (item == armor) armor = null;
				else if (item == innerArmor) innerArmor = null;
				else if (item == artifact) artifact = null;
				else if (item == misc) misc = null;
				else if (item == ring) ring = null;
				else if (item == secondWep) secondWep = null;
				else equippedTrinkets.remove(item);
			} else {
				// This removes the last item the backpack's iterator returned.
				backpackIterator.remove();
			}
		}
	}
}
