/*
 * Declares a pistol-type firearm that sets only its sprite and hit sound, leaving ammunition and
 * firing fields as Firearm sets them, with no strength requirement and a flat 2 to 10 melee range
 * at every level.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class MiaowMiaowGun extends Firearm{
    {
        image = ItemSpriteSheet.MOB_HOLDER;

        hitSound = "sounds/hit_crush.mp3";
        hitSoundPitch = 1.1f;

    }

    @Override
    public FirearmType getFirearmType() {
        return FirearmType.PISTOL;
    }

    @Override
    public int STRReq(int lvl) {
        return 0;
    }

    @Override
    public int min(int lvl) {
        return  2;
    }

    @Override
    public int max(int lvl) {
        return  10;
    }
}
