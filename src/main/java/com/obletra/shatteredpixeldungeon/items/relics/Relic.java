package com.obletra.shatteredpixeldungeon.items.relics;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestModeBridge;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.RelicSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.InventoryPane;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndRelic;
import com.watabou.noosa.Game;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

import java.util.ArrayList;

/**
 * Relics — permanent, hook-queried passive items.
 *
 *   - One per type; they are never carried in the backpack.
 *   - Ownership lives in {@link com.obletra.shatteredpixeldungeon.actors
 *     .hero.Belongings#relics}.
 *   - Passives are queries called from {@link RelicHooks}. Actives may declare
 *     owner-managed charges.
 *
 * Gaining or removing a relic invalidates the
 * {@link com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks}
 * listener cache.
 */
public abstract class Relic extends Item implements CustomItemTexture {

	public int charges = 0;
	private static final String CHARGES = "relic_charges";

	@Override
	public Object itemTexture() {
		return "fpd/png/relics.png";
	}

	@Override
	public TextureFilm itemFilm() {
		return RelicSpriteSheet.film;
	}
	
	{
		unique     = true;
		levelKnown = true;   // relics have no level; the spec is fixed
		cursedKnown = true;
		bones      = false;
		// The instance initializer calls the overridable maxCharges() before any subclass fields
		// are set, so overrides must not depend on instance state.
		charges    = maxCharges();
	}

	// ---- ownership lookups ----

	/** Does the hero own a relic of this type? */
	public static boolean has(Hero hero, Class<? extends Relic> type) {
		return get(hero, type) != null;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Relic> T get(Hero hero, Class<T> type) {
		if (hero == null || hero.belongings == null) return null;
		// Returns the first relic matching isInstance. A subclass therefore answers a query for
		// its parent type.
		for (Relic r : hero.belongings.relics.toArray(new Relic[0])) {
			if (type.isInstance(r)) return (T) r;
		}
		return null;
	}

	// ---- gain / remove ----

	/** Put this relic on the hero (once only). Returns whether it was gained.
	 * Announces with a popup; use {@link #obtain(Hero, boolean) obtain(hero, false)}
	 * for a log line only. */
	public boolean obtain(Hero hero) {
		return obtain(hero, true);
	}

	public boolean obtain(Hero hero, boolean popup) {
		// Ownership is checked with has(), so a hero keeps at most one relic per type. A second
		// copy is refused and returns false.
		if (hero == null || has(hero, getClass())) return false;

		// When this returns false, onObtain still runs and the call still reports success, but the
		// relic is never listed.
		if (keepAfterObtain()) {
			hero.belongings.relics.add(this);
			GameHooks.invalidateListenerCache();   // register this relic's hook overrides
		}
		if (!TestModeBridge.hasTestBag(hero)) {
			Catalog.setSeen(getClass());  // test-mode relics must not mark the real journal
		}

		onObtain(hero);
		if (popup) {
			announce(hero);
		} else if (hero == Dungeon.hero && Gdx.app != null) {
			GLog.p( Messages.get(Relic.class, "obtained", name()) );
			InventoryPane.refresh();
		}
		return true;
	}

	/** Can this relic be removed right now? Return a hero-facing reason to block, or
	 * null to allow. Default: no restriction. */
	public String removeBlocker(Hero hero) {
		return null;
	}

	/** Undo on-obtain bookkeeping (e.g. take back a granted trinket slot). Called by
	 * {@link #remove}. Default: nothing. Keep symmetric with {@link #onObtain}. */
	protected void onRemove(Hero hero) { }

	/** Take this relic off the hero. Returns whether it was removed (false if not
	 * owned, or blocked by {@link #removeBlocker}). The counterpart to {@link #obtain};
	 * use sparingly — relics are normally permanent. */
	public boolean remove(Hero hero) {
		// Only this exact instance counts; another relic of the same type is not removed.
		if (hero == null || !hero.belongings.relics.contains(this)) return false;
		String blocked = removeBlocker(hero);
		if (blocked != null) {
			if (hero == Dungeon.hero) GLog.w(blocked);
			return false;
		}
		// Removed and the cache invalidated before onRemove, so onRemove sees the hero without
		// this relic.
		hero.belongings.relics.remove(this);
		GameHooks.invalidateListenerCache();   // drop this relic's hook overrides
		onRemove(hero);
		if (hero == Dungeon.hero && Gdx.app != null) {
			GLog.i( Messages.get(Relic.class, "removed", name()) );
			InventoryPane.refresh();
		}
		return true;
	}

	// ---- per-level state declaration ----

	/** Override to true if this relic keeps once-per-level state. */
	public boolean hasLevelState() { return false; }

	/** Override to report whether the per-level state is currently used up. */
	public boolean levelStateUsed() { return false; }

	/** Override to clear the per-level state. Returns true if a reset
	 * actually happened. */
	public boolean resetLevelState() { return false; }

	/** Whether this relic is added to the hero's relics when obtained. Default: yes. */
	public boolean keepAfterObtain() { return true; }

	/** Log the acquisition and, while a {@link GameScene} is active, show a
	 * {@link WndRelic} for it. Only fires for the hero. */
	protected void announce(Hero hero) {
		// Other heroes gain relics silently.
		if (hero != Dungeon.hero) return;
		GLog.p( Messages.get(Relic.class, "obtained", name()) );
		InventoryPane.refresh();
		if (ObleTraDungeon.scene() instanceof GameScene) {
			Sample.INSTANCE.play("sounds/badge.mp3");
			Relic self = this;
			// The window is created on the render thread.
			Game.runOnRenderThread(new Callback() {
				@Override
				public void call() {
					GameScene.show(new WndRelic(self, true));
				}
			});
		}
	}

	/** Replace this relic on the hero with another (an upgrade/downgrade swap). */
	public void replaceWith(Hero hero, Relic next) {
		// Keeps the replaced relic's list position. Neither onRemove nor onObtain runs for either
		// relic.
		ArrayList<Relic> list = hero.belongings.relics;
		int idx = list.indexOf(this);
		if (idx >= 0) list.set(idx, next);
		else          list.add(next);   // fallback: shouldnt happen, but safe
		InventoryPane.refresh();
	}

	// ---- acquisition: a relic is never carried ----

	@Override
	public boolean doPickUp(Hero hero, int pos) {
		// Time is spent and the pickup is shown only when the relic is gained; a duplicate stays
		// on the floor.
		if (obtain(hero)) {
			GameScene.pickUp(this, pos);
			Sample.INSTANCE.play("sounds/item.mp3");
			hero.spendAndNext(1f);
			return true;
		}
		return false;
	}

	@Override
	public boolean collect(Bag container) {
		// The bag is ignored: the relic never goes into a container and always goes to
		// Dungeon.hero.
		return obtain(Dungeon.hero);
	}

	// ---- active relics ----

	/** Override to true if this relic has an activatable effect. */
	public boolean isActive() { return false; }

	/** Number of stored uses after acquisition. Zero means unlimited. */
	public int maxCharges() { return 0; }

	/**
	 * With maxCharges() of 0 the charge count is ignored, so unlimited actives can always be used
	 * by a living hero.
	 */
	public boolean canUse(Hero hero) {
		return isActive()
				&& hero != null && hero.isAlive()
				&& (maxCharges() <= 0 || charges > 0);
	}

	public String useName() { return Messages.get(Relic.class, "use"); }

	/** Perform the active effect. */
	public void use(Hero hero) { }

	// ---- passive hooks (override the ones you implement) ----

	/** Run when this relic is put on the hero, via {@link #obtain}. Default: none. */
	protected void onObtain(Hero hero) {}

	/** A new level was generated/entered. */
	public void onNewLevel(Hero hero) { }

	/** A scroll was read. */
	public void onScrollRead(Hero hero, Scroll scroll, boolean wasUnknown) { }

	/** Keep a read scroll. */
	public boolean keepScroll(Hero hero, Scroll scroll) { return false; }

	/** Multiplier on wand recharge. */
	public float wandRechargeMultiplier(Hero hero) { return 1; }

	/** Bonus to the armor damage-reduction ceiling. */
	public int armorDRMaxBonus(Hero hero, Armor armor, int lvl) { return 0; }

	/** Bonus alchemy energy. */
	public int alchemyEnergyBonus(Hero hero) { return 0; }

	/** Multiplier on gas potions. */
	public float gasPotionMultiplier(Hero hero) { return 1; }

	/** Extra backpack slots. */
	public int backpackBonusSlots(Hero hero) { return 0; }

	// ---- item plumbing ----

	@Override public boolean isUpgradable() { return false; }
	@Override public boolean isIdentified() { return true; }
	@Override public int     value()        { return 0; }
	/**
	 * A null status hides the counter for relics with unlimited use.
	 */
	@Override public String status() { return maxCharges() > 0 ? Integer.toString(charges) : null; }

	@Override
	public String desc(){
		String d = super.desc();
		if (maxCharges() > 0) {
			d += "\n\n" + Messages.get(Relic.class, "charges", charges, maxCharges());
		}
		return d;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		// No inventory actions. Activation goes through use() and useName().
		return new ArrayList<>();
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(CHARGES, charges);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Without a saved value, charges keep the value from the initializer, maxCharges().
		if (bundle.contains(CHARGES)) charges = bundle.getInt(CHARGES);
	}
	
}
