/*
 * Configures a six-round revolver as a pistol-type firearm, setting the inherited stat fields in
 * the constructor, overriding type, strength requirement, melee range and firing damage cap, and
 * removing the "allfire" action from the hero's list.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

import java.util.ArrayList;

public class Revolver extends Firearm{

    public Revolver(){
        super();
        image = Firearms32.REVOLVER;
        isFirearm32 = true;

        hitSound = "sounds/hit_crush.mp3";
        hitSoundPitch = 1.1f;

        //representative of the firearm itself
        ammunitionMax = 6;
        //for all the versions
        firemin = 4;
        fireMinGrowth = 1f;
        firemax = 12;
        fireMaxGrowth = 2f;
        firetime = 1f;
        spreadAngle = 30;
        minSpreadAngle = 20;
        maxSpreadAngle = 90;
        recoilAngle = 15;

        decaySpeed = 5;

        fireSound = "fpd/mp3/guns/pistol_heavy_shot.mp3";
        reloadSound = "fpd/mp3/guns/pistol_reload.mp3";
    }

    @Override
    public FirearmType getFirearmType() {
        return FirearmType.PISTOL;
    }

    @Override
    public int STRReq(int lvl) {
        return 11;
    }

    @Override
    public int min(int lvl) {
        return  2 + lvl*1;
    }

    @Override
    public int max(int lvl) {
        return  4 + lvl*2;
    }

    /**
     * The firing cap is 18 + 4×level, far above the melee range: at level 0 it is 18 while melee
     * tops out at 4; an addDamage bonus then scales it by a percentage and the result is rounded.
     */
    @Override
    public int maxFireDamage() {
        int lvl = level();
        int currentFireMax = 18 + lvl * 4;
        return Math.round(currentFireMax * (1f + (addDamage != null ? (float)addDamage.max() : 0f) * 0.01f));
    }

    /**
     * Edits the inherited list in place, so only this gun loses "allfire".
     */
    public ArrayList<String> actions(Hero hero){
        ArrayList<String> actions = super.actions(hero);
        actions.remove("allfire");
        return actions;
    }
}
