/*
 * Defines a ten-round rifle-type firearm purely through configuration: the constructor sets the
 * inherited firing, spread, recoil and sound fields, and the overrides give its type, strength
 * requirement, melee range and firing damage cap.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

public class HenryRifle extends Firearm{

    public HenryRifle(){
        super();
        image = Firearms32.LEVER_RIFLE;
        isFirearm32 = true;

        hitSound = "sounds/hit_crush.mp3";
        hitSoundPitch = 1.1f;

        //representative of the firearm itself
        ammunitionMax = 10;
        //for all the versions
        firemin = 5;
        fireMinGrowth = 1f;
        firemax = 9;
        fireMaxGrowth = 2f;
        firetime = 0.5f;
        spreadAngle = 38;
        minSpreadAngle = 15;
        maxSpreadAngle = 40;
        recoilAngle = 5;

        decaySpeed = 5;

        fireSound = "fpd/mp3/guns/pistol_heavy_shot.mp3";
        reloadSound = "fpd/mp3/guns/henry_rifle_reload.mp3";
    }

    @Override
    public FirearmType getFirearmType() {
        return FirearmType.RIFLE;
    }

    @Override
    public int STRReq(int lvl) {
        return 13;
    }

    @Override
    public int min(int lvl) {
        return  6 + lvl*2;
    }

    @Override
    public int max(int lvl) {
        return  8 + lvl*4;
    }

    /**
     * The cap is 15 plus 5 per level, multiplied by 1 + addDamage.max()/100 when addDamage exists;
     * level 2 with no addDamage gives 25.
     */
    @Override
    public int maxFireDamage() {
        int lvl = level();
        int currentFireMax = 15 + lvl * 5;
        return Math.round(currentFireMax * (1f + (addDamage != null ? (float)addDamage.max() : 0f) * 0.01f));
    }
}
