/*
 * Test-mode item whose "GIVE" action opens a window that lists the 43 trait types in ALL_TRAITS.
 * In that window each trait can be granted to or removed from Dungeon.hero, and the whole list can
 * be granted or cleared at once. ALL_TRAITS pairs each trait class with its frame in the traits
 * sprite sheet, and SettingsWindow builds one TraitRow per entry inside a scroll pane, with two
 * bulk buttons fixed below it. Every change goes through Trait.getTrait, addTrait, removeTrait or
 * clearTraits on the hero. After each change, updateAllRows re-reads the hero's traits so each
 * row's labels, colours and icon opacity match.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.traits.AfterimageDuplicationTrait;
import com.obletra.shatteredpixeldungeon.items.traits.AgilityTrait;
import com.obletra.shatteredpixeldungeon.items.traits.AllOutRallyTrait;
import com.obletra.shatteredpixeldungeon.items.traits.ArcaneFocusTrait;
import com.obletra.shatteredpixeldungeon.items.traits.BlindspotAssassinTrait;
import com.obletra.shatteredpixeldungeon.items.traits.BloodfireBurstTrait;
import com.obletra.shatteredpixeldungeon.items.traits.BondEnergyTrait;
import com.obletra.shatteredpixeldungeon.items.traits.BonebreakCrashTrait;
import com.obletra.shatteredpixeldungeon.items.traits.CatsPawTrait;
import com.obletra.shatteredpixeldungeon.items.traits.CovertCastingTrait;
import com.obletra.shatteredpixeldungeon.items.traits.DeftBowstringTrait;
import com.obletra.shatteredpixeldungeon.items.traits.EchoTrait;
import com.obletra.shatteredpixeldungeon.items.traits.ElementalBladeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.ElementalistTrait;
import com.obletra.shatteredpixeldungeon.items.traits.EnergySiphonTrait;
import com.obletra.shatteredpixeldungeon.items.traits.FinishingShotTrait;
import com.obletra.shatteredpixeldungeon.items.traits.ForesightCounterTrait;
import com.obletra.shatteredpixeldungeon.items.traits.GunKataTrait;
import com.obletra.shatteredpixeldungeon.items.traits.IncorporealTrait;
import com.obletra.shatteredpixeldungeon.items.traits.InstantSpellbladeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.InterceptionThrustTrait;
import com.obletra.shatteredpixeldungeon.items.traits.MagicPenetrationTrait;
import com.obletra.shatteredpixeldungeon.items.traits.MissMaryTrait;
import com.obletra.shatteredpixeldungeon.items.traits.OverflowingOverloadTrait;
import com.obletra.shatteredpixeldungeon.items.traits.ParryMasterTrait;
import com.obletra.shatteredpixeldungeon.items.traits.PincerResonanceTrait;
import com.obletra.shatteredpixeldungeon.items.traits.PointBlankShotTrait;
import com.obletra.shatteredpixeldungeon.items.traits.PsionicNourishmentTrait;
import com.obletra.shatteredpixeldungeon.items.traits.QuicksandTrait;
import com.obletra.shatteredpixeldungeon.items.traits.RefractionShieldTrait;
import com.obletra.shatteredpixeldungeon.items.traits.RobustTrait;
import com.obletra.shatteredpixeldungeon.items.traits.SeaOdeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.SilentEnduranceTrait;
import com.obletra.shatteredpixeldungeon.items.traits.SoulcoreScapegoatTrait;
import com.obletra.shatteredpixeldungeon.items.traits.SpellCorrectionTrait;
import com.obletra.shatteredpixeldungeon.items.traits.SpellshiftTrait;
import com.obletra.shatteredpixeldungeon.items.traits.StandFirmTrait;
import com.obletra.shatteredpixeldungeon.items.traits.ThrowingMasterTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.traits.VengefulPressureTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WallBastionTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WallRunnerTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WildHarvestTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WoodlandStrideTrait;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.IconTitle;
import com.obletra.shatteredpixeldungeon.windows.WndInfoTrait;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * 测试用物品生成器 - 特质测试。
 * 弹出设置窗口，列出所有特质，支持获取/移除操作。
 * 图标使用traits.png精灵表。
 */
public class TestTrait extends TestGenerator {

    {
        // Sprite for the generator item itself; the trait icons come from the separate traits
        // sheet and appear only inside the window.
        image = ItemSpriteSheet.SCROLL_ODAL;
        // With GIVE as the default action, the item's primary use opens the window; actionName
        // relabels that action and execute handles it.
        defaultAction = "GIVE";
    }

    /**
     * Name and description come from this class's own message keys, not from any trait.
     */
    @Override
    public String name() {
        return Messages.get(TestTrait.class, "name");
    }

    @Override
    public String desc() {
        return Messages.get(TestTrait.class, "desc");
    }

    @Override
    public String actionName(String action, Hero hero) {
        // Only GIVE gets the "ac_open" label; every other action keeps the label the parent class
        // gives it.
        if (action.equals("GIVE")){
            return Messages.get(TestTrait.class, "ac_open");
        }
        return super.actionName(action, hero);
    }

    @Override
    public void execute(Hero hero, String action) {
        // The parent's handling runs first for every action; the window is shown only afterwards,
        // and only for GIVE.
        super.execute(hero, action);
        if (action.equals("GIVE")){
            GameScene.show(new SettingsWindow());
        }
    }

    /* ==================== 特质条目 ==================== */

    public static class TraitEntry {
        /**
         * Trait type that rows look up on the hero and instantiate through Reflection.newInstance;
         * every caller checks that result for null and skips it.
         */
        public final Class<? extends Trait> traitClass;
        /**
         * Frame index into TraitsSpriteSheet.getFilm(); in ALL_TRAITS each index equals the
         * entry's position, 0 to 42, and frame 0 also serves as the window's title icon.
         */
        public final int iconIdx; // traits.png 精灵图索引

        public TraitEntry(Class<? extends Trait> traitClass, int iconIdx) {
            this.traitClass = traitClass;
            this.iconIdx = iconIdx;
        }

        /**
         * Both texts are read from the trait class's own message keys; desc uses the "summary" key
         * rather than "desc".
         */
        public String name() { return Messages.get(traitClass, "name"); }
        public String desc() { return Messages.get(traitClass, "summary"); }
    }

    /** 所有特质 */
    public static final TraitEntry[] ALL_TRAITS = {
        new TraitEntry(SpellshiftTrait.class,           0),
        new TraitEntry(SeaOdeTrait.class,               1),
        new TraitEntry(WallRunnerTrait.class,           2),
        new TraitEntry(GunKataTrait.class,              3),
        new TraitEntry(MissMaryTrait.class,             4),
        new TraitEntry(CatsPawTrait.class,              5),
        new TraitEntry(BondEnergyTrait.class,           6),
        new TraitEntry(ThrowingMasterTrait.class,       7),
        new TraitEntry(ParryMasterTrait.class,          8),
        new TraitEntry(IncorporealTrait.class,          9),
        new TraitEntry(AgilityTrait.class,             10),
        new TraitEntry(RefractionShieldTrait.class,    11),
        new TraitEntry(QuicksandTrait.class,           12),
        new TraitEntry(EchoTrait.class,                13),
        new TraitEntry(ElementalistTrait.class,        14),
        new TraitEntry(ElementalBladeTrait.class,      15),
        new TraitEntry(StandFirmTrait.class,           16),
        new TraitEntry(RobustTrait.class,              17),
        new TraitEntry(ForesightCounterTrait.class,    18),
        new TraitEntry(InterceptionThrustTrait.class,  19),
        new TraitEntry(WallBastionTrait.class,         20),
        new TraitEntry(BlindspotAssassinTrait.class,   21),
        new TraitEntry(FinishingShotTrait.class,       22),
        new TraitEntry(DeftBowstringTrait.class,       23),
        new TraitEntry(PointBlankShotTrait.class,      24),
        new TraitEntry(SpellCorrectionTrait.class,     25),
        new TraitEntry(ArcaneFocusTrait.class,         26),
        new TraitEntry(OverflowingOverloadTrait.class, 27),
        new TraitEntry(InstantSpellbladeTrait.class,   28),
        new TraitEntry(CovertCastingTrait.class,       29),
        new TraitEntry(MagicPenetrationTrait.class,    30),
        new TraitEntry(EnergySiphonTrait.class,        31),
        new TraitEntry(BloodfireBurstTrait.class,      32),
        new TraitEntry(BonebreakCrashTrait.class,      33),
        new TraitEntry(SilentEnduranceTrait.class,     34),
        new TraitEntry(VengefulPressureTrait.class,    35),
        new TraitEntry(PincerResonanceTrait.class,     36),
        new TraitEntry(SoulcoreScapegoatTrait.class,   37),
        new TraitEntry(AllOutRallyTrait.class,         38),
        new TraitEntry(PsionicNourishmentTrait.class,  39),
        new TraitEntry(AfterimageDuplicationTrait.class, 40),
        new TraitEntry(WoodlandStrideTrait.class,      41),
        new TraitEntry(WildHarvestTrait.class,         42),
    };

    /* ==================== 设置窗口 ==================== */

    private static class SettingsWindow extends Window {

        /**
         * A width of 136 leaves a 3-pixel margin on each side of the 130-wide list (WIDTH - 6) and
         * of the button row, which ends at 3 + 64 + 2 + 64 = 133.
         */
        private static final int WIDTH = 136;
        /**
         * Rows are 20 high and placed ROW_H + GAP = 22 apart, so the 43 entries make the content
         * 43 × 22 = 946 high, far taller than the window; that is why the list sits in a scroll
         * pane.
         */
        private static final int ROW_H = 20;
        private static final int GAP = 2;

        /**
         * The same TraitRow objects that sit in the scroll content, kept here so updateAllRows and
         * the click forwarding can reach them.
         */
        private ArrayList<TraitRow> rows = new ArrayList<>();
        private ScrollPane scrollPane;
        private RedButton btnAll;
        private RedButton btnClear;

        public SettingsWindow() {
            super();

            // Window height depends on orientation: 116 in landscape, 138 otherwise.
            int winH = PixelScene.landscape() ? 116 : 138;
            resize(WIDTH, winH);

            // 标题栏 - IconTitle 内置图标和标题
            IconTitle titlebar = new IconTitle();
            Image titleIcon = new Image("fpd/png/traits.png");
            titleIcon.frame(TraitsSpriteSheet.getFilm().get(0));
            titlebar.icon(titleIcon);
            titlebar.label(Messages.get(TestTrait.class, "name"), Window.TITLE_COLOR);
            // Only the width is fixed here; scrollY below is taken from titlebar.bottom() after
            // this call, so the list starts wherever the title bar ends.
            titlebar.setRect(0, 0, WIDTH, 0);
            add(titlebar);

            // 底部按钮行（固定在窗口底部）
            float btnH = 15;
            // Buttons sit 3 px above the bottom edge: btnY = 116 - 15 - 3 = 98 in landscape, 138 -
            // 15 - 3 = 120 otherwise.
            float btnY = winH - btnH - 3;
            float btnW = 64;

            btnAll = new RedButton(Messages.get(TestTrait.class, "btn_all"), 6) {
                @Override
                protected void onClick() {
                    // Grants only the traits the hero lacks, so repeated presses add no
                    // duplicates; each new instance is identified before addTrait, and addTrait's
                    // result is not checked here.
                    for (TraitEntry entry : ALL_TRAITS) {
                        if (Trait.getTrait(Dungeon.hero, entry.traitClass) == null) {
                            Trait t = Reflection.newInstance(entry.traitClass);
                            if (t != null) {
                                t.identify();
                                Trait.addTrait(Dungeon.hero, t);
                            }
                        }
                    }
                    // Sound and message play once per press, even when every trait was already
                    // owned and nothing was added.
                    Sample.INSTANCE.play("sounds/item.mp3");
                    GLog.p(Messages.get(TestTrait.class, "msg_all_gained"));
                    // Rows are re-read from the hero rather than all set to active, so a trait
                    // that addTrait did not accept still shows as not owned.
                    updateAllRows();
                }
            };
            btnAll.setRect(3, btnY, btnW, btnH);
            add(btnAll);

            btnClear = new RedButton(Messages.get(TestTrait.class, "btn_clear"), 6) {
                @Override
                protected void onClick() {
                    // Acts on the hero's traits directly, then rebuilds every row's state from
                    // whatever remains.
                    Trait.clearTraits(Dungeon.hero);
                    Sample.INSTANCE.play("sounds/click.mp3");
                    GLog.w(Messages.get(TestTrait.class, "msg_all_cleared"));
                    updateAllRows();
                }
            };
            // Placed just right of btnAll: x = 3 + 64 + 2 = 69.
            btnClear.setRect(btnAll.right() + GAP, btnY, btnW, btnH);
            add(btnClear);

            // 列表区 - 放入ScrollPane
            Component content = new Component();
            float curY = 0;
            float rowW = WIDTH - 6;

            // Rows are stacked in ALL_TRAITS order at y = 0, 22, 44, ... inside the content, and
            // each is also recorded in rows for refreshing and click handling.
            for (TraitEntry entry : ALL_TRAITS) {
                TraitRow row = new TraitRow(entry);
                row.setRect(0, curY, rowW, ROW_H);
                content.add(row);
                rows.add(row);
                curY += ROW_H + GAP;
            }
            // Content height is curY after the loop, which includes one trailing GAP below the
            // last row.
            content.setSize(rowW, curY);

            // ScrollPane 占据剩余空间
            float scrollY = titlebar.bottom() + GAP;
            // The list fills the space between the title bar and the buttons, with GAP pixels of
            // padding above and below; in landscape its bottom edge is at 98 - 2 = 96.
            float scrollH = btnY - scrollY - GAP;
            scrollPane = new ScrollPane(content) {
                @Override
                public void onClick(float x, float y) {
                    // Rows have no click handling apart from their onClick method, which is called
                    // only from here. The loop stops at the first row that reports the point as
                    // its own, so at most one row acts on a click.
                    super.onClick(x, y);
                    // 将点击转发给行
                    for (TraitRow row : rows) {
                        if (row.onClick(x, y)) break;
                    }
                }
            };
            add(scrollPane);
            scrollPane.setRect(3, scrollY, rowW, scrollH);
        }

        /**
         * Re-reads each row's owned state from the hero; called after every single or bulk change
         * so that all rows agree with the hero's current traits.
         */
        public void updateAllRows() {
            for (TraitRow row : rows) {
                row.updateState();
            }
        }

        /* ---- 单行 ---- */

        private class TraitRow extends Component {

            /**
             * Entry this row shows, fixed for the row's lifetime; the view fields below are only
             * restyled by updateState and repositioned by layout.
             */
            private final TraitEntry entry;
            private NinePatch bg;
            private Image icon;
            private RenderedTextBlock nameTxt;
            private RenderedTextBlock statusTxt;
            private NinePatch btnBg;
            private RenderedTextBlock btnTxt;

            public TraitRow(TraitEntry entry) {
                this.entry = entry;

                // addToBack puts the row background behind every other member; btnBg is added
                // before btnTxt so the button label draws on top of it.
                bg = Chrome.get(Chrome.Type.GREY_BUTTON);
                addToBack(bg);

                icon = new Image("fpd/png/traits.png");
                icon.frame(TraitsSpriteSheet.getFilm().get(entry.iconIdx));
                add(icon);

                nameTxt = PixelScene.renderTextBlock(entry.name(), 8);
                add(nameTxt);

                // These initial texts are placeholders; updateState at the end of the constructor
                // sets the real status and button label.
                statusTxt = PixelScene.renderTextBlock(Messages.get(TestTrait.class, "status_none"), 6);
                add(statusTxt);

                btnBg = Chrome.get(Chrome.Type.GREY_BUTTON);
                add(btnBg);

                btnTxt = PixelScene.renderTextBlock(Messages.get(TestTrait.class, "btn_gain"), 6);
                add(btnTxt);

                updateState();
            }

            public void updateState() {
                // A trait counts as owned when Trait.getTrait finds one of that class on the hero.
                boolean has = Trait.getTrait(Dungeon.hero, entry.traitClass) != null;
                if (has) {
                    statusTxt.text(Messages.get(TestTrait.class, "status_active"));
                    // Owned state: green status, red-tinted button labelled for removal, fully
                    // opaque icon and white name. The else branch uses grey status, the default
                    // button colour, a half-transparent icon and a dimmer name.
                    statusTxt.hardlight(0x55FF55);
                    btnTxt.text(Messages.get(TestTrait.class, "btn_remove"));
                    btnTxt.hardlight(0xFFFFFF);
                    btnBg.hardlight(0.85f, 0.25f, 0.25f);
                    icon.alpha(1.0f);
                    nameTxt.hardlight(0xFFFFFF);
                } else {
                    statusTxt.text(Messages.get(TestTrait.class, "status_none"));
                    statusTxt.hardlight(0x888888);
                    btnTxt.text(Messages.get(TestTrait.class, "btn_gain"));
                    btnTxt.hardlight(0xFFFFFF);
                    btnBg.resetColor();
                    icon.alpha(0.5f);
                    nameTxt.hardlight(0xAAAAAA);
                }
                // Layout has to run again because the new text can change widths, and the button
                // label is centred from its own width.
                layout();
            }

            @Override
            protected void layout() {
                super.layout();

                bg.x = x;
                bg.y = y;
                bg.size(width, height);

                icon.x = x + 3;
                // The icon is centred vertically in the row, and align snaps it to the pixel grid.
                icon.y = y + (height - icon.height()) / 2;
                PixelScene.align(icon);

                // Name and status share a column 3 px right of the icon; the name sits 2 px below
                // the row top and the status 2 px above its bottom.
                float textX = icon.x + icon.width() + 3;

                nameTxt.setPos(textX, y + 2);
                PixelScene.align(nameTxt);

                statusTxt.setPos(textX, y + height - statusTxt.height() - 2);
                PixelScene.align(statusTxt);

                // The button box is 24 × 13 with its right edge 3 px inside the row. For a
                // 130-wide row at x = 0, it spans x 103 to 127 and y 3.5 to 16.5 within the row.
                // onClick repeats these numbers for hit-testing, so both places must change
                // together.
                float bW = 24, bH = 13;
                float bX = x + width - bW - 3;
                float bY = y + (height - bH) / 2;

                btnBg.x = bX;
                btnBg.y = bY;
                btnBg.size(bW, bH);

                // The label is centred in the button box using its current rendered size.
                btnTxt.setPos(bX + (bW - btnTxt.width()) / 2,
                        bY + (bH - btnTxt.height()) / 2);
                PixelScene.align(btnTxt);
            }

            public boolean onClick(float cx, float cy) {
                // Any click inside the row returns true, whether or not it hits the button, and
                // that ends the forwarding loop in the scroll pane.
                if (inside(cx, cy)) {
                    float bW = 24, bH = 13;
                    float bX = x + width - bW - 3;
                    float bY = y + (height - bH) / 2;

                    // Bounds are inclusive on all four edges; points inside the row but outside
                    // the button open the info window instead.
                    if (cx >= bX && cx <= bX + bW && cy >= bY && cy <= bY + bH) {
                        toggleTrait();
                    } else {
                        // 点击行其他区域 → 查看详情
                        Trait t = Trait.getTrait(Dungeon.hero, entry.traitClass);
                        if (t == null) {
                            t = Reflection.newInstance(entry.traitClass);
                        }
                        if (t != null) {
                            GameScene.show(new WndInfoTrait(t));
                        }
                    }
                    return true;
                }
                return false;
            }

            /**
             * Flips ownership of this row's trait, using the same getTrait check as updateState.
             */
            private void toggleTrait() {
                boolean has = Trait.getTrait(Dungeon.hero, entry.traitClass) != null;
                if (has) {
                    // Removal always logs a warning and plays a click, without checking what
                    // removeTrait did.
                    Trait.removeTrait(Dungeon.hero, entry.traitClass);
                    GLog.w(Messages.get(TestTrait.class, "msg_removed", entry.name()));
                    Sample.INSTANCE.play("sounds/click.mp3");
                } else {
                    Trait t = Reflection.newInstance(entry.traitClass);
                    if (t != null) {
                        t.identify();
                        // Message and sound come only when addTrait reports success; on failure
                        // nothing is logged, but the rows are still refreshed.
                        if (Trait.addTrait(Dungeon.hero, t)) {
                            GLog.p(Messages.get(TestTrait.class, "msg_gained", entry.name()));
                            Sample.INSTANCE.play("sounds/item.mp3");
                        }
                    }
                }
                // Every row is refreshed, not just this one, so all rows show whatever addTrait or
                // removeTrait left on the hero.
                updateAllRows();
            }
        }
    }
}
