/*
 * Shows a scrollable window listing every entry of CookingRecipes.KNOWN_RECIPES as a card, framed
 * by plain colored blocks instead of the standard chrome. The constructor sizes the window from
 * the UI camera, draws the frame, then adds the title, a divider, the scroll pane and a close
 * button. Each FeastRecipeCard measures its own text in its constructor and exposes cardHeight,
 * which the window reads to stack cards in one content component. The ScrollPane shows that
 * component, and LacqueredPlaqueButton supplies the close button.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.effects.ShadowBox;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.food.cooking.CookingRecipes;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.ItemSlot;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

public class WndCookingRecipes extends Window {

    private ScrollPane scrollPane;

    /**
     * Colors are ARGB ints with a fully opaque alpha byte, shared by the window and both nested
     * classes.
     */
    private static final int COLOR_FRAME_SHADOW = 0xFF2B0909;
    private static final int COLOR_LACQUER_DARK = 0xFF4A0E17;
    private static final int COLOR_LACQUER_RED = 0xFFB71C1C;
    private static final int COLOR_LACQUER_LGT = 0xFFD32F2F;
    private static final int COLOR_WASHI_BG = 0xFFF9F3EA;
    private static final int COLOR_GRAIN_LINE = 0xFFEBE0CE;
    private static final int COLOR_GOLD_TRIM = 0xFFFFD54F;
    private static final int COLOR_INK_BLACK = 0xFF1A1A1A;
    private static final int COLOR_INK_RED = 0xFFC62828;
    private static final int COLOR_INK_GRAY = 0xFF37474F;

    public WndCookingRecipes() {
        // The window starts at zero size with blank chrome; the real size comes from resize once
        // the camera-based dimensions are known.
        super(0, 0, Chrome.get(Chrome.Type.BLANK));

        // The default shadow is hidden so the frame's own dark base block forms the outer edge.
        if (shadow != null) {
            ((ShadowBox) shadow).visible = false;
        }

        // Landscape uses 88% of the camera width capped at 240; portrait leaves a 12px margin
        // capped at 180. For example, a landscape camera 300 wide gives 264, capped to 240, and a
        // portrait camera 150 wide gives 138.
        int winW = PixelScene.landscape() ? Math.min(240, (int) (PixelScene.uiCamera.width * 0.88f)) : Math.min(180, PixelScene.uiCamera.width - 12);
        int winH = Math.min(226, (int) (PixelScene.uiCamera.height * 0.88f));
        resize(winW, winH);

        // The frame is added before every other child so that everything added afterwards draws on
        // top of it.
        drawLacqueredFrame(winW, winH);

        RenderedTextBlock title = PixelScene.renderTextBlock(8);
        title.text(Messages.get(this, "title"));
        title.hardlight(COLOR_INK_RED);
        title.setPos((winW - title.width()) / 2f, 5);
        PixelScene.align(title);
        add(title);

        // The divider sits at y 19, just under the title at y 5, with a 10px margin on each side.
        ColorBlock div = new ColorBlock(winW - 20, 1, COLOR_LACQUER_RED);
        div.x = 10;
        div.y = 19;
        PixelScene.align(div);
        add(div);

        Component content = new Component();
        float curY = 2;
        // Cards are winW - 24 wide and placed at x 2, so the content is winW - 20 wide, which fits
        // the scroll pane's width of winW - 16.
        float cardW = winW - 24;

        for (CookingRecipes.RecipeEntry entry : CookingRecipes.KNOWN_RECIPES) {
            FeastRecipeCard card = new FeastRecipeCard(entry, cardW);
            card.setRect(2, curY, cardW, card.cardHeight);
            content.add(card);
            // Cards stack with a 4px gap. Two cards of height 26 give curY 2, then 32, then 62,
            // and the content height becomes 64.
            curY += card.cardHeight + 4;
        }

        content.setSize(cardW + 4, curY + 2);

        float scrollY = 23;
        // The bottom 24px are left for the close button, which sits at winH - 20 and is 15 high.
        // With winH 226 this gives scrollH = 226 - 23 - 24 = 179.
        float scrollH = winH - scrollY - 24;
        scrollPane = new ScrollPane(content);
        add(scrollPane);
        scrollPane.setRect(8, scrollY, winW - 16, scrollH);

        // An anonymous subclass supplies onClick so that the button closes this window.
        LacqueredPlaqueButton btnClose = new LacqueredPlaqueButton(Messages.get(this, "close")) {
            @Override
            protected void onClick() {
                WndCookingRecipes.this.hide();
            }
        };
        btnClose.setRect(12, winH - 20, winW - 24, 15);
        PixelScene.align(btnClose);
        add(btnClose);
    }

    /**
     * Layers are added back to front: a full dark block, a background inset by 1px, grain lines, a
     * 2px top strip, then the four 2px walls (lighter on the top and left, darker on the bottom
     * and right), then the corner ornaments.
     */
    private void drawLacqueredFrame(int winW, int winH) {
        ColorBlock baseShd = new ColorBlock(winW, winH, COLOR_FRAME_SHADOW);
        baseShd.x = 0; baseShd.y = 0;
        add(baseShd);

        ColorBlock washiBg = new ColorBlock(winW - 2, winH - 2, COLOR_WASHI_BG);
        washiBg.x = 1; washiBg.y = 1;
        add(washiBg);

        // One grain line every 12px between the 8px margins. For winW 240 this gives x = 8, 20, …
        // 224, which is 19 lines.
        for (int x = 8; x < winW - 8; x += 12) {
            ColorBlock grain = new ColorBlock(1, winH - 6, COLOR_GRAIN_LINE);
            grain.x = x; grain.y = 3;
            add(grain);
        }

        ColorBlock noren = new ColorBlock(winW - 4, 2, 0xFF1A237E);
        noren.x = 2; noren.y = 2;
        add(noren);

        ColorBlock wallT = new ColorBlock(winW, 2, COLOR_LACQUER_RED);
        wallT.x = 0; wallT.y = 0; add(wallT);

        ColorBlock wallB = new ColorBlock(winW, 2, COLOR_LACQUER_DARK);
        wallB.x = 0; wallB.y = winH - 2; add(wallB);

        ColorBlock wallL = new ColorBlock(2, winH, COLOR_LACQUER_RED);
        wallL.x = 0; wallL.y = 0; add(wallL);

        ColorBlock wallR = new ColorBlock(2, winH, COLOR_LACQUER_DARK);
        wallR.x = winW - 2; wallR.y = 0; add(wallR);

        // The 6px ornaments are inset 2px from each edge, which is why the far corners use winW -
        // 8 and winH - 8.
        drawBrassCorner(2, 2);
        drawBrassCorner(winW - 8, 2);
        drawBrassCorner(2, winH - 8);
        drawBrassCorner(winW - 8, winH - 8);
    }

    /**
     * Draws three concentric squares of 6, 4 and 2px, each offset 1px further in.
     */
    private void drawBrassCorner(float x, float y) {
        ColorBlock brassOuter = new ColorBlock(6, 6, COLOR_GOLD_TRIM);
        brassOuter.x = x; brassOuter.y = y;
        add(brassOuter);

        ColorBlock brassInner = new ColorBlock(4, 4, 0xFFFFF9C4);
        brassInner.x = x + 1; brassInner.y = y + 1;
        add(brassInner);

        ColorBlock dot = new ColorBlock(2, 2, COLOR_LACQUER_DARK);
        dot.x = x + 2; dot.y = y + 2;
        add(dot);
    }

    public static class LacqueredPlaqueButton extends Button {
        private String labelText;
        private RenderedTextBlock label;
        private ColorBlock bgBlock, borderT, borderB, goldLine;

        /**
         * createChildren runs inside super(), before labelText is assigned, so the label starts
         * empty; this sets the real text and lays the button out again.
         */
        public LacqueredPlaqueButton(String text) {
            super();
            this.labelText = text;
            if (label != null) { label.text(text); layout(); }
        }

        @Override
        protected void createChildren() {
            super.createChildren();
            // The blocks are created at 1x1 and get their real sizes in layout.
            bgBlock = new ColorBlock(1, 1, COLOR_LACQUER_RED);
            add(bgBlock);
            borderT = new ColorBlock(1, 1, COLOR_LACQUER_LGT);
            add(borderT);
            borderB = new ColorBlock(1, 1, COLOR_LACQUER_DARK);
            add(borderB);
            goldLine = new ColorBlock(1, 1, COLOR_GOLD_TRIM);
            add(goldLine);

            label = PixelScene.renderTextBlock(6);
            label.hardlight(0xFFFFF9C4);
            label.text(labelText != null ? labelText : "");
            add(label);
        }

        @Override
        protected void layout() {
            super.layout();
            // The background fills the bounds, thin top and bottom lines shade the edges, a gold
            // line is inset 2px, and the label is centered in both axes.
            if (bgBlock != null) { bgBlock.x = x; bgBlock.y = y; bgBlock.size(width, height); PixelScene.align(bgBlock); }
            if (borderT != null) { borderT.x = x; borderT.y = y; borderT.size(width, 1); PixelScene.align(borderT); }
            if (borderB != null) { borderB.x = x; borderB.y = y + height - 1; borderB.size(width, 1); PixelScene.align(borderB); }
            if (goldLine != null) { goldLine.x = x + 2; goldLine.y = y + 2; goldLine.size(width - 4, 1); PixelScene.align(goldLine); }
            if (label != null) { label.setPos(x + (width - label.width()) / 2, y + (height - label.height()) / 2); PixelScene.align(label); }
        }

        @Override
        protected void onPointerDown() {
            super.onPointerDown();
            Sample.INSTANCE.play("sounds/click.mp3");
            // The background darkens while pressed, and onPointerUp restores the normal red.
            if (bgBlock != null) bgBlock.color(COLOR_LACQUER_DARK);
        }

        @Override
        protected void onPointerUp() {
            super.onPointerUp();
            if (bgBlock != null) bgBlock.color(COLOR_LACQUER_RED);
        }
    }

    public static class FeastRecipeCard extends Component {
        private final CookingRecipes.RecipeEntry entry;
        private ColorBlock cardBg, strip, slotPlate;
        private ItemSlot slot;
        private RenderedTextBlock rName, rIng, rDesc;
        public float cardHeight;

        /**
         * The text column starts 24px in, clear of the 18px icon plate at x + 3. maxTextW also
         * leaves a 4px right margin.
         */
        private final float textLeft = 24;
        private final float maxTextW;

        public FeastRecipeCard(CookingRecipes.RecipeEntry entry, float width) {
            super();
            this.entry = entry;
            this.maxTextW = width - textLeft - 4;

            rName = PixelScene.renderTextBlock(7);
            rName.maxWidth((int) maxTextW);
            rName.text(entry.name());
            rName.hardlight(COLOR_INK_RED);
            add(rName);

            rIng = PixelScene.renderTextBlock(5);
            rIng.maxWidth((int) maxTextW);
            rIng.text(Messages.get(WndCookingRecipes.class, "recipe_fmt", entry.requiredDesc()));
            rIng.hardlight(COLOR_INK_BLACK);
            add(rIng);

            rDesc = PixelScene.renderTextBlock(5);
            rDesc.maxWidth((int) maxTextW);
            rDesc.text(entry.description());
            rDesc.hardlight(COLOR_INK_GRAY);
            add(rDesc);

            // This sum must match the offsets used in layout. Name heights of 7, 5 and 10 for the
            // three blocks give textH = 3+7+2+5+2+10 = 29 and cardHeight 33. The minimum of 26
            // keeps room for the 18px plate.
            float textH = 3 + rName.height() + 2 + rIng.height() + 2 + rDesc.height();
            cardHeight = Math.max(26, textH + 4);

            slotPlate = new ColorBlock(18, 18, 0xFFE0D4C3);
            add(slotPlate);

            // the card is still shown without an icon if the product can't be instantiated
            try {
                // This needs a public no-argument constructor on the product class; on failure
                // slot stays null, and layout skips it.
                Item sample = entry.sampleProduct.getDeclaredConstructor().newInstance();
                slot = new ItemSlot(sample);
                slot.iconOnly(true);
                add(slot);
            } catch (Exception e) { }

            // addToBack puts the background behind the text blocks that were added earlier.
            cardBg = new ColorBlock(width, cardHeight, 0xFFEFE5D8);
            addToBack(cardBg);

            strip = new ColorBlock(2, cardHeight, COLOR_LACQUER_RED);
            add(strip);

            setSize(width, cardHeight);
        }

        @Override
        protected void layout() {
            super.layout();
            if (cardBg != null) { cardBg.x = this.x; cardBg.y = this.y; cardBg.size(width, height); PixelScene.align(cardBg); }
            if (strip != null) { strip.x = this.x; strip.y = this.y; strip.size(2, height); PixelScene.align(strip); }
            // The plate and icon are centered vertically: a height of 33 puts them 7.5px below the
            // card's top.
            if (slotPlate != null) { slotPlate.x = this.x + 3; slotPlate.y = this.y + (height - 18) / 2f; PixelScene.align(slotPlate); }
            if (slot != null) { slot.setRect(this.x + 3, this.y + (height - 18) / 2f, 18, 18); PixelScene.align(slot); }
            if (rName != null) { rName.setPos(this.x + textLeft, this.y + 3); PixelScene.align(rName); }
            // Each text block is placed 2px below the bottom of the one above, mirroring the
            // height sum from the constructor.
            if (rIng != null && rName != null) { rIng.setPos(this.x + textLeft, rName.bottom() + 2); PixelScene.align(rIng); }
            if (rDesc != null && rIng != null) { rDesc.setPos(this.x + textLeft, rIng.bottom() + 2); PixelScene.align(rDesc); }
        }
    }
}
