/*
 * A scroll-type item that acts as the danmaku pact contract. Reading it shows an info window whose
 * signed or unsigned text depends on whether the reader has a DanmakuPactBuff. While the hero has
 * that buff, two extra actions appear, one opening the pact window for that buff and one opening
 * the deck window. It always reports itself as identified and has a fixed value.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuText;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.WndDanmakuContractInfo;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.WndDanmakuDeck;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.WndDanmakuPact;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.noosa.TextureFilm;

import java.util.ArrayList;

public class DanmakuContract extends Scroll implements CustomItemTexture {

    public static final String AC_PACT   = "PACT";
    public static final String AC_JOURNAL = "JOURNAL";

    /**
     * The fixed rune and image 0 make every copy look the same, and marking level and curse as
     * known avoids any unknown state.
     */
    public DanmakuContract() {
        rune = "DANMAKU";
        image = 0;
        levelKnown = true;
        cursedKnown = true;
    }

    @Override
    public boolean isIdentified() {
        return true;
    }

    @Override
    public String name() { return Messages.get(this, "name"); }

    @Override
    public void doRead() {
        DanmakuPactBuff buff = curUser.buff(DanmakuPactBuff.class);
        // The signed state is simply whether the buff is present; the buff's contents are not
        // checked.
        String sigKey = (buff != null) ? "signed" : "unsigned";
        GameScene.show(new WndDanmakuContractInfo(desc(), DanmakuText.get(sigKey)));
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        // Without the buff, the hero sees only the normal scroll actions.
        if (hero.buff(DanmakuPactBuff.class) != null) {
            actions.add(AC_PACT);
            actions.add(AC_JOURNAL);
        }
        return actions;
    }

    @Override
    public void execute(Hero hero, String action) {
        if (action.equals(AC_PACT)) {
            DanmakuPactBuff buff = hero.buff(DanmakuPactBuff.class);
            // The buff is looked up again here, so if it is gone when the action runs, nothing
            // opens.
            if (buff != null) GameScene.show(new WndDanmakuPact(buff));
        } else if (action.equals(AC_JOURNAL)) {
            if (hero.buff(DanmakuPactBuff.class) != null) GameScene.show(new WndDanmakuDeck());
        } else {
            // Any other action, reading included, goes to the normal scroll handling.
            super.execute(hero, action);
        }
    }

    @Override
    public int value() {
        // A flat value that does not depend on level or state.
        return 100;
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/basic_danmaku_projectiles.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return DanmakuSpriteSheet.film;
    }
}
