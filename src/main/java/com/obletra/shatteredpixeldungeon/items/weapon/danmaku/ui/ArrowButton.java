/*
 * A clickable button that shows a short text label centred inside it, tinted dark blue, and plays
 * a click sound when pressed. createChildren builds a placeholder label, and the constructor then
 * sets the real text and size.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.audio.Sample;

class ArrowButton extends Button {

    private String arrowText;
    private RenderedTextBlock label;
    private int textSize = 8;

    public ArrowButton(String text, int textSize){
        this.arrowText = text;
        this.textSize = textSize;
        // Replaces the size-8 "?" placeholder that createChildren built with a label at the
        // requested size showing the given text, then re-runs layout() to centre it.
        if (this.label != null){
            remove(this.label);
            this.label = WndDanmakuPact.renderCircuitText(this.textSize);
            this.label.hardlight(0xFF1A365D);
            this.label.text(text);
            add(this.label);
            layout();
        }
    }

    public ArrowButton(String text){
        this(text, 8);
    }
    
    @Override
    protected void createChildren() {
        super.createChildren();
        
        label = WndDanmakuPact.renderCircuitText(8);
        label.hardlight(0xFF1A365D);
        label.text("?");

        add(label);
    }

    @Override
    protected void layout() {
        super.layout();

        if (label != null) {
            // Centres the label in the button, then align() snaps it to whole screen pixels.
            label.setPos(
                    x + (width - label.width()) / 2f,
                    y + (height - label.height()) / 2f
            );
            PixelScene.align(label);
        }
    }

    @Override
    protected void onPointerDown() {
        super.onPointerDown();
        Sample.INSTANCE.play("sounds/click.mp3");
    }
}
