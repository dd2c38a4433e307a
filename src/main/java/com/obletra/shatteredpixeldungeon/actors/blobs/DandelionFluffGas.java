/*
 * A gas that does not spread and gives the Parasite buff to a hero standing in any cell it covers,
 * then runs the base update. Its seed raises a cell up to the given amount instead of adding to
 * it, so seeding the same cell again never stacks. On display it sets a centred emitter bound and
 * pours a custom factory that layers one carpet particle under several fluff particles.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Parasite;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.DandelionFluffParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.FluffCarpetParticle;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

/**
 * 蒲公英茸毛气体：英雄处于其中且尚无寄生效果时，为其附加寄生效果。
 */
public class DandelionFluffGas extends NonSpreadingBlob {
    /**
     * Each emit creates one carpet particle and two fluff particles, offset diagonally by (-2.8,
     * -2.2) and (+2.8, +2.2). With a 1 in 2 chance it adds a third fluff particle at the centre,
     * so each emit makes 3 or 4 particles.
     */
    public static final Emitter.Factory FLUFF_GAS_FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            ((FluffCarpetParticle) emitter.recycle(FluffCarpetParticle.class)).reset(x, y);
            ((DandelionFluffParticle) emitter.recycle(DandelionFluffParticle.class)).resetInCell(x - 2.8f, y - 2.2f);
            ((DandelionFluffParticle) emitter.recycle(DandelionFluffParticle.class)).resetInCell(x + 2.8f, y + 2.2f);
            if (Random.Int(2) == 0) {
                ((DandelionFluffParticle) emitter.recycle(DandelionFluffParticle.class)).resetInCell(x, y);
            }
        }

        @Override
        public boolean lightMode() {
            // Returning false keeps normal blending for these particles instead of light mode.
            return false;
        }
    };

    @Override
    protected void evolve() {
        // The buff is applied from the cell values as they stand before super.evolve runs at the
        // end of this method.
        for (int i = area.left; i < area.right; i++) {
            for (int j = area.top; j < area.bottom; j++) {
                int cell = i + j * Dungeon.level.width();
                if (cur[cell] > 0) {
                    Char ch = Actor.findChar(cell);
                    // Only the hero is affected, and only when it has no Parasite yet, so an
                    // existing Parasite is neither applied again nor refreshed.
                    if (ch != null && ch instanceof Hero
                            && ch.buff(Parasite.class) == null) {
                        Buff.affect(ch, Parasite.class);
                    }
                }
            }
        }
        super.evolve();
    }

    /**
     * 只把种子格补足到给定量，不做叠加。
     */
    @Override
    public void seed(Level level, int cell, int amount) {
        // Creates the arrays, sized to the level, if this blob is seeded before they exist.
        if (cur == null) cur = new int[level.length()];
        if (off == null) off = new int[cur.length];
        // For example, cur 3 and amount 5 add 2 to the cell and to volume. With cur 7 and amount
        // 5, toAdd is -2 and nothing changes.
        int toAdd = amount - cur[cell];
        if (toAdd > 0) {
            cur[cell] += toAdd;
            volume += toAdd;
        }
        // The area grows to include the cell even when nothing was added.
        area.union(cell % level.width(), cell / level.width());
    }

    @Override
    public void use(BlobEmitter emitter) {
        super.use(emitter);
        emitter.bound.set(0.5f, 0.5f, 0.5f, 0.5f);
        // The pour rate of 0.4 is passed to emitter.pour with the fluff factory defined above.
        emitter.pour(FLUFF_GAS_FACTORY, 0.4f);
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }
}
