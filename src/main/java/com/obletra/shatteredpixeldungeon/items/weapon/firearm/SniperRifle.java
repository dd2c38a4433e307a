package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;

import java.util.ArrayList;

/**
 * Sniper Rifle: Slow fire, high damage
 */
public class SniperRifle extends Firearm {
    
    {
        image = Firearms32.SNIPER_RIFLE;
        isFirearm32 = true;
        
        // Hit sound (fallback)
        hitSound = "sounds/hit_crush.mp3"; 
        hitSoundPitch = 1.1f;
        
        ammunitionMax = 10;
        
        // Slow but powerful shot
        firemin = 15;
        fireMinGrowth = 4f;
        firemax = 29;
        fireMaxGrowth = 5f;
        firetime = 1.0f;
        
        // Tight spread but with recoil buildup
        spreadAngle = 20f;      // narrow cone at rest
        minSpreadAngle = 15f;  
        maxSpreadAngle = 120f;  // spread grows when firing continuously
        recoilAngle = 60.0f;    // recoil per shot
        decaySpeed = 20f;       // recoil decay speed
        
        fireSound = "fpd/mp3/guns/sniper_shot.mp3";
        reloadSound = "fpd/mp3/guns/rifle_reload.mp3";
    }
    
    @Override
    public FirearmType getFirearmType() {
        return FirearmType.SNIPER;
    }
    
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
        int currentFireMax = 30 + lvl * 10;
        int enchBonus = addDamage != null ? addDamage.max() : 0;
        return Math.round(currentFireMax * (1f + enchBonus * 0.01f));
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        // Remove ALL FIRE option for sniper rifle (single shot only)
        actions.remove("allfire");
        return actions;
    }

}
