/*
 * Sets up the Treant mob's animations from 16×16 frames in row 4 of the forest mob sheet, then
 * starts idling.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

public class TreantSprite extends MobSprite {

    public TreantSprite() {
        super();

        texture( "fpd/png/forest_mobs.png" );

        // 16x16 sprites
        TextureFilm frames = new TextureFilm( texture, 16, 16 );

        // Frame index is row·16+column, so the sheet has 16 frames per row; row 4 uses indices 64
        // to 78.
        int row = 4; // Treant sprite in row 4

        idle = new Animation( 2, true );
        idle.frames( frames, row * 16 + 0, row * 16 + 0, row * 16 + 0, row * 16 + 1 );

        run = new Animation( 10, true );
        run.frames( frames, row * 16 + 6, row * 16 + 7, row * 16 + 8, row * 16 + 9, row * 16 + 10 );

        attack = new Animation( 15, false );
        // Ends on frame 0, so the attack finishes on the idle pose; zap reuses the same frames.
        attack.frames( frames, row * 16 + 2, row * 16 + 3, row * 16 + 4, row * 16 + 5, row * 16 + 0 );

        zap = new Animation( 12, false );
        zap.frames( frames, row * 16 + 2, row * 16 + 3, row * 16 + 4, row * 16 + 5, row * 16 + 0 );

        die = new Animation( 10, false );
        die.frames( frames, row * 16 + 11, row * 16 + 12, row * 16 + 13, row * 16 + 14 );

        play( idle );
    }
}
