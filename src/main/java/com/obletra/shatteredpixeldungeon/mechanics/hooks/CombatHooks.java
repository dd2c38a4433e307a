/*
 * Dispatches combat events to CombatHook implementations and folds their answers into one result.
 * Hero-side events take the hook list from GameHooks.snapshot for the hero; ally, knockback and
 * kill events use the snapshot for Dungeon.hero. Character-side events use
 * GameHooks.collectCharHooks for the hooks attached to the target. Modifiers pass a running value
 * through each hook in list order, boolean queries stop at the first true, and notifications call
 * every hook. Only some paths clamp or floor their result, so callers must not assume the value is
 * non-negative.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;

final class CombatHooks {

    /**
     * HP loss of zero or less is not an event, so no hook sees it.
     */
    static void triggerHeroHPLost(Hero hero, Object src, int hpLost) {
        if (hero == null || hpLost <= 0) return;
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            h.onHeroHPLost(hero, src, hpLost);
        }
    }

    static void triggerHeroRemovedHP(Hero hero, Char enemy, int hpRemoved) {
        if (hero == null || hpRemoved <= 0) return;
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            h.onHeroRemovedHP(hero, enemy, hpRemoved);
        }
    }

    /**
     * Hooks adjust the damage first, then each stat provider gets a fresh accumulator seeded with
     * the current damage. The result is rounded after every provider rather than once at the end.
     * For example, base 10 raised to 12 by a hook, then 12.5 from a provider, rounds to 13. A
     * chain that ends at -3 returns 0.
     */
    static int triggerDamageDealt(Hero hero, Char enemy, int baseDamage) {
        HookSnapshot snap = GameHooks.snapshot(hero);
        int damage = baseDamage;
        for (CombatHook h : snap.combatHooks) {
            damage = h.modifyDamageDealt(hero, enemy, damage);
        }
        for (StatProvider sp : snap.statProviders) {
            StatAccumulator acc = new StatAccumulator(damage);
            sp.contributeStats(hero, StatType.ATTACK_DAMAGE, acc);
            damage = Math.round(acc.finalValue());
        }
        return Math.max(0, damage);
    }

    /**
     * Unlike damage, evasion stays a float between providers and is only clamped at zero.
     */
    static float triggerEvasion(Hero hero, float baseEvasion) {
        HookSnapshot snap = GameHooks.snapshot(hero);
        float evasion = baseEvasion;
        for (CombatHook h : snap.combatHooks) {
            evasion = h.modifyEvasion(hero, evasion);
        }
        for (StatProvider sp : snap.statProviders) {
            StatAccumulator acc = new StatAccumulator(evasion);
            sp.contributeStats(hero, StatType.EVASION, acc);
            evasion = acc.finalValue();
        }
        return Math.max(0, evasion);
    }

    static void triggerHeroKill(Hero hero, Char victim) {
        if (hero == null || victim == null) return;
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            h.onHeroKill(hero, victim);
        }
    }

    /**
     * Attackers that are not heroes skip both the trait record and the hooks, and get their damage
     * back unclamped.
     */
    static int triggerWeaponHit(Weapon weapon, Char attacker, Char defender, int damage) {
        if (!(attacker instanceof Hero)) return damage;
        Hero hero = (Hero) attacker;
        // Counts as ranged for missile weapons, firearms, or any weapon whose class simple name
        // contains "bow" in any case, so a class named Crossbow qualifies. A null weapon is not
        // ranged.
        boolean isRanged = weapon instanceof MissileWeapon ||
                weapon instanceof com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm ||
                (weapon != null && weapon.getClass().getSimpleName().toLowerCase().contains("bow"));
        // The hit is recorded before the hooks run, whatever damage they go on to return.
        com.obletra.shatteredpixeldungeon.items.traits.TraitPool.recordWeaponHit(hero, weapon);
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            damage = h.onWeaponHit(hero, weapon, defender, damage, isRanged);
        }
        return Math.max(0, damage);
    }

    static void triggerMissileHit(MissileWeapon weapon, Char attacker, Char defender) {
        if (!(attacker instanceof Hero)) return;
        Hero hero = (Hero) attacker;
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            h.onMissileHit(hero, weapon, defender);
        }
    }

    static void triggerWandHit(Wand wand, Char attacker, Char defender, int damage) {
        if (!(attacker instanceof Hero)) return;
        Hero hero = (Hero) attacker;
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            h.onWandHit(hero, wand, defender, damage);
        }
    }

    /**
     * Unlike the other hit triggers, this one receives the hero directly, so it only needs a null
     * check rather than a type test.
     */
    static void triggerDanmakuHit(SpellCard card, Hero hero, Char defender, int damage, boolean isPursuit) {
        if (hero == null) return;
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            h.onDanmakuHit(hero, card, defender, damage, isPursuit);
        }
    }

    /**
     * The result never drops below 0.1f, so hooks that cut the charge time to 0 still yield 0.1.
     */
    static float triggerWeaponChargeTime(Hero hero, Weapon weapon, float currentChargeTime) {
        float chargeTime = currentChargeTime;
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            chargeTime = h.modifyWeaponChargeTime(hero, weapon, chargeTime);
        }
        return Math.max(0.1f, chargeTime);
    }

    /**
     * Damage of zero or less is returned untouched without consulting any hook. Hooks run in
     * priority order. A hook that drives the damage to zero or less ends the chain with 0 only
     * while GameHooks.isHeroDamageIntercepted() is true. Otherwise later hooks see the
     * non-positive value, and it is returned as is.
     */
    static int triggerDamageTaken(Hero hero, Object src, int dmg) {
        if (dmg <= 0) return dmg;
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooksByPriority) {
            dmg = h.modifyDamageTaken(hero, src, dmg);
            if (dmg <= 0 && GameHooks.isHeroDamageIntercepted()) return 0;
        }
        return dmg;
    }

    /**
     * No clamp is applied here, so the caller gets whatever the last hook returned.
     */
    static int triggerBleedFallDamage(Hero hero, int dmg) {
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            dmg = h.modifyBleedFallDamage(hero, dmg);
        }
        return dmg;
    }

    static void triggerHeroDealtDamage(Hero hero, Char enemy, int dmg) {
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            h.onHeroDealtDamage(hero, enemy, dmg);
        }
    }

    static int triggerHeroDefend(Hero hero, Char attacker, int damage) {
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            damage = h.onHeroDefend(hero, attacker, damage);
        }
        return Math.max(0, damage);
    }

    /**
     * Before the hooks run, a hero with the EIV_T3_B talent gets its DustChargeBuff cooldown cut
     * by 2 plus 8 per talent point, for example 18 at two points. A missing buff is attached only
     * for the EI_V hero class. The visual effect is skipped while Gdx.files is null.
     */
    static void triggerHeroDodge(Hero hero, Char attacker) {
        if (hero != null && hero.hasTalent(com.obletra.shatteredpixeldungeon.actors.hero.Talent.EIV_T3_B)) {
            com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff dust =
                    hero.buff(com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff.class);
            if (dust == null && hero.heroClass == com.obletra.shatteredpixeldungeon.actors.hero.HeroClass.EI_V) {
                dust = com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff.getOrAttach(hero);
            }
            if (dust != null) {
                int pts = hero.pointsInTalent(com.obletra.shatteredpixeldungeon.actors.hero.Talent.EIV_T3_B);
                dust.reduceCooldown(2 + 8 * pts);
                if (com.badlogic.gdx.Gdx.files != null) {
                    com.obletra.shatteredpixeldungeon.effects.skillfx.EivTalentBurstFx
                            .playDustDodge(hero, attacker);
                }
            }
        }

        // The hooks run even when the talent block above was skipped.
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            h.onHeroDodge(hero, attacker);
        }
    }

    /**
     * The target's own hooks are asked in order, and the first true answer is returned
     * immediately.
     */
    static boolean triggerCharDie(Char ch, Object cause) {
        if (ch == null) return false;
        for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false)) {
            if (h.onCharDie(ch, cause)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-positive damage and a null target bypass the hooks, and the final value is not clamped.
     */
    static int triggerFinalDamage(Char target, Object src, int dmg) {
        if (target == null || dmg <= 0) return dmg;
        int modifiedDmg = dmg;
        for (CombatHook h : GameHooks.collectCharHooks(target, CombatHook.class, false)) {
            modifiedDmg = h.modifyFinalDamageTaken(target, src, modifiedDmg);
        }
        return modifiedDmg;
    }

    /**
     * Once a hook absorbs the whole hit, the method returns 0 at once and skips the remaining
     * hooks.
     */
    static int triggerShieldAbsorption(Char target, Object src, int dmg) {
        if (target == null || dmg <= 0) return dmg;
        int modifiedDmg = dmg;
        for (CombatHook h : GameHooks.collectCharHooks(target, CombatHook.class, false)) {
            modifiedDmg = h.modifyShieldAbsorption(target, src, modifiedDmg);
            if (modifiedDmg <= 0) return 0;
        }
        return modifiedDmg;
    }

    static int triggerShieldingValue(Char target, int currentShielding) {
        if (target == null) return currentShielding;
        int val = currentShielding;
        for (CombatHook h : GameHooks.collectCharHooks(target, CombatHook.class, false)) {
            val = h.modifyShieldingValue(target, val);
        }
        return val;
    }

    /**
     * Returns the sum of every hook's bonus, with 0 for a null target. A hook returning a negative
     * number lowers the total.
     */
    static int getExtraHP(Char target) {
        if (target == null) return 0;
        int extra = 0;
        for (CombatHook h : GameHooks.collectCharHooks(target, CombatHook.class, false)) {
            extra += h.getExtraMaxHP(target);
        }
        return extra;
    }

    static void triggerExtraHPAdded(Char target, int amount) {
        if (target == null || amount <= 0) return;
        for (CombatHook h : GameHooks.collectCharHooks(target, CombatHook.class, false)) {
            h.onExtraHPAdded(target, amount);
        }
    }

    static void triggerExtraHPLost(Char target, int lost) {
        if (target == null || lost <= 0) return;
        for (CombatHook h : GameHooks.collectCharHooks(target, CombatHook.class, false)) {
            h.onExtraHPLost(target, lost);
        }
    }

    static int triggerModifyHPDamage(Char target, Object src, int dmg) {
        if (target == null || dmg <= 0) return dmg;
        int modifiedDmg = dmg;
        for (CombatHook h : GameHooks.collectCharHooks(target, CombatHook.class, false)) {
            modifiedDmg = h.modifyHPDamage(target, src, modifiedDmg);
        }
        return modifiedDmg;
    }

    static void triggerMaxHPReduced(Char target, int amount) {
        if (target == null || amount <= 0) return;
        for (CombatHook h : GameHooks.collectCharHooks(target, CombatHook.class, false)) {
            h.onMaxHPReduced(target, amount);
        }
    }

    /**
     * The minimum HP starts at 0 and each hook may raise or replace it. A null character yields 0.
     */
    static int triggerMinHP(Char ch) {
        if (ch == null) return 0;
        int minHP = 0;
        for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false)) {
            minHP = h.modifyMinHP(ch, minHP);
        }
        return minHP;
    }

    /**
     * Any single hook claiming immunity is enough to return true.
     */
    static boolean isDisplacementImmune(Char target, Object source) {
        if (target == null) return false;
        for (CombatHook h : GameHooks.collectCharHooks(target, CombatHook.class, false)) {
            if (h.isDisplacementImmune(target, source)) return true;
        }
        return false;
    }

    /**
     * The hooks come from Dungeon.hero's snapshot rather than the victim's, so hero-side hooks
     * hear about every collision.
     */
    static void triggerKnockbackCollision(Char victim, Object cause) {
        if (victim == null || Dungeon.hero == null) return;
        HookSnapshot snap = GameHooks.snapshot(Dungeon.hero);
        for (CombatHook h : snap.combatHooks) {
            h.onKnockbackCollision(victim, cause);
        }
    }

    static boolean triggerPreventKnockback(Char ch, Object cause) {
        if (ch == null) return false;
        for (CombatHook h : GameHooks.collectCharHooks(ch, CombatHook.class, false)) {
            if (h.preventKnockback(ch, cause)) return true;
        }
        return false;
    }

    static void triggerHeroCrit(Hero hero, Char victim) {
        if (hero == null) return;
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            h.onHeroCrit(hero, victim);
        }
    }

    /**
     * Hero-side hooks reshape an ally's damage, and the result is returned without a clamp. With
     * no hero present, the damage passes through unchanged.
     */
    static int triggerAllyAttack(Char ally, Char enemy, int damage) {
        if (ally == null || enemy == null || Dungeon.hero == null) return damage;
        int modified = damage;
        HookSnapshot snap = GameHooks.snapshot(Dungeon.hero);
        for (CombatHook h : snap.combatHooks) {
            modified = h.onAllyAttack(ally, enemy, modified);
        }
        return modified;
    }

    static void triggerAllyDealtDamage(Char ally, Char target, int damage) {
        if (ally == null || target == null || Dungeon.hero == null) return;
        // Ally damage is recorded in the trait pool before the hooks are notified.
        com.obletra.shatteredpixeldungeon.items.traits.TraitPool.recordAllyDamage(ally);
        HookSnapshot snap = GameHooks.snapshot(Dungeon.hero);
        for (CombatHook h : snap.combatHooks) {
            h.onAllyDealtDamage(ally, target, damage);
        }
    }

    static void triggerEnemyKilled(Char victim, Object cause) {
        Hero hero = Dungeon.hero;
        if (hero == null || victim == null) return;
        // The kill source is worked out once from the cause and handed to every hook.
        GameHooks.KillSource source = GameHooks.killSourceOf(cause);
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            h.onEnemyKilled(hero, victim, cause, source);
        }
    }

    /**
     * The defending hero's hooks are consulted, and the first one that intercepts ends the search
     * with true.
     */
    static boolean tryInterceptEnemyRangedPhysical(Char attacker, Hero defender, float dmgMulti, float dmgBonus) {
        if (attacker == null || defender == null) return false;
        HookSnapshot snap = GameHooks.snapshot(defender);
        for (CombatHook h : snap.combatHooks) {
            if (h.tryInterceptEnemyRangedPhysical(attacker, defender, dmgMulti, dmgBonus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts any character as defender, but only a hero defender can have a guaranteed hit; any
     * other defender yields false.
     */
    static boolean isInterceptHitGuaranteed(Char attacker, Char defender) {
        if (!(defender instanceof Hero) || attacker == null) return false;
        Hero hero = (Hero) defender;
        HookSnapshot snap = GameHooks.snapshot(hero);
        for (CombatHook h : snap.combatHooks) {
            if (h.isInterceptHitGuaranteed(attacker, hero)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The class only holds static dispatch methods and is never instantiated.
     */
    private CombatHooks() {}
}
