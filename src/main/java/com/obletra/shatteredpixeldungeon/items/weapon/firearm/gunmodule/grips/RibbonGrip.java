/*
 * Grip module for any firearm type except PISTOL. At index 4 of the firearm's module list, it
 * scales recoil to 55 percent at the cost of 3 extra points of strength requirement, and it shows
 * an animated glow.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;

public class RibbonGrip extends Grips implements FirearmHook {

    {
        image = Firearms.RIBBON_GRIP;
    }

    @Override
    public boolean isCompatibleWith(Firearm.FirearmType type) {
        return type != Firearm.FirearmType.PISTOL;
    }

    /**
     * One static glow object is shared by every RibbonGrip.
     */
    private static final ItemSprite.SequencedGlowing GLOWING =
            new ItemSprite.SequencedGlowing(0x808080) {
                @Override
                public void getColorForRatio(float ratio, float[] rgb) {
                    // Wrapping the milliseconds at one million keeps t below 3000, so float
                    // precision stays usable. The ratio shifts the sine phase by ratio times 1.5.
                    float t = (System.currentTimeMillis() % 1_000_000L) * 0.003f;
                    float s = (float) (Math.sin(t - ratio * 1.5f) + 1.0) / 2f;

                    // With s between 0 and 1, red runs from 0.65 up to 1.0, green from 0.65 down
                    // to 0.40, and blue from 0.65 up to 0.70.
                    rgb[0] = 0.65f + s * 0.35f;
                    rgb[1] = 0.65f - s * 0.25f;
                    rgb[2] = 0.65f + s * 0.05f;
                }
            };

    @Override
    public ItemSprite.Glowing glowing() {
        return GLOWING;
    }

    @Override
    public float modifyFirearmRecoilAngle(Hero hero, Firearm firearm, float angle) {
        // A recoil of 20 becomes 11; at any other index, the angle is left unchanged.
        return firearm.modules.get(4) == this ? angle * 0.55f: angle;
    }

    @Override
    public int modifyFirearmSTRReq(Hero hero, Firearm firearm, int strReq) {
        if (firearm.modules.get(4) == this)
            return strReq + 3;
        return strReq;
    }
}
