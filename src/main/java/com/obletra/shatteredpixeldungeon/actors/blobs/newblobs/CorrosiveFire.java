/*
 * Blob whose evolve only calls the base Blob update, so its spread and fade come from there; it
 * adds its own particles and tile description.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs.newblobs;

import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class CorrosiveFire extends Blob {

    @Override
    protected void evolve() {
        super.evolve();
    }

    @Override
    public void use( BlobEmitter emitter ) {
        super.use(emitter);
        // The second argument of pour is the emit interval, so flames at 0.03 appear far more
        // often than specks at 0.4.
        emitter.pour( Speck.factory( 120 ), 0.4f );
        emitter.pour( FlameParticle.FACTORY, 0.03f );
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }
}
