/*
 * Gravity variant of the magnetic wand: its GRAVITY kind makes the one-charge wave and melee hits
 * pull characters inward instead of pushing them.
 */
package com.obletra.shatteredpixeldungeon.items.wands.newwands;

import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.MagneticField;
import com.obletra.shatteredpixeldungeon.effects.MagneticFieldModel;

public class WandOfGravity extends MagneticWand {

    {
        image = 54;
    }

    @Override
    public MagneticFieldModel.Kind kind() {
        return MagneticFieldModel.Kind.GRAVITY;
    }

    @Override
    protected Class<? extends MagneticField> fieldClass() {
        // Blob type seeded at the target when a zap releases more than one charge.
        return MagneticField.Gravity.class;
    }
}
