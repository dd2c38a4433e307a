/*
 * A sleeping NPC that opens a quest window with a fixed message when any character interacts with
 * it. The window lists one button per TALK_KEYS entry in order. Every button only flashes the
 * screen when clicked, and the fourth and fifth use a different text colour.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.NordenSprite;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.windows.WndQuest;
import com.watabou.noosa.Game;

public class Norden extends NPC {

    {
        spriteClass = NordenSprite.class;

        state = SLEEPING;
    }

    private static final String[] TALK_KEYS = {
            "talk_0", "talk_1", "talk_2", "talk_3", "talk_4", "talk_5"
    };

    @Override
    public boolean interact(Char c){
        sprite.turnTo( pos , c.pos );
        // The window is built through runOnRenderThread so that UI work happens on the render
        // thread, not during the interaction.
        Game.runOnRenderThread( () -> GameScene.show(
                new WndNorden( this,Messages.get( this, "message1")) ) );
        return true;
    }

    public class WndNorden extends WndQuest {

        private static final int BTN_HEIGHT = 16;

        public WndNorden(Norden norden, String msg) {
            super(norden, msg);

            for (int i = 0; i < TALK_KEYS.length; i++) {
                final int btnIdx = i;
                RedButton btn = new RedButton(Messages.get(Norden.class,
                        TALK_KEYS[i])) {
                    @Override
                    protected void onClick() {
                        GameScene.flash(0x80FFFFFF);
                    }
                };
                // Indices 3 and 4 are the fourth and fifth buttons, labelled by talk_3 and talk_4.
                if (btnIdx == 3 || btnIdx == 4) {
                    btn.textColor(0xFF8B0000);
                }
                body.addItem(btn, width, BTN_HEIGHT, LayoutAlign.STRETCH);
            }

            // relayout runs once, after all buttons are added, so the layout includes them.
            relayout();
        }
    }
}
