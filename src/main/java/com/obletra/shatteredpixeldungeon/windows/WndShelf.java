/*
 * Shows an empty shelf's message in a compact, 120-wide window with the shelf-styled frame and a
 * body padding of 10. Unlike the stocked shelf view, it has no items or buttons.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.NewChrome;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;

/**
 * 空书架查看窗口
 */
public class WndShelf extends SafeWindow {

    private static final int WIDTH = 120;
    private static final int MARGIN = 10;

    public WndShelf() {
        super(NewChrome.getShelfWindow());

        int maxHeight = maxScreenHeight(16);
        initCompactLayout(WIDTH, maxHeight);
    }

    @Override
    protected void buildBody(VBox root) {
        root.pad(MARGIN);

        RenderedTextBlock text = PixelScene.renderTextBlock(Messages.get(WndShelf.class, "empty"), 6);
        root.addItem(text, LayoutAlign.START);
    }
}
