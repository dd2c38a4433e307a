package com.obletra.shatteredpixeldungeon.mechanics.rewards;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * A single reward the pool may offer: an identity, a category, a draw weight, a factory that
 * materializes the reward, an optional availability gate, and optional weight modifiers.
 * Register one per reward in {@link RewardPool#register}.
 *
 * Example:
 * <pre>
 *   RewardEntry.trait("berserker", Berserker.class, 1f)
 *       .biasTheme("some_theme", 3f)
 *       .bias(ctx -> 2f);
 * </pre>
 */
public class RewardEntry {

	/**
	 * Ids are unique across the whole pool, because RewardPool.register first removes any entry
	 * with the same id from every category.
	 */
	public final String id;
	public final RewardCategory category;
	/** base draw weight, before any biases */
	public final float baseWeight;

	private final Factory factory;
	/**
	 * Null means always available. onlyIf replaces the gate, so calling it on a trait() entry
	 * drops the check for traits the hero already carries.
	 */
	private Availability availability = null;
	private final ArrayList<Bias> biases = new ArrayList<>();

	public RewardEntry( String id, RewardCategory category, float baseWeight, Factory factory ) {
		this.id = id;
		this.category = category;
		this.baseWeight = baseWeight;
		this.factory = factory;
	}

	/** a trait reward; the trait class is instantiated by reflection */
	public static RewardEntry trait( String traitId, Class<? extends Trait> traitClass, float baseWeight ) {
		// The factory closes over traitClass, so each create call builds a new trait object.
		return new RewardEntry( traitId, RewardCategory.TRAIT, baseWeight, ctx -> Reflection.newInstance(traitClass) )
				// a hero should not be offered a trait they already carry
				.onlyIf( ctx -> ctx.hero == null || Trait.getTrait( ctx.hero, traitClass ) == null );
	}

	public static RewardEntry item( String id, float baseWeight, Factory factory ) {
		return new RewardEntry( id, RewardCategory.ITEM, baseWeight, factory );
	}

	public static RewardEntry throwingWeapon( String id, float baseWeight, Factory factory ) {
		return new RewardEntry( id, RewardCategory.THROWING_WEAPON, baseWeight, factory );
	}

	/** restricts the entry to contexts where this returns true; replaces any previous gate */
	public RewardEntry onlyIf( Availability a ) {
		this.availability = a;
		return this;
	}

	/** adds a generic weight modifier */
	public RewardEntry bias( Bias b ) {
		biases.add(b);
		return this;
	}

	/** multiplies the weight when offered on a specific theme */
	public RewardEntry biasTheme( String theme, float weightMult ) {
		// theme must be non-null because equals is called on it. A null context or another theme
		// gives factor 1, which leaves the weight unchanged.
		return bias(ctx -> ctx != null && theme.equals(ctx.theme) ? weightMult : 1f);
	}

	public boolean available( RewardContext ctx ) {
		return availability == null || availability.available(ctx);
	}

	/** the entry's effective weight in this context (0 means excluded) */
	public float weight( RewardContext ctx ) {
		float w = baseWeight;
		// Factors multiply in the order they were added. For example, base 1, biasTheme 3 on a
		// matching theme and bias 2 give 6. A single zero factor excludes the entry, and an even
		// number of negative factors yields a positive weight.
		for (Bias b : biases) w *= b.factor(ctx);
		// A negative product clamps to 0, which the pool treats as excluded.
		return Math.max(0f, w);
	}

	/** materializes the reward */
	public Item create( RewardContext ctx ) {
		return factory.create(ctx);
	}

	// ---- functional types ----

	public interface Factory { Item create( RewardContext ctx ); }

	public interface Availability { boolean available( RewardContext ctx ); }

	public interface Bias { float factor( RewardContext ctx ); }

}
