/*
 * Rika is an NPC whose interaction opens a quest-style dialog on the render thread with the
 * "message1" text and a single button beneath it that flashes the game scene white. interact
 * always returns true, and the dialog is an inner class, so it can only be built through a Rika
 * instance.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.RikaSprite;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.windows.WndQuest;
import com.watabou.noosa.Game;

public class Rika extends NPC {
    {
        spriteClass = RikaSprite.class;
    }

    @Override
    public boolean interact(Char c){
        // The window is built and shown inside the lambda, so both run on the render thread rather
        // than on the caller's thread.
        Game.runOnRenderThread(() -> GameScene.show(new Rika.WndRika(this, Messages.get(this, "message1" ))));
        return true;
    }

    public class WndRika extends WndQuest {
        private static final int BTN_HEIGHT	= 16;

        public WndRika( Rika rika, String msg){
            super(rika, msg);

            RedButton btnTalk0 = new RedButton( Messages.get(Rika.class, "talk_0") ) {
                @Override
                protected void onClick() {
                    // The colour packs alpha 0x80 with full white, so the flash is
                    // half-transparent white.
                    GameScene.flash(0x80FFFFFF);
                }
            };
            body.addItem(btnTalk0, width, BTN_HEIGHT, LayoutAlign.STRETCH);

            // relayout runs after the button is added so the window is sized to include it.
            relayout();
        }

    }

}
