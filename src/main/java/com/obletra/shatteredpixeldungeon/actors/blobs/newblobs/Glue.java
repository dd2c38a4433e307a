/*
 * Non-spreading glue puddle whose turn first runs the base update, then scans its bounding area.
 * Cells on embers or under fire lose their glue, and any non-immune char on a remaining glue cell
 * gets a StickyBuff and is told it is in glue. Fire is read from the level's Fire blob through
 * isCellBurning.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs.newblobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.NonSpreadingBlob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StickyBuff;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.GlueBubbleParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.GluePuddleParticle;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

public class Glue extends NonSpreadingBlob {

    public static final Emitter.Factory GLUE_FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            // Random.Int(4) yields 0 to 3, so on average one particle in four is a bubble and the
            // rest are puddles.
            if (Random.Int(4) == 0) {
                ((GlueBubbleParticle) emitter.recycle(GlueBubbleParticle.class)).reset(x, y);
            } else {
                ((GluePuddleParticle) emitter.recycle(GluePuddleParticle.class)).reset(x, y);
            }
        }

        @Override
        public boolean lightMode() {
            // False keeps normal blending instead of the additive light mode.
            return false;
        }
    };

    @Override
    protected void evolve() {
        super.evolve();

        for (int i = area.left; i < area.right; i++) {
            for (int j = area.top; j < area.bottom; j++) {
                int cell = i + j * Dungeon.level.width();
                if (cur[cell] > 0) {
                    // A cell with embers or with fire loses its glue at once, and a char
                    // standing there is not made sticky this turn.
                    if (Dungeon.level.map[cell] == Terrain.EMBERS || isCellBurning(cell)) {
                        clear(cell);
                    } else {
                        // Only a char standing on the glue cell itself is affected; findChar gives
                        // null for an empty cell.
                        Char ch = Actor.findChar(cell);
                        if (ch != null && !ch.isImmune(getClass())) {
                            // Buff.affect returns an existing StickyBuff if there is one, so a
                            // char staying in glue gets onInGlue each turn on the same buff.
                            StickyBuff sticky = Buff.affect(ch, StickyBuff.class);
                            sticky.onInGlue();
                        }
                    }
                }
            }
        }
    }

    private boolean isCellBurning(int cell) {
        Blob fire = Dungeon.level.blobs.get(Fire.class);
        // No Fire blob or no fire array means not burning; any positive fire amount at the cell
        // counts.
        return fire != null && fire.cur != null && fire.cur[cell] > 0;
    }

    @Override
    public void use(BlobEmitter emitter) {
        super.use(emitter);
        // Particles spawn only in the central part of each tile, leaving a 0.1 margin on every
        // side.
        emitter.bound.set(0.1f, 0.1f, 0.9f, 0.9f);
        emitter.pour( GLUE_FACTORY, 0.35f );
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }
}
