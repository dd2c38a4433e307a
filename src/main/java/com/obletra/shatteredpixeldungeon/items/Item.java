/*
 * Item is the base for every carried thing: stack quantity, level, identification and curse flags,
 * and bundle saving. collect places an item into a Bag tree, nested bags first, then by merging
 * into a similar stack, then as a new entry. detach, detachAll and split take it back out, with
 * split copying the item through a bundle round trip. Throwing runs in steps: execute stores the
 * static curUser and curItem, doThrow opens the thrower cell selector, and its onSelect calls cast
 * on curItem. cast animates a missile whose landing callback detaches one item, calls onThrow and
 * spends the turn. Quickslot buttons are refreshed after each change to quantity or level.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestModeBridge;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * Base of everything the hero can carry: actions, stacking, levels, identification, curse state,
 * picking up, dropping and throwing, and saving.
 */
public class Item implements Bundlable {

	/**
	 * Turn costs passed to spendAndNext.
	 */
	protected static final float TIME_TO_THROW = 1.0f;
	protected static final float TIME_TO_PICK_UP = 1.0f;
	protected static final float TIME_TO_DROP = 1.0f;

	public static final String AC_DROP = "DROP";
	public static final String AC_THROW = "THROW";

	protected String defaultAction;
	public boolean usesTargeting;

	public int image = 0;

	public boolean stackable = false;
	/**
	 * A quantity of 0 marks a used-up stack: collect treats it as done and detach returns null.
	 */
	protected int quantity = 1;

	/**
	 * Kept private so that changes go through level(int) or upgrade, which refresh the quickslot.
	 */
	private int level = 0;
	public boolean levelKnown = false;

	public boolean cursed;
	public boolean cursedKnown;

	//unique items are not lost with the rest of the inventory and never enter bones
	public boolean unique = false;
	//kept by the hero while the rest of the inventory is lost
	protected boolean keptThoughLostInvent = false;
	public boolean bones = false;

	//an item of the page library that is only an illusion of itself
	public boolean pageIllusion = false;

	public boolean keptThroughLostInventory() {
		return keptThoughLostInvent;
	}

	/**
	 * Shared by execute and the static thrower listener; they must be set before a target cell is
	 * chosen.
	 */
	public static Hero curUser = null;
	public static Item curItem = null;

	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = new ArrayList<>();
		actions.add(AC_DROP);
		actions.add(AC_THROW);
		return actions;
	}

	public String actionName(String action, Hero hero) {
		return Messages.get(this, "ac_" + action);
	}

	public boolean doPickUp(Hero hero) {
		return doPickUp(hero, hero.pos);
	}

	public boolean doPickUp(Hero hero, int pos) {
		// Pickup fails, and costs no time, when no bag in the backpack accepts the item.
		if (collect(hero.belongings.backpack)) {
			setSeen();
			GameScene.pickUp(this, pos);
			Sample.INSTANCE.play(Assets.Sounds.ITEM);
			hero.spendAndNext(TIME_TO_PICK_UP);
			return true;
		} else {
			return false;
		}
	}

	public void doDrop(Hero hero) {
		hero.spendAndNext(TIME_TO_DROP);
		int pos = hero.pos;
		// The whole stack goes to the hero's cell, and the drop animation plays on the returned
		// heap's sprite.
		Dungeon.level.drop(detachAll(hero.belongings.backpack), pos).sprite.drop(pos);
	}

	//called when an item is removed from a bag or container
	protected void onDetach() {
	}

	public void doThrow(Hero hero) {
		GameScene.selectCell(thrower);
	}

	public void execute(Hero hero, String action) {

		GameScene.cancel();
		curUser = hero;
		curItem = this;

		if (action.equals(AC_DROP)) {

			// Does nothing unless the item is in the backpack or equipped.
			if (hero.belongings.backpack.contains(this) || isEquipped(hero)) {
				doDrop(hero);
			}

		} else if (action.equals(AC_THROW)) {

			if (hero.belongings.backpack.contains(this) || isEquipped(hero)) {
				doThrow(hero);
			}

		}
	}

	public String defaultAction() {
		return defaultAction;
	}

	//can be overridden when an item's default action needs different behaviour
	public void execute(Hero hero) {
		// Items with no default action do nothing here.
		String action = defaultAction();
		if (action != null) {
			execute(hero, action);
		}
	}

	protected void onThrow(int cell) {
		Heap heap = Dungeon.level.drop(this, cell);
		// The drop animation plays only when something actually lies in the heap.
		if (!heap.isEmpty()) {
			heap.sprite.drop(cell);
		}
	}

	//takes two items and merges them (if possible)
	public Item merge(Item other) {
		// Stacking 3 with 2 leaves this at 5 and the other at 0. Unlike items are left unchanged,
		// but this is still returned.
		if (isSimilar(other)) {
			quantity += other.quantity;
			other.quantity = 0;
		}
		return this;
	}

	public boolean collect(Bag container) {

		if (quantity <= 0) {
			return true;
		}

		ArrayList<Item> items = container.items;

		// Nested bags that accept the item get the first try, recursively.
		for (Item item : items) {
			if (item instanceof Bag && ((Bag) item).canHold(this)) {
				if (collect((Bag) item)) {
					return true;
				}
			}
		}

		if (!container.canHold(this)) {
			return false;
		}

		if (stackable) {
			for (Item item : items) {
				if (isSimilar(item)) {
					// This item's own quantity drops to 0; the existing stack now holds it all.
					item.merge(this);
					item.updateQuickslot();
					return true;
				}
			}
		}

		items.add(this);
		updateQuickslot();
		return true;
	}

	public boolean collect() {
		if (!collect(Dungeon.hero.belongings.backpack)) return false;
		setSeen();
		return true;
	}

	//the hero's items go in the journal's catalog, as first-commit traits and relics do: not in test mode
	private void setSeen() {
		// Outside test mode, the item's class is marked seen in the catalog.
		if (!TestModeBridge.hasTestBag(Dungeon.hero)) Catalog.setSeen(getClass());
	}

	// takes amount off this stack into a new item of the same kind; null unless amount is more
	// than none and less than the whole stack and a copy could be made
	public Item split(int amount) {
		// With 5 in the stack, split(2) returns a new item of 2 and leaves 3; split(5) or split(0)
		// returns null.
		if (amount <= 0 || amount >= quantity()) {
			return null;
		} else {
			Item split = duplicate();

			if (split == null) {
				return null;
			}

			split.quantity(amount);
			quantity -= amount;

			return split;
		}
	}

	public Item duplicate() {
		// A fresh instance of the runtime class receives everything storeInBundle writes. Fields
		// not saved there keep their defaults.
		Item dupe = Reflection.newInstance(getClass());
		if (dupe == null) {
			return null;
		}
		Bundle copy = new Bundle();
		this.storeInBundle(copy);
		dupe.restoreFromBundle(copy);
		return dupe;
	}

	public final Item detach(Bag container) {

		if (quantity <= 0) {

			return null;

		} else if (quantity == 1) {

			// A single item leaves whole rather than being split.
			return detachAll(container);

		} else {

			Item detached = split(1);
			updateQuickslot();
			if (detached != null) detached.onDetach();
			return detached;

		}
	}

	public final Item detachAll(Bag container) {
		// Quickslot references are dropped before the item leaves its bag.
		Dungeon.quickslot.clearItem(this);

		for (Item item : container.items) {
			if (item == this) {
				// Returning right after the removal keeps the for-each loop from continuing over
				// the changed list.
				container.items.remove(this);
				item.onDetach();
				container.grabItems(); //try to put more items into the bag as it now has free space
				updateQuickslot();
				return this;
			} else if (item instanceof Bag) {
				Bag bag = (Bag) item;
				if (bag.contains(this)) {
					// Otherwise the search recurses into the nested bag that holds it.
					return detachAll(bag);
				}
			}
		}

		updateQuickslot();
		// If the item is not found, it is still returned.
		return this;
	}

	public boolean isSimilar(Item item) {
		// Similar means exactly the same runtime class; levels and quantities are not compared.
		return item != null && getClass() == item.getClass();
	}

	public int level() {
		return level;
	}

	//returns the level of the item, after it may have been modified by temporary boosts
	public int buffedLvl() {
		return level();
	}

	public void level(int value) {
		level = value;
		updateQuickslot();
	}

	public Item upgrade() {
		this.level++;
		updateQuickslot();
		return this;
	}

	final public Item upgrade(int n) {
		for (int i = 0; i < n; i++) {
			upgrade();
		}
		return this;
	}

	public int visiblyUpgraded() {
		// An unknown level shows as 0, so title adds no bonus.
		return levelKnown ? level() : 0;
	}

	public boolean isUpgradable() {
		return true;
	}

	public boolean isIdentified() {
		return levelKnown && cursedKnown;
	}

	public boolean isEquipped(Hero hero) {
		return false;
	}

	public final Item identify() {
		return identify(true);
	}

	/**
	 * Identification by other means skips the catalog entry.
	 */
	public Item identify(boolean byHero) {
		levelKnown = true;
		cursedKnown = true;
		if (byHero) setSeen();
		updateQuickslot();
		return this;
	}

	public String title() {

		String name = name();

		// With a known level of 2 and quantity 3, the title reads as the name, then "+2", then
		// "x3".
		if (visiblyUpgraded() != 0)
			name = Messages.format("%s %+d", name, visiblyUpgraded());

		if (quantity > 1)
			name = Messages.format("%s x%d", name, quantity);

		return name;

	}

	public String name() {
		return trueName();
	}

	public final String trueName() {
		return Messages.get(this, "name");
	}

	public int image() {
		return image;
	}

	public ItemSprite.Glowing glowing() {
		return null;
	}

	//the texture and frame film the item's image is drawn from
	public Object itemTexture() {
		return "sprites/items.png";
	}

	public TextureFilm itemFilm() {
		return ItemSpriteSheet.film;
	}

	public Emitter emitter() {
		return null;
	}

	public String info() {
		return desc();
	}

	public String desc() {
		return Messages.get(this, "desc");
	}

	//the tier word used in stat lines
	public String tierName() {
		return null;
	}

	public static String tierName(int tier) {
		return Messages.get(Item.class, "tier_" + tier);
	}

	public int quantity() {
		return quantity;
	}

	public Item quantity(int value) {
		quantity = value;
		return this;
	}

	//item's value in gold coins
	public int value() {
		return 0;
	}

	public Item virtual() {
		Item item = Reflection.newInstance(getClass());
		if (item == null) return null;

		// A zero-quantity copy that keeps only the level; every other field is left at its
		// default.
		item.quantity = 0;
		item.level = level;
		return item;
	}

	public Item random() {
		return this;
	}

	public String status() {
		// Shown for any quantity except exactly 1, so an empty stack shows "0".
		return quantity != 1 ? Integer.toString(quantity) : null;
	}

	public static void updateQuickslot() {
		QuickSlotButton.refresh();
	}

	private static final String QUANTITY = "quantity";
	private static final String LEVEL = "level";
	private static final String LEVEL_KNOWN = "levelKnown";
	private static final String CURSED = "cursed";
	private static final String CURSED_KNOWN = "cursedKnown";
	private static final String KEPT_LOST = "kept_lost";
	private static final String PAGE_ILLUSION = "page_illusion";

	@Override
	public void storeInBundle(Bundle bundle) {
		bundle.put(QUANTITY, quantity);
		bundle.put(LEVEL, level);
		bundle.put(LEVEL_KNOWN, levelKnown);
		bundle.put(CURSED, cursed);
		bundle.put(CURSED_KNOWN, cursedKnown);
		bundle.put(KEPT_LOST, keptThoughLostInvent);
		bundle.put(PAGE_ILLUSION, pageIllusion);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		quantity = bundle.getInt(QUANTITY);
		levelKnown = bundle.getBoolean(LEVEL_KNOWN);
		cursedKnown = bundle.getBoolean(CURSED_KNOWN);

		level = bundle.getInt(LEVEL);

		cursed = bundle.getBoolean(CURSED);

		keptThoughLostInvent = bundle.getBoolean(KEPT_LOST);
		pageIllusion = bundle.getBoolean(PAGE_ILLUSION);
	}

	public int throwPos(Hero user, int dst) {
		// The item stops at the first collision along a projectile path toward dst.
		return new Ballistica(user.pos, dst, Ballistica.PROJECTILE).collisionPos;
	}

	public void throwSound() {
		Sample.INSTANCE.play("sounds/miss.mp3", 0.6f, 0.6f, 1.5f);
	}

	public void cast(final Hero user, final int dst) {

		// The landing cell is whatever MudAnaconda.bellyThrowPos returns for the collision cell.
		final int cell = MudAnaconda.bellyThrowPos(user, throwPos(user, dst));
		user.sprite.zap(cell);
		user.busy();

		throwSound();

		Char enemy = Actor.findChar(cell);
		QuickSlotButton.target(enemy);

		// The delay is computed now but charged only when the missile lands.
		final float delay = castDelay(user, cell);

		Callback onLanding = new Callback() {
			@Override
			public void call() {
				curUser = user;
				// Only one item leaves the backpack, at landing, and it is then dropped by
				// onThrow.
				Item i = Item.this.detach(user.belongings.backpack);
				if (i != null) i.onThrow(cell);
				user.spendAndNext(delay);
			}
		};
		MissileSprite missile = user.sprite.parent.recycle(MissileSprite.class);
		// Aims at the standing character's sprite, if there is one; otherwise at the bare cell.
		if (enemy != null) {
			missile.reset(user.sprite, enemy.sprite, this, onLanding);
		} else {
			missile.reset(user.sprite, cell, this, onLanding);
		}
	}

	public float castDelay(Char user, int dst) {
		return TIME_TO_THROW;
	}

	protected static CellSelector.Listener thrower = new CellSelector.Listener() {
		@Override
		public void onSelect(Integer target) {
			// A null target means the selection was cancelled, so nothing is thrown.
			if (target != null) {
				curItem.cast(curUser, target);
			}
		}

		@Override
		public String prompt() {
			return Messages.get(Item.class, "prompt");
		}
	};
}
