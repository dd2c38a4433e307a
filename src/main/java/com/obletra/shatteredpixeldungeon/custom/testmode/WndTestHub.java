/*
 * Builds the test-mode hub window, which has three parts: a bar of quick buttons, four tab
 * buttons, and a scrollable grid of cards. Each card runs one action string on a tool item for the
 * current hero. Picking another tab hides this window and shows a new one built for that tab. The
 * chosen tab is kept in the static lastTab so openLast can reopen it. Tool instances and the
 * per-tab lastUsed indices are static, so they outlive each window, while the Entry lists are
 * rebuilt on every construction. Landscape puts the title and quick bar on one row and uses three
 * card columns; portrait uses two.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.DanmakuTestTool;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.LazyTest;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestArmor;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestArtifact;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestFirearm;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestForestRangerRewards;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestMaterial;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestMelee;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestMissile;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestPotion;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestRelic;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestRing;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestTrait;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestTrinket;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Image;

/**
 * 测试模式 · 主面板。选项卡 + 卡片网格，整体可滚动。
 * 横屏：快捷区与标题同一行、卡片 3 列；竖屏：卡片 2 列。
 */
public class WndTestHub extends Window {

    /**
     * Tab ids double as indexes into lastUsed and as the suffix of the "tab_" + i message keys, so
     * they must stay 0 to 3 in the same order as the tab loop.
     */
    public static final int TAB_EQUIP   = 0;
    public static final int TAB_SUPPLY  = 1;
    public static final int TAB_SANDBOX = 2;
    public static final int TAB_DEBUG   = 3;

    /**
     * Written by every constructor after clamping and read by openLast, so the hub reopens on
     * whichever tab was shown last.
     */
    public static int lastTab = TAB_EQUIP;

    /**
     * Pixel spacing used between quick buttons, tabs and cards, and as padding against the window
     * edges.
     */
    private static final int GAP = 2;

    /* 全部工具保持单例，在多次打开面板间共享 */
    private static final TestMelee               melee    = new TestMelee();
    private static final TestArmor               armor    = new TestArmor();
    private static final TestFirearm             firearm  = new TestFirearm();
    private static final TestMissile             missile  = new TestMissile();
    private static final TestRing                ring     = new TestRing();
    private static final TestArtifact            artifact = new TestArtifact();
    private static final TestTrinket             trinket  = new TestTrinket();
    private static final DanmakuTestTool         danmaku  = new DanmakuTestTool();
    private static final TestPotion              potion   = new TestPotion();
    private static final TestMaterial            material = new TestMaterial();
    private static final LazyTest                lazy     = new LazyTest();
    private static final TestTrait               trait    = new TestTrait();
    private static final TestBuff                buff     = new TestBuff();
    private static final EnemyAttributeModifier  enemyMod = new EnemyAttributeModifier();
    private static final ImmortalShieldAffecter  immortal = new ImmortalShieldAffecter();
    private static final BackpackCleaner         cleaner  = new BackpackCleaner();
    private static final TimeReverser            reverser = new TimeReverser();
    private static final TestForestRangerRewards rangerRewards = new TestForestRangerRewards();
    private static final TestRelic               relicTool = new TestRelic();

    /* 每个选项卡最近一次使用的条目索引（其它一律不显示高亮） */
    private static final int[] lastUsed = {-1, -1, -1, -1};

    /**
     * One card in the grid: the label shown, the tool whose execute is called, and the action
     * string passed to it.
     */
    private static class Entry {
        final String label;
        final Item tool;
        final String action;
        /** 配置按钮触发的 action；null = 该卡片不带配置按钮 */
        final String configAction;
        Entry(String label, Item tool, String action) {
            this(label, tool, action, null);
        }
        Entry(String label, Item tool, String action, String configAction) {
            this.label = label; this.tool = tool; this.action = action;
            this.configAction = configAction;
        }
    }

    /**
     * Returns a new array on each call, and any tab value other than 1, 2 or 3 falls through to
     * the equipment list. The array index of an entry is what lastUsed records, so reordering
     * entries moves the highlight to a different card. Only the sandbox entries given a fourth
     * argument get a config button.
     */
    private static Entry[] entries(int tab) {
        switch (tab) {
            case TAB_SUPPLY:
                return new Entry[]{
                        new Entry(Messages.get(WndTestHub.class, "e_potion"),   potion,   "GIVE"),
                        new Entry(Messages.get(WndTestHub.class, "e_material"), material, "GIVE"),
                        new Entry(Messages.get(WndTestHub.class, "e_lazy"),     lazy,     "GIVE"),
                };
            case TAB_SANDBOX:
                return new Entry[]{
                        new Entry(Messages.get(WndTestHub.class, "e_mob"),    SandboxOmniController.mobPlacer,       "place",   "set"),
                        new Entry(Messages.get(WndTestHub.class, "e_trap"),   SandboxOmniController.trapPlacer,      "place",   "set"),
                        new Entry(Messages.get(WndTestHub.class, "e_veg"),    SandboxOmniController.vegPlacer,       "place",   "select"),
                        new Entry(Messages.get(WndTestHub.class, "e_room"),   SandboxOmniController.roomPlacer,      "place",   "select"),
                        new Entry(Messages.get(WndTestHub.class, "e_tp"),     SandboxOmniController.levelTeleporter, "teleport","interlevel_tp"),
                        new Entry(Messages.get(WndTestHub.class, "e_subfloor"), SandboxOmniController.subFloorTool,  "open"),
                        new Entry(Messages.get(WndTestHub.class, "e_weather"), SandboxOmniController.weatherController, "USE"),
                };
            case TAB_DEBUG:
                return new Entry[]{
                        new Entry(Messages.get(WndTestHub.class, "e_trait"),    trait,        "GIVE"),
                        new Entry(Messages.get(WndTestHub.class, "e_buff"),     buff,         "set"),
                        new Entry(Messages.get(WndTestHub.class, "e_enemy"),    enemyMod,     "adjust"),
                        new Entry(Messages.get(WndTestHub.class, "e_immortal"), immortal,     "switch"),
                        new Entry(Messages.get(WndTestHub.class, "e_cleaner"),  cleaner,      "clear"),
                        new Entry(Messages.get(WndTestHub.class, "e_reverser"), reverser,     "reverse_time"),
                        new Entry(Messages.get(WndTestHub.class, "e_ranger"),   rangerRewards, "GIVE"),
                };
            case TAB_EQUIP:
            default:
                return new Entry[]{
                        new Entry(Messages.get(WndTestHub.class, "e_melee"),    melee,    "GIVE"),
                        new Entry(Messages.get(WndTestHub.class, "e_armor"),    armor,    "GIVE"),
                        new Entry(Messages.get(WndTestHub.class, "e_firearm"),  firearm,  "GIVE"),
                        new Entry(Messages.get(WndTestHub.class, "e_missile"),  missile,  "GIVE"),
                        new Entry(Messages.get(WndTestHub.class, "e_ring"),     ring,     "GIVE"),
                        new Entry(Messages.get(WndTestHub.class, "e_artifact"), artifact, "GIVE"),
                        new Entry(Messages.get(WndTestHub.class, "e_trinket"),  trinket,  "GIVE"),
                        new Entry(Messages.get(WndTestHub.class, "e_relic"),    relicTool, "GIVE"),
                        new Entry(Messages.get(WndTestHub.class, "e_danmaku"),  danmaku,  "GIVE"),
                };
        }
    }

    /** 枪械图标取自 fpd/png/itemsfire 中的手枪帧；其余用物品精灵 */
    private static Image iconFor(Item tool) {
        // Firearm tools get a pistol frame cut from a separate texture instead of the item sprite.
        if (tool instanceof TestFirearm) {
            Image im = new Image("fpd/png/itemsfire.png");
            im.frame(Firearms.film.get(Firearms.PISTOL));
            return im;
        }
        // Every other tool is drawn with its own item sprite.
        return new ItemSprite(tool);
    }

    /** 以上一次的选项卡打开面板 */
    public static void openLast() {
        // Reopens on lastTab, which starts at TAB_EQUIP before any window has been built.
        GameScene.show(new WndTestHub(lastTab));
    }

    public WndTestHub(int tab) {
        // Clamps the tab so it fits the four-slot lastUsed array and the four tab buttons; for
        // example, 7 becomes 3 and -2 becomes 0.
        tab = Math.max(0, Math.min(3, tab));
        lastTab = tab;
        // A final copy is needed because tab is reassigned above, so the anonymous click handlers
        // cannot capture the parameter itself.
        final int curTab = tab;

        boolean landscape = PixelScene.landscape();
        int winW = TestUi.hubWidth();
        float y = GAP;

        if (landscape) {
            RenderedTextBlock title = PixelScene.renderTextBlock(Messages.get(WndTestHub.class, "title"), 7);
            title.hardlight(TITLE_COLOR);
            title.setPos(GAP, y + 4);
            PixelScene.align(title);
            add(title);

            // The quick bar starts at least 38 px from the left, or 4 px past the title if the
            // title is wider, and takes the rest of the width.
            float qx = Math.max(38f, title.right() + 4f);
            buildQuickBar(qx, y, winW - qx, 15f, true);
        } else {
            buildQuickBar(0f, y, winW, 15f, false);
        }
        // Moves down past the 15 px quick bar plus a 2 px gap.
        y += 17;

        /* 选项卡 */
        float tabW = (winW - GAP * 3) / 4f;
        // Four tabs share the width minus three gaps; with a 120 px window each tab is (120 - 6) /
        // 4 = 28.5 px.
        for (int i = 0; i < 4; i++) {
            final int t = i;
            TestUi.PillBtn tb = new TestUi.PillBtn(Messages.get(WndTestHub.class, "tab_" + i), 7) {
                @Override protected void onClick() {
                    // Clicking the tab already shown does nothing; any other tab replaces this
                    // window with a fresh one.
                    if (t == curTab) return;
                    hide();
                    GameScene.show(new WndTestHub(t));
                }
            };
            tb.setSelected(i == curTab);
            tb.setRect(i * (tabW + GAP), y, tabW, 14f);
            add(tb);
        }
        // Moves down past the 14 px tab row plus GAP.
        y += 16;

        /* 卡片网格（内容可滚动） */
        Entry[] list = entries(curTab);
        int cols = landscape ? 3 : 2;
        float cardH = 21f;
        // Rows round up: 7 entries in 3 columns give (7 + 2) / 3 = 3 rows, and in 2 columns give
        // (7 + 1) / 2 = 4 rows.
        int rows = (list.length + cols - 1) / cols;
        float innerPad = 3f;
        // Full unclipped height of the grid. For 9 entries in 3 columns: 3 + 3 + 3 * 21 + 2 * 2 =
        // 73.
        float contentH = innerPad * 2 + rows * cardH + Math.max(0, rows - 1) * GAP;
        // Keeps at least 46 px for the grid even when the space left under the tabs is smaller.
        float availMaxH = Math.max(46f, TestUi.maxWindowHeight() - y - GAP);
        // When the content is taller than the space available, the panel is clipped and the grid
        // scrolls.
        float panelH = Math.min(contentH, availMaxH);

        ColorBlock panelBg = new ColorBlock(1f, 1f, 0xFF1A222E);
        add(panelBg);
        TestUi.setBlock(panelBg, 0, y, winW, panelH);

        TestUi.ScrollBody content = new TestUi.ScrollBody();
        float paneW = winW - GAP * 2;
        // When clipping happens, cards are made 3 px narrower in total so they stay clear of the
        // right edge.
        float cardAreaW = paneW - innerPad * 2 + (panelH < contentH ? -3f : 0f);
        // With a card area of 100 px and 3 columns, each column is (100 - 4) / 3 = 32 px.
        float colW = (cardAreaW - GAP * (cols - 1)) / cols;

        for (int i = 0; i < list.length; i++) {
            final int idx = i;
            final Entry e = list[i];
            // Card positions are relative to the scroll content, not the window; columns fill left
            // to right, then move to the next row.
            float cx = innerPad + (i % cols) * (colW + GAP);
            float cy = innerPad + (i / cols) * (cardH + GAP);

            boolean hasCfg = e.configAction != null;
            float cfgW = hasCfg ? 14f : 0f;
            // A card with a config action gives up 14 px plus a 1 px gap for its cog button.
            float mainW = hasCfg ? colW - cfgW - 1f : colW;

            // Fixes the tab for the click handlers so they write the highlight into this tab's
            // lastUsed slot.
            final int tabRef = curTab;
            /* 主按钮：执行工具 action（GIVE / set / adjust 等） */
            TestUi.ActionBtn mainBtn = new TestUi.ActionBtn(e.label, landscape ? 6 : 7) {
                @Override protected void onClick() {
                    // The index is recorded and the window hidden before the tool runs. If there
                    // is no hero, the window still closes and nothing runs.
                    lastUsed[tabRef] = idx;
                    hide();
                    Hero hero = Dungeon.hero;
                    if (hero != null) e.tool.execute(hero, e.action);
                }
            };
            Image ic = iconFor(e.tool);
            // Only icons larger than 12 px are shrunk so their larger side becomes 12; a 16x16
            // sprite gets scale 0.75, while smaller icons keep their size.
            if (ic.width() > 12 || ic.height() > 12) {
                float s = 12f / Math.max(ic.width(), ic.height());
                ic.scale.set(s);
            }
            mainBtn.icon(ic);
            mainBtn.leftJustify = true;
            // Only the card last used in this tab is tinted; cards used earlier lose the tint once
            // another card is clicked.
            if (lastUsed[tabRef] == idx) {
                mainBtn.textColor(0xFFFF44);
            }
            mainBtn.setRect(cx, cy, mainW, cardH);
            content.add(mainBtn);

            if (hasCfg) {
                // The config button has an empty label, so it shows only the cog icon.
                TestUi.ActionBtn cfgBtn = new TestUi.ActionBtn("", 6) {
                    @Override protected void onClick() {
                        lastUsed[tabRef] = idx;
                        hide();
                        Hero hero = Dungeon.hero;
                        if (hero != null) e.tool.execute(hero, e.configAction);
                    }
                };
                Image cog = Icons.get(Icons.PREFS);
                // The cog is scaled, up or down, so its larger side is 9 px.
                cog.scale.set(9f / Math.max(cog.width(), cog.height()));
                cfgBtn.icon(cog);
                cfgBtn.setRect(cx + mainW + 1f, cy, cfgW, cardH);
                content.add(cfgBtn);
            }
        }
        // The content keeps its full height, so the pane can scroll through all of it.
        content.setSize(paneW, contentH);

        ScrollPane pane = new TestUi.ClickScrollPane(content);
        add(pane);
        // The pane sits 1 px below the panel top and is GAP shorter than the panel background
        // behind it.
        pane.setRect(GAP, y + 1, paneW, panelH - GAP);

        // Window height is rounded up so the bottom row of cards is not cut off by a fractional
        // height.
        resize(winW, (int)Math.ceil(y + panelH + GAP));
    }

    /** 快捷功能按钮组：[上层][下层][查看][恢复][无敌][清包] */
    private void buildQuickBar(float qx, float qy, float qw, float qh, boolean withText) {
        // The slot numbers 0 to 5 set each button's icon, action and hover key, so these three
        // switches must stay in step.
        final int count = 6;
        // Six buttons share the given width minus five gaps; with 120 px each button is (120 - 10)
        // / 6 = 18.33 px.
        final float btnW = (qw - GAP * (count - 1)) / count;
        Hero hero0 = Dungeon.hero;
        // The shield state is read once while the bar is built, to set slot 4's starting
        // selection.
        boolean immortalOn = hero0 != null && hero0.buff(ImmortalShieldAffecter.ImmortalShield.class) != null;

        for (int i = 0; i < count; i++) {
            final int slot = i;
            String lbl;
            Image ic;
            if (slot == 0) {
                lbl = withText ? Messages.get(WndTestHub.class, "q_up") : "";
                // Up and down share one icon, which is flipped horizontally for up.
                ic = Icons.get(Icons.ENTER); ic.flipHorizontal = true;
            } else if (slot == 1) {
                lbl = withText ? Messages.get(WndTestHub.class, "q_down") : "";
                ic = Icons.get(Icons.ENTER);
            } else if (slot == 2) {
                lbl = withText ? Messages.get(WndTestHub.class, "q_view") : "";
                ic = new ItemSprite(ItemSpriteSheet.SCROLL_ISAZ);
            } else if (slot == 3) {
                lbl = withText ? Messages.get(WndTestHub.class, "q_heal") : "";
                ic = new ItemSprite(ItemSpriteSheet.POTION_CRIMSON);
            } else if (slot == 4) {
                lbl = withText ? Messages.get(WndTestHub.class, "q_immortal") : "";
                ic = new ItemSprite(ItemSpriteSheet.ROUND_SHIELD);
            } else {
                lbl = withText ? Messages.get(WndTestHub.class, "q_clean") : "";
                ic = new ItemSprite(ItemSpriteSheet.BOMB);
            }

            // In portrait withText is false, so the buttons carry only icons and hover text.
            TestUi.PillBtn qb = new TestUi.PillBtn(lbl, 5) {
                @Override protected void onClick() {
                    Hero h = Dungeon.hero;
                    // If there is no hero, the click is ignored and the window stays open.
                    if (h == null) return;
                    switch (slot) {
                        case 0: hide(); SandboxOmniController.levelTeleporter.execute(h, "ascend");  break;
                        case 1: hide(); SandboxOmniController.levelTeleporter.execute(h, "descend"); break;
                        case 2: hide(); SandboxOmniController.levelTeleporter.execute(h, "view");    break;
                        // Healing leaves the window open: it restores HP to HT, sets hunger to
                        // full with satisfy(STARVING), and shows particles only if the hero has a
                        // sprite.
                        case 3: /* 全满 + 饱食 + 微光反馈 + 提示 */
                            h.HP = h.HT;
                            Buff.affect(h, Hunger.class).satisfy(Hunger.STARVING);
                            if (h.sprite != null) h.sprite.emitter().burst(Speck.factory(Speck.HEALING), 6);
                            GLog.p(Messages.get(WndTestHub.class, "msg_healed"));
                            break;
                        case 4: /* 切换无敌盾：按钮选中 = 已开启 */
                            immortal.execute(h, "switch");
                            // The buff is read again after the toggle, so the selection and
                            // message follow the actual shield state rather than assuming the
                            // toggle succeeded.
                            boolean nowOn = h.buff(ImmortalShieldAffecter.ImmortalShield.class) != null;
                            setSelected(nowOn);
                            GLog.i(Messages.get(WndTestHub.class, nowOn ? "msg_immortal_on" : "msg_immortal_off"));
                            break;
                        case 5: hide(); cleaner.execute(h, "clear"); break;
                    }
                }
                @Override protected String hoverText() {
                    switch (slot) {
                        case 0: return Messages.get(WndTestHub.class, "qh_0");
                        case 1: return Messages.get(WndTestHub.class, "qh_1");
                        case 2: return Messages.get(WndTestHub.class, "qh_2");
                        case 3: return Messages.get(WndTestHub.class, "qh_3");
                        case 4: return Messages.get(WndTestHub.class, "qh_4");
                        default:return Messages.get(WndTestHub.class, "qh_5");
                    }
                }
            };
            if (ic != null) {
                // Icons are scaled so their larger side is 8 px when there is a label and 10 px
                // when there is none.
                float maxD = withText ? 8f : 10f;
                float s = maxD / Math.max(ic.width(), ic.height());
                ic.scale.set(s);
                qb.icon(ic);
            }
            // The shield button shows state through selection; the view and heal buttons use a
            // cyan base colour and the rest a light grey, and all six use yellow as their second
            // colour.
            if (slot == 4) {
                qb.setSelected(immortalOn);
            } else if (slot == 2 || slot == 3) {
                qb.setColors(0xFF9BE7F5, 0xFFFF44);
            } else {
                qb.setColors(0xFFE2E8F0, 0xFFFF44);
            }
            // Buttons are laid out left to right from qx, each one btnW plus GAP from the one
            // before.
            qb.setRect(qx + i * (btnW + GAP), qy, btnW, qh);
            add(qb);
        }
    }
}
