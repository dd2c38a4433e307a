/*
 * Sets up a six-round pistol-type firearm whose constructor fills the inherited stat fields and
 * then installs a ChromaDice module in modules slot 5; the overrides fix its type, damage ranges,
 * strength requirement and firing damage cap, and drop the "allfire" action from the hero's menu.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.ChromaDice;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

import java.util.ArrayList;

public class DoubleDiceGun extends Firearm{

    @Override
    public FirearmType getFirearmType() {
        return FirearmType.PISTOL;
    }
    public DoubleDiceGun(){
        super();
        image= Firearms.DOUBLE_DICE_GUN;
        isFirearm32 = false;

        hitSound = "sounds/hit_crush.mp3";
        hitSoundPitch = 1.1f;

        //representative of the firearm itself
        ammunitionMax = 6;
        //for all the versions
        firemin = 8;
        fireMinGrowth = 3f;
        firemax = 20;
        fireMaxGrowth = 4f;
        firetime = 1.f;
        spreadAngle = 22;
        minSpreadAngle = 12;
        maxSpreadAngle = 60;
        recoilAngle = 10;

        decaySpeed = 8;

        fireSound = "fpd/mp3/guns/pistol_heavy_shot.mp3";
        reloadSound = "fpd/mp3/guns/pistol_reload.mp3";

        // Runs after super(), so it relies on the superclass having already created modules with
        // an index 5; parentFirearm is set before the module is stored, so the slot never holds a
        // module without its owner.
        ChromaDice dice = new ChromaDice();
        dice.parentFirearm = this;
        modules.set(5, dice);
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
     * The cap is 20 plus 5 per level, scaled by the addDamage percentage; level 1 with no
     * addDamage gives 25.
     */
    @Override
    public int maxFireDamage() {
        int lvl = level();
        int currentFireMax = 20 + lvl * 5;
        return Math.round(currentFireMax * (1f + (addDamage != null ? (float)addDamage.max() : 0f) * 0.01f));
    }

    /**
     * The inherited list is edited in place; if the superclass did not add "allfire", remove does
     * nothing.
     */
    public ArrayList<String> actions(Hero hero){
        ArrayList<String> actions = super.actions(hero);
        actions.remove("allfire");
        return actions;
    }
}
