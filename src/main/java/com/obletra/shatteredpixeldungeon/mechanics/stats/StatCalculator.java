package com.obletra.shatteredpixeldungeon.mechanics.stats;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;

import java.util.List;

/**
 * The merge + evaluate layer. Makes no game-state changes of its own.
 *
 * evaluate(): folds the providers IN ORDER. Each provider writes into a scratch accumulator seeded
 * with the running value; its contributions are copied into the summary, and the running value
 * becomes the scratch accumulator's final value. If the summary's own fold ends up differing from
 * that chained value, the chained value is recorded as a final OVERRIDE.
 *
 * evaluateHero(): convenience for a Hero — pulls the providers from its hook snapshot.
 */
public final class StatCalculator {

	private StatCalculator() {}

	/**
	 * Evaluates {@code type} for {@code ch} given an explicit, already-materialized provider order.
	 * Does not read {@code GameHooks}; {@code ch} is only passed through to the providers.
	 */
	public static StatAccumulator evaluate( Char ch, StatType type, float baseValue,
											Iterable<? extends StatProvider> providers ) {
		StatAccumulator summary = new StatAccumulator(baseValue);
		// With no providers the result holds only the base.
		if (providers == null) return summary;

		float cur = baseValue;
		Object lastSource = null;
		for (StatProvider provider : providers) {
			if (provider == null) continue;
			// Seeded with the running value, so this provider's flats and multipliers apply on top
			// of all earlier providers' result.
			StatAccumulator step = new StatAccumulator(cur);
			provider.contributeStats(ch, type, step);
			// copy the provider's contributions into the summary, skipping the scratch accumulator's
			// initial BASE entry
			List<StatContribution> stepContribs = step.contributions();
			int n = stepContribs.size();
			// Index 0 is the scratch accumulator's seed BASE. Every BASE after it is dropped by
			// the default case.
			for (int i = 1; i < n; i++) {
				StatContribution c = stepContribs.get(i);
				// A contribution without a source is credited to its provider. The last one seen
				// becomes the source of a "chained" override.
				lastSource = (c.source != null) ? c.source : provider;
				switch (c.kind) {
					case FLAT:
						summary.addFlat(lastSource, c.label, c.value);
						break;
					case MULTIPLIER:
						summary.addMultiplier(lastSource, c.label, c.value);
						break;
					case OVERRIDE:
						summary.setOverride(lastSource, c.label, c.value);
						break;
					default:
						// BASE entries set by a provider are not carried over
						break;
				}
			}
			// A provider's own OVERRIDE makes cur that absolute value, so later providers build on
			// it.
			cur = step.finalValue();
		}

		// surface the final value as an OVERRIDE so summary.finalValue() == cur exactly
		// (only if it differs from what the folded contributions already produce)
		if (Float.compare(summary.finalValue(), cur) != 0) {
			summary.setOverride(lastSource, "chained", cur);
		}
		return summary;
	}

	/** convenience: read path for a Hero, using its hook snapshot's stat providers. */
	public static StatAccumulator evaluateHero( Hero hero, StatType type, float baseValue ) {
		// A null hero skips the hook lookup and yields the base alone.
		if (hero == null) return new StatAccumulator(baseValue);
		return evaluate(hero, type, baseValue, GameHooks.snapshot(hero).statProviders);
	}
}
