/*
 * Configures a 30-round pistol-type submachine gun: the instance initializer fills the inherited
 * stat fields, supportAuto turns on automatic fire, and the SMG fire style and magazine reload
 * style are returned to Firearm.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

public class LightSMG extends Firearm {

    {
        image = Firearms32.LIGHT_SMG;
        isFirearm32 = true;

        hitSound = "sounds/hit_crush.mp3";
        hitSoundPitch = 1.1f;

        //representative of the firearm itself
        ammunitionMax = 30;
        //for all the versions
        firemin = 1;
        fireMinGrowth = 0.5f;
        firemax = 4;
        fireMaxGrowth = 1f;
        firetime = 0.33f;
        spreadAngle = 60;
        minSpreadAngle = 40;
        maxSpreadAngle = 135;
        recoilAngle = 5;

        decaySpeed = 5;

        fireSound = "fpd/mp3/guns/pistol_light_shot.mp3";
        reloadSound = "fpd/mp3/guns/pistol_reload.mp3";
    }

    @Override
    public FirearmType getFirearmType() {
        return FirearmType.PISTOL;
    }

    @Override
    public boolean supportAuto() {
        return true;
    }

    @Override
    public int STRReq(int lvl) {
        return 11;
    }

    /**
     * Melee damage is 2 + level up to 5 + 2×level, so level 2 gives 4 to 9.
     */
    @Override
    public int min(int lvl) {
        return  2 + lvl*1;
    }

    @Override
    public int max(int lvl) {
        return  5 + lvl*2;
    }

    /**
     * The cap is 9 + 3×level scaled by the addDamage percentage; level 3 with addDamage.max() of
     * 20 gives round(18 × 1.2) = 22.
     */
    @Override
    public int maxFireDamage() {
        int lvl = level();
        int currentFireMax = 9 + lvl * 3;
        return Math.round(currentFireMax * (1f + (addDamage != null ? (float)addDamage.max() : 0f) * 0.01f));
    }

    @Override
    public GunFireStyle fireStyle() {
        return GunFireStyle.smg();
    }

    @Override
    public ReloadStyle reloadStyle() {
        return ReloadStyle.magazine();
    }
}
