/*
 * Ice-element storm that each turn damages every non-immune char on a storm cell, then spreads
 * twice by running the base evolve two times with the buffers swapped in between. getElement tags
 * it as ice for the Elements interface.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs.newblobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class IcebreakingStorm extends Blob implements Elements {

    @Override
    public String getElement() {
        return "ICE_ELEMENT";
    }

    @Override
    protected void evolve() {
        // Damage grows by 1 every 5 depths and with the local concentration, up to a depth-based cap.
        int baseDamage = 3 + Dungeon.depth / 5;
        // Here i walks rows and j walks columns, so the cell is j + i * width.
        for (int i = area.top; i < area.bottom; i++) {
            for (int j = area.left; j < area.right; j++) {
                int cell = j + i * Dungeon.level.width();
                if (cur[cell] > 0) {
                    Char ch = Actor.findChar(cell);
                    if (ch != null && !ch.isImmune( getClass() )) {
                        // Example at depth 12: the base is 3 + 2 = 5, a cell value of 40 adds 8
                        // for 13, and the cap is 10 + 2 = 12.
                        int damage = baseDamage + cur[cell] / 5;
                        int maxDamage = 10 + Dungeon.depth / 5;
                        if(damage > maxDamage){
                            damage = maxDamage;
                        }
                        ch.damage( damage, this );
                    }
                }
            }
        }

        super.evolve();

        //Spread a second time this turn
        int[] tmp = off;
        // The swap feeds the first pass's output in as the next input, and zeroing volume lets the
        // second pass re-sum it instead of adding to the first total.
        off = cur;
        cur = tmp;
        volume = 0;
        super.evolve();
    }

    @Override
    public void use( BlobEmitter emitter ) {
        super.use(emitter);
        emitter.pour( Speck.factory( 119 ), 0.6f );
        emitter.pour( Speck.factory( 121 ), 0.4f );
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }
}
