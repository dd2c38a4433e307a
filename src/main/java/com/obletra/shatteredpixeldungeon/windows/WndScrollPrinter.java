/*
 * Shows a window where the hero spends paper scraps to print a scroll, choosing from one of two
 * fixed catalogues shown in a shared twelve-cell grid. Clicks on tabs and cells change exoticTab
 * and selectedIdx, and every change goes through refreshAll, which recounts the hero's scraps and
 * passes the selection and affordability to the header, tabs, cells, inspector card and print
 * button. Each of these components keeps the last values it was given and redraws its colour
 * blocks, icons and text into its own layer, both on refresh and on layout. Printing uses static
 * helpers that count and spend scraps across stacks, create the scroll by reflection and place it
 * in the backpack or on the floor. When Gdx has no application or files, sounds, icons and drawing
 * are skipped, so selection and printing still run.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.quest.GenericPaperScrap;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfIdentify;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfLullaby;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMagicMapping;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMirrorImage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRecharging;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRemoveCurse;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRetribution;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTerror;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTransmutation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfUpgrade;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfAntiMagic;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfChallenge;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfDivination;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfDread;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfEnchantment;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfForesight;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfMetamorphosis;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfMysticalEnergy;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfPassage;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfPrismaticImage;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfPsionicBlast;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfSirensSong;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.ScrollPrinterTile;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.GridBox;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * Scroll Printer catalogue window.
 *
 * The hero spends paper scraps at the printer to print the selected scroll
 * into their pack. Each option carries its own scrap cost.
 *
 * Layout: a single GridBox of 12 cells whose contents follow the active tab.
 */
public class WndScrollPrinter extends SafeWindow {

    /**
     * Immutable description of one printable entry: the scroll class to create, the rune icon
     * frame for the cell and card, the number of scraps spent per print, and a message key for the
     * short text on the inspector card.
     */
    public static final class ScrollOption {
        public final Class<? extends Scroll> scrollClass;
        public final int iconId;
        /**
         * Compared against the hero's total scraps to decide affordability, and passed as the
         * amount to consumeHeroPaperScraps when printing.
         */
        public final int scrapCost;
        /**
         * Looked up in WndScrollPrinter's own messages; resolveCompactDesc falls back to the
         * scroll's own desc when this lookup gives nothing usable.
         */
        public final String briefKey;

        public ScrollOption(Class<? extends Scroll> scrollClass, int iconId,
                            int scrapCost, String briefKey) {
            this.scrollClass = scrollClass;
            this.iconId = iconId;
            this.scrapCost = scrapCost;
            this.briefKey = briefKey;
        }
    }

    /**
     * Array order is grid order, so selectedIdx and each cell's index refer to positions here. Ten
     * entries cost 1 scrap, transmutation costs 2 and upgrade costs 4. refreshAll reads cat[i] for
     * every one of the twelve cells, so this array must keep at least twelve entries.
     */
    public static final ScrollOption[] STANDARD_OPTIONS = {
            new ScrollOption(ScrollOfIdentify.class,
                    ItemSpriteSheet.Icons.SCROLL_IDENTIFY, 1, "brief_identify"),
            new ScrollOption(ScrollOfRemoveCurse.class,
                    ItemSpriteSheet.Icons.SCROLL_REMCURSE, 1, "brief_remcurse"),
            new ScrollOption(ScrollOfMagicMapping.class,
                    ItemSpriteSheet.Icons.SCROLL_MAGICMAP, 1, "brief_magicmap"),
            new ScrollOption(ScrollOfTeleportation.class,
                    ItemSpriteSheet.Icons.SCROLL_TELEPORT, 1, "brief_teleport"),
            new ScrollOption(ScrollOfRecharging.class,
                    ItemSpriteSheet.Icons.SCROLL_RECHARGE, 1, "brief_recharge"),
            new ScrollOption(ScrollOfMirrorImage.class,
                    ItemSpriteSheet.Icons.SCROLL_MIRRORIMG, 1, "brief_mirrorimg"),
            new ScrollOption(ScrollOfLullaby.class,
                    ItemSpriteSheet.Icons.SCROLL_LULLABY, 1, "brief_lullaby"),
            new ScrollOption(ScrollOfRage.class,
                    ItemSpriteSheet.Icons.SCROLL_RAGE, 1, "brief_rage"),
            new ScrollOption(ScrollOfTerror.class,
                    ItemSpriteSheet.Icons.SCROLL_TERROR, 1, "brief_terror"),
            new ScrollOption(ScrollOfRetribution.class,
                    ItemSpriteSheet.Icons.SCROLL_RETRIB, 1, "brief_retrib"),
            new ScrollOption(ScrollOfTransmutation.class,
                    ItemSpriteSheet.Icons.SCROLL_TRANSMUTE, 2, "brief_transmute"),
            new ScrollOption(ScrollOfUpgrade.class,
                    ItemSpriteSheet.Icons.SCROLL_UPGRADE, 4, "brief_upgrade"),
    };

    /**
     * Same contract as STANDARD_OPTIONS: it also needs at least twelve entries for the grid, and
     * every entry here costs 2 scraps.
     */
    public static final ScrollOption[] EXOTIC_OPTIONS = {
            new ScrollOption(ScrollOfDivination.class,
                    ItemSpriteSheet.Icons.SCROLL_DIVINATE, 2, "brief_divinate"),
            new ScrollOption(ScrollOfAntiMagic.class,
                    ItemSpriteSheet.Icons.SCROLL_ANTIMAGIC, 2, "brief_antimagic"),
            new ScrollOption(ScrollOfForesight.class,
                    ItemSpriteSheet.Icons.SCROLL_FORESIGHT, 2, "brief_foresight"),
            new ScrollOption(ScrollOfPassage.class,
                    ItemSpriteSheet.Icons.SCROLL_PASSAGE, 2, "brief_passage"),
            new ScrollOption(ScrollOfMysticalEnergy.class,
                    ItemSpriteSheet.Icons.SCROLL_MYSTENRG, 2, "brief_mystenrg"),
            new ScrollOption(ScrollOfPrismaticImage.class,
                    ItemSpriteSheet.Icons.SCROLL_PRISIMG, 2, "brief_prisimg"),
            new ScrollOption(ScrollOfSirensSong.class,
                    ItemSpriteSheet.Icons.SCROLL_SIREN, 2, "brief_siren"),
            new ScrollOption(ScrollOfChallenge.class,
                    ItemSpriteSheet.Icons.SCROLL_CHALLENGE, 2, "brief_challenge"),
            new ScrollOption(ScrollOfDread.class,
                    ItemSpriteSheet.Icons.SCROLL_DREAD, 2, "brief_dread"),
            new ScrollOption(ScrollOfPsionicBlast.class,
                    ItemSpriteSheet.Icons.SCROLL_PSIBLAST, 2, "brief_psiblast"),
            new ScrollOption(ScrollOfMetamorphosis.class,
                    ItemSpriteSheet.Icons.SCROLL_METAMORPH, 2, "brief_metamorph"),
            new ScrollOption(ScrollOfEnchantment.class,
                    ItemSpriteSheet.Icons.SCROLL_ENCHANT, 2, "brief_enchant"),
    };

    /* ── Layout ────────────────────────────────────────────────────────── */
    private static boolean isLandscapeScreen() {
        // When Gdx has no application, the screen shape is judged by comparing Game.width with
        // Game.height instead of asking PixelScene.
        return Gdx.app != null ? PixelScene.landscape() : Game.width > Game.height;
    }

    /**
     * These sizes are fixed once in the constructor from the orientation and camera width. The
     * layout, the cells and the text sizes all read them afterwards.
     */
    private final boolean landscape;
    private final int winW;
    private final int innerW;
    private final int cols;
    private final int gridGap;
    private final int slotW;
    private final int slotH;

    /* ── State ─────────────────────────────────────────────────────────── */
    private boolean exoticTab = false;
    /**
     * Always an index into activeCatalog(). switchTab resets it to 0 and selectIndex rejects
     * values out of range, so cat[selectedIdx] stays valid after either change.
     */
    private int selectedIdx = 0;

    /* ── UI nodes ──────────────────────────────────────────────────────── */
    private HeaderBar headerBar;
    private CatalogTabButton tabStdBtn;
    private CatalogTabButton tabExoBtn;
    /**
     * Holds the twelve grid cells in grid order. A cell's position in this list matches both its
     * own index and its catalogue entry.
     */
    private final ArrayList<CatalogCell> cells = new ArrayList<CatalogCell>();
    private InspectorCard inspectorCard;
    private PrintActionButton printBtn;

    /**
     * Works out the grid geometry before initLayout, because buildBody reads cols, gridGap, slotW
     * and slotH. In portrait with a 160-wide camera: winW = max(124, min(138, 150)) = 138, innerW
     * = 134, slotW = (134 - 3*2) / 4 = 32. In landscape with a 240-wide camera: winW = 206, innerW
     * = 202, slotW = (202 - 5*3) / 6 = 31, because integer division drops the remainder.
     */
    public WndScrollPrinter() {
        super(null);
        landscape = isLandscapeScreen();
        // If no UI camera exists yet, a width of 160 is used, which the clamps below then bound.
        int camW = (PixelScene.uiCamera != null) ? PixelScene.uiCamera.width : 160;
        if (landscape) {
            this.cols  = 6;
            this.gridGap = 3;
            this.slotH = 22;
            this.winW  = Math.max(176, Math.min(206, camW - 22));
        } else {
            this.cols  = 4;
            this.gridGap = 2;
            this.slotH = 21;
            this.winW  = Math.max(124, Math.min(138, camW - 10));
        }
        innerW = winW - 4;
        // Whatever the gaps leave over is split evenly across the columns; the remainder from
        // integer division is simply left unused.
        slotW  = (innerW - (cols - 1) * gridGap) / cols;
        initLayout(winW, maxScreenHeight(10));
    }

    @Override
    protected void buildBody(VBox root) {
        // Without Gdx files, each component is built with hasAssets false. It keeps its state but
        // never adds or draws its layer.
        boolean hasAssets = (Gdx.files != null);
        root.pad(2).gap(3);

        headerBar = new HeaderBar(hasAssets);
        root.addItem(headerBar, innerW, 20, LayoutAlign.STRETCH);

        HBox tabs = new HBox();
        tabs.gap(3);
        tabStdBtn = new CatalogTabButton(hasAssets, false);
        tabExoBtn = new CatalogTabButton(hasAssets, true);
        tabs.addFlex(tabStdBtn, 1f, LayoutAlign.STRETCH);
        tabs.addFlex(tabExoBtn, 1f, LayoutAlign.STRETCH);
        root.addItem(tabs, innerW, 17, LayoutAlign.STRETCH);

        // One GridBox — switching tabs changes cell data only
        GridBox grid = new GridBox(cols);
        grid.gap(gridGap).cellSize(slotW, slotH);
        // Cleared first so that a second call to buildBody does not add a new set of cells on top
        // of the old ones in the list refreshAll walks.
        cells.clear();
        // Twelve cells are created once, whichever tab is active. Tab switches only hand each cell
        // a new ScrollOption, which is why both catalogues must have at least this many entries.
        int maxCells = 12;
        for (int i = 0; i < maxCells; i++) {
            CatalogCell cell = new CatalogCell(hasAssets, i);
            cell.setSize(slotW, slotH);
            cells.add(cell);
            grid.addItem(cell);
        }
        // Packed before being added, so that root gets the grid's full size from the cell size,
        // the column count and the gap.
        grid.pack();
        root.addItem(grid, LayoutAlign.CENTER);

        inspectorCard = new InspectorCard(hasAssets, innerW);
        root.addItem(inspectorCard, LayoutAlign.STRETCH);

        printBtn = new PrintActionButton(hasAssets);
        root.addItem(printBtn, innerW, 19, LayoutAlign.STRETCH);

        // Runs after every node exists, so the first drawing already reflects the hero's scraps
        // and the default selection at index 0.
        refreshAll();
    }

    /* ── Actions ───────────────────────────────────────────────────────── */
    public void switchTab(boolean toExotic) {
        // Clicking the tab that is already active does nothing: no sound and no redraw.
        if (exoticTab == toExotic) return;
        if (Gdx.app != null) Sample.INSTANCE.play("sounds/click.mp3");
        exoticTab  = toExotic;
        // Reset to 0 because the old index refers to the other catalogue.
        selectedIdx = 0;
        refreshAll();
    }

    public void selectIndex(int idx) {
        ScrollOption[] cat = activeCatalog();
        // Out-of-range indices are ignored silently. Choosing the index that is already selected
        // still plays the click and redraws.
        if (idx < 0 || idx >= cat.length) return;
        if (Gdx.app != null) Sample.INSTANCE.play("sounds/click.mp3");
        selectedIdx = idx;
        refreshAll();
    }

    private ScrollOption[] activeCatalog() {
        return exoticTab ? EXOTIC_OPTIONS : STANDARD_OPTIONS;
    }

    private void onPrintClicked() {
        Hero hero = Dungeon.hero;
        // Reads the current selection at click time. Printing itself lives in the static
        // printScrollForHero, so the same path can run without this window.
        ScrollOption opt = activeCatalog()[selectedIdx];
        Scroll printed = printScrollForHero(hero, opt);
        // A non-null result means scraps were already spent and the scroll was created. The sound,
        // particle burst and log message only run when Gdx has an application.
        if (printed != null) {
            if (Gdx.app != null) {
                Sample.INSTANCE.play("sounds/read.mp3");
                if (hero.sprite != null) {
                    hero.sprite.emitter().burst(Speck.factory(102), 6);
                }
                GLog.p(Messages.get(WndScrollPrinter.class, "printed_msg", printed.name()));
            }
            // Redraws so that the header badge, cell costs and print button reflect the lower
            // scrap count. Affordability can change here, for example from 4 scraps down to 0
            // after printing an upgrade.
            refreshAll();
        } else {
            // On failure nothing in the window changes; the only feedback is a click played with
            // extra playback arguments.
            if (Gdx.app != null) {
                Sample.INSTANCE.play("sounds/click.mp3", 1f, 0.7f);
            }
        }
    }

    /* ── UI refresh ────────────────────────────────────────────────────── */
    private void refreshAll() {
        // Scraps are counted fresh on every refresh instead of being cached. This picks up changes
        // made outside the window, and a null hero reads as 0.
        int haveScraps = countHeroPaperScraps(Dungeon.hero);
        ScrollOption[] cat = activeCatalog();
        ScrollOption cur = cat[selectedIdx];
        boolean affordable = haveScraps >= cur.scrapCost;

        if (headerBar != null) headerBar.refresh(haveScraps);
        if (tabStdBtn != null) tabStdBtn.refresh(!exoticTab);
        if (tabExoBtn != null) tabExoBtn.refresh(exoticTab);
        // Each cell gets its own affordability test. With 2 scraps on the standard tab, the cost-1
        // and cost-2 cells are affordable and the upgrade cell at cost 4 is not.
        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).refresh(cat[i], exoticTab, i == selectedIdx,
                    haveScraps >= cat[i].scrapCost);
        }
        if (inspectorCard != null) inspectorCard.syncAndRefresh(cur, exoticTab, haveScraps);
        if (printBtn != null) printBtn.refresh(cur, exoticTab, haveScraps, affordable);
        // Relayout only runs when assets exist, since the components only draw in that case.
        if (Gdx.files != null) relayout();
    }

    private static void clearGroup(Group g) {
        // Each child is destroyed from the snapshot, then the group is cleared. Every refresh
        // rebuilds its whole layer, so old blocks and text would otherwise pile up under the new
        // ones.
        for (Gizmo child : g.membersSnapshot()) {
            if (child != null) child.destroy();
        }
        g.clear();
    }

    private static void addBox(Group g, float bx, float by, float bw, float bh, int argb) {
        // Sizes of zero or below are skipped. This keeps callers simple when insets or measured
        // widths shrink a box to nothing.
        if (bw <= 0 || bh <= 0) return;
        ColorBlock cb = new ColorBlock(bw, bh, argb);
        cb.x = bx;
        cb.y = by;
        g.add(cb);
    }

    /* ── Static shared logic ───────────────────────────────────────────── */
    /** Total paper scraps across all stacks in the hero's inventory. */
    public static int countHeroPaperScraps(Hero hero) {
        // Sums quantity() over every GenericPaperScrap item in the hero's belongings, so split
        // stacks count together. A null hero or null belongings gives 0.
        if (hero == null || hero.belongings == null) return 0;
        int total = 0;
        for (GenericPaperScrap s : hero.belongings.<GenericPaperScrap>getAllItems(GenericPaperScrap.class)) {
            total += s.quantity();
        }
        return total;
    }

    /** Consume {@code amount} paper scraps across stacks (no partial spend on failure). */
    public static boolean consumeHeroPaperScraps(Hero hero, int amount) {
        // A request of zero or less succeeds without touching the inventory.
        if (amount <= 0) return true;
        // Checking the total first means the loop below only runs when it can cover the full
        // amount. This also returns false for a null hero before belongings is dereferenced.
        if (countHeroPaperScraps(hero) < amount) return false;
        int remaining = amount;
        ArrayList<GenericPaperScrap> stacks = hero.belongings.getAllItems(GenericPaperScrap.class);
        // Takes from stacks in the order getAllItems returns them. With stacks of 2 and 3 and an
        // amount of 4: the first stack is detached entirely and 2 remain; the second drops from 3
        // to 1; remaining ends at 0.
        for (GenericPaperScrap stack : stacks) {
            if (remaining <= 0) break;
            int take = Math.min(remaining, stack.quantity());
            // A stack used up completely is detached from the backpack rather than left at
            // quantity 0. A partly used stack only has its quantity lowered.
            if (take >= stack.quantity()) {
                stack.detachAll(hero.belongings.backpack);
            } else {
                stack.quantity(stack.quantity() - take);
            }
            remaining -= take;
        }
        // Quickslot displays are updated once, after all stacks have changed.
        Item.updateQuickslot();
        return remaining == 0;
    }

    /**
     * Attempts to print the given scroll option for the hero.
     * @return the printed Scroll on success, or null on failure.
     */
    public static Scroll printScrollForHero(Hero hero, ScrollOption opt) {
        if (hero == null || opt == null) return null;
        // Scraps are spent before the scroll is created. A failure at any later step does not give
        // them back.
        if (!consumeHeroPaperScraps(hero, opt.scrapCost)) return null;
        // A new instance of the option's class is made by reflection, and null from that call ends
        // the print.
        Scroll printed = Reflection.newInstance(opt.scrollClass);
        if (printed == null) return null;
        // The printed scroll is identified only when assets and Dungeon.hero both exist; otherwise
        // it is anonymized.
        if (Gdx.files != null && Dungeon.hero != null) {
            printed.identify(false);
        } else {
            printed.anonymize();
        }
        // If the backpack does not accept the scroll and a level exists, it is dropped on the
        // hero's cell instead. The scroll is returned in either case.
        if (!printed.collect(hero.belongings.backpack) && Dungeon.level != null) {
            Dungeon.level.drop(printed, hero.pos);
        }
        return printed;
    }

    /* ── Header bar ──────────────────────────────────────────────────────── */
    private final class HeaderBar extends Component {
        /**
         * Draws the title bar: a background with a one-pixel bottom divider, the printer tile icon
         * and title on the left, and a scrap-count badge on the right.
         */
        private final boolean hasAssets;
        private final Group layer = new Group();

        HeaderBar(boolean hasAssets) {
            this.hasAssets = hasAssets;
            if (hasAssets) add(layer);
        }

        @Override
        protected void layout() {
            super.layout();
            // Reads the scrap count straight from the hero, so a relayout draws a current badge
            // without waiting for refreshAll.
            refresh(countHeroPaperScraps(Dungeon.hero));
        }

        void refresh(int scraps) {
            if (!hasAssets || width <= 0 || height <= 0) return;
            clearGroup(layer);
            LibraryThemePalette pal = LibraryThemePalette.current();

            // Background + 1px bottom divider
            addBox(layer, x, y, width, height - 1, pal.headerBg);
            // Text and icons below are centred on height - 1, so the divider row is left out of
            // the centring.
            addBox(layer, x, y + height - 1, width, 1, pal.headerDivider);

            float tx = x + 3;
            Image icon = ScrollPrinterTile.createIcon();
            if (icon != null) {
                icon.x = x + 2.5f;
                // When the tile icon exists, the title starts 5 pixels after it; otherwise it
                // starts 3 pixels in from the left.
                icon.y = y + (height - 1 - icon.height()) / 2f;
                PixelScene.align(icon);
                layer.add(icon);
                tx = icon.x + icon.width() + 5;
            }

            RenderedTextBlock title = PixelScene.renderTextBlock(Messages.get(WndScrollPrinter.class, "title"), landscape ? 8 : 7);
            title.hardlight(pal.titleColor);
            title.setPos(tx, y + (height - 1 - title.height()) / 2f);
            PixelScene.align(title);
            layer.add(title);

            RenderedTextBlock badgeTxt = PixelScene.renderTextBlock(
                    Messages.get(WndScrollPrinter.class, "scraps_badge", scraps), 6);
            // The mask keeps only the RGB bytes of the accent colour for hardlight; at zero scraps
            // the muted colour is used as it is.
            badgeTxt.hardlight(scraps > 0 ? (0xFFFFFF & pal.accentText) : pal.mutedText);
            Image pageImg = IconsHelper.itemSprite(ItemSpriteSheet.TORN_PAGE, 9);
            float iconSpan = (pageImg != null) ? (pageImg.width() + 3) : 0;
            // The badge width is the page icon plus 3, the text width, and 9 pixels of padding.
            // With a 9-wide icon and 20-wide text, bw = 12 + 20 + 9 = 41, placed 2 pixels from the
            // right edge.
            float bw = iconSpan + badgeTxt.width() + 9;
            float bh = 14;
            float bx = x + width - bw - 2;
            float by = y + (height - 1 - bh) / 2f;
            addBox(layer, bx, by, bw, bh, scraps > 0 ? pal.accentBorder : pal.btnDisBorder);
            addBox(layer, bx + 1, by + 1, bw - 2, bh - 2, scraps > 0 ? pal.accentFill : pal.btnDisFill);
            float cx = bx + 4;
            if (pageImg != null) {
                // At zero scraps the page icon is dimmed to half alpha instead of tinted.
                if (scraps > 0) pageImg.hardlight(0xFFFFFF & pal.accentText);
                else pageImg.alpha(0.5f);
                pageImg.x = cx;
                pageImg.y = by + (bh - pageImg.height()) / 2f;
                PixelScene.align(pageImg);
                layer.add(pageImg);
                cx += pageImg.width() + 3;
            }
            badgeTxt.setPos(cx, by + (bh - badgeTxt.height()) / 2f);
            PixelScene.align(badgeTxt);
            layer.add(badgeTxt);
        }
    }

    /* ── Tab button — full bordered button ───────────────────────────────── */
    private final class CatalogTabButton extends Button {
        private final boolean hasAssets;
        private final boolean forExotic;
        private final Group layer = new Group();
        private boolean isActive;

        CatalogTabButton(boolean hasAssets, boolean forExotic) {
            this.hasAssets = hasAssets;
            this.forExotic = forExotic;
            if (hasAssets) add(layer);
        }

        @Override
        protected void onClick() {
            WndScrollPrinter.this.switchTab(forExotic);
        }

        @Override
        protected void layout() {
            super.layout();
            // On layout, the active state is worked out from the window's exoticTab field rather
            // than the cached isActive.
            refresh(forExotic == WndScrollPrinter.this.exoticTab);
        }

        void refresh(boolean activeTab) {
            isActive = activeTab;
            if (!hasAssets || width <= 0 || height <= 0) return;
            clearGroup(layer);
            LibraryThemePalette pal = LibraryThemePalette.current();

            // An active tab takes the exotic or accent colours and gets a bottom bar. Inactive
            // tabs share the disabled colours, so only the active one shows which catalogue it
            // belongs to.
            int borderCol, fillCol, barCol, txtCol;
            if (activeTab) {
                borderCol = forExotic ? pal.exoticBorder : pal.accentBorder;
                fillCol   = forExotic ? pal.exoticFill   : pal.accentFill;
                barCol    = forExotic ? pal.exoticBorder : pal.accentBorder;
                txtCol    = 0xFFFFFF & (forExotic ? pal.exoticText : pal.accentText);
            } else {
                borderCol = pal.btnDisBorder;
                fillCol   = pal.btnDisFill;
                // A value of 0 is harmless here, because the bar is only drawn when activeTab is
                // true.
                barCol    = 0;
                txtCol    = pal.mutedText;
            }

            // Outer border
            addBox(layer, x, y, width, height, borderCol);
            // Fill
            addBox(layer, x + 1, y + 1, width - 2, height - 2, fillCol);

            // Active indicator: 2px solid bottom bar
            if (activeTab) {
                addBox(layer, x + 1, y + height - 2, width - 2, 2, barCol);
            }

            // Label + small mini scroll icon
            String label = Messages.get(WndScrollPrinter.class,
                    forExotic ? "tab_exotic" : "tab_standard");
            RenderedTextBlock txt = PixelScene.renderTextBlock(label, 6);
            txt.hardlight(txtCol);

            int scrollSpriteId = forExotic
                    ? ItemSpriteSheet.EXOTIC_KAUNAN
                    : ItemSpriteSheet.SCROLL_KAUNAN;
            Image miniScroll = IconsHelper.itemSprite(scrollSpriteId, 10);
            float totalContentW = txt.width()
                    + (miniScroll != null ? miniScroll.width() + 3 : 0);
            // Content is centred, but never starts closer than 3 pixels to the left edge, even
            // when icon and label are wider than the button.
            float startX = x + Math.max(3, (width - totalContentW) / 2f);

            if (miniScroll != null) {
                // Inactive tabs dim the mini scroll to alpha 0.45 and use muted text.
                if (!activeTab) miniScroll.alpha(0.45f);
                miniScroll.x = startX;
                miniScroll.y = y + (height - 1 - miniScroll.height()) / 2f;
                PixelScene.align(miniScroll);
                layer.add(miniScroll);
                startX += miniScroll.width() + 3;
            }

            txt.setPos(startX, y + (height - 1 - txt.height()) / 2f);
            PixelScene.align(txt);
            layer.add(txt);
        }
    }

    /* ── Catalog cell — square scroll catalogue item with colour cue ────── */
    private final class CatalogCell extends Button {
        private final boolean hasAssets;
        private final int index;
        private final Group layer = new Group();

        private ScrollOption currentOpt;
        private boolean isExotic;
        private boolean isSelected;
        private boolean affordable;

        CatalogCell(boolean hasAssets, int index) {
            this.hasAssets = hasAssets;
            this.index = index;
            if (hasAssets) add(layer);
        }

        @Override
        protected void onClick() {
            selectIndex(index);
        }

        @Override
        protected void layout() {
            super.layout();
            // Layout moves the cell, so the last values from refreshAll are redrawn at the new
            // position. Before the first refresh there is nothing to draw.
            if (currentOpt != null) {
                refresh(currentOpt, isExotic, isSelected, affordable);
            }
        }

        void refresh(ScrollOption opt, boolean exotic, boolean selected, boolean canAfford) {
            // The values are stored even when nothing is drawn, so a later layout with real size
            // or assets can redraw them.
            currentOpt = opt; isExotic = exotic; isSelected = selected; affordable = canAfford;
            if (!hasAssets || width <= 0 || height <= 0) return;
            clearGroup(layer);

            LibraryThemePalette pal = LibraryThemePalette.current();

            // Colours by selection and affordability
            int border, fill, topBevel;
            if (selected) {
                border   = exotic ? pal.exoticBorder  : pal.accentBorder;
                fill     = exotic ? pal.exoticFill    : pal.accentFill;
                topBevel = exotic ? pal.exoticShine   : pal.accentShine;
            } else if (canAfford) {
                border   = exotic ? pal.exoticPreviewBorder : pal.keycapBorder;
                fill     = pal.keycapFill;
                topBevel = pal.btnSecShine;
            } else {
                border   = pal.keycapDisabledBorder;
                fill     = pal.keycapDisabledFill;
                topBevel = 0x14FFFFFF;
            }

            addBox(layer, x, y, width, height, border);
            // A selected cell's fill is inset by 1.5 pixels instead of 1, which widens the visible
            // border. On a 32-wide cell the fill is 29 wide instead of 30.
            float inset = selected ? 1.5f : 1.0f;
            addBox(layer, x + inset, y + inset, width - inset * 2, height - inset * 2, fill);
            addBox(layer, x + inset, y + inset, width - inset * 2, 1, topBevel);

            // Rune icon, scaled up slightly
            Image runeIcon = IconsHelper.scrollRuneIcon(opt.iconId);
            if (runeIcon != null) {
                runeIcon.scale.set(landscape ? 1.35f : 1.25f);
                runeIcon.x = x + (landscape ? 5f : 3.5f);
                runeIcon.y = y + (height - runeIcon.height()) / 2f;
                // The rune icon is dimmed only when the cell is neither affordable nor selected. A
                // selected cell shows its icon at full strength even when it is unaffordable.
                if (!canAfford && !selected) runeIcon.alpha(0.38f);
                PixelScene.align(runeIcon);
                layer.add(runeIcon);
            }

            // Cost badge
            int costColor;
            // Colour tests run in order: unaffordable first, then selected, then cost of 4 or
            // more, then cost of 2 or more, else body text. So an affordable, unselected upgrade
            // (cost 4) takes the fixed yellowish value, transmutation (cost 2) takes the title or
            // exotic text colour, and identify (cost 1) takes body text.
            if (!canAfford) costColor = selected ? 0xFCA5A5 : pal.btnDisText;
            else if (selected) costColor = 0xFFFFFF & (exotic ? pal.exoticText : pal.accentText);
            else if (opt.scrapCost >= 4) costColor = 0xFDE68A;
            else if (opt.scrapCost >= 2) costColor = 0xFFFFFF & (exotic ? pal.exoticText : pal.titleColor);
            else costColor = pal.bodyText;

            // Prefer the bitmap pixel font; fall back to rendered text when it is unavailable
            if (PixelScene.pixelFont != null) {
                BitmapText costBmp = new BitmapText("x" + opt.scrapCost, PixelScene.pixelFont);
                costBmp.measure();
                costBmp.hardlight(costColor);
                // The cost text is right-aligned with a 4-pixel margin in landscape and 3 in
                // portrait; its vertical centring uses the font baseline.
                costBmp.x = x + width - costBmp.width() - (landscape ? 4f : 3f);
                costBmp.y = y + (height - costBmp.baseLine()) / 2f;
                PixelScene.align(costBmp);
                layer.add(costBmp);
            } else {
                RenderedTextBlock costTxt = PixelScene.renderTextBlock(
                        "x" + opt.scrapCost, landscape ? 5 : 5);
                costTxt.hardlight(costColor);
                costTxt.setPos(x + width - costTxt.width() - 3f, y + (height - costTxt.height()) / 2f);
                PixelScene.align(costTxt);
                layer.add(costTxt);
            }
        }
    }

    /* ── Item inspector card — click to show item info ───────────────────── */
    private final class InspectorCard extends Button {
        private static final float BOX_X     = 6f;
        private static final float BOX_SIZE  = 26f;
        private static final float TEXT_GAP  = 5f;
        private static final float RIGHT_PAD = 5f;
        private static final float TOP_PAD   = 5f;
        private static final float CHIP_H    = 11f;
        private static final float DIV_GAP   = 2.5f;
        private static final float BOTTOM_PAD= 5.5f;

        private final boolean hasAssets;
        private final float cardWidth;
        private final Group layer = new Group();

        /**
         * Starts on the first standard option, so the fields are valid before the first
         * syncAndRefresh.
         */
        private ScrollOption curOpt = STANDARD_OPTIONS[0];
        private boolean isExotic = false;
        private int haveScraps = 0;

        InspectorCard(boolean hasAssets, float cardWidth) {
            this.hasAssets = hasAssets;
            this.cardWidth = cardWidth;
            if (hasAssets) add(layer);
            // Minimum height until the content is measured
            setSize(cardWidth, landscape ? 48f : 52f);
        }

        @Override
        protected void onClick() {
            // Clicking the card opens an info window for a new identified instance of the selected
            // scroll. That instance is never collected, so the hero gains nothing.
            if (Gdx.app == null || curOpt == null) return;
            Scroll sample = Reflection.newInstance(curOpt.scrollClass);
            if (sample != null) {
                sample.identify(false);
                Sample.INSTANCE.play("sounds/click.mp3");
                GameScene.show(new WndInfoItem(sample));
            }
        }

        private float computeContentWidth() {
            // Width left for text once the preview slot, gap and right padding are taken off;
            // never less than 60. For a 134-wide card: 134 - 6 - 26 - 5 - 5 = 92.
            return Math.max(60f, cardWidth - BOX_X - BOX_SIZE - TEXT_GAP - RIGHT_PAD);
        }

        void syncAndRefresh(ScrollOption opt, boolean exotic, int scraps) {
            curOpt = opt;
            isExotic = exotic;
            haveScraps = scraps;

            // The floor height differs by orientation, so the card keeps a steady size when the
            // content is short.
            float minCardH = landscape ? 48f : 52f;

            // Headless / pre-render: skip RenderedTextBlock probing
            if (!hasAssets) {
                setSize(cardWidth, minCardH);
                return;
            }

            // Measure the required height with temporary probe text blocks
            float contentW = computeContentWidth();
            RenderedTextBlock probeChip = PixelScene.renderTextBlock(
                    Messages.get(WndScrollPrinter.class, "cost_chip", opt.scrapCost), 5);
            float chipW = probeChip.width() + 6;
            RenderedTextBlock probeTitle = PixelScene.renderTextBlock(resolveScrollTitle(opt), 7);
            probeTitle.maxWidth((int) Math.max(36, contentW - chipW - 4));
            // These measurements mirror the positions rebuildVisuals uses. With a title 8 tall:
            // headerBottom = 5 + max(11, 8) = 16, divRelY = 18.5, descRelY = 18.5 + 1 + 2.5 = 22.
            float headerBottom = TOP_PAD + Math.max(CHIP_H, probeTitle.height());
            float divRelY = headerBottom + DIV_GAP;
            float descRelY = divRelY + 1f + DIV_GAP;
            int descFontSize = landscape ? 6 : 5;
            RenderedTextBlock probeDesc = PixelScene.renderTextBlock(resolveCompactDesc(opt), descFontSize);
            probeDesc.maxWidth((int) contentW);
            // With a 20-tall description: ceil(22 + 20 + 5.5) = 48. Portrait then takes max(52,
            // 48) = 52, while a 30-tall description would give ceil(57.5) = 58.
            float exactH = (float) Math.ceil(descRelY + probeDesc.height() + BOTTOM_PAD);
            // The height grows to fit long text and never drops below the orientation minimum.
            float neededH = Math.max(minCardH, Math.max(38, exactH));

            // Destroy probes before resizing
            probeChip.destroy();
            probeTitle.destroy();
            probeDesc.destroy();

            // Commit the new size
            setSize(cardWidth, neededH);

            // The card is redrawn here as well as in layout, because setSize may leave the size
            // unchanged while the option or scrap count has changed.
            if (width > 0 && height > 0) {
                rebuildVisuals();
            }
        }

        @Override
        protected void layout() {
            super.layout();
            if (hasAssets && width > 0 && height > 0) {
                rebuildVisuals();
            }
        }

        private String resolveScrollTitle(ScrollOption opt) {
            return Messages.titleCase(Messages.get(opt.scrollClass, "name"));
        }

        private String resolveCompactDesc(ScrollOption opt) {
            if (opt.briefKey != null) {
                String brief = Messages.get(WndScrollPrinter.class, opt.briefKey);
                // A brief that is null, empty or starts with "!!!" is rejected, and the scroll
                // class's own desc is used instead.
                if (brief != null && !brief.isEmpty() && !brief.startsWith("!!!")) {
                    return brief;
                }
            }
            String desc = Messages.get(opt.scrollClass, "desc");
            // Only the first line of desc is kept, and only when the first newline comes after
            // index 10. A newline at index 40 keeps 40 characters; one at index 5, or none at all,
            // keeps the whole text.
            int cut = desc.indexOf('\n');
            if (cut > 10) desc = desc.substring(0, cut);
            return desc;
        }

        private void rebuildVisuals() {
            clearGroup(layer);
            LibraryThemePalette pal = LibraryThemePalette.current();
            boolean canAfford = haveScraps >= curOpt.scrapCost;

            // ── outer border & card fill ──
            int outerBorder = canAfford
                    ? (isExotic ? pal.exoticBorder : pal.cardBorder)
                    : pal.btnDisBorder;
            // When the hero cannot afford the scroll, the left stripe uses a fixed colour in place
            // of the catalogue accent.
            int accentStripe = canAfford
                    ? (isExotic ? pal.exoticBorder : pal.accentBorder)
                    : 0xFFF87171;

            // Border, then inner background, then stripe: later boxes draw over earlier ones, so
            // this order builds a one-pixel frame with the stripe inside it.
            addBox(layer, x, y, width, height, outerBorder);
            addBox(layer, x + 1, y + 1, width - 2, height - 2, pal.cardBg);

            // ── left accent stripe ──
            addBox(layer, x + 1, y + 1, 2, height - 2, accentStripe);

            // ── preview slot ──
            float bx = x + BOX_X;
            // The preview slot is centred vertically, so it stays in the middle when the card
            // grows for long descriptions.
            float by = y + (height - BOX_SIZE) / 2f;
            addBox(layer, bx, by, BOX_SIZE, BOX_SIZE,
                    isExotic ? pal.exoticPreviewBorder : pal.previewSlotBorder);
            addBox(layer, bx + 1, by + 1, BOX_SIZE - 2, BOX_SIZE - 2, pal.previewSlotBg);

            // Sprite + rune
            Image scrollBase = IconsHelper.itemSprite(
                    isExotic ? ItemSpriteSheet.EXOTIC_KAUNAN : ItemSpriteSheet.SCROLL_KAUNAN, 16);
            if (scrollBase != null) {
                // The scroll sprite is shifted 1 pixel left and 1 down from centre, which leaves
                // room for the rune badge drawn at the slot's top-right.
                scrollBase.x = bx + (BOX_SIZE - scrollBase.width()) / 2f - 1f;
                scrollBase.y = by + (BOX_SIZE - scrollBase.height()) / 2f + 1f;
                PixelScene.align(scrollBase);
                layer.add(scrollBase);
            }

            Image runeBadge = IconsHelper.scrollRuneIcon(curOpt.iconId);
            if (runeBadge != null) {
                runeBadge.x = bx + BOX_SIZE - runeBadge.width() - 2f;
                runeBadge.y = by + 2f;
                PixelScene.align(runeBadge);
                layer.add(runeBadge);
            }

            float contentX = bx + BOX_SIZE + TEXT_GAP;
            // Uses the laid-out width instead of cardWidth, but keeps the same floor of 60 as
            // computeContentWidth.
            float contentW = Math.max(60f, (x + width - RIGHT_PAD) - contentX);

            String chipStr = Messages.get(WndScrollPrinter.class, "cost_chip", curOpt.scrapCost);
            RenderedTextBlock chipTxt = PixelScene.renderTextBlock(chipStr, 5);
            chipTxt.hardlight(canAfford
                    ? (0xFFFFFF & (isExotic ? pal.exoticText : pal.accentText))
                    : 0xFCA5A5);
            float chipW = chipTxt.width() + 6;
            // The cost chip is pinned to the top-right corner; its width follows the text plus 6
            // pixels of padding.
            float chipX = x + width - RIGHT_PAD - chipW;
            float chipY = y + TOP_PAD;
            addBox(layer, chipX, chipY, chipW, CHIP_H,
                    canAfford
                            ? (isExotic ? pal.exoticBorder : pal.accentBorder)
                            : 0xFF7F1D1D);
            addBox(layer, chipX + 1, chipY + 1, chipW - 2, CHIP_H - 2,
                    canAfford
                            ? (isExotic ? pal.exoticFill : pal.accentFill)
                            : 0xFF28141A);
            chipTxt.setPos(chipX + 3, chipY + (CHIP_H - chipTxt.height()) / 2f);
            PixelScene.align(chipTxt);
            layer.add(chipTxt);

            String title = resolveScrollTitle(curOpt);
            RenderedTextBlock titleBlock = PixelScene.renderTextBlock(title, 7);
            // The title wraps to the space left of the chip, and never narrower than 36. This is
            // the same limit the probe used, so the measured and drawn heights agree.
            titleBlock.maxWidth((int) Math.max(36, contentW - chipW - 4));
            titleBlock.hardlight(0xFFFFFF & (isExotic ? pal.exoticText : pal.titleColor));
            titleBlock.setPos(contentX,
                    y + TOP_PAD + Math.max(0, (CHIP_H - titleBlock.height()) / 2f));
            PixelScene.align(titleBlock);
            layer.add(titleBlock);

            // The divider goes below whichever is lower, the chip or the wrapped title.
            float divY = Math.max(chipY + CHIP_H, titleBlock.bottom()) + DIV_GAP;
            addBox(layer, contentX, divY, contentW, 1f, pal.cardDivider);

            // Use regular body size (6px landscape / 5px portrait) for description
            int descFontSize = landscape ? 6 : 5;
            String descText = resolveCompactDesc(curOpt);
            RenderedTextBlock descBlock = PixelScene.renderTextBlock(descText, descFontSize);
            descBlock.maxWidth((int) contentW);
            descBlock.hardlight(pal.bodyText);
            // Centre vertically in the space between the divider and the bottom padding
            float descMinTop = divY + 1f + DIV_GAP;
            // The description is centred in the gap above a 4.5-pixel bottom margin; if it is
            // taller than that gap, it starts at descMinTop.
            float availBelow = (y + height - 4.5f) - descMinTop;
            descBlock.setPos(contentX,
                    descMinTop + Math.max(0, (availBelow - descBlock.height()) / 2f));
            PixelScene.align(descBlock);
            layer.add(descBlock);
        }
    }

    /* ── Print action button ─────────────────────────────────────────────── */
    private final class PrintActionButton extends Button {
        private final boolean hasAssets;
        private final Group layer = new Group();

        private ScrollOption curOpt = STANDARD_OPTIONS[0];
        private boolean isExotic = false;
        private int haveScraps = 0;
        private boolean affordable = false;

        PrintActionButton(boolean hasAssets) {
            this.hasAssets = hasAssets;
            if (hasAssets) add(layer);
        }

        @Override
        protected void onClick() {
            onPrintClicked();
        }

        @Override
        protected void layout() {
            super.layout();
            // Layout redraws from the cached values, so moving or resizing the button keeps its
            // label and colours.
            refresh(curOpt, isExotic, haveScraps, affordable);
        }

        void refresh(ScrollOption opt, boolean exotic, int scraps, boolean canAfford) {
            this.curOpt = opt;
            this.isExotic = exotic;
            this.haveScraps = scraps;
            this.affordable = canAfford;
            // The button's active flag follows affordability, which is set even when nothing is
            // drawn.
            this.active = canAfford;
            if (!hasAssets) return;
            if (width <= 0 || height <= 0) return;
            clearGroup(layer);
            LibraryThemePalette pal = LibraryThemePalette.current();

            int borderCol = canAfford
                    ? (exotic ? pal.exoticBorder : pal.accentBorder)
                    : pal.btnDisBorder;
            int fillCol = canAfford
                    ? (exotic ? pal.exoticFill : pal.accentFill)
                    : pal.btnDisFill;
            int topShine = canAfford
                    ? (exotic ? pal.exoticShine : pal.accentShine)
                    : 0x18FFFFFF;

            addBox(layer, x, y, width, height, borderCol);
            addBox(layer, x + 1, y + 1, width - 2, height - 2, fillCol);
            addBox(layer, x + 1, y + 1, width - 2, 1, topShine);

            // Print label when affordable, otherwise the shortage label
            String btnText = canAfford
                    ? Messages.get(WndScrollPrinter.class, "btn_print", opt.scrapCost)
                    : Messages.get(WndScrollPrinter.class, "btn_lack", opt.scrapCost, scraps);
            RenderedTextBlock lbl = PixelScene.renderTextBlock(btnText, 6);
            // A label wider than the button minus 8 pixels is rebuilt at size 5 instead of 6; the
            // first block is destroyed because it is never added.
            if (lbl.width() > width - 8) {
                lbl.destroy();
                lbl = PixelScene.renderTextBlock(btnText, 5);
            }
            // A wrapping width is set as a further limit, never below 40, for labels still too
            // wide at the smaller size.
            lbl.maxWidth((int) Math.max(40, width - 6));
            lbl.hardlight(canAfford
                    ? (0xFFFFFF & (exotic ? pal.exoticText : pal.accentText))
                    : pal.btnDisText);
            lbl.setPos(x + (width - lbl.width()) / 2f, y + (height - lbl.height()) / 2f);
            PixelScene.align(lbl);
            layer.add(lbl);
        }
    }

    /* ── Icon helpers ──────────────────────────────────────────────────── */
    private static final class IconsHelper {
        static Image scrollRuneIcon(int iconId) {
            if (Gdx.app == null) return null;
            Image ic = new Image("sprites/item_icons.png");
            // The frame is chosen by iconId from the icon film. Callers must handle null, which is
            // returned when Gdx has no application.
            ic.frame(ItemSpriteSheet.Icons.film.get(iconId));
            return ic;
        }

        /**
         * Item sprite, scaled so the largest edge is maxTargetDim px.
         */
        static Image itemSprite(int spriteId, float maxTargetDim) {
            if (Gdx.app == null) return null;
            ItemSprite sp = new ItemSprite(spriteId);
            // The scale keeps the aspect ratio. For example, a sprite 16 tall and narrower than
            // that, with a target of 10, gets a scale of 0.625. A zero-sized sprite or target
            // leaves the scale unchanged.
            float maxDim = Math.max(sp.width(), sp.height());
            if (maxDim > 0 && maxTargetDim > 0) {
                sp.scale.set(maxTargetDim / maxDim);
            }
            return sp;
        }
    }
}
