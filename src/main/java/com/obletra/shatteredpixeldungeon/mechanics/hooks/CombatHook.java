/*
 * Declares the combat callbacks a game hook can implement, and each one has a default that changes
 * nothing. Value modifiers hand back the value they receive, boolean queries answer false and
 * notifications do nothing, so an implementer overrides only the events it needs. CombatHooks
 * calls these methods and feeds each modifier's output into the next hook, so every override
 * receives the value left by the hooks before it.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;

public interface CombatHook extends GameHook {

    default void onHeroHPLost(Hero hero, Object src, int hpLost) {}

    default void onHeroRemovedHP(Hero hero, Char enemy, int hpRemoved) {}

    /**
     * CombatHooks runs this before the stat providers' ATTACK_DAMAGE step and clamps only the
     * final total at zero, so a negative return here can still be raised by later steps.
     */
    default int modifyDamageDealt(Hero hero, Char enemy, int currentDamage) { return currentDamage; }

    default float modifyEvasion(Hero hero, float currentEvasion) { return currentEvasion; }

    default float modifyWeaponChargeTime(Hero hero, Weapon weapon, float chargeTime) { return chargeTime; }

    /**
     * The caller decides isRanged from the weapon's type, and the value returned becomes the
     * damage the next hook receives.
     */
    default int onWeaponHit(Hero hero, Weapon weapon, Char defender, int damage, boolean isRanged) { return damage; }

    default void onMissileHit(Hero hero, MissileWeapon weapon, Char defender) {}

    default void onWandHit(Hero hero, Wand wand, Char defender, int damage) {}

    default void onDanmakuHit(Hero hero, SpellCard card, Char defender, int damage, boolean isPursuit) {}

    /**
     * Hooks are called in priority order. If this returns zero or less while
     * GameHooks.isHeroDamageIntercepted() is true, no later hook runs and the damage becomes 0.
     */
    default int modifyDamageTaken(Hero hero, Object src, int damage) { return damage; }

    default int modifyBleedFallDamage(Hero hero, int damage) { return damage; }

    default void onHeroDealtDamage(Hero hero, Char enemy, int dmg) {}

    default int onHeroDefend(Hero hero, Char attacker, int damage) { return damage; }

    default void onHeroDodge(Hero hero, Char attacker) {}

    default void onHeroKill(Hero hero, Char victim) {}

    /**
     * The first hook that returns true stops the search, and that true goes back to the caller.
     */
    default boolean onCharDie(Char ch, Object cause) { return false; }

    default int modifyFinalDamageTaken(Char target, Object src, int dmg) { return dmg; }

    /**
     * Returning zero or less stops the chain, and later hooks are not consulted.
     */
    default int modifyShieldAbsorption(Char target, Object src, int dmg) { return dmg; }

    default int modifyShieldingValue(Char target, int currentShielding) { return currentShielding; }

    /**
     * The results from all of a character's hooks are added together, starting from 0.
     */
    default int getExtraMaxHP(Char target) { return 0; }

    default void onExtraHPAdded(Char target, int amount) {}

    default void onExtraHPLost(Char target, int lost) {}

    default int modifyHPDamage(Char target, Object src, int dmg) { return dmg; }

    default void onMaxHPReduced(Char target, int amount) {}

    /**
     * The chain starts from 0, and each hook sees the floor left by the one before it.
     */
    default int modifyMinHP(Char ch, int currentMinHP) { return currentMinHP; }

    default boolean isDisplacementImmune(Char target, Object source) { return false; }

    default void onKnockbackCollision(Char victim, Object cause) {}

    default boolean preventKnockback(Char ch, Object cause) { return false; }

    default void onHeroCrit(Hero hero, Char victim) {}

    default int onAllyAttack(Char ally, Char enemy, int damage) { return damage; }

    default void onAllyDealtDamage(Char ally, Char target, int damage) {}

    default void onEnemyKilled(Hero hero, Char victim, Object cause, GameHooks.KillSource source) {}

    /**
     * The first hook that returns true claims the interception, and no later hook is asked.
     */
    default boolean tryInterceptEnemyRangedPhysical(Char attacker, Hero defender, float dmgMulti, float dmgBonus) { return false; }

    default boolean isInterceptHitGuaranteed(Char attacker, Hero defender) { return false; }
}
