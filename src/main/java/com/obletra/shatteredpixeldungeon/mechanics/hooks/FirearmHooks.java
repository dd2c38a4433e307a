/*
 * Runs each FirearmHook registered for a hero whenever a firearm event happens or one of its
 * values is queried. The listeners come from GameHooks.snapshot on every call; the indicator query
 * uses GameHooks.spriteFrameSnapshot instead. Most methods pass a value through the listeners in
 * the order the snapshot lists them, so each listener gets the previous listener's output, and
 * then clamp the result to a floor. Event methods only notify the listeners, and the two boolean
 * methods report whether a listener took the action. The spread-angle query calls the min and max
 * queries to get the bounds for its result.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.traits.TraitPool;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.watabou.utils.Callback;

/**
 * Holds only static dispatch helpers and cannot be instantiated, so callers reach it only through
 * its package-private static methods.
 */
final class FirearmHooks {

    private FirearmHooks() {
    }

    /**
     * The last listener's return value wins, and with no listeners baseSound comes back unchanged;
     * the result is not checked or clamped.
     */
    static String triggerFirearmSound(Hero hero,
                                      Firearm firearm,
                                      String baseSound) {
        String sound = baseSound;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            sound = listener.modifyFirearmSound(hero, firearm, sound);
        }

        return sound;
    }

    static void triggerFirearmMuzzleFlash(Hero hero, Firearm firearm) {
        // The shot is recorded before any listener runs, so TraitPool counts it even when no
        // firearm hooks are registered.
        TraitPool.recordGunShot(hero);

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            listener.onFirearmMuzzleFlash(hero, firearm);
        }
    }

    static GunFireStyle triggerFirearmFireStyle(Hero hero,
                                                Firearm firearm,
                                                GunFireStyle base) {
        // The copy is made before the null check, so the caller gets a fresh style even for a null
        // hero and its base object is never handed to a listener. A listener may edit the style in
        // place or return a replacement, and a null return keeps the current style.
        GunFireStyle style = base.copy();
        if (hero == null) {
            return style;
        }

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            GunFireStyle s = listener.modifyFirearmFireStyle(hero, firearm, style);
            if (s != null) {
                style = s;
            }
        }
        return style;
    }

    static ReloadStyle triggerFirearmReloadStyle(Hero hero,
                                                 Firearm firearm,
                                                 ReloadStyle base) {
        // Same copy-then-fold rule as the fire style: null from a listener keeps the current
        // style, and base itself stays untouched.
        ReloadStyle style = base.copy();
        if (hero == null) {
            return style;
        }

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            ReloadStyle s = listener.modifyFirearmReloadStyle(hero, firearm, style);
            if (s != null) {
                style = s;
            }
        }
        return style;
    }

    static boolean triggerFirearmReload(Hero hero, Firearm firearm) {
        boolean handled = false;

        // The loop does not stop at the first true, so every listener sees the reload; the result
        // is true if any listener returned true.
        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            if (listener.onFirearmReload(hero, firearm)) {
                handled = true;
            }
        }

        return handled;
    }

    static int triggerFirearmMaxAmmo(Hero hero,
                                     Firearm firearm,
                                     int baseMaxAmmo) {
        int maxAmmo = baseMaxAmmo;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            maxAmmo = listener.modifyFirearmMaxAmmo(hero, firearm, maxAmmo);
        }

        // Clamped to at least 1; for example, base 4 and a listener subtracting 5 gives -1, which
        // becomes 1.
        return Math.max(1, maxAmmo);
    }

    static float triggerFirearmFiringSpeed(Hero hero,
                                           Firearm firearm,
                                           float baseSpeed) {
        float speed = baseSpeed;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            speed = listener.modifyFirearmFiringSpeed(hero, firearm, speed);
        }

        // The 0.01 floor keeps the speed above zero even if a listener returns 0 or a negative
        // value.
        return Math.max(0.01f, speed);
    }

    static int triggerFirearmBulletDamage(Hero hero,
                                          Firearm firearm,
                                          int baseDamage) {
        int damage = baseDamage;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            damage = listener.modifyFirearmBulletDamage(hero, firearm, damage);
        }

        // A listener can lower damage below zero mid-chain, but only the final sum is clamped, so
        // base 3 with a -5 listener gives 0.
        return Math.max(0, damage);
    }

    static int triggerFirearmBulletImage(Hero hero,
                                         Firearm firearm,
                                         int baseImage) {
        int image = baseImage;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            image = listener.modifyFirearmBulletImage(hero, firearm, image);
        }

        // Image ids pass through with no clamp or validation.
        return image;
    }

    static int triggerFirearmBulletTrail(Hero hero,
                                         Firearm firearm,
                                         int baseTrailType) {
        int trail = baseTrailType;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            trail = listener.modifyFirearmBulletTrail(hero, firearm, trail);
        }

        // Trail types are not clamped either.
        return trail;
    }

    static int triggerFirearmMeleeDamage(Hero hero,
                                         Firearm firearm,
                                         int baseMeleeDamage) {
        int damage = baseMeleeDamage;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            damage = listener.modifyFirearmMeleeDamage(hero, firearm, damage);
        }

        // Melee damage uses the same zero floor as bullet damage.
        return Math.max(0, damage);
    }

    static float triggerFirearmSpreadAngle(Hero hero,
                                           Firearm firearm,
                                           float baseAngle) {
        float angle = baseAngle;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            angle = listener.modifyFirearmSpreadAngle(hero, firearm, angle);
        }

        // 经由 hook 查询最终的 min / max，并将散布角限制在该范围内。
        float minAngle = triggerFirearmMinSpreadAngle(hero, firearm, firearm.minSpreadAngle);
        // Both bounds start from the firearm's own fields, so firearm must be non-null here, and
        // each bound runs the listeners again through its own query.
        float maxAngle = triggerFirearmMaxSpreadAngle(hero, firearm, firearm.maxSpreadAngle);

        // The min is applied before the max, so the max wins when the bounds cross. For example,
        // angle 12 with bounds 2 and 10 gives 10, while angle 3 with min 8 and max 5 gives 5.
        return Math.min(maxAngle, Math.max(minAngle, angle));
    }

    static float triggerFirearmMinSpreadAngle(Hero hero,
                                              Firearm firearm,
                                              float baseMinAngle) {
        float minAngle = baseMinAngle;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            minAngle = listener.modifyFirearmMinSpreadAngle(hero, firearm, minAngle);
        }

        // Only the zero floor is enforced; nothing here keeps the min at or below the max.
        return Math.max(0f, minAngle);
    }

    static float triggerFirearmMaxSpreadAngle(Hero hero,
                                              Firearm firearm,
                                              float baseMaxAngle) {
        float maxAngle = baseMaxAngle;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            maxAngle = listener.modifyFirearmMaxSpreadAngle(hero, firearm, maxAngle);
        }

        return Math.max(0f, maxAngle);
    }

    static float triggerFirearmReloadSpeed(Hero hero,
                                           Firearm firearm,
                                           float baseReloadSpeed) {
        float speed = baseReloadSpeed;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            speed = listener.modifyFirearmReloadSpeed(hero, firearm, speed);
        }

        // The floor is the same 0.01 as the firing speed, so the reload speed stays positive.
        return Math.max(0.01f, speed);
    }

    static float triggerFirearmRecoilAngle(Hero hero,
                                           Firearm firearm,
                                           float baseRecoilAngle) {
        float recoilAngle = baseRecoilAngle;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            recoilAngle = listener.modifyFirearmRecoilAngle(hero, firearm, recoilAngle);
        }

        // Recoil angle is clamped to be non-negative.
        return Math.max(0f, recoilAngle);
    }

    static float triggerFirearmDecaySpeed(Hero hero,
                                          Firearm firearm,
                                          float baseDecaySpeed) {
        float decaySpeed = baseDecaySpeed;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            decaySpeed = listener.modifyFirearmDecaySpeed(hero, firearm, decaySpeed);
        }

        // Decay speed has a floor of 0.01, so it stays positive.
        return Math.max(0.01f, decaySpeed);
    }

    static float triggerFirearmMovePenalty(Hero hero,
                                           Firearm firearm,
                                           float basePenalty) {
        float penalty = basePenalty;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            penalty = listener.modifyFirearmMovePenalty(hero, firearm, penalty);
        }

        // Move penalty is clamped to be non-negative.
        return Math.max(0f, penalty);
    }

    static int triggerFirearmNoiseRange(Hero hero,
                                        Firearm firearm,
                                        int baseRange) {
        int range = baseRange;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            range = listener.modifyFirearmNoiseRange(hero, firearm, range);
        }

        // Noise range is clamped to be non-negative.
        return Math.max(0, range);
    }

    static int triggerFirearmSTRReq(Hero hero,
                                    Firearm firearm,
                                    int baseSTRReq) {
        int req = baseSTRReq;

        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            req = listener.modifyFirearmSTRReq(hero, firearm, req);
        }

        // Like max ammo, the strength requirement has a floor of 1.
        return Math.max(1, req);
    }

    static int triggerFirearmDR(Hero hero, int currentDR) {
        int dr = currentDR;

        // The firearm comes from the hero's equipped weapon, not from a parameter, and listeners
        // run only when that weapon is a Firearm. With any other weapon currentDR passes through
        // but is still clamped, so -2 becomes 0.
        if (hero.belongings.weapon() instanceof Firearm firearm) {
            for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
                dr = listener.modifyFirearmDR(hero, firearm, dr);
            }
        }

        return Math.max(0, dr);
    }

    static GameHooks.AimingColors triggerAimingColors(Hero hero,
                                                      Firearm firearm,
                                                      GameHooks.AimingColors baseColors) {
        if (hero == null || firearm == null) {
            return baseColors;
        }

        // The same baseColors object goes to every listener and is then returned, so edits from
        // earlier listeners are visible to later ones and end up in the caller's instance.
        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            listener.modifyAimingColors(hero, firearm, baseColors);
        }

        return baseColors;
    }

    static GameHooks.FirearmIndicatorState triggerFirearmIndicator(Hero hero,
                                                                   Firearm firearm) {
        // A new state is built on each call, so null inputs return default values instead of
        // throwing.
        GameHooks.FirearmIndicatorState state = new GameHooks.FirearmIndicatorState();
        if (hero == null || firearm == null) {
            return state;
        }

        for (FirearmHook listener : GameHooks.spriteFrameSnapshot(hero).firearmHooks) {
            listener.modifyFirearmIndicator(hero, firearm, state);
        }

        return state;
    }

    static boolean triggerBulletHitCell(Hero hero,
                                        Bullet bullet,
                                        int cell,
                                        Char target,
                                        Callback onComplete) {
        if (hero == null) {
            return false;
        }

        // Dispatch stops at the first listener that returns true, and later listeners are not
        // called; the method returns false when the hero is null or no listener returns true.
        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            if (listener.onBulletHitCell(hero, bullet, cell, target, onComplete)) {
                return true;
            }
        }

        return false;
    }

    static void triggerFirearmReloaded(Hero hero, Firearm firearm) {
        if (hero == null) {
            return;
        }

        // Every listener is told after the reload; a null hero skips all of them without error.
        for (FirearmHook listener : GameHooks.snapshot(hero).firearmHooks) {
            listener.onFirearmReloaded(hero, firearm);
        }
    }
}
