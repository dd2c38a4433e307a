/*
 * Static helpers shared by the crafting windows: turning item names in text into inline icon
 * markup, drawing progress bars, headers, text and success percentages, and an item slot that
 * shows a faint "+" when empty. The icon path starts in icons(), which first calls
 * ensureIconsInitialized(). That method builds a map from localized names to item classes and one
 * regex over those names, and installs the icon provider that RenderedTextBlock uses to resolve
 * the tags icons() emits. Both are rebuilt whenever the active language changes, and the map,
 * pattern, energy string and language are static state shared by these two methods.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.items.Dewdrop;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.Waterskin;
import com.obletra.shatteredpixeldungeon.items.armor.MailArmor;
import com.obletra.shatteredpixeldungeon.items.armor.ScaleArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.LamellarArmor;
import com.obletra.shatteredpixeldungeon.items.food.Berry;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.items.food.newfood.LongxuVeg;
import com.obletra.shatteredpixeldungeon.items.food.newfood.Mushroom;
import com.obletra.shatteredpixeldungeon.items.food.newfood.SlimeBall;
import com.obletra.shatteredpixeldungeon.items.materials.BoneChips;
import com.obletra.shatteredpixeldungeon.items.materials.ClothMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.Cobweb;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.materials.LargeBone;
import com.obletra.shatteredpixeldungeon.items.materials.LeatherMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.VineMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.WoodMaterial;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.plants.Icecap;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.InventorySlot;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CraftUI {

    private CraftUI() {}

    // Energy on/off toggle icon
    public static Image energyToggleIcon(boolean hasEnergy) {
        Image icon = new Image("fpd/png/energy_toggle.png");
        // Picks a 16x14 frame at x 16 when energy is present, otherwise at x 0, and halves it to
        // 8x7 on screen.
        icon.frame(hasEnergy ? 16 : 0, 0, 16, 14);
        icon.scale.set(0.5f);
        return icon;
    }

    // Item icons
    private static final java.util.LinkedHashMap<String, Class<? extends Item>> ICON_ITEMS = new java.util.LinkedHashMap<>();
    /**
     * Stays null until the first build that runs with an application; together with
     * initializedLang it decides whether a rebuild is needed.
     */
    private static Pattern ICON_PATTERN;
    private static com.obletra.shatteredpixeldungeon.messages.Languages initializedLang;
    private static String energyKey;

    private static void putIconItem(String key, Class<? extends Item> cls) {
        // Null, empty and "Ms:"-prefixed strings are never registered, so they never become regex
        // alternatives or icons.
        if (key != null && !key.isEmpty() && !key.startsWith("Ms:")) ICON_ITEMS.put(key, cls);
    }

    private static void ensureIconsInitialized() {
        // Without a libGDX application nothing is built, the pattern stays null, and icons()
        // returns its input unchanged.
        if (Gdx.app == null) return;
        com.obletra.shatteredpixeldungeon.messages.Languages curLang
                = com.obletra.shatteredpixeldungeon.messages.Messages.lang();
        // The cached map and pattern are reused until the language differs; a switch clears and
        // rebuilds everything, including the provider.
        if (ICON_PATTERN != null && curLang == initializedLang) return;
        initializedLang = curLang;

        ICON_ITEMS.clear();
        putIconItem(Messages.get(SlimeBall.class,         "name"), SlimeBall.class);
        putIconItem(Messages.get(CraftUI.class,           "ice_seed"), Icecap.Seed.class);
        putIconItem(Messages.get(CraftUI.class,           "fire_seed"), Firebloom.Seed.class);
        putIconItem(Messages.get(LongxuVeg.class,         "name"), LongxuVeg.class);
        putIconItem(Messages.get(IronChunk.class,         "name"), IronChunk.class);
        putIconItem(Messages.get(WoodMaterial.class,      "name"), WoodMaterial.class);
        putIconItem(Messages.get(LeatherMaterial.class,   "name"), LeatherMaterial.class);
        putIconItem(Messages.get(ClothMaterial.class,     "name"), ClothMaterial.class);
        // Alternate spellings map to the same class, so either wording gets the same icon.
        putIconItem(Messages.get(CraftUI.class, "cloth_alt"), ClothMaterial.class);
        putIconItem(Messages.get(VineMaterial.class,      "name"), VineMaterial.class);
        putIconItem(Messages.get(Cobweb.class,      "name"), Cobweb.class);
        putIconItem(Messages.get(CraftUI.class,           "cobweb_alt"), Cobweb.class);
        putIconItem(Messages.get(MailArmor.class,         "name"), MailArmor.class);
        putIconItem(Messages.get(ScaleArmor.class,        "name"), ScaleArmor.class);
        putIconItem(Messages.get(LamellarArmor.class,        "name"), LamellarArmor.class);
        putIconItem(Messages.get(LargeBone.class,     "name"), LargeBone.class);
        putIconItem(Messages.get(BoneChips.class, "name"), BoneChips.class);
        putIconItem(Messages.get(CraftUI.class,   "raw_meat"), MysteryMeat.class);
        putIconItem(Messages.get(CraftUI.class,           "ration_alt"), Food.class);
        putIconItem(Messages.get(CraftUI.class, "berry_alt"), Berry.class);
        putIconItem(Messages.get(Dewdrop.class,        "name"), Dewdrop.class);
        putIconItem(Messages.get(Waterskin.class,         "name"), Waterskin.class);
        putIconItem(Messages.get(Mushroom.class,          "name"), Mushroom.class);

        // The energy string goes into the pattern but not into the map; the provider checks it
        // before the map lookup.
        energyKey = Messages.get(CraftUI.class,           "energy");

        List<String> keys = new ArrayList<>(ICON_ITEMS.keySet());
        if (energyKey != null && !energyKey.isEmpty() && !energyKey.startsWith("Ms:")) keys.add(energyKey);
        // Regex alternation takes the first alternative that matches, so longer names go first; a
        // 10-character name containing a 4-character one is tried before it, and the short name
        // cannot split the long one.
        keys.sort((a, b) -> b.length() - a.length());
        // The first alternative matches any existing <...> tag as one piece, so names already
        // inside markup are skipped rather than wrapped a second time.
        StringBuilder re = new StringBuilder("<[^<>]*>");
        // Quoting makes punctuation in localized names match literally instead of acting as regex
        // syntax.
        for (String k : keys) re.append('|').append(Pattern.quote(k));
        ICON_PATTERN = Pattern.compile(re.toString());

        // This static hook is replaced on every rebuild and reads energyKey and ICON_ITEMS when
        // called, so it follows the current language.
        RenderedTextBlock.iconProvider = key -> {
            if (key != null && key.equals(energyKey)) return Icons.get(Icons.ENERGY_SML);
            Class<? extends Item> cls = ICON_ITEMS.get(key);
            if (cls == null) return null;
            try {
                // Builds a new item through its no-argument constructor on each lookup; any
                // failure returns null, so that name is shown with no icon.
                return new ItemSprite(cls.getDeclaredConstructor().newInstance());
            } catch (Exception ignored) { return null; }
        };
    }

    /** Wraps known {@code name} substrings in {@code s} as {@code <i:name>} markup when the setting is on;
     *  passes through any string already written as a tag. */
    public static String icons(String s) {
        // Nothing changes when the input is null, there is no application, or the item-icon
        // setting is off.
        if (s == null || Gdx.app == null || !SPDSettings.craftItemIcons()) return s;
        ensureIconsInitialized();
        if (ICON_PATTERN == null) return s;
        Matcher m = ICON_PATTERN.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String g = m.group();
            // Matched tags are copied unchanged and names are wrapped, so "Iron Chunk x2" becomes
            // "<i:Iron Chunk> x2". quoteReplacement stops a '$' or '\' in the text from being read
            // as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(g.charAt(0) == '<' ? g : "<i:" + g + ">"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static void bar(Group parent, float x, float y, float w, float t, int rgb) {
        // The background always spans the full width at 3 px high, in black with alpha 0x99, about
        // 60%.
        ColorBlock bg = new ColorBlock(w, 3, 0x99000000);
        bg.x = x; bg.y = y;
        parent.add(bg);
        // t is clamped to 0..1. With w=40, t=0.5 gives a 20 px fill, and t=0.01 rounds to 0 but is
        // raised to 1 px so a small progress still shows. At t=0 no fill is drawn.
        t = Math.max(0, Math.min(1, t));
        if (t > 0) {
            // Full alpha is ORed in, so callers pass a plain 0xRRGGBB colour.
            ColorBlock fg = new ColorBlock(Math.max(1, Math.round(w * t)), 3, 0xFF000000 | rgb);
            fg.x = x; fg.y = y;
            parent.add(fg);
        }
    }

    // Visual constants/helpers

    public static final int DIM    = 0x00BBBBBB;
    public static final int MARGIN = 4;
    public static final int SLOT   = 26;

    public static int winWidth(int preferred) {
        // Fits the preferred width inside the UI camera with 16 px to spare, but never below 112.
        // With preferred 160 and camera 140 it gives 124; with camera 120 the 104 is raised to
        // 112.
        return Math.max(112, Math.min(preferred, (int) PixelScene.uiCamera.width - 16));
    }

    /** Draws a station icon frame + title at the top of a window; returns the y below the header. */
    public static float header(Group g, int stationIconIndex, String title) {
        // The sheet holds 16 px frames side by side, and the index selects the column.
        Image icon = new Image("fpd/png/artisan_stations.png", stationIconIndex * 16, 0, 16, 16);
        icon.x = MARGIN;
        icon.y = 2;
        PixelScene.align(icon);
        g.add(icon);

        RenderedTextBlock t = PixelScene.renderTextBlock(title, 9);
        t.hardlight(Window.TITLE_COLOR);
        // Places the title 16 px plus a margin to the right of the icon and centres it vertically
        // against the icon's 16 px height.
        t.setPos(icon.x + 16 + MARGIN, icon.y + (16 - t.height()) / 2);
        PixelScene.align(t);
        g.add(t);
        // Returns a fixed 21 (the icon height plus a 5 px gap) whatever height the title text
        // takes.
        return 16 + 5;
    }

    // Shared render helpers

    public static RenderedTextBlock text(Group g, String s, int size, float x, float y, int maxW, int rgb) {
        RenderedTextBlock t = PixelScene.renderTextBlock(size);
        // A maxW of zero or less sets no wrap width, and an rgb of -1 keeps the default text
        // colour.
        if (maxW > 0) t.maxWidth(maxW);
        t.text(s);
        if (rgb != -1) t.hardlight(rgb);
        t.setPos(x, y);
        PixelScene.align(t);
        g.add(t);
        return t;
    }

    /** Renders text right-aligned so its right edge sits at {@code right}. */
    public static RenderedTextBlock textRight(Group g, String s, int size, float right, float y) {
        RenderedTextBlock t = PixelScene.renderTextBlock(s, size);
        // The width is read after the text is rendered, so the right edge lands exactly on right.
        t.setPos(right - t.width(), y);
        PixelScene.align(t);
        g.add(t);
        return t;
    }

    public static String pct(int p) {
        // 75 and up is "g", 50–74 is "y", lower is "o"; pct(80) gives "<g>80%</>".
        String c = (p >= 75) ? "g" : (p >= 50) ? "y" : "o";
        return "<" + c + ">" + p + "%</>";
    }

    /** Green/yellow/orange colour for a success-chance percentage (matches {@link #pct}). */
    public static int pctColor(int p) {
        // Uses the same 75/50 thresholds as pct so bars and labels agree.
        return (p >= 75) ? 0x44FF44 : (p >= 50) ? 0xFFFF44 : 0xFF8800;
    }

    // =====================================================================
    // Slot — drawn item box with a small crosshair "+" centre when empty
    // =====================================================================

    public static String tag(String code, Object v) { return "<" + code + ">" + v + "</>"; }

    public static class Slot extends InventorySlot {
        private ColorBlock plusH, plusV;
        private boolean showPlus = true;

        public Slot()                   { this(null, true); }
        public Slot(Item item, boolean showPlus) {
            super(item);
            this.showPlus = showPlus;
            // The field assignment runs only after super(item) returns, so refreshEmpty is called
            // here again once showPlus holds the caller's value.
            refreshEmpty();
        }

        @Override
        protected void createChildren() {
            super.createChildren();
            // Takes only the RGB of the title colour and forces full alpha, then fades the bars to
            // 45%.
            int color = 0xFF000000 | (Window.TITLE_COLOR & 0xFFFFFF);
            plusH = new ColorBlock(7, 1, color);
            plusV = new ColorBlock(1, 7, color);
            plusH.alpha(0.45f); plusV.alpha(0.45f);
            add(plusH); add(plusV);
        }

        @Override
        protected void layout() {
            super.layout();
            // Skips placement while the cross bars have not been created yet.
            if (plusH != null) {
                float cx = (float) Math.floor(x + width / 2f);
                float cy = (float) Math.floor(y + height / 2f);
                // Floor keeps the centre on whole pixels; the 7 px bars start 3 px before the
                // centre, so each crosses the other at its middle pixel.
                plusH.x = cx - 3; plusH.y = cy;
                plusV.x = cx;     plusV.y = cy - 3;
            }
        }

        @Override public void item(Item item) {
            super.item(item);
            refreshEmpty();
        }

        // Keep the sprite hidden while the slot is empty.
        @Override
        public synchronized void update() {
            super.update();
            // This runs after super.update, so it overrides any visibility that super.update sets
            // on this frame.
            if (item == null && sprite != null) sprite.visible = false;
        }

        private void refreshEmpty() {
            // The slot is re-enabled on every refresh, whether it is empty or not.
            enable(true);
            boolean empty = (item == null);
            if (empty && sprite != null) sprite.visible(false);
            // The "+" shows only when the slot is empty and showPlus is set.
            if (plusH != null) plusH.visible = plusV.visible = showPlus && empty;
        }
    }
}
