/*
 * Draws a small book icon from coloured blocks next to a text label, and opens WndDanmakuDeck when
 * clicked. createChildren adds the blocks and the label once, and layout places them relative to
 * the button's bounds each time it runs. The book is a fixed 10×11 icon 4 px from the left edge,
 * and the label starts 18 px in. Pressing tints the plate and plays a click, and releasing turns
 * it white again.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.audio.Sample;

public class JournalBookButton extends Button {

    private RenderedTextBlock label;
    private ColorBlock bgPlate;
    private ColorBlock bgBorder;
    private ColorBlock bookCover;
    private ColorBlock bookSpine;
    private ColorBlock bookRibbon;
    private ColorBlock[] bookRings;

    @Override
    protected void createChildren() {
        super.createChildren();

        // Background plate (white)
        bgPlate = new ColorBlock(1, 1, 0xFFFFFFFF);
        add(bgPlate);

        // Border line (gold)
        bgBorder = new ColorBlock(1, 1, 0xFFD4AF37);
        add(bgBorder);

        // Book cover (off-white)
        bookCover = new ColorBlock(10, 11, 0xFFF4F6F9);
        add(bookCover);

        // Book spine (grey)
        bookSpine = new ColorBlock(3, 11, 0xFFCFD8DC);
        add(bookSpine);

        // Book ribbon (red)
        bookRibbon = new ColorBlock(2, 5, 0xFFE53935);
        add(bookRibbon);

        // Book rings (silver)
        bookRings = new ColorBlock[3];
        for (int i = 0; i < 3; i++) {
            bookRings[i] = new ColorBlock(2, 1, 0xFF90A4AE);
            add(bookRings[i]);
        }

        // Label (dark text for white background)
        label = WndDanmakuPact.renderCircuitText(6);
        label.hardlight(0xFF1A1A1A);
        label.text(DanmakuText.get("journal"));
        add(label);
    }

    @Override
    protected void layout() {
        super.layout();

        if (bgPlate != null) {
            // The plate fills the whole button, and the border is a 1 px strip along its bottom
            // edge.
            bgPlate.size(width, height);
            bgPlate.x = x;
            bgPlate.y = y;
        }

        if (bgBorder != null) {
            bgBorder.size(width, 1);
            bgBorder.x = x;
            bgBorder.y = y + height - 1;
        }

        float bookX = x + 4;
        // Centres the 11 px book vertically; a 20 px tall button gives bookY = y + 4.5.
        float bookY = y + (height - 11) / 2f;

        if (bookCover != null) {
            bookCover.x = bookX;
            bookCover.y = bookY;
        }

        if (bookSpine != null) {
            // The spine shares the cover's origin, so it covers the cover's left 3 px.
            bookSpine.x = bookX;
            bookSpine.y = bookY;
        }

        if (bookRibbon != null) {
            bookRibbon.x = bookX + 6;
            bookRibbon.y = bookY;
        }

        if (bookRings != null) {
            for (int i = 0; i < 3; i++) {
                if (bookRings[i] != null) {
                    // The rings stick out 1 px past the cover's left edge, at rows +2, +5 and +8.
                    bookRings[i].x = bookX - 1;
                    bookRings[i].y = bookY + 2 + i * 3;
                }
            }
        }

        if (label != null) {
            // The label is centred vertically, and align snaps it to the pixel grid.
            label.setPos(x + 18, y + (height - label.height()) / 2f);
            PixelScene.align(label);
        }
    }

    @Override
    protected void onClick() {
        GameScene.show(new WndDanmakuDeck());
    }

    @Override
    protected void onPointerDown() {
        super.onPointerDown();
        Sample.INSTANCE.play("sounds/click.mp3");
        if (bgPlate != null) {
            // The pressed tint lasts until onPointerUp restores white.
            bgPlate.color(0xFFF0F4F8);
        }
    }

    @Override
    protected void onPointerUp() {
        super.onPointerUp();
        if (bgPlate != null) {
            bgPlate.color(0xFFFFFFFF);
        }
    }
}
