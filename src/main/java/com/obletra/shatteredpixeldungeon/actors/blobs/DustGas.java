/*
 * A gas paired with an EivDustGasFx visual. While volume is positive, the effect is attached, and
 * attached again if the old one is no longer visually alive. When an update leaves no volume, the
 * effect is ended and dropped. A static query tells whether a position currently holds dust gas.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivDustGasFx;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class DustGas extends Blob {

    /**
     * Transient, so it is not saved. After a load, use() or the next evolve attaches a new effect.
     */
    private transient EivDustGasFx activeFx;

    /**
     * Returns false when there is no level, the position is out of range, there is no DustGas
     * blob, the blob is empty, or cur is null or too short.
     */
    public static boolean isInDustGas(int pos) {
        if (Dungeon.level == null || pos < 0 || pos >= Dungeon.level.length()) return false;
        Blob dust = Dungeon.level.blobs.get(DustGas.class);
        return dust != null && dust.volume > 0 && dust.cur != null && pos < dust.cur.length && dust.cur[pos] > 0;
    }

    private void ensureFx() {
        // Nothing is attached when libGDX has no files module yet (Gdx.files is null) or the gas
        // is empty.
        if (Gdx.files == null || volume <= 0) return;
        if (activeFx == null || !activeFx.isVisualAlive()) {
            activeFx = EivDustGasFx.attachToBlob(this);
        }
    }

    @Override
    protected void evolve() {
        super.evolve();
        if (volume > 0) {
            ensureFx();
        } else if (activeFx != null) {
            activeFx.end();
            activeFx = null;
        }
    }

    @Override
    public void use(BlobEmitter emitter) {
        super.use(emitter);
        if (volume > 0) {
            ensureFx();
        }
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }
}
