/*
 * Configures an automatic rifle-type firearm: the instance initializer fills the inherited
 * ammunition, firing, spread, recoil, decay and sound fields, and the overrides fix its type,
 * melee damage range, strength requirement, firing damage cap and the fire and reload styles
 * returned to Firearm.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

public class ChapuRifle extends Firearm {

    {
        image = Firearms32.CHAPATI_RIFLE;
        isFirearm32 = true;

        hitSound = "sounds/hit_crush.mp3";
        hitSoundPitch = 1.1f;

        //representative of the firearm itself
        ammunitionMax = 25;
        //for all the versions
        firemin = 7;
        fireMinGrowth = 2f;
        firemax = 11;
        fireMaxGrowth = 2f;
        firetime = 0.5f;
        spreadAngle = 30;
        minSpreadAngle = 20;
        maxSpreadAngle = 60;
        recoilAngle = 4;

        decaySpeed = 10;

        fireSound = "fpd/mp3/guns/pistol_heavy_shot.mp3";
        reloadSound = "fpd/mp3/guns/rifle_reload.mp3";
    }

    @Override
    public FirearmType getFirearmType() {
        return FirearmType.RIFLE;
    }

    @Override
    public boolean supportAuto() {
        return true;
    }

    /*
        an AK47 made of chapati
     */


    @Override
    public int STRReq(int lvl) {
        return 16;
    }

    /**
     * Melee damage grows by 3 per level at both ends, so level 3 gives 15 to 21; the strength
     * requirement above ignores the level.
     */
    @Override
    public int min(int lvl) {
        return  6 + lvl*3;
    }

    @Override
    public int max(int lvl) {
        return  12 + lvl*3;
    }

    /**
     * The cap is 15 plus 6 per level, raised by addDamage.max() as a percentage when addDamage is
     * present; level 2 with a max of 10 gives round(27 × 1.10) = 30.
     */
    @Override
    public int maxFireDamage() {
        int lvl = level();
        int currentFireMax = 15 + lvl * 6;
        return Math.round(currentFireMax * (1f + (addDamage != null ? (float)addDamage.max() : 0f) * 0.01f));
    }



    @Override
    public GunFireStyle fireStyle() {
        return GunFireStyle.autoRifle();
    }

    @Override
    public ReloadStyle reloadStyle() {
        return ReloadStyle.magazine();
    }
}
