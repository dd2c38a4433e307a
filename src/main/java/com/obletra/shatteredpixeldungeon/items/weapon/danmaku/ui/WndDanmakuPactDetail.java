/*
 * Shows the hero's signed danmaku pact affixes as a notebook-styled window: a title, a stats line,
 * a divider, a scrollable list of affix cards and a back button. The constructor sizes the window
 * from the UI camera, runs initLayout, then draws the notebook backdrop with the resulting size.
 * The buildBody override fills the root VBox from the hero's DanmakuPactBuff, giving each affix
 * with a tier above zero one PactDetailCard. All text goes through renderPactText, which applies a
 * handwriting font when the setting is on. The back button opens WndDanmakuDeck and closes this
 * window.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.Map;

// 弹幕契约详细信息界面
// Danmaku Pact details view
public class WndDanmakuPactDetail extends SafeWindow {

    private static final int WIN_WIDTH = 250;
    private static final int WIN_HEIGHT = 225;
    /**
     * Background x-positions below key off this width: the spine border sits at x=14 and the red
     * margin line at x=15.
     */
    private static final int SPINE_W = 14;  // 螺旋装订线区域宽度 / Spiral binding strip width
    private static final int TEXT_LEFT = 17; // 文本区左侧起始偏移 / Text region start offset
    private static final int RIGHT_MARGIN = 8; // 右侧安全边距 / Right safety margin

    public WndDanmakuPactDetail() {
        super(Chrome.get(Chrome.Type.BLANK)); // 使用纯背景，手动绘制笔记本 / BLANK background, draw notebook manually
        // The notebook is drawn from plain ColorBlocks, so the window's frame shadow is hidden.
        if (shadow != null) shadow.visible = false;

        // Cap notebook size relative to the UI camera
        float uiW = PixelScene.uiCamera != null ? PixelScene.uiCamera.width : 240;
        float uiH = PixelScene.uiCamera != null ? PixelScene.uiCamera.height : 240;
        
        // Landscape takes 90% of the camera width capped at 250, e.g. uiW=240 gives
        // min(250,216)=216; portrait caps at 195 and leaves 10px, e.g. uiW=240 gives
        // min(195,230)=195.
        int winWidth = PixelScene.landscape() ?
                Math.min(WIN_WIDTH, (int)(uiW * .9f)) :
                Math.min(195, (int)uiW - 10);
        // With uiH=240 this is min(225,(int)211.2)=211.
        int winHeight = Math.min(WIN_HEIGHT, (int)(uiH * .88f));

        initLayout(winWidth, winHeight);
        // This reads the window's width and height fields after initLayout rather than
        // winWidth/winHeight.
        buildNotebookBackground(width, height);
    }

    // 构建 body — 笔记本布局 / Build body — notebook layout
    @Override
    protected void buildBody(VBox root) {
        // For example, maxLayoutWidth=216 gives 216-17-8=191; the floor of 40 keeps text wrapping
        // usable on very narrow layouts.
        int contentW = Math.max(40, maxLayoutWidth - TEXT_LEFT - RIGHT_MARGIN);

        // TEXT_LEFT is passed as the last pad value, which keeps the text clear of the spine strip
        // and the red margin line.
        root.pad(5, RIGHT_MARGIN, 5, TEXT_LEFT).gap(3);

        // With no hero or no pact buff, pact stays null: the stats show zero totals with no focus
        // readout, and the list shows the empty message.
        DanmakuPactBuff pact = Dungeon.hero != null ?
                Dungeon.hero.buff(DanmakuPactBuff.class) : null;

        final RenderedTextBlock title = renderPactText(7);
        title.hardlight(0xFF1A1A1A);
        title.text(DanmakuText.get("detail_title"), contentW);
        root.addItem(title, LayoutAlign.START);

        // Only affixes with a tier above zero count. For example, tiers {A:2, B:0} count 1 affix,
        // and the sums take A's total costs for tier 2 only.
        int totalSignedCount = 0;
        int totalHpSacrificed = 0;
        int totalFocusSacrificed = 0;
        if (pact != null) {
            for (Map.Entry<DanmakuPactAffix, Integer> entry : pact.affixes.entrySet()) {
                int t = entry.getValue();
                if (t > 0) {
                    totalSignedCount++;
                    totalHpSacrificed += entry.getKey().getTotalHpCost(t);
                    totalFocusSacrificed += entry.getKey().getTotalFocusCost(t);
                }
            }
        }
        String statsHeader = DanmakuText.get("stats_signed", totalSignedCount, totalHpSacrificed);
        // The focus sacrifice text is appended only when non-zero; current and max focus appear
        // only when a pact buff exists.
        if (totalFocusSacrificed > 0) {
            statsHeader += DanmakuText.get("stats_focus_cost", totalFocusSacrificed);
        }
        if (pact != null) {
            statsHeader += DanmakuText.get("stats_focus", pact.focus, pact.maxFocus);
        }
        final RenderedTextBlock statsBlock = renderPactText(5);
        statsBlock.hardlight(0xFF546E7A);
        statsBlock.text(statsHeader, contentW);
        root.addItem(statsBlock, LayoutAlign.STRETCH);

        // Two 1px lines of slightly different grey, separated by a 1px gap, form the divider.
        VBox dividerBox = new VBox();
        dividerBox.gap(1);
        dividerBox.addItem(new ColorBlock(contentW, 1, 0xFFE0E0E0), contentW, 1, LayoutAlign.STRETCH);
        dividerBox.addItem(new ColorBlock(contentW, 1, 0xFFF0F0F0), contentW, 1, LayoutAlign.STRETCH);
        dividerBox.packToWidth(contentW);
        root.addItem(dividerBox, contentW, dividerBox.height(), LayoutAlign.STRETCH);

        VBox cardList = new VBox();
        cardList.pad(2, 2, 2, 2).gap(4);
        // This matches cardList's padding of 2 on each side, so cards and the empty text fit
        // inside contentW.
        int itemW = contentW - 4;
        if (pact != null && totalSignedCount > 0) {
            // Cards are built by walking the enum values rather than the map, so they appear in
            // enum declaration order, not map order.
            for (DanmakuPactAffix affix : DanmakuPactAffix.values()) {
                int curTier = pact.getAffixTier(affix);
                if (curTier > 0) {
                    boolean isLocked = pact.isAffixLocked(affix);
                    PactDetailCard card = new PactDetailCard(affix, curTier, isLocked, itemW);
                    cardList.addItem(card, itemW, card.cardHeight, LayoutAlign.STRETCH);
                }
            }
        } else {
            final RenderedTextBlock emptyBlock = renderPactText(6);
            emptyBlock.hardlight(0xFF9E9E9E);
            emptyBlock.text(DanmakuText.get("detail_empty"), itemW);
            cardList.addItem(emptyBlock, LayoutAlign.STRETCH);
        }
        cardList.packToWidth(contentW);

        final float bottomBtnH = 18;
        // Root holds five items (title, stats, divider, scroll pane, button), hence four gaps.
        // Example: pads 5+5, gap 3 giving 12, title 9, stats 7, divider 3 gives ceil(41)=41.
        int headerUsed = (int) Math.ceil(root.padTop() + root.padBottom() + 4 * root.gap()
                + title.height() + statsBlock.height() + dividerBox.height());
        float availH = maxLayoutHeight - headerUsed - bottomBtnH;
        // A comfortable height keeps 2px of slack, e.g. availH=150.5 gives 148.5. A tiny height is
        // floored, e.g. 2.7 gives 2, and the result never drops below 1.
        float scrollH = Math.max(1, availH > 3 ? availH - 2 : (float) Math.floor(availH));

        ScrollPane pane = new ScrollPane(cardList);
        root.addItem(pane, contentW, scrollH, LayoutAlign.STRETCH);

        NotebookBackButton btnBack = new NotebookBackButton(contentW, bottomBtnH) {
            @Override
            protected void onClick() {
                Sample.INSTANCE.play("sounds/click.mp3");
                // The deck window is shown before this one hides, so the player returns to the
                // deck view.
                GameScene.show(new WndDanmakuDeck());
                WndDanmakuPactDetail.this.hide();
            }
        };
        root.addItem(btnBack, contentW, bottomBtnH, LayoutAlign.STRETCH);
    }

    private void buildNotebookBackground(int winWidth, int winHeight) {
        Group bgGroup = new Group();
        // addToBack places the whole backdrop behind the body content. Blocks are added in draw
        // order: cover, paper, spine, spine border, margin line, tape, rings.
        addToBack(bgGroup);

        ColorBlock cover = new ColorBlock(winWidth, winHeight, 0xFFD8D8D8);
        bgGroup.add(cover);

        ColorBlock paper = new ColorBlock(winWidth - 2, winHeight - 2, 0xFFFFFFFF);
        paper.x = 1;
        paper.y = 1;
        bgGroup.add(paper);

        ColorBlock spineArea = new ColorBlock(SPINE_W, winHeight - 2, 0xFFF8F8F9);
        spineArea.x = 1;
        spineArea.y = 1;
        bgGroup.add(spineArea);

        ColorBlock spineBorder = new ColorBlock(1, winHeight - 2, 0xFFEAEAEA);
        spineBorder.x = SPINE_W;
        spineBorder.y = 1;
        bgGroup.add(spineBorder);

        // The red margin line has an alpha byte of 0x1A, so it shows as a faint tint; it is inset
        // 4px top and bottom.
        ColorBlock redMargin = new ColorBlock(1, winHeight - 8, 0x1AE53935);
        redMargin.x = SPINE_W + 1;
        redMargin.y = 4;
        bgGroup.add(redMargin);

        ColorBlock washiTape = new ColorBlock(26, 4, 0xFFEDE7F6);
        // The washi tape strip sits 38px from the right edge at y=0, with a darker 1px edge just
        // below it.
        washiTape.x = winWidth - 38;
        bgGroup.add(washiTape);

        ColorBlock washiTapeEdge = new ColorBlock(26, 1, 0xFFD1C4E9);
        washiTapeEdge.x = winWidth - 38;
        washiTapeEdge.y = 4;
        bgGroup.add(washiTapeEdge);

        int ringSpacing = 16;
        // Rings repeat every 16px from y=7 while y < winHeight-8. For winHeight=211 that gives
        // y=7,23,…,199, which is 13 rings.
        for (int ry = 7; ry < winHeight - 8; ry += ringSpacing) {
            ColorBlock hole = new ColorBlock(4, 5, 0xFFE0E0E0);
            hole.x = 5;
            hole.y = ry;
            bgGroup.add(hole);

            ColorBlock ring1 = new ColorBlock(7, 1, 0xFF9E9E9E);
            ring1.x = 2;
            ring1.y = ry + 1;
            bgGroup.add(ring1);

            ColorBlock ring2 = new ColorBlock(7, 1, 0xFF9E9E9E);
            ring2.x = 2;
            ring2.y = ry + 3;
            bgGroup.add(ring2);
        }
    }

    /**
     * A flat notebook-style button whose pressed state shows a yellow overlay instead of a chrome
     * texture.
     */
    private static class NotebookBackButton extends Button {
        private final ColorBlock btnBg;
        private final ColorBlock btnBorder;
        private final ColorBlock btnHover;
        private final RenderedTextBlock btnText;

        /**
         * Children are added in stacking order: the background, the bottom border, the hidden
         * hover overlay, then the label on top so the overlay never covers the text.
         */
        NotebookBackButton(int w, float h) {
            super();
            btnBg = new ColorBlock(w, h, 0xFFF5F5F5);
            add(btnBg);
            btnBorder = new ColorBlock(w, 1, 0xFFCCCCCC);
            add(btnBorder);
            btnHover = new ColorBlock(w, h, 0xFFFFF9C4);
            btnHover.visible = false;
            add(btnHover);
            btnText = renderPactText(6);
            btnText.hardlight(0xFF212121);
            btnText.text(DanmakuText.get("detail_back"));
            add(btnText);
        }

        @Override
        protected void layout() {
            super.layout();
            btnBg.size(width, height);
            btnBg.x = x;
            btnBg.y = y;
            btnBorder.size(width, 1);
            btnBorder.x = x;
            // The border is drawn as the last pixel row of the button, giving an underline rather
            // than a box.
            btnBorder.y = y + height - 1;
            btnHover.size(width, height);
            btnHover.x = x;
            btnHover.y = y;
            btnText.setPos(
                    x + (width - btnText.width()) / 2,
                    y + (height - btnText.height()) / 2
            );
            PixelScene.align(btnText);
        }

        @Override
        protected void onPointerDown() {
            super.onPointerDown();
            // The overlay is visible only between pointer down and pointer up.
            btnHover.visible = true;
        }

        @Override
        protected void onPointerUp() {
            super.onPointerUp();
            btnHover.visible = false;
        }
    }

    /**
     * One affix entry whose height is fixed in the constructor from the measured text blocks,
     * because the list needs cardHeight before layout runs.
     */
    public static class PactDetailCard extends Component {
        public float cardHeight;
        private final int cardWidth;
        private RenderedTextBlock cardTitle;
        private RenderedTextBlock effectCur, costBlock, nextEffect;
        private ColorBlock line;

        public PactDetailCard(DanmakuPactAffix affix, int curTier, boolean isLocked, int width) {
            this.cardWidth = width;
            int textW = width - 8;

            // An affix counts as maxed once the tier reaches maxTier; maxed cards skip the
            // next-step cost and next-effect block and grey out the cost text.
            boolean maxed = curTier >= affix.maxTier;
            // The lock prefix is added only for locked affixes, followed by the bracketed
            // category, the affix title and the tier out of max.
            String titleStr = (isLocked ? DanmakuText.get("lock_prefix") : "") 
                    + "[" + affix.category.title() + "] " + affix.title() 
                    + DanmakuText.get("tier_fmt", curTier, affix.maxTier);
            cardTitle = renderPactText(6);
            cardTitle.hardlight(affix.category.color);
            cardTitle.maxWidth(textW);
            cardTitle.text(titleStr);
            add(cardTitle);

            effectCur = renderPactText(5);
            effectCur.maxWidth(textW);
            effectCur.hardlight(0xFF263238);
            effectCur.text(DanmakuText.get("effect_now", affix.getEffectDescription(curTier)));
            add(effectCur);

            int totalHp = affix.getTotalHpCost(curTier);
            int totalFoc = affix.getTotalFocusCost(curTier);
            String costInfo = DanmakuText.get("cost_total", totalHp);
            if (totalFoc > 0) {
                costInfo += DanmakuText.get("cost_total_focus", totalFoc);
            }

            if (!maxed) {
                // The current tier is the argument for the next step's costs, while
                // getTotal*Cost(curTier) covers the tiers already signed.
                int nextHpCost = affix.getHpCost(curTier);
                int nextFocusCost = affix.getFocusCost(curTier);
                costInfo += DanmakuText.get("cost_next", nextHpCost);
                if (nextFocusCost > 0) {
                    costInfo += DanmakuText.get("cost_focus", nextFocusCost);
                }
            } else {
                costInfo += DanmakuText.get("maxed_tag");
            }
            costBlock = renderPactText(5);
            costBlock.maxWidth(textW);
            costBlock.hardlight(maxed ? 0xFF9E9E9E : 0xFF78909C);
            costBlock.text(costInfo);
            add(costBlock);

            if (!maxed) {
                nextEffect = renderPactText(5);
                nextEffect.maxWidth(textW);
                nextEffect.hardlight(0xFF8D6E63);
                nextEffect.text(DanmakuText.get("effect_next", affix.getEffectDescription(curTier + 1)));
                add(nextEffect);
            }

            line = new ColorBlock(width, 1, 0xFFE0E0E0);
            add(line);

            // The height is 3 top plus each block's height and a 2px gap, plus 4 at the bottom.
            // For example, heights 6,5,5,5 give 36, and layout puts the line at y+32, inside the
            // card.
            float totalH = 3 + cardTitle.height() + 2 + effectCur.height() + 2 + costBlock.height() + 2;
            if (nextEffect != null) totalH += nextEffect.height() + 2;
            totalH += 4;

            this.cardHeight = totalH;
            setSize(width, cardHeight);
        }

        @Override
        protected void layout() {
            super.layout();
            float curY = y + 2;
            if (cardTitle != null) {
                cardTitle.setPos(x + 2, curY);
                PixelScene.align(cardTitle);
                curY += cardTitle.height() + 2;
            }
            if (effectCur != null) {
                effectCur.setPos(x + 4, curY);
                PixelScene.align(effectCur);
                curY += effectCur.height() + 2;
            }
            if (costBlock != null) {
                costBlock.setPos(x + 4, curY);
                PixelScene.align(costBlock);
                curY += costBlock.height() + 2;
            }
            if (nextEffect != null) {
                nextEffect.setPos(x + 4, curY);
                PixelScene.align(nextEffect);
                curY += nextEffect.height() + 2;
            }
            if (line != null) {
                line.x = x;
                // The divider line sits 1px below the last text block, at the card's full width.
                line.y = curY + 1;
                line.size(cardWidth, 1);
                PixelScene.align(line);
            }
        }
    }

    // 构造 RenderedTextBlock 并注入 handwriting 字体 / Build a RenderedTextBlock with handwriting font
    public static RenderedTextBlock renderPactText(int size){
        RenderedTextBlock block= PixelScene.renderTextBlock(size);
        block.noBorder=true;
        block.customFontOverride=getCustomFont(size);
        return block;
    }

    // Handwriting font override, or null when the setting is off
    private static BitmapFont getCustomFont(int size){
        if(!SPDSettings.customFontDanmakuPact())
            return null;
        // The font is rasterised at the zoomed size, e.g. size 6 at defaultZoom 3 gives 18px.
        int scaledSize=size*PixelScene.defaultZoom;
        return Game.platform.getCustomFont("fonts/blue_butterfly_handwriting.ttf",scaledSize,true,false);
    }
}
