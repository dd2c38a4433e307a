/*
 * A scrolling-free info window that lists a description line by line and ends with a signature
 * line. The constructor fixes the window size: width is 160 or 75% of the UI camera width,
 * whichever is smaller (a 180-wide camera gives 135), and height is the camera height minus 4.
 * buildBody then fills the root VBox.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.NewChrome;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.ColorBlock;

/**
 * 弹幕契约信息弹窗 - 展示契约描述与签名
 */
public class WndDanmakuContractInfo extends SafeWindow {

    private final String desc;
    private final String signature;

    public WndDanmakuContractInfo(String desc, String signature) {
        super(NewChrome.getDanmakuWindow());
        this.desc = desc;
        this.signature = signature;

        int maxAllowedWidth = (int)(PixelScene.uiCamera.width * 0.75f);
        int winWidth = Math.min(160, maxAllowedWidth);
        initLayout(winWidth, PixelScene.uiCamera.height - 4);
    }

    @Override
    protected void buildBody(VBox root) {
        int lp = 16;
        int rp = 16;
        
        // Width of the divider rules: the layout width minus both 16-pixel side paddings, never
        // below 20.
        int innerW = Math.max(20, maxLayoutWidth - lp - rp);

        root.pad(24, rp, 16, lp).gap(2);

        // A blank entry comes from consecutive newlines and becomes a 10-pixel gap instead of a
        // text block.
        String[] descLines = desc.split("\n");
        for (String lineText : descLines) {
            if (lineText.isEmpty()) {
                root.addSpacer(10);
                continue;
            }
            RenderedTextBlock tb = PixelScene.renderTextBlock(lineText, 8);
            tb.hardlight(0xFFE4B5);
            root.addItem(tb, LayoutAlign.STRETCH);
            
            // Each non-empty line is followed by a one-pixel translucent dark rule and a 2-pixel
            // gap.
            ColorBlock line = new ColorBlock(innerW, 1, 0x44000000);
            root.addItem(line, innerW, 1, LayoutAlign.STRETCH);
            root.addSpacer(2);
        }

        root.addSpacer(8);

        // The signature is passed through DanmakuText.get with the "signature" key and placed at
        // the row's end side.
        RenderedTextBlock sigBlock = PixelScene.renderTextBlock(DanmakuText.get("signature", signature), 8);
        sigBlock.hardlight(0xFFE4B5);
        root.addItem(sigBlock, LayoutAlign.END);
    }
}
