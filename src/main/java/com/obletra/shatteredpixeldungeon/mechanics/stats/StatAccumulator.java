package com.obletra.shatteredpixeldungeon.mechanics.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A passive accumulator for a single stat. It records contributions and computes a result,
 * without side effects.
 *
 * Composition contract (final = (base + Σflat) * Π mult, un-rounded):
 *   - BASE sets the starting value. Multiple BASE last-wins.
 *   - FLAT contributions add.
 *   - MULTIPLIER contributions multiply.
 *   - OVERRIDE (an absolute value) REPLACES the whole chain; later OVERRIDE wins.
 */
public final class StatAccumulator {

	private final ArrayList<StatContribution> contributions = new ArrayList<>();
	private float baseValue;
	private float flatSum;
	private float multProduct = 1f;
	/**
	 * Boxed so that null (no override) differs from an override of 0.
	 */
	private Float overrideValue; // null = no override

	public StatAccumulator( float initialBase ) {
		// The log always starts with this BASE entry. StatCalculator skips index 0 because it
		// relies on this.
		setBase(null, "base", initialBase);
	}

	/** sets the base value (last-wins). */
	public StatAccumulator setBase( Object source, String label, float value ) {
		// Replaces the value, but every BASE call stays in the log.
		this.baseValue = value;
		contributions.add(new StatContribution(source, label, StatContribution.Kind.BASE, value));
		return this;
	}

	/** adds a flat (additive) delta. */
	public StatAccumulator addFlat( Object source, String label, float delta ) {
		// A zero delta is not logged, so the log can hold fewer entries than the calls made.
		if (delta == 0f) return this; // no-op, keeps the log clean
		flatSum += delta;
		contributions.add(new StatContribution(source, label, StatContribution.Kind.FLAT, delta));
		return this;
	}

	/** adds a multiplier. */
	public StatAccumulator addMultiplier( Object source, String label, float multiplier ) {
		if (multiplier == 1f) return this; // no-op
		multProduct *= multiplier;
		contributions.add(new StatContribution(source, label, StatContribution.Kind.MULTIPLIER, multiplier));
		return this;
	}

	/** absolute override — replaces everything computed so far. */
	public StatAccumulator setOverride( Object source, String label, float value ) {
		this.overrideValue = value;
		contributions.add(new StatContribution(source, label, StatContribution.Kind.OVERRIDE, value));
		return this;
	}

	/** the current base value, before flat, multiplier and override contributions. */
	public float baseValue() {
		return baseValue;
	}

	public boolean isOverridden() {
		return overrideValue != null;
	}

	/** final value, un-rounded. */
	public float finalValue() {
		// An override ignores base, flat and multiplier entirely, even those added after it. Those
		// still accumulate.
		if (overrideValue != null) return overrideValue;
		// Flats are always summed before multiplying, whatever order they were added in. Example:
		// base 10, flats +2 and +3, multiplier 1.5 gives (10 + 5) * 1.5 = 22.5.
		return (baseValue + flatSum) * multProduct;
	}

	/** ordered, unmodifiable copy of the contribution log. */
	public List<StatContribution> contributions() {
		// The copy means later contributions do not appear in a list already returned.
		return Collections.unmodifiableList(new ArrayList<>(contributions));
	}
}
