/*
 * A plant whose activation only plays a six-speck burst on its cell when the hero can see that
 * cell; the triggering character is left unaffected.
 */
package com.obletra.shatteredpixeldungeon.plants;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;

public class CrystalFlower extends Plant {
    
    {
        image = 16;
    }
    
    @Override
    public void activate( Char ch ) {
        // The level check comes first, so heroFOV is never read without a level.
        if (Dungeon.level != null && Dungeon.level.heroFOV[pos]) {
            CellEmitter.get(pos).burst(Speck.factory(2), 6);
        }
    }
    
}
