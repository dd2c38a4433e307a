package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

import java.util.ArrayList;

/**
 * Contract for world interactions, item drops, buff application
 * and other environmental requests.
 */
public interface WorldAndDropHook extends GameHook {

// ─────────────────────────────────────────────────────────────────────────
// Passive reaction — fired in response to world events
// ─────────────────────────────────────────────────────────────────────────
	/**
	 * Called when mobs drop loot.
	 * Allows listeners to inspect or mutate the drops list.
	 *
	 * @param hero current hero
	 * @param mob The mob dropping loot
	 * @param drops the list of items being dropped. Listeners can add/remove items.
	 */
	default void onMobDrop(Hero hero, Mob mob, ArrayList<Item> drops) {
	}

	/**
	 * Called when dew is collected.
	 */
	default void onDewCollected(Hero hero) { }

	/**
	 * Called for a clover check.
	 * @return true if the check succeeds
	 */
	default boolean onCloverCheck(Hero hero) { return false; }

	/**
	 * Modifies the duration of a buff.
	 * The buff class is provided so listeners can condition their modifiers.
	 *
	 * @param hero current hero
	 * @param buffClass class of the buff
	 * @param duration current duration
	 * @return modified duration
	 */
	default float modifyBuffDuration(Hero hero, Class<? extends Buff> buffClass, float duration) {
		// The default keeps the duration as received. Checking buffClass lets a listener change
		// only the buffs it cares about, without touching every buff applied to the hero.
		return duration;
	}

	/**
	 * Passive reaction fired when the hero acts.
	 */
	default void onHeroAct(Hero hero) {
	}


	/**
	 * Called when the hero attempts to interact with a tile.
	 *
	 * @param hero current hero
	 * @param cell target tile index
	 * @return true if the interaction was handled (consumed)
	 */
	default boolean onTileInteract( Hero hero, int cell ) { return false; }

	/**
	 * An "intercepting reaction" — an action taken in response to an incoming buff.
	 *
	 * @return true if the buff should be blocked/consumed
	 */
	default boolean onBuffAdd(Char target, Buff buff) {
		// Returning true blocks the buff whatever its type. A listener must check the buff itself,
		// or it would reject every buff on every target.
		return false;
	}

	/**
	 * An "intercepting reaction" — called when an existing buff on the target is affected.
	 *
	 * @return true if the effect should be blocked
	 */
	default boolean onBuffAffect(Char target, Buff existingBuff) {
		// Same rule as onBuffAdd: true blocks the effect for any buff passed in, so a listener
		// filters by buff type and target before returning true.
		return false;
	}

	/**
	 * Called when the given actor's sprite color is reset.
	 */
	default void onSpriteResetColor(Char ch, CharSprite sprite) {
		// do nothing
	}


	/**
	 * Passive reaction dispatched when an item thrown by the hero has landed. Default: no-op.
	 *
	 * @param hero         current hero
	 * @param thrown       the thrown item
	 * @param landedCell   cell where the item landed
	 * @param disappeared  whether the item disappeared on landing
	 */
	default void onItemThrowLanded(Hero hero, Item thrown, int landedCell,
																 boolean disappeared) { }

	/**
	 * Modifies healing amount applied to a character.
	 *
	 * @param target the character being healed
	 * @param healing the current healing amount
	 * @return modified healing amount
	 */
	default int modifyHealing( Char target, int healing ) {
		// The target may be any character, not only the hero. A listener that means to change only
		// the hero's healing must check the target itself.
		return healing;
	}

	/**
	 * @return false if the hero's natural regeneration should be prevented
	 */
	default boolean canNaturalRegen(Hero hero ) { return true; }
}
