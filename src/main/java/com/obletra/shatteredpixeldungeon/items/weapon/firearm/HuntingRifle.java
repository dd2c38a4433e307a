/*
 * Configures a three-round sniper-type firearm with a long fire time and heavy recoil, overriding
 * type, strength requirement, melee range and firing damage cap, and strips the "allfire" action
 * so only single shots are offered.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

import java.util.ArrayList;

public class HuntingRifle extends Firearm{

    public HuntingRifle(){
        super();

        image = Firearms32.SHOTGUN;
        isFirearm32 = true;

        hitSound = "sounds/hit_crush.mp3";
        hitSoundPitch = 1.1f;

        //representative of the firearm itself
        ammunitionMax = 3;
        //for all the versions
        firemin = 14;
        fireMinGrowth = 3f;
        firemax = 28;
        fireMaxGrowth = 5f;
        firetime = 1.5f;
        spreadAngle = 25;
        minSpreadAngle = 15;
        maxSpreadAngle = 120;
        recoilAngle = 90;

        decaySpeed = 10;

        fireSound = "fpd/mp3/guns/hunting_rifle_shot.mp3";
        reloadSound = "fpd/mp3/guns/hunting_rifle_reload.mp3";
    }

    @Override
    public FirearmType getFirearmType() {
        return FirearmType.SNIPER;
    }

    @Override
    public int STRReq(int lvl) {
        return 14;
    }

    /**
     * Melee damage runs from 6 + 2×level to 8 + 4×level, so level 2 gives 10 to 16.
     */
    @Override
    public int min(int lvl) {
        return  6 + lvl*2;
    }

    @Override
    public int max(int lvl) {
        return  8 + lvl*4;
    }
    /*
        仅支持单发
     */

    @Override
    public int maxFireDamage() {
        // At level 1 the cap is 20 + 6 = 26 before the addDamage percentage is applied and the
        // result rounded.
        int lvl = level();
        int currentFireMax = 20 + lvl * 6;
        return Math.round(currentFireMax * (1f + (addDamage != null ? (float)addDamage.max() : 0f) * 0.01f));
    }
    public ArrayList<String> actions(Hero hero){
        ArrayList<String> actions = super.actions(hero);
        actions.remove("allfire");
        return actions;
    }
}
