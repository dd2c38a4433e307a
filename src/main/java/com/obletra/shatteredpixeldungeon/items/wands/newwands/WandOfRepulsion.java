/*
 * Repulsion variant of the magnetic wand: its REPULSE kind makes the one-charge wave push
 * characters away from the impact cell, and melee hits push away from the attacker.
 */
package com.obletra.shatteredpixeldungeon.items.wands.newwands;

import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.MagneticField;
import com.obletra.shatteredpixeldungeon.effects.MagneticFieldModel;

public class WandOfRepulsion extends MagneticWand {

    {
        image = 55;
    }

    @Override
    public MagneticFieldModel.Kind kind() {
        return MagneticFieldModel.Kind.REPULSE;
    }

    @Override
    protected Class<? extends MagneticField> fieldClass() {
        // Field blob seeded when the zap spends more than one charge.
        return MagneticField.Repulse.class;
    }
}
