/*
 * Defines a rapid-fire rifle whose initializer sets its sprite, sounds, twenty-round magazine,
 * fire damage with per-level growth, quarter-length fire time and a spread that widens with each
 * shot and recovers over time. The overrides mark it as a RIFLE with automatic fire, a 17 strength
 * requirement, an auto-rifle fire style and a magazine reload.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

/**
 * Weiß Rifle: Fast fire, moderate damage
 */
public class WeissRifle extends Firearm {
    
    {
        image = Firearms32.WEISS_RIFLE;
        isFirearm32 = true;
    hitSound = "sounds/hit_crush.mp3";
        hitSoundPitch = 1.1f;
        ammunitionMax = 20;
        firemin = 4;
        fireMinGrowth = 1f;
        firemax = 7;
        fireMaxGrowth = 1.5f;
        firetime = 0.25f;
        spreadAngle = 30f;      
        minSpreadAngle = 20f;  
        maxSpreadAngle = 60f;  // spread limit
        recoilAngle = 5.0f;    // widened spread per shot
        decaySpeed = 12f;       // spread recovery
        fireSound = "fpd/mp3/guns/pistol_heavy_shot.mp3";
        reloadSound = "fpd/mp3/guns/weiss_rifle_reload.mp3";
    }
    
    @Override
    public FirearmType getFirearmType() {
        return FirearmType.RIFLE;
    }

    @Override
    public boolean supportAuto() { return true; }
    
    @Override
    public int STRReq(int lvl) {
        return 17;
    }
    
    @Override
    public int min(int lvl) {
        return 5 + lvl * 2;
    }
    
    @Override
    public int max(int lvl) {
        return 7 + lvl * 5;
    }

    @Override
    public int maxFireDamage() {
        int lvl = level();
        // The displayed cap grows by 5 per level and is then scaled by the loaded bullet's max as
        // a percent bonus; e.g. level 2 with a bullet whose max is 8 gives 19 * 1.08 = 20.52,
        // rounded to 21.
        int currentFireMax = 9 + lvl * 5;
        int enchBonus = addDamage != null ? addDamage.max() : 0;
        return Math.round(currentFireMax * (1f + enchBonus * 0.01f));
    }
    @Override
    public GunFireStyle fireStyle() { return GunFireStyle.autoRifle(); }

    @Override
    public ReloadStyle reloadStyle() { return ReloadStyle.magazine(); }

}
