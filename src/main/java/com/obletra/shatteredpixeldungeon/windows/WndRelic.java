/*
 * Shows one relic's title and description in one of two modes. With obtained set, it adds a header
 * and an OK button that only closes the window. Otherwise an active relic gets a use button, and a
 * relic that is neither gets no button at all. Using the relic closes this window, the relic list
 * and the bag before the effect runs, then records the use in the catalog.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;

public class WndRelic extends SafeWindow {

    private static final int WIDTH_P = 120;
    private static final int WIDTH_L = 144;
    private static final int GAP = 2;
    private static final int BTN_H = 18;

    private final Relic relic;
    private final boolean obtained;
    private int winWidth;

    public WndRelic(final Relic relic, boolean obtained) {
        this.relic = relic;
        this.obtained = obtained;
        // The width is chosen here so that the title and buttons built in buildBody all stretch
        // across the same span.
        this.winWidth = PixelScene.landscape() ? WIDTH_L : WIDTH_P;

        int maxHeight = maxScreenHeight(16);
        initLayout(winWidth, maxHeight);
    }

    @Override
    protected void buildBody(VBox root) {
        root.gap(GAP * 2);

        if (obtained) {
            RenderedTextBlock head = PixelScene.renderTextBlock(
                    Messages.get(WndRelic.class, "obtained"), 6);
            head.hardlight(TITLE_COLOR);
            root.addItem(head, LayoutAlign.CENTER);
        }

        IconTitle title = new IconTitle(relic);
        title.setRect(0, 0, winWidth, 0);
        root.addItem(title, winWidth, title.height(), LayoutAlign.STRETCH);

        RenderedTextBlock desc = PixelScene.renderTextBlock(relic.desc(), 6);
        root.addItem(desc, LayoutAlign.STRETCH);

        if (!obtained && relic.isActive()) {
            RedButton use = new RedButton(relic.useName()) {
                @Override
                protected void onClick() {
                    Hero hero = Dungeon.hero;
                    // State may have changed since the button's enabled flag was set, so readiness
                    // and canUse are checked again when the button is clicked.
                    if (hero == null || !hero.ready) return;
                    if (!WndRelic.this.relic.canUse(hero)) return;
                    // All open inventory windows are closed before use, so none of them stays on
                    // screen while the relic's effect plays out.
                    WndRelic.this.hide();
                    if (WndRelics.INSTANCE != null) WndRelics.INSTANCE.hide();
                    if (WndBag.INSTANCE != null) WndBag.INSTANCE.hide();
                    WndRelic.this.relic.use(hero);
                    Catalog.countUse(WndRelic.this.relic.getClass());
                }
            };
            // The enabled state is only a snapshot, taken while the body is built.
            use.enable(Dungeon.hero != null && relic.canUse(Dungeon.hero));
            root.addItem(use, winWidth, BTN_H, LayoutAlign.STRETCH);
        } else if (obtained) {
            RedButton ok = new RedButton(Messages.get(WndRelic.class, "ok")) {
                @Override
                protected void onClick() {
                    WndRelic.this.hide();
                }
            };
            root.addItem(ok, winWidth, BTN_H, LayoutAlign.STRETCH);
        }
    }
}
