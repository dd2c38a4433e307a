/*
 * A small clickable badge: a filled rectangle with a one-pixel border and a centred text label,
 * drawn in colours given to the constructor. createChildren builds the five colour blocks and the
 * label with fixed default colours; updateStyle then applies the stored text and colours and calls
 * layout, which sizes the blocks and centres the label from the button's current bounds. Pressing
 * dims the background and plays a click sound; releasing restores it.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.audio.Sample;

public class SlotBadgeButton extends Button {
    private RenderedTextBlock label;
    private ColorBlock bg, bdrT, bdrB, bdrL, bdrR;

    private String text;
    private int bgColor;
    private int borderColor;
    private int textColor;

    public SlotBadgeButton(String text, int bgColor, int borderColor, int textColor) {
        super();
        this.text = text;
        this.bgColor = bgColor;
        this.borderColor = borderColor;
        this.textColor = textColor;
        updateStyle();
    }

    @Override
    protected void createChildren() {
        super.createChildren();

        bg = new ColorBlock(1, 1, 0xFFE0F2F1);
        add(bg);

        bdrT = new ColorBlock(1, 1, 0xFF80CBC4);
        add(bdrT);
        bdrB = new ColorBlock(1, 1, 0xFF80CBC4);
        add(bdrB);
        bdrL = new ColorBlock(1, 1, 0xFF80CBC4);
        add(bdrL);
        bdrR = new ColorBlock(1, 1, 0xFF80CBC4);
        add(bdrR);

        // The label's text and colour set here are placeholders; updateStyle replaces both with
        // the stored values.
        label = WndDanmakuPact.renderCircuitText(5);
        label.hardlight(0xFF00695C);
        add(label);
    }

    /**
     * Each child is null-checked so this can run before createChildren has built them. A null text
     * is shown as an empty label.
     */
    public void updateStyle() {
        if (bg != null) {
            bg.color(bgColor);
        }
        if (bdrT != null) {
            bdrT.color(borderColor);
            bdrB.color(borderColor);
            bdrL.color(borderColor);
            bdrR.color(borderColor);
        }
        if (label != null) {
            label.hardlight(textColor);
            label.text(text != null ? text : "");
        }
        layout();
    }

    @Override
    protected void layout() {
        super.layout();

        if (bg != null) {
            bg.size(width, height);
            bg.x = x;
            bg.y = y;
        }

        // The four strips lie on top of the background along its edges; with height 12 the bottom
        // strip sits at y + 11 and the right strip at x + width - 1.
        if (bdrT != null) {
            bdrT.size(width, 1);
            bdrT.x = x;
            bdrT.y = y;

            bdrB.size(width, 1);
            bdrB.x = x;
            bdrB.y = y + height - 1;

            bdrL.size(1, height);
            bdrL.x = x;
            bdrL.y = y;

            bdrR.size(1, height);
            bdrR.x = x + width - 1;
            bdrR.y = y;
        }

        if (label != null) {
            // Centres the label; a 40-wide button with a 20-wide label puts it at x + 10. align is
            // then applied, since odd differences in size leave half-pixel positions.
            label.setPos(x + (width - label.width()) / 2,
                         y + (height - label.height()) / 2);
            PixelScene.align(label);
        }
    }

    @Override
    protected void onPointerDown() {
        super.onPointerDown();
        Sample.INSTANCE.play("sounds/click.mp3");
        // Lowers the background's alpha multiplier to 0.6 while pressed; onPointerUp sets it back
        // to 1.
        if (bg != null) bg.am = 0.6f;
    }

    @Override
    protected void onPointerUp() {
        super.onPointerUp();
        if (bg != null) bg.am = 1f;
    }
}
