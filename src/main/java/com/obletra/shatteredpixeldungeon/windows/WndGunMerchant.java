/*
 * Builds the gun merchant's shop window: a framed panel with the merchant sprite, a title and the
 * hero's gold, three tab buttons, then one of three bodies chosen by curTab. Tabs 0 and 1 split
 * npc.wares into firearms and everything else and list them as clickable cards. Any other tab
 * shows the bag-progress card and three tips. Switching tabs, buying or cancelling never updates
 * this window in place; it hides itself and shows a fresh WndGunMerchant, so every layout is
 * rebuilt from npc's current lists and counters. The frame layers are created first with size 1
 * and only sized by updateBoardLayout once the body's height is known.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.GunMerchant;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.GunBag;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Callback;

import java.util.ArrayList;

/**
 * The window is constructed with size 0×0 and a blank chrome; it draws its own frame from
 * ColorBlocks and calls resize at the end of each tab builder.
 */
public class WndGunMerchant extends Window {

    /**
     * Upper bounds on window width for portrait and landscape; the constructor shrinks them
     * further on narrow screens.
     */
    private static final int WIDTH_P = 132;
    private static final int WIDTH_L = 144;
    private static final int PAD = 6;

    /**
     * Fixed heights shared by the layout math: tab buttons, the close button, each ware card and
     * the vertical gap between card rows.
     */
    private static final int TAB_H = 14;
    private static final int BTN_H = 14;
    private static final float CARD_H = 22;
    private static final float GAP = 2;

    // 金属& 科技调色板
    public static final int COLOR_FRAME_OUTER = 0xFF060B10;
    public static final int COLOR_FRAME_LIGHT = 0xFF4A78A0;
    public static final int COLOR_FRAME_SHADOW = 0xFF102232;
    public static final int COLOR_FRAME_BEZEL = 0xFF203B54;
    public static final int COLOR_FRAME_GROOVE = 0xFF0E1A26;
    public static final int COLOR_FILL = 0xFF101824;
    public static final int COLOR_STEEL_BLUE = 0xFF48A0E8;
    public static final int COLOR_CYAN_BLUE = 0xFF5AD8FF;
    public static final int COLOR_RIVET = 0xFF88C8F0;
    public static final int COLOR_BORDER = 0xFF244466;
    public static final int COLOR_HOVER = 0xFF1C2C3D;

    /**
     * Frame layers, drawn in the order added, so each later and smaller block covers the middle of
     * the one before it; updateBoardLayout places and sizes them all.
     */
    private ColorBlock layerOuter;
    private ColorBlock layerLight;
    private ColorBlock layerShadow;
    private ColorBlock layerBezel;
    private ColorBlock layerGroove;
    private ColorBlock layerBase;
    /**
     * Holds eight blocks in plate, bolt pairs, one pair per corner: even indices are 4×4 plates,
     * odd ones are 2×2 bolts. updateBoardLayout depends on this order.
     */
    private ArrayList<ColorBlock> cornerArmorBrackets = new ArrayList<>();

    private GunMerchant npc;
    private int winWidth;
    private float contentW;
    /**
     * Selects the body: 0 builds firearm wares, 1 builds non-firearm wares, any other value builds
     * the guide tab.
     */
    private int curTab; // 0=枪械,1=模组,2=指南

    public WndGunMerchant(GunMerchant npc){
        this(npc, 0);
    }

    /**
     * initialTab is stored unchecked; the tab buttons highlight only when it equals 0, 1 or 2.
     */
    public WndGunMerchant(GunMerchant npc, int initialTab){
        super(0, 0, Chrome.get(Chrome.Type.BLANK));
        this.npc = npc;
        this.curTab = initialTab;

        boolean landscape = PixelScene.landscape();
        int camW = PixelScene.uiCamera.width;
        // Landscape takes the smaller of 144 and 85% of the UI camera width, portrait the smaller
        // of 132 and camera width minus 12. For a 160-wide landscape camera: min(144, 136) = 136.
        winWidth = landscape ? Math.min( WIDTH_L, (int)(camW * 0.85f) ) : Math.min(WIDTH_P, camW - 12);
        // Inner width between the side pads; 136 − 12 = 124 in the example above. Cards, tabs, the
        // divider and the base layer all use it.
        contentW = winWidth - PAD*2;

        // 绘制多层边框背景
        layerOuter = new ColorBlock( 1, 1, COLOR_FRAME_OUTER );
        // Each layer starts as a 1×1 block because the window height is not known until the body
        // has been laid out.
        add( layerOuter );

        layerLight = new ColorBlock( 1, 1, COLOR_FRAME_LIGHT );
        add( layerLight );

        layerShadow = new ColorBlock( 1, 1, COLOR_FRAME_SHADOW );
        add( layerShadow );

        layerBezel = new ColorBlock( 1, 1, COLOR_FRAME_BEZEL );
        add( layerBezel );

        layerGroove = new ColorBlock( 1, 1, COLOR_FRAME_GROOVE );
        add( layerGroove );

        layerBase = new ColorBlock( 1, 1, COLOR_FILL );
        add( layerBase );

        // 4个角的加固板与铆钉
        for(int i=0; i<4; i++){
            // The loop adds one plate and then one bolt on each of its four passes, giving the
            // eight-entry order that updateBoardLayout indexes.
            ColorBlock plate = new ColorBlock( 4, 4, 0xFF305272 );
            add(plate);
            cornerArmorBrackets.add(plate);
            ColorBlock bolt = new ColorBlock( 2, 2, COLOR_RIVET );
            add(bolt);
            cornerArmorBrackets.add(bolt);
        }

        // 商人精灵立绘
        CharSprite avatar = npc.sprite();
        // The sprite goes in the top-left corner inside the pad; the title and curY below treat it
        // as 16 pixels square.
        avatar.x = PAD + 1;
        avatar.y = PAD;
        add(avatar);

        // 标题排版
        RenderedTextBlock title = PixelScene.renderTextBlock( Messages.get(WndGunMerchant.class, "title"), 8 );
        title.hardlight( 0xFFE0EBF8 );
        // The title starts 2 pixels to the right of the 16-pixel sprite area.
        title.setPos( avatar.x + 16 + 2, PAD + 2 );
        add(title);

        // 拥有金币仪表单元盒
        RenderedTextBlock goldText = PixelScene.renderTextBlock(
            Messages.get(WndGunMerchant.class, "gold_fmt", Dungeon.gold), 6 );
        goldText.hardlight( 0xFFD700 );
        // Right-aligned inside the window: its right edge sits PAD + 2 pixels from the window
        // edge, whatever the width of the formatted gold string.
        goldText.setPos( winWidth - PAD - goldText.width() - 2, PAD+3 );
        add(goldText);

        // The header ends below whichever is taller, the 16-pixel sprite or the title text, plus 2
        // pixels.
        float curY = Math.max(avatar.y + 16, title.bottom()) + 2;

        ColorBlock topDivider = new ColorBlock(contentW, 1, COLOR_FRAME_GROOVE);
        topDivider.x = PAD;
        topDivider.y = curY;
        add(topDivider);

        ColorBlock laserLeft = new ColorBlock(4, 2, COLOR_CYAN_BLUE);
        laserLeft.x = PAD;
        // The 2-pixel-tall accent blocks sit half a pixel above the 1-pixel divider so they
        // straddle it at both of its ends.
        laserLeft.y = curY - 0.5f;
        add(laserLeft);

        ColorBlock laserRight = new ColorBlock(4, 2, COLOR_CYAN_BLUE);
        laserRight.x = PAD + contentW - 4;
        laserRight.y = curY - 0.5f;
        add(laserRight);

        curY += 3;

        // 绘制快捷页签
        float tabY = curY;
        // Three tabs share the content width with two 2-pixel gaps between them. For contentW 124:
        // (124 − 4) / 3 = 40 each.
        float tabW = (contentW - 4) / 3;

        ArmorPlateTabButton btnTabGuns = new ArmorPlateTabButton(
            Messages.get(WndGunMerchant.class, "tab_guns"), curTab == 0, COLOR_STEEL_BLUE, tabW, TAB_H){
            @Override
            protected void onClick() {
                // Clicking the active tab does nothing. Any other tab hides this window and shows
                // a new one opened on that tab, which rebuilds every card.
                if(curTab != 0){
                    hide();
                    GameScene.show(new WndGunMerchant(npc, 0));
                }
            }
        };
        btnTabGuns.setRect(PAD, tabY, tabW, TAB_H);
        add(btnTabGuns);

        ArmorPlateTabButton btnTabModules = new ArmorPlateTabButton(
            Messages.get(WndGunMerchant.class, "tab_modules"), curTab == 1, COLOR_CYAN_BLUE, tabW, TAB_H){
            @Override
            protected void onClick() {
                if(curTab != 1){
                    hide();
                    GameScene.show(new WndGunMerchant(npc, 1));
                }
            }
        };
        // The second tab starts one tab width plus the 2-pixel gap after the first; the third,
        // below, starts two such steps in.
        btnTabModules.setRect(PAD + tabW + 2, tabY, tabW, TAB_H);
        add(btnTabModules);

        ArmorPlateTabButton btnTabGuide = new ArmorPlateTabButton(
            Messages.get(WndGunMerchant.class, "tab_guide"), curTab == 2, COLOR_STEEL_BLUE, tabW, TAB_H){
            @Override
            protected void onClick() {
                if(curTab != 2){
                    hide();
                    GameScene.show(new WndGunMerchant(npc, 2));
                }
            }
        };
        btnTabGuide.setRect(PAD + 2*(tabW + 2), tabY, tabW, TAB_H);
        add(btnTabGuide);

        curY += TAB_H + 3;

        // 创建当前页签的内容
        if(curTab == 0){
            // true selects items that are Firearm instances; false selects every other ware.
            buildWaresTab(curY, true);
        } else if(curTab == 1){
            buildWaresTab(curY, false);
        } else {
            // Reached for curTab 2 and for any value other than 0 or 1.
            buildGuideTab(curY);
        }
    }

    // ---- 军火页签 & 模组页签 ----
    private void buildWaresTab(float startY, boolean isGuns) {
        // Lays out the body from startY downward and finishes by sizing the frame to the final
        // curY.
        float curY = startY;

        // 收集属于当前页签的货物
        ArrayList<Integer> matchedIndices = new ArrayList<>();
        // Stores positions in npc.wares rather than items, so a purchase can remove the same
        // position from both wares and prices, which are read as parallel lists.
        for (int i=0; i<npc.wares.size(); i++) {
            Item item = npc.wares.get(i);
            boolean isGunItem = (item instanceof Firearm);
            if(isGuns == isGunItem){
                matchedIndices.add(i);
            }
        }

        // 无存货布局
        if(matchedIndices.isEmpty()){
            // With no matching wares, a centred sold-out message replaces the grid; the quota bar
            // and leave button are still added below it.
            String emptyMsg = Messages.get(WndGunMerchant.class,  isGuns ? "soldout_guns" : "soldout_modules");
            RenderedTextBlock emptyText = PixelScene.renderTextBlock(emptyMsg, 6);
            emptyText.hardlight( 0x7098C0 );
            emptyText.setPos( PAD+(contentW - emptyText.width())/2, curY+8 );
            add( emptyText );
            curY = emptyText.bottom() + 10;
        } else {
            // Two columns with a 2-pixel gap. For contentW 124 each card is 61 wide.
            float colW = (contentW - 2) / 2;
            int accent = isGuns ? COLOR_STEEL_BLUE : COLOR_CYAN_BLUE;

            for (int i=0; i<matchedIndices.size(); i++) {
                int idx = matchedIndices.get(i);
                Item item = npc.wares.get(idx);
                // The price is read from the same index as the item, so prices must stay aligned
                // with wares.
                int price = npc.prices.get(idx);
                // Captured by the purchase callback so it removes the slot this card was built
                // from. Each purchase rebuilds the window, so indices are recomputed before
                // another card can be clicked.
                final int originalIndex = idx;

                // Fills row by row, left then right: the fifth match (i = 4) lands in column 0,
                // row 2, at curY + 2 × 24.
                int col = i % 2;
                int row = i / 2;
                float cardX = PAD + col * (colW + 2);
                float cardY = curY + row * (CARD_H + GAP);

                TacticalHudCard card = new TacticalHudCard(item, price, accent, colW, CARD_H){
                    @Override
                    protected void onClick() {
                        // This window closes before the trade window opens. Both trade callbacks
                        // reopen a new shop window on the same tab, which also refreshes the gold
                        // display and the card price colours.
                        hide();
                        GameScene.show(new WndMerchantItemTrade( item, price, new Callback() {
                            @Override
                            public void call() {
                                // Removing the same index from both lists keeps them aligned for
                                // the next rebuild.
                                npc.wares.remove(originalIndex);
                                npc.prices.remove(originalIndex);
                                npc.purchases++;

                                // The bag is given once, when purchases first reaches 4; bagGiven
                                // stops any later purchase from giving another.
                                if(npc.purchases >= 4 && !npc.bagGiven){
                                    npc.bagGiven = true;
                                    GunBag bag = new GunBag();
                                    // If the hero cannot pick the bag up, it is dropped on the
                                    // hero's cell and a different message is logged.
                                    if(bag.doPickUp(Dungeon.hero)){
                                        GLog.p( Messages.get(WndGunMerchant.class, "gift_bag") );
                                    } else {
                                        Dungeon.level.drop(bag, Dungeon.hero.pos).sprite.drop();
                                        GLog.p( Messages.get(WndGunMerchant.class, "gift_bag_drop") );
                                    }
                                }
                                // Reopens on the tab that was shown before the purchase, now
                                // without the bought item.
                                GameScene.show( new WndGunMerchant(npc, curTab) );
                            }
                        }, new Callback() {
                            @Override
                            public void call() {
                                // Cancel path: nothing is changed, and the shop reopens on the
                                // same tab.
                                GameScene.show( new WndGunMerchant(npc, curTab) );
                            }
                        }) );
                    }
                };
                card.setRect(cardX, cardY, colW, CARD_H);
                add(card);
            }

            // Rounds up for an odd count: 5 matches give (5 + 1) / 2 = 3 rows, advancing curY by 3
            // × 24 = 72.
            int totalRows = (matchedIndices.size() + 1) / 2;
            curY += totalRows * (CARD_H + GAP);
        }

        // 进度电量进度条
        ModularBatteryBar progressBar = new ModularBatteryBar(
            Messages.get(WndGunMerchant.class, "quota"),
            npc.purchases,
            4,
            contentW,
            10
        );
        // The quota bar always has 4 cells, matching the purchase count that triggers the bag
        // gift.
        progressBar.setRect(PAD, curY + 1, contentW, 10);
        add(progressBar);
        curY = progressBar.bottom() + 3;

        // 离开退场按钮
        TacticalButton btnClose = new TacticalButton(
            Messages.get(WndGunMerchant.class, "leave"), contentW, 14){
            @Override
            protected void onClick(){ hide(); }
        };
        btnClose.setRect(PAD, curY, contentW, 14);
        add(btnClose);
        curY = btnClose.bottom();

        // Window height is the bottom of the leave button plus the bottom pad; the int cast drops
        // any fractional pixel.
        updateBoardLayout(winWidth, (int)curY + PAD);
    }

    // ---- 操作指南终端: 指南频道 ----
    private void buildGuideTab(float startY) {
        float curY = startY;

        // 核心模块 1: 枪包进度
        ArmorGunBagCard bagCard = new ArmorGunBagCard( npc.purchases, npc.bagGiven, contentW, 24 );
        bagCard.setRect(PAD, curY, contentW, 24);
        add(bagCard);
        curY = bagCard.bottom() + 3;

        // 核心模块 2: 操作说明条目
        ArmorSpecCard tip1 = new ArmorSpecCard(
            Messages.get(WndGunMerchant.class, "tip1_title"),
            Messages.get(WndGunMerchant.class, "tip1_desc"),
            contentW, 18);
        tip1.setRect(PAD, curY, contentW, 18);
        add(tip1);
        curY = tip1.bottom() + 2;

        ArmorSpecCard tip2 = new ArmorSpecCard(
            Messages.get(WndGunMerchant.class, "tip2_title"),
            Messages.get(WndGunMerchant.class, "tip2_desc"),
            contentW, 18);
        tip2.setRect(PAD, curY, contentW, 18);
        add(tip2);
        curY = tip2.bottom() + 2;

        ArmorSpecCard tip3 = new ArmorSpecCard(
            Messages.get(WndGunMerchant.class, "tip3_title"),
            Messages.get(WndGunMerchant.class, "tip3_desc"),
            contentW, 18);
        tip3.setRect(PAD, curY, contentW, 18);
        add(tip3);
        curY = tip3.bottom() + 3;

        // 离开按钮
        TacticalButton btnClose = new TacticalButton(
            Messages.get(WndGunMerchant.class, "leave"), contentW, 14){
            @Override
            protected void onClick(){ hide(); }
        };
        btnClose.setRect(PAD, curY, contentW, 14);
        add(btnClose);
        curY = btnClose.bottom();

        // Same sizing step as the wares tab, applied to the guide layout's final height.
        updateBoardLayout(winWidth, (int)curY + PAD);
    }

    // 更新整个面板框架外形
    private void updateBoardLayout(int w, int h) {
        // 最外侧边框
        if (layerOuter != null) {
            // Outermost layer covers the whole window; each later layer is inset so a rim of the
            // earlier one stays visible.
            layerOuter.x = 0; layerOuter.y = 0;
            layerOuter.size(w, h);
        }

        // 内层亮蓝边框
        if (layerLight != null) {
            layerLight.x = 1; layerLight.y = 1;
            layerLight.size(w-2, h-2);
        }

        // 投影边框
        if (layerShadow != null) {
            layerShadow.x = 2; layerShadow.y = 2;
            // Starts at 2 but only shrinks by 3, so it reaches the same right and bottom edge as
            // the light layer. The light layer then shows only along the top and left, and the
            // shadow colour covers the right and bottom.
            layerShadow.size(w-3, h-3);
        }

        // 硬质边框
        if (layerBezel != null) {
            layerBezel.x = 2; layerBezel.y = 2;
            // Shrinks by 4 from offset 2, leaving a 1-pixel strip of the shadow layer visible on
            // the right and bottom.
            layerBezel.size(w-4, h-4);
        }

        // 矩形沟槽外框
        if (layerGroove != null) {
            // Inset 5 on every side, leaving a 3-pixel bezel band between it and the outer layers.
            layerGroove.x = 5; layerGroove.y = 5;
            layerGroove.size(w-10, h-10);
        }

        if (layerBase != null) {
            layerBase.x = PAD; layerBase.y = PAD;
            // Uses contentW rather than w so the fill matches the content column exactly; for w
            // 136 it spans x 6 to 130.
            layerBase.size(contentW, h - PAD*2);
        }

        // 四个角的加固板与铆钉
        if (cornerArmorBrackets.size() >= 8) {
            // 左上角
            cornerArmorBrackets.get(0).x = 1; cornerArmorBrackets.get(0).y = 1;
            // Plates are 4 pixels and sit 1 pixel from the edge (w − 5 on the right or bottom
            // side); bolts are 2 pixels at offset 2 (w − 4), centred on their plate.
            cornerArmorBrackets.get(1).x = 2; cornerArmorBrackets.get(1).y = 2;
            // 右上角
            cornerArmorBrackets.get(2).x = w-5; cornerArmorBrackets.get(2).y = 1;
            cornerArmorBrackets.get(3).x = w-4; cornerArmorBrackets.get(3).y = 2;
            // 左下角
            cornerArmorBrackets.get(4).x = 1; cornerArmorBrackets.get(4).y = h-5;
            cornerArmorBrackets.get(5).x = 2; cornerArmorBrackets.get(5).y = h-4;
            // 右下角
            cornerArmorBrackets.get(6).x = w-5; cornerArmorBrackets.get(6).y = h-5;
            cornerArmorBrackets.get(7).x = w-4; cornerArmorBrackets.get(7).y = h-4;
        }

        // Called last, after all children are placed, so the window takes the size that was just
        // drawn.
        resize(w, h);
    }

    // ---- 硬核条框卡片 (战场物资情报终端) ----
    public static class TacticalHudCard extends Button {
        /**
         * Ware card: a bordered panel with corner ticks, three vent marks, an icon box, the item
         * name and its price. The constructor builds the parts and layout() positions them
         * relative to the card's x and y.
         */
        private ColorBlock border;
        private ColorBlock fill;
        
        // HUD 战术准星角标色块
        private ColorBlock reticleTL_H, reticleTL_V;
        private ColorBlock reticleBR_H, reticleBR_V;
        
        // 微小分散热沉风扇条纹
        private ColorBlock vent1, vent2, vent3;
        
        // 物标全息展示边框
        private ColorBlock iconBox;
        private ItemSprite icon;
        
        private RenderedTextBlock nameText;
        private RenderedTextBlock priceText;

        /**
         * w and h set the initial block sizes; layout() later resizes everything from width and
         * height, so setRect determines the final geometry.
         */
        public TacticalHudCard(Item item, int price, int accentColor, float w, float h){
            super();
            width = w;
            height = h;

            // 卡片描边
            border = new ColorBlock( w, h, COLOR_BORDER );
            add( border );

            // 极黑深邃金属面板
            fill = new ColorBlock( w-2, h-2, COLOR_FILL );
            add( fill );

            // 绘制精准的 L 形狙击镜角标
            reticleTL_H = new ColorBlock(3, 1, accentColor);
            add(reticleTL_H);
            reticleTL_V = new ColorBlock(1, 3, accentColor);
            add(reticleTL_V);

            reticleBR_H = new ColorBlock(3, 1, accentColor);
            add(reticleBR_H);
            reticleBR_V = new ColorBlock(1, 3, accentColor);
            add(reticleBR_V);

            // 右上角的排气散热通风口
            vent1 = new ColorBlock(1, 2, COLOR_CYAN_BLUE);
            add(vent1);
            vent2 = new ColorBlock(1, 2, COLOR_CYAN_BLUE);
            add(vent2);
            vent3 = new ColorBlock(1, 2, COLOR_CYAN_BLUE);
            add(vent3);

            // 全息固定底座
            float iconSize = h - 4;
            iconBox = new ColorBlock(iconSize, iconSize, 0xFF0A0F16);
            add(iconBox);

            icon = new ItemSprite();
            icon.view(item);
            add(icon);

            nameText = PixelScene.renderTextBlock(item.name(), 6);
            nameText.hardlight( 0xFFE0EBF8 );
            add(nameText);

            priceText = PixelScene.renderTextBlock(
                Messages.get(WndGunMerchant.class, "price_fmt", price), 5 );
            // The price colour is fixed when the card is built, from whether current gold covers
            // the price; it updates only when the window is rebuilt.
            priceText.hardlight( Dungeon.gold >= price ? 0xFFD700 : 0xFF5555 );
            add(priceText);
        }

        @Override
        protected void layout() {
            super.layout();
            // Each part is null-checked, so layout() skips any part that has not been created yet.
            if (border != null) { border.x = x; border.y = y; border.size(width, height); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }

            // 准星角标位置
            if(reticleTL_H != null){ reticleTL_H.x = x;   reticleTL_H.y = y;   reticleTL_H.size(3, 1); }
            if(reticleTL_V != null){ reticleTL_V.x = x;   reticleTL_V.y = y;   reticleTL_V.size(1, 3); }

            // Bottom-right tick mirrors the top-left one: a 3×1 bar on the bottom edge and a 1×3
            // bar on the right edge, both ending at the corner.
            if(reticleBR_H != null){ reticleBR_H.x = x + width - 3; reticleBR_H.y = y + height - 1; reticleBR_H.size(3, 1); }
            if(reticleBR_V != null){ reticleBR_V.x = x + width - 1; reticleBR_V.y = y + height - 3; reticleBR_V.size(1, 3); }

            // 散热风扇
            if(vent1 != null){ vent1.x = x + width - 7; vent1.y = y + 2; vent1.size(1, 2); }
            if(vent2 != null){ vent2.x = x + width - 5; vent2.y = y + 2; vent2.size(1, 2); }
            if(vent3 != null){ vent3.x = x + width - 3; vent3.y = y + 2; vent3.size(1, 2); }

            float iconSize = height - 4;
            if (iconBox != null) { iconBox.x = x + 3; iconBox.y = y + 2; iconBox.size(iconSize, iconSize); }
            if (icon != null) { 
                // Centres a 16-pixel sprite in the icon box. With CARD_H 22 the box is 18 pixels,
                // giving a 1-pixel offset on each axis.
                icon.x = x + 3 + (iconSize - 16) / 2;
                icon.y = y + 2 + (iconSize - 16) / 2;
                PixelScene.align(icon);
            }

            // Text begins 5 pixels past the icon box and may use the width left after a 2-pixel
            // right margin. For a 61-wide card: start 23, max width 61 − 23 − 2 = 36.
            float textX = x + iconSize + 5;
            float maxTextW = width - (iconSize + 5) - 2;

            if(nameText != null){
                nameText.maxWidth( (int)maxTextW );
                nameText.setPos( textX, y+1 );
                PixelScene.align( nameText );
            }
            if(priceText != null){
                priceText.setPos( textX, y + height - priceText.height() - 1.5f );
                PixelScene.align( priceText );
            }
        }

        @Override
        protected void onPointerDown() {
            super.onPointerDown();
            // Pressing brightens fill and border and plays a click; release restores their
            // colours.
            if (fill != null) fill.brightness(1.5f);
            if (border != null) border.brightness(1.5f);
            Sample.INSTANCE.play("sounds/click.mp3");
        }

        @Override
        protected void onPointerUp() {
            super.onPointerUp();
            if (fill != null) fill.resetColor();
            if (border != null) border.resetColor();
        }
    }

    // ---- 工程重载手柄页签 ----
    public static class ArmorPlateTabButton extends Button {
        /**
         * Tab button parts. laserStrip is created only for the active tab, so it stays null on the
         * others and layout() skips it.
         */
        private ColorBlock border;
        private ColorBlock fill;
        private ColorBlock laserStrip;
        
        // 四个角的铆钉紧固点
        private ColorBlock rivetTL, rivetTR;
        private ColorBlock rivetBL, rivetBR;
        
        private RenderedTextBlock label;

        public ArmorPlateTabButton(String text, boolean active, int accentColor, float w, float h){
            super();
            width = w;
            height = h;

            // The active state sets the border colour, a lighter fill, the accent strip and a
            // brighter label; inactive tabs get fixed dim colours.
            border = new ColorBlock( w, h, active ? accentColor : 0xFF1C3048 );
            add( border );

            fill = new ColorBlock( w-2, h-2, active ? 0xFF182838 : 0xFF0C141C );
            add( fill );

            if(active){
                // The accent strip fills the top 2 rows inside the border.
                laserStrip = new ColorBlock(w-2, 2, accentColor); 
                add(laserStrip);
            }

            rivetTL = new ColorBlock(1,1,COLOR_RIVET); add(rivetTL);
            rivetTR = new ColorBlock(1,1,COLOR_RIVET); add(rivetTR);
            rivetBL = new ColorBlock(1,1,COLOR_RIVET); add(rivetBL);
            rivetBR = new ColorBlock(1,1,COLOR_RIVET); add(rivetBR);

            label = PixelScene.renderTextBlock(text, 6);
            label.hardlight( active ? 0xFFFFFF : 0x6080A0 );
            add(label);
        }

        @Override
        protected void layout(){
            super.layout();
            if (border != null) { border.x = x; border.y = y; border.size(width, height); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }
            if (laserStrip != null) { laserStrip.x = x + 1; laserStrip.y = y + 1; laserStrip.size(width - 2, 2); }

            // Four 1-pixel rivets, each inset 2 pixels from its corner; right and bottom rivets
            // use width − 3 and height − 3 so they land on pixel columns 2 in from the far edge.
            if(rivetTL != null){ rivetTL.x = x+2;        rivetTL.y = y+2;         rivetTL.size(1,1); }
            if(rivetTR != null){ rivetTR.x = x+width-3;  rivetTR.y = y+2;         rivetTR.size(1,1); }
            if(rivetBL != null){ rivetBL.x = x+2;        rivetBL.y = y+height-3;  rivetBL.size(1,1); }
            if(rivetBR != null){ rivetBR.x = x+width-3;  rivetBR.y = y+height-3;  rivetBR.size(1,1); }

            if(label != null){
                // Centres the label on both axes from its measured size.
                label.setPos(
                    x + (width - label.width()) / 2,
                    y + (height - label.height()) / 2
                );
                PixelScene.align(label);
            }
        }

        @Override
        protected void onPointerDown(){
            super.onPointerDown();
            if(fill != null) fill.brightness(1.4f);
            Sample.INSTANCE.play("sounds/click.mp3");
        }

        @Override
        protected void onPointerUp(){
            super.onPointerUp();
            if(fill != null) fill.resetColor();
        }
    }

    // ---- 电量多刻度进度 (模块化状态指示条) ----
    public static class ModularBatteryBar extends Component {
        /**
         * Segmented quota bar: a label on the left, a cur/max readout on the right, and max cells
         * between them. Cell i is lit when i < cur, so every cell is lit once cur reaches max.
         */
        private RenderedTextBlock label;
        private RenderedTextBlock valText;

        private ArrayList<ColorBlock> cellBorders = new ArrayList<>();
        private ArrayList<ColorBlock> cellCores = new ArrayList<>();

        public ModularBatteryBar(String title, int cur, int max, float w, float h){
            super();
            width = w;
            height = h;

            label = PixelScene.renderTextBlock(title, 5);
            label.hardlight( 0x7098C0 );
            add(label);

            valText = PixelScene.renderTextBlock(cur+"/"+max, 5);
            valText.hardlight( COLOR_STEEL_BLUE );
            add(valText);

            for(int i=0; i<max; i++){
                // The lit or dim colours are chosen once, in the constructor; layout() only moves
                // and sizes the blocks.
                boolean charged = (i < cur);
                int borderCol = charged ? COLOR_STEEL_BLUE : 0xFF1C3048;
                int coreCol = charged ? COLOR_CYAN_BLUE : 0xFF0E141C;

                ColorBlock cellBorder = new ColorBlock( 1, 1, borderCol );
                add(cellBorder);
                cellBorders.add(cellBorder);

                ColorBlock cellCore = new ColorBlock( 1, 1, coreCol );
                add(cellCore);
                cellCores.add(cellCore);
            }
        }

        @Override
        protected void layout(){
            super.layout();

            if(label != null){
                label.setPos(x, y + (height - label.height()) / 2);
                PixelScene.align( label );
            }
            if(valText != null){
                valText.setPos(x + width - valText.width(), y + (height - valText.height()) / 2);
                PixelScene.align( valText );
            }

            // The cells take the span between the label and the readout, with a 5-pixel margin
            // after the label and before the readout.
            float startX = x + (label != null ? label.width() + 5 : 0);
            float endX = x + width - (valText != null ? valText.width() + 5 : 0);
            float totalW = endX - startX;
            int cells = cellBorders.size();
            float cellGap = 2;
            // Splits the span evenly after the 2-pixel gaps, with a 5-pixel minimum per cell. A
            // 60-pixel span with 4 cells gives (60 − 6) / 4 = 13.5.
            float cellW = Math.max( 5, (totalW - (cells - 1) * cellGap) / cells );
            float cellH = 4;
            float cellY = y + (height - cellH) / 2;

            for(int i=0; i<cells; i++){
                float cx = startX + i * (cellW + cellGap);
                ColorBlock b = cellBorders.get(i);
                ColorBlock c = cellCores.get(i);

                b.x = cx; b.y = cellY; b.size(cellW, cellH);
                // The core sits 1 pixel inside its cell outline; with cellH 4 that is a
                // 2-pixel-tall core. The max(0, …) stops a negative size.
                c.x = cx + 1; c.y = cellY + 1; c.size( Math.max(0, cellW-2), Math.max(0, cellH-2) );
            }
        }
    }

    // ---- 高级键帽按钮 ----
    public static class TacticalButton extends Button {
        /**
         * Full-width button with a 2-pixel accent strip on its left inside edge and a centred
         * label. Both shop tabs use it for the leave button.
         */
        private ColorBlock border;
        private ColorBlock fill;
        private ColorBlock leftLaser;
        private RenderedTextBlock label;

        private boolean isEnabled = true;

        public TacticalButton(String text, float w, float h){
            super();
            width = w;
            height = h;

            border = new ColorBlock( w, h, COLOR_STEEL_BLUE );
            add( border );

            fill = new ColorBlock( w-2, h-2, COLOR_FILL );
            add(fill);

            leftLaser = new ColorBlock(2, h-2, COLOR_CYAN_BLUE); 
            add(leftLaser);

            label = PixelScene.renderTextBlock(text, 6);
            label.hardlight( 0xFFE0EBF8 );
            add(label);
        }

        /**
         * Disabling tints the fill and label grey; enabling resets the fill and restores the label
         * colour. The flag also gates the press handlers below.
         */
        public void enable(boolean val){
            isEnabled = val;
            if(!val){
                if(fill != null) fill.hardlight(0x333333);
                if(label != null) label.hardlight(0x666666);
            } else {
                if(fill != null) fill.resetColor();
                if(label != null) label.hardlight(0xFFE0EBF8);
            }
        }

        @Override
        protected void layout(){
            super.layout();
            if (border != null) { border.x = x; border.y = y; border.size(width, height); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }
            if(leftLaser != null){ leftLaser.x = x+1; leftLaser.y = y+1; leftLaser.size(2, height-2); }
            if(label != null){
                label.setPos( x + (width-label.width())/2, y + (height-label.height())/2 );
                PixelScene.align( label );
            }
        }

        @Override
        protected void onPointerDown(){
            // When disabled, the press and release handlers return before reaching the superclass,
            // so there is no highlight and no sound.
            if(!isEnabled) return;
            super.onPointerDown();
            if(fill != null) fill.brightness(1.5f);
            Sample.INSTANCE.play("sounds/click.mp3");
        }

        @Override
        protected void onPointerUp(){
            if(!isEnabled) return;
            super.onPointerUp();
            if(fill != null) fill.resetColor();
        }
    }

    // ---- 枪包状态卡片 ----
    public static class ArmorGunBagCard extends Component {
        /**
         * Guide-tab card showing the gun bag sprite, a title, a status pill and a description. The
         * pill colour and text depend on bagGiven, fixed at construction.
         */
        private ColorBlock border;
        private ColorBlock fill;
        private ItemSprite bagSprite;
        private RenderedTextBlock title;
        private ColorBlock statusPill;
        private RenderedTextBlock statusText;
        private RenderedTextBlock desc;

        public ArmorGunBagCard( int purchases, boolean bagGiven, float w, float h){
            super();
            width = w;
            height = h;

            border = new ColorBlock( w, h, COLOR_BORDER );
            add( border );

            fill = new ColorBlock( w-2, h-2, COLOR_FILL );
            add( fill );

            // 战术枪包分发展示
            bagSprite = new ItemSprite();
            bagSprite.view( new GunBag() );
            add( bagSprite );

            title = PixelScene.renderTextBlock(
                Messages.get(WndGunMerchant.class, "bag_title"), 6 );
            title.hardlight( 0xFFE0EBF8 );
            add( title );

            // 状态交付进度药丸胶囊
            statusPill = new ColorBlock(1, 1, bagGiven ? 0xFF2E6B34 : 0xFF1C3A5A);
            add(statusPill);

            // Before the bag is given, the status shows the raw purchase count over 4; afterwards
            // it shows the issued message.
            statusText = PixelScene.renderTextBlock( bagGiven ?
                Messages.get(WndGunMerchant.class, "bag_issued") : purchases + "/4", 5 );
            statusText.hardlight( 0xFFFFFF );
            add(statusText);

            desc = PixelScene.renderTextBlock(
                Messages.get(WndGunMerchant.class, "bag_desc"), 5 );
            desc.hardlight( 0x7098C0 );
            add(desc);
        }

        @Override
        protected void layout(){
            super.layout();
            if (border != null) { border.x = x; border.y = y; border.size(width, height); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }

            if(bagSprite != null){
                bagSprite.x = x + 3;
                bagSprite.y = y + (height - 16) / 2;
                PixelScene.align(bagSprite);
            }

            // Text column starts after a 3-pixel margin, the 16-pixel bag sprite and another 3
            // pixels, which is 22 pixels in.
            float contentX = x + 3 + 16 + 3;

            if(title != null){
                title.setPos( contentX, y+2 );
                PixelScene.align( title );
            }

            // 状态药丸位置
            if(statusText != null && statusPill != null){
                // The pill is sized from its text, with 2 pixels of padding on each side and 1
                // pixel extra height, then right-aligned 3 pixels from the card edge. The text is
                // placed 2 pixels inside the pill's left edge.
                float pillW = statusText.width() + 4;
                float pillH = statusText.height() + 1;
                statusPill.x = x + width - pillW - 3;
                statusPill.y = y + 2;
                statusPill.size(pillW, pillH);

                statusText.setPos( x + width - pillW - 3 + 2, y + 2 + 0.5f );
                PixelScene.align( statusText );
            }

            if(desc != null){
                desc.setPos( contentX, y + height - desc.height() - 2 );
                PixelScene.align( desc );
            }
        }
    }

    // ---- 操作规格终端参数表项 ----
    public static class ArmorSpecCard extends Component {
        /**
         * One guide tip: a small square marker, the title, then the description on the same row,
         * wrapped to the space that remains.
         */
        private ColorBlock border;
        private ColorBlock fill;
        private ColorBlock laserPointer;
        private RenderedTextBlock titleText;
        private RenderedTextBlock descText;

        public ArmorSpecCard(String title, String desc, float w, float h){
            super();
            width = w;
            height = h;

            border = new ColorBlock( w, h, COLOR_BORDER );
            add( border );

            fill = new ColorBlock( w-2, h-2, COLOR_FILL );
            add(fill);

            // 行首指示点
            laserPointer = new ColorBlock(2, 2, COLOR_CYAN_BLUE); 
            add(laserPointer);

            titleText = PixelScene.renderTextBlock(title, 6);
            titleText.hardlight( COLOR_STEEL_BLUE );
            add(titleText);

            descText = PixelScene.renderTextBlock(desc, 5);
            descText.hardlight( 0x8FA4BC );
            add(descText);
        }

        @Override
        protected void layout(){
            super.layout();
            if (border != null) { border.x = x; border.y = y; border.size(width, height); }
            if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }

            if(laserPointer != null){
                laserPointer.x = x + 3;
                laserPointer.y = y + (height - 2) / 2;
                laserPointer.size(2, 2);
            }

            if(titleText != null){
                titleText.setPos( x + 3 + 4, y + (height - titleText.height()) / 2 );
                PixelScene.align( titleText );
            }

            if(descText != null){
                // The description starts 3 pixels after the title. Its wrap width is the card
                // width minus that offset minus 2. For width 124 and a 30-pixel title: offset 3 +
                // 4 + 33 = 40, so it wraps at 82.
                float descX = x + 3 + 4 + (titleText != null ? titleText.width() + 3 : 0);
                descText.maxWidth( (int)(width - descX + x - 2) );
                descText.setPos( descX, y + (height - descText.height()) / 2 );
                PixelScene.align( descText );
            }
        }
    }
}
