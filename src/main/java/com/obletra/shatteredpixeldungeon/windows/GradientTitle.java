/*
 * An item or heap title whose label comes from a fixed token list rather than the item's name.
 * Each frame it recolours the label's words along a moving sine wave. The color and label
 * overrides do nothing, so callers cannot replace that colour or text.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.HealthBar;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Image;
import com.watabou.noosa.RenderedText;

import java.util.ArrayList;

public class GradientTitle extends IconTitle {

    public GradientTitle( Item item ){
        super();

        ItemSprite icon = new ItemSprite();
        icon( icon );

        // Tokens are set before view(); GradientTextBlock.text uses them whenever they are set, so
        // later text updates cannot replace this label.
        tfLabel.tokens("M","i","v","e","s");

        icon.view( item );

        layout();
    }

    public GradientTitle( Heap heap ){
        super();

        ItemSprite icon = new ItemSprite();
        icon( icon );

        tfLabel.tokens("M","i","v","e","s");

        icon.view( heap );

        layout();
    }

    @Override
    protected void createChildren(){
        imIcon = new Image();
        add( imIcon );

        tfLabel = new GradientTextBlock(9);
        tfLabel.hardlight(Window.TITLE_COLOR);
        tfLabel.setHightlighting(false);

        add( tfLabel );

        health = new HealthBar();
        add( health );
    }

    @Override
    public void update() {
        super.update();

        // 获取组成文字的每一个字词
        ArrayList<RenderedText> words = tfLabel.getWords();

        int size = words.size();
        if (size > 1) {
            // Taking the milliseconds modulo 1,000,000 keeps the float precise, and 0.003 advances
            // the phase 3 radians per second.
            float time = (System.currentTimeMillis() % 1000000) * 0.003f;
            for (int i = 0; i < size; i++) {
                RenderedText word = words.get(i);
                if (word == null) continue; // 如果当前的 word 为空 , 则跳过

                // ratio runs from 0 at the first word to 1 at the last; the size > 1 check avoids
                // dividing by zero.
                float ratio = (float) i / (size - 1);
                float factor = (float)(Math.sin(time - ratio * 1.5f) + 1.0f) / 2.0f;

                // factor 0 gives (166,148,128) and factor 1 gives (204,68,0); the words in between
                // are offset by up to 1.5 radians.
                int r = (int)(166 + factor * 38);
                int g = (int)(148 - factor * 80);
                int b = (int)(128 - factor * 128);

                word.hardlight((r << 16) | (g << 8) | b);
            }
        }
    }

    private static class GradientTextBlock extends RenderedTextBlock {

        public GradientTextBlock(int size) {
            // Renders at size times the default zoom, then zooms by the inverse, so the text
            // appears at size on screen.
            super(size * PixelScene.defaultZoom);
            zoom(1f / PixelScene.defaultZoom);
        }

        @Override
        public void text(String text) {
            // When tokens are set, the text argument is ignored.
            if (tokens != null) {
                super.tokens(tokens);
            } else {
                super.text(text);
            }
        }
    }

    @Override
    public void color(int color){}

    @Override
    public void label(String label, int color){}
}
