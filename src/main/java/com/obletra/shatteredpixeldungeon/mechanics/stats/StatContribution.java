package com.obletra.shatteredpixeldungeon.mechanics.stats;

/**
 * A single inspectable entry in the {@link StatAccumulator} contribution log.
 * Carries enough trace (source/label/kind) to power a breakdown tooltip / debug overlay.
 * Immutable value object.
 */
public final class StatContribution {

	/** How a contribution combines with the rest of the chain. */
	public enum Kind { BASE, FLAT, MULTIPLIER, OVERRIDE }

	/**
	 * When this is null, StatCalculator credits the contribution to the provider that produced it.
	 */
	public final Object source;   // what produced this (may be null)
	public final String label;    // human label, e.g. "PotionOfHaste" / "Toughness Lv2"; never null
	public final Kind kind;
	/**
	 * For MULTIPLIER this is the factor applied, where 1 means no change.
	 */
	public final float value;     // delta (flat/mult), absolute (base/override)

	public StatContribution( Object source, String label, Kind kind, float value ) {
		this.source = source;
		// A null label is stored as "", which keeps the field non-null.
		this.label = label != null ? label : "";
		this.kind = kind;
		this.value = value;
	}
}
