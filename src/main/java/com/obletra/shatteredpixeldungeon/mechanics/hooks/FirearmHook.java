/*
 * Hook points for a hero's firearm: sound, muzzle flash, fire and reload styles, ammo, speed,
 * damage, spread, recoil, noise, strength requirement, aiming colours, the indicator and bullet
 * impacts. Value modifiers return what they receive and boolean callbacks answer false by default.
 * The aiming and indicator callbacks return nothing and instead work on the object they are given.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.watabou.utils.Callback;

public interface FirearmHook extends GameHook {

    default String modifyFirearmSound(Hero hero, Firearm firearm, String currentSound) {
        return currentSound;
    }

    default void onFirearmMuzzleFlash(Hero hero, Firearm firearm) {}

    default GunFireStyle modifyFirearmFireStyle(Hero hero, Firearm firearm, GunFireStyle style) {
        return style;
    }

    default ReloadStyle modifyFirearmReloadStyle(Hero hero, Firearm firearm, ReloadStyle style) {
        return style;
    }

    /**
     * The default answer of false leaves reloading to the firearm's own logic.
     */
    default boolean onFirearmReload(Hero hero, Firearm firearm) {
        return false;
    }

    default int modifyFirearmMaxAmmo(Hero hero, Firearm firearm, int currentMaxAmmo) {
        return currentMaxAmmo;
    }

    default float modifyFirearmFiringSpeed(Hero hero, Firearm firearm, float currentSpeed) {
        return currentSpeed;
    }

    default int modifyFirearmBulletDamage(Hero hero, Firearm firearm, int currentDamage) {
        return currentDamage;
    }

    /**
     * The image and trail values are plain ints passed through unchanged by default.
     */
    default int modifyFirearmBulletImage(Hero hero, Firearm firearm, int currentImage) {
        return currentImage;
    }

    default int modifyFirearmBulletTrail(Hero hero, Firearm firearm, int currentTrailType) {
        return currentTrailType;
    }

    default int modifyFirearmMeleeDamage(Hero hero, Firearm firearm, int currentMeleeDamage) {
        return currentMeleeDamage;
    }

    /**
     * The spread angle has separate hooks for its current value, its minimum and its maximum, so
     * each can be adjusted on its own.
     */
    default float modifyFirearmSpreadAngle(Hero hero, Firearm firearm, float currentAngle) {
        return currentAngle;
    }

    default float modifyFirearmMinSpreadAngle(Hero hero, Firearm firearm, float currentMinAngle) {
        return currentMinAngle;
    }

    default float modifyFirearmMaxSpreadAngle(Hero hero, Firearm firearm, float currentMaxAngle) {
        return currentMaxAngle;
    }

    default float modifyFirearmReloadSpeed(Hero hero, Firearm firearm, float currentReloadSpeed) {
        return currentReloadSpeed;
    }

    default float modifyFirearmRecoilAngle(Hero hero, Firearm firearm, float currentRecoilAngle) {
        return currentRecoilAngle;
    }

    default float modifyFirearmDecaySpeed(Hero hero, Firearm firearm, float currentDecaySpeed) {
        return currentDecaySpeed;
    }

    default float modifyFirearmMovePenalty(Hero hero, Firearm firearm, float currentPenalty) {
        return currentPenalty;
    }

    default int modifyFirearmNoiseRange(Hero hero, Firearm firearm, int currentRange) {
        return currentRange;
    }

    default int modifyFirearmSTRReq(Hero hero, Firearm firearm, int currentSTRReq) {
        return currentSTRReq;
    }

    default int modifyFirearmDR(Hero hero, Firearm firearm, int currentDR) {
        return currentDR;
    }

    /**
     * Returns nothing, so any change must be made on the colors object that is passed in.
     */
    default void modifyAimingColors(Hero hero, Firearm firearm, GameHooks.AimingColors colors) {}

    /**
     * Like the aiming colors, the indicator state is changed in place rather than returned.
     */
    default void modifyFirearmIndicator(Hero hero, Firearm firearm, GameHooks.FirearmIndicatorState state) {}

    /**
     * Receives the completion callback alongside the hit cell and target. By default it returns
     * false and does nothing with the callback.
     */
    default boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char target, Callback onComplete) {
        return false;
    }

    /**
     * A notification with no result that fires once a reload has finished, unlike onFirearmReload,
     * which returns a boolean.
     */
    default void onFirearmReloaded(Hero hero, Firearm firearm) {}
}
