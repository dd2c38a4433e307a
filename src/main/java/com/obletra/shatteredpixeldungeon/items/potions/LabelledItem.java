package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * An item whose kind is learnt per run (potions, scrolls): until its kind is known it shows only
 * the label that the run's ItemStatusHandler drew for it (a colour, a rune).
 */
public abstract class LabelledItem extends Item {

	//anonymous items are always known and do not touch the run's identification
	protected boolean anonymous = false;

	/** The run's labels and known kinds of this family of items. */
	protected abstract ItemStatusHandler<?> handler();

	/** The label shown while the kind is unknown. */
	protected abstract String label();

	/** The family's class, whose messages name the labels. */
	protected abstract Class<? extends LabelledItem> family();

	//the class whose identification this item shares
	protected Class<?> knownClass() {
		return getClass();
	}

	public boolean isKnown() {
		ItemStatusHandler<?> handler = handler();
		return anonymous || handler == null || !handler.contains(knownClass()) || handler.isKnown(knownClass());
	}

	public void setKnown() {
		if (!anonymous && !isKnown()) {
			handler().know(knownClass());
			updateQuickslot();
		}
	}

	@Override
	public Item identify(boolean byHero) {
		super.identify(byHero);
		setKnown();
		return this;
	}

	@Override
	public String name() {
		return isKnown() ? super.name() : Messages.get(family(), label());
	}

	@Override
	public String desc() {
		return isKnown() ? super.desc() : Messages.get(family(), "unknown_desc");
	}

	@Override
	public boolean isIdentified() {
		return isKnown();
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public int value() {
		return 30 * quantity;
	}
}
