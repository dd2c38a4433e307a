/*
 * Draws one trinket slot of the hero window as a clickable chip built from flat color blocks, and
 * lets the player equip or unequip a trinket through it. updateTrinket stores the trinket and
 * picks a kind code from its class. It then recolors every block from the current
 * PasteThemePalette and the kind's accent color, switches between the filled and empty look, and
 * calls layout. layout derives every block's position from the button's x, y, width and height,
 * including a small kind glyph in the bay under the socket. A click opens an unequip/info menu
 * when the slot is filled or an item picker when it is empty; success hides the parent window and
 * failure runs the relayout callback.
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.HeavyTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndInfoItem;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

import java.util.ArrayList;

public class TrinketSlot extends Button {

    /**
     * Null means the slot is empty; the icon's update, hoverText, onPointerUp and onClick all
     * branch on this.
     */
    EquipTrinket trinket;
    /**
     * After the first updateTrinket this holds the kind code: 0 static, 1 dynamic, 2 heavy or 3
     * other. It selects the glyph shape built in buildGlyphPixels and placed in layout. Before
     * that call it is the index passed to the constructor.
     */
    private int slotIndex;
    /**
     * Accent color for the kind. A filled chip draws its border, socket border, teeth and glyph in
     * it; an empty chip draws the glyph at half brightness via getDimColor.
     */
    int glyphColor;

    private ColorBlock chassisBorder;
    private ColorBlock chassisFill;
    private ColorBlock pinTL, pinTR, pinBL, pinBR;
    private ColorBlock pinToothL, pinToothR;

    private ColorBlock socketBorder;
    private ColorBlock socketBed;
    private ColorBlock crossH, crossV;
    private ColorBlock guideTL, guideTR, guideBL, guideBR;

    private ItemSprite itemIcon;
    private BitmapText statusTxt;

    private ColorBlock glyphBay;
    private ArrayList<ColorBlock> glyphPixels;
    private ColorBlock ledPip;

    /**
     * Hidden after a successful equip or unequip; when null, those paths skip hiding.
     */
    private Window parentWindow;

    public void setParentWindow(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    /**
     * Run when doEquip or doUnequip reports failure, so the owning window can redraw the slots
     * instead of closing.
     */
    private final Runnable onRelayout;

    public TrinketSlot(int index, int color, Window parentWindow, Runnable onRelayout) {
        super();
        this.slotIndex = index;
        this.glyphColor = color;
        this.parentWindow = parentWindow;
        this.onRelayout = onRelayout;

        // Must exist before buildGlyphPixels runs, since that method iterates and fills it.
        glyphPixels = new ArrayList<>();

        // Children are drawn in the order they are added, so later blocks cover earlier ones. The
        // fill, inset by one pixel in layout, leaves only the border's outer ring visible, and
        // everything after it sits above the fill. The sizes given here are replaced in layout.
        chassisBorder = new ColorBlock(1, 1, 0xFF243242);
        add(chassisBorder);

        chassisFill = new ColorBlock(1, 1, 0xFF0A121E);
        add(chassisFill);

        pinTL = new ColorBlock(1, 1, 0xFFC9982E);
        add(pinTL);
        pinTR = new ColorBlock(1, 1, 0xFFC9982E);
        add(pinTR);
        pinBL = new ColorBlock(1, 1, 0xFFC9982E);
        add(pinBL);
        pinBR = new ColorBlock(1, 1, 0xFFC9982E);
        add(pinBR);

        pinToothL = new ColorBlock(1, 2, 0xFF334155);
        add(pinToothL);
        pinToothR = new ColorBlock(1, 2, 0xFF334155);
        add(pinToothR);

        socketBorder = new ColorBlock(16, 16, 0xFF162232);
        add(socketBorder);
        socketBed = new ColorBlock(14, 14, 0xFF050812);
        add(socketBed);

        crossH = new ColorBlock(5, 1, 0xFF2A394D);
        // Crosshair arms are drawn at 60% alpha so the empty-socket marker stays faint.
        crossH.am = 0.6f;
        add(crossH);
        crossV = new ColorBlock(1, 5, 0xFF2A394D);
        crossV.am = 0.6f;
        add(crossV);

        guideTL = new ColorBlock(1, 1, 0xFF1D2836);
        add(guideTL);
        guideTR = new ColorBlock(1, 1, 0xFF1D2836);
        add(guideTR);
        guideBL = new ColorBlock(1, 1, 0xFF1D2836);
        add(guideBL);
        guideBR = new ColorBlock(1, 1, 0xFF1D2836);
        add(guideBR);

        // Every frame, the icon is forced hidden whenever the slot holds no trinket, so an empty
        // slot never shows a stale sprite even if visible was set elsewhere.
        itemIcon = new ItemSprite() {
            @Override
            public void update() {
                super.update();
                if (trinket == null) {
                    visible = false;
                }
            }
        };
        itemIcon.visible = false;
        // Parked far off-screen until layout centers it in the socket.
        itemIcon.x = -9999;
        itemIcon.y = -9999;
        add(itemIcon);

        statusTxt = new BitmapText(PixelScene.pixelFont);
        statusTxt.hardlight(0x55FF55);
        statusTxt.visible = false;
        add(statusTxt);

        glyphBay = new ColorBlock(1, 1, 0xFF070C15);
        add(glyphBay);

        // Builds the glyph for the constructor's index and color; updateTrinket may rebuild it
        // later through setKind.
        buildGlyphPixels();

        ledPip = new ColorBlock(2, 1, 0xFF1A2634);
        add(ledPip);
    }

    /**
     * Old blocks are removed from the group first so repeated calls don't stack. Only sizes are
     * set here (1 or 3 wide, 1 tall), and layout places blocks by list position. The count and
     * order in each case must therefore match the same case in layout: 3 blocks for kinds 0 and 2,
     * and 4 for kind 1 and any other value.
     */
    private void buildGlyphPixels() {
        for (ColorBlock b : glyphPixels) {
            remove(b);
        }
        glyphPixels.clear();

        // New blocks start dimmed; updateTrinket recolors them right after setKind returns.
        int dimCol = getDimColor(glyphColor);
        switch (slotIndex) {
            case 0: // Static
                addGlyphPixel(1, 1, dimCol);
                addGlyphPixel(3, 1, dimCol);
                addGlyphPixel(1, 1, dimCol);
                break;
            case 1: // Dynamic
                addGlyphPixel(1, 1, dimCol);
                addGlyphPixel(1, 1, dimCol);
                addGlyphPixel(1, 1, dimCol);
                addGlyphPixel(3, 1, dimCol);
                break;
            case 2: // Heavy
                addGlyphPixel(3, 1, dimCol);
                addGlyphPixel(3, 1, dimCol);
                addGlyphPixel(1, 1, dimCol);
                break;
            default: // Other trinkets
                addGlyphPixel(3, 1, dimCol);
                addGlyphPixel(1, 1, dimCol);
                addGlyphPixel(1, 1, dimCol);
                addGlyphPixel(3, 1, dimCol);
                break;
        }
    }

    /**
     * The block is recorded so it can be removed and placed later. Because it is added last, it
     * draws above every earlier child, including the bay, even when rebuilt after the LED was
     * added.
     */
    private void addGlyphPixel(int w, int h, int col) {
        ColorBlock b = new ColorBlock(w, h, col);
        glyphPixels.add(b);
        add(b);
    }

    /**
     * Maps a kind code to its accent color and turns any unknown code into 3. The glyph is rebuilt
     * only when the kind or the color actually changes, so refreshing a slot with the same trinket
     * type keeps its blocks. Example: a slot built with index 0 and a color other than the static
     * accent rebuilds once on the first static update, then not again while it stays static.
     */
    private void setKind(int kind) {
        int color;
        // kind codes: 0 static, 1 dynamic, 2 heavy, anything else becomes 3
        switch (kind) {
            case 0:
                color = 0xFF38BDF8;
                break;
            case 1:
                color = 0xFFF59E0B;
                break;
            case 2:
                color = 0xFFEC4899;
                break;
            default:
                kind = 3;
                color = 0xFF94A3B8;
                break;
        }
        if (kind != slotIndex || color != glyphColor) {
            slotIndex = kind;
            glyphColor = color;
            buildGlyphPixels();
        }
    }

    public void updateTrinket(EquipTrinket newTrinket) {
        this.trinket = newTrinket;

        PasteThemePalette pal = PasteThemePalette.current();

        boolean equipped = (trinket != null);

        // HeavyTrinket is tested first, so a trinket matching several of these types counts as
        // heavy, then dynamic, then static. Null and any other type fall to kind 3.
        if (trinket instanceof HeavyTrinket) {
            setKind(2);
        } else if (trinket instanceof DynamicTrinket) {
            setKind(1);
        } else if (trinket instanceof StaticTrinket) {
            setKind(0);
        } else {
            setKind(3);
        }

        // Palette colors are reapplied on every call, so a theme change shows after the next
        // updateTrinket.
        chassisFill.color(pal.slotFill);
        socketBed.color(pal.socketBed);
        glyphBay.color(pal.glyphBay);
        pinTL.color(pal.pinCol);
        pinTR.color(pal.pinCol);
        pinBL.color(pal.pinCol);
        pinBR.color(pal.pinCol);
        crossH.color(pal.crossCol);
        crossV.color(pal.crossCol);
        guideTL.color(pal.traceCol);
        guideTR.color(pal.traceCol);
        guideBL.color(pal.traceCol);
        guideBR.color(pal.traceCol);

        // Filled look: show the icon and hide the crosshair and corner guides. The border, socket
        // border, teeth and glyph take the accent color, and the LED gets its lit color.
        if (equipped) {
            itemIcon.view(trinket);
            itemIcon.visible = true;
            crossH.visible = false;
            crossV.visible = false;
            guideTL.visible = false;
            guideTR.visible = false;
            guideBL.visible = false;
            guideBR.visible = false;

            chassisBorder.color(glyphColor);
            socketBorder.color(glyphColor);
            pinToothL.color(glyphColor);
            pinToothR.color(glyphColor);
            ledPip.color(0xFF22C55E);

            for (ColorBlock b : glyphPixels) {
                b.color(glyphColor);
                b.am = 1.0f;
            }

            // Status text appears only when the trinket reports a non-empty string; null or empty
            // hides it.
            String st = trinket.status();
            if (st != null && !st.isEmpty()) {
                statusTxt.text(st);
                statusTxt.visible = true;
                statusTxt.measure();
            } else {
                statusTxt.visible = false;
            }
        } else {
            // Empty look: the crosshair and guides mark the socket, and the border, teeth and LED
            // take the palette's idle colors. The glyph is drawn at half brightness and half
            // alpha.
            itemIcon.visible = false;
            crossH.visible = true;
            crossV.visible = true;
            guideTL.visible = true;
            guideTR.visible = true;
            guideBL.visible = true;
            guideBR.visible = true;

            chassisBorder.color(pal.slotBorder);
            socketBorder.color(pal.socketBorder);
            pinToothL.color(pal.busCol);
            pinToothR.color(pal.busCol);
            ledPip.color(pal.ledOff);

            int dimCol = getDimColor(glyphColor);
            for (ColorBlock b : glyphPixels) {
                b.color(dimCol);
                b.am = 0.5f;
            }
            statusTxt.visible = false;
        }

        // Everything is placed again, since the icon's size may change with the new trinket and
        // the glyph blocks may have been rebuilt.
        layout();
    }

    /**
     * Halves each color channel with integer division and forces full alpha. Example: 0xFF38BDF8
     * gives r 0x38/2 = 0x1C, g 0xBD/2 = 0x5E and b 0xF8/2 = 0x7C, so the result is 0xFF1C5E7C. Any
     * input alpha is dropped.
     */
    private int getDimColor(int color) {
        int r = ((color >> 16) & 0xFF) / 2;
        int g = ((color >> 8) & 0xFF) / 2;
        int b = (color & 0xFF) / 2;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    protected void layout() {
        super.layout();

        // The fill is inset one pixel on each side, leaving a 1-pixel border ring; the four pins
        // then cover the ring's corners.
        PasteStatWidgets.setBlock(chassisBorder, x, y, width, height);
        PasteStatWidgets.setBlock(chassisFill, x + 1, y + 1, width - 2, height - 2);

        // Chassis corner accent pixels
        PasteStatWidgets.setBlock(pinTL, x, y, 1, 1);
        PasteStatWidgets.setBlock(pinTR, x + width - 1, y, 1, 1);
        PasteStatWidgets.setBlock(pinBL, x, y + height - 1, 1, 1);
        PasteStatWidgets.setBlock(pinBR, x + width - 1, y + height - 1, 1, 1);

        // Teeth start one pixel above y and are two pixels tall, so they poke above the top edge,
        // 4 pixels in from each side.
        PasteStatWidgets.setBlock(pinToothL, x + 4, y - 1, 1, 2);
        PasteStatWidgets.setBlock(pinToothR, x + width - 5, y - 1, 1, 2);

        // Socket block centered horizontally
        float sockSize = 16;
        // The socket is always 16x16 and centered across the width; width 24 gives sockX = x + 4.
        // Heights of 22 or less get a 1-pixel top margin, and taller slots get 2.
        float sockX = x + (width - sockSize) / 2;
        float sockY = y + (height <= 22 ? 1 : 2);

        PasteStatWidgets.setBlock(socketBorder, sockX, sockY, sockSize, sockSize);
        PasteStatWidgets.setBlock(socketBed, sockX + 1, sockY + 1, sockSize - 2, sockSize - 2);

        float cx = sockX + sockSize / 2;
        float cy = sockY + sockSize / 2;
        // Each crosshair arm is 5 pixels long, running from two pixels before the socket center to
        // two after, from cx - 2 through cx + 2.
        PasteStatWidgets.setBlock(crossH, cx - 2, cy, 5, 1);
        PasteStatWidgets.setBlock(crossV, cx, cy - 2, 1, 5);

        // Guides sit 2 pixels inside each socket corner; sockSize - 3 puts the right and bottom
        // ones at offset 13.
        PasteStatWidgets.setBlock(guideTL, sockX + 2, sockY + 2, 1, 1);
        PasteStatWidgets.setBlock(guideTR, sockX + sockSize - 3, sockY + 2, 1, 1);
        PasteStatWidgets.setBlock(guideBL, sockX + 2, sockY + sockSize - 3, 1, 1);
        PasteStatWidgets.setBlock(guideBR, sockX + sockSize - 3, sockY + sockSize - 3, 1, 1);

        // Centered from the sprite's current size; snapping to the pixel grid happens only while
        // the icon is shown.
        itemIcon.x = sockX + (sockSize - itemIcon.width()) / 2;
        itemIcon.y = sockY + (sockSize - itemIcon.height()) / 2;
        if (itemIcon.visible) {
            PixelScene.align(itemIcon);
        }

        if (statusTxt.visible) {
            statusTxt.measure();
            // Strings measuring wider than 10 are drawn at 0.75 scale so they stay inside the
            // 16-pixel socket. The text sits 2 pixels inside the socket's top-left corner.
            if (statusTxt.width > 10) {
                statusTxt.scale.set(PixelScene.align(0.75f));
            } else {
                statusTxt.scale.set(1.0f);
            }
            statusTxt.x = sockX + 2;
            statusTxt.y = sockY + 2;
            PixelScene.align(statusTxt);
        }

        // Glyph Bay
        float bayY = sockY + sockSize + (height <= 22 ? 0 : 1);
        // The bay starts right under the socket, one pixel lower on tall slots, and runs to one
        // pixel above the bottom edge. Example height 22: sockY = y + 1, bayY = y + 17, bayH = 22
        // - 17 - 1 = 4. Height 26: bayY = y + 19, bayH = 6.
        float bayH = height - (bayY - y) - 1;

        // Math.max keeps the bay at least one pixel high when the slot is too short to leave room.
        PasteStatWidgets.setBlock(glyphBay, sockX, bayY, sockSize, Math.max(1, bayH));

        float glyphOriginX = sockX + 3;
        // Glyphs span 3x3 pixels, inset 3 from the socket's left edge and centered vertically in
        // the bay; with bayH 4 the origin is bayY + 0.5.
        float glyphOriginY = bayY + (bayH - 3) / 2;

        // Draw glyph pixels bitmap
        switch (slotIndex) {
            case 0: // Static
                if (glyphPixels.size() == 3) {
                    PasteStatWidgets.setBlock(glyphPixels.get(0), glyphOriginX + 1, glyphOriginY, 1, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(1), glyphOriginX, glyphOriginY + 1, 3, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(2), glyphOriginX + 1, glyphOriginY + 2, 1, 1);
                }
                break;
            case 1: // Dynamic
                if (glyphPixels.size() == 4) {
                    PasteStatWidgets.setBlock(glyphPixels.get(0), glyphOriginX + 1, glyphOriginY, 1, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(1), glyphOriginX, glyphOriginY + 1, 1, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(2), glyphOriginX + 2, glyphOriginY + 1, 1, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(3), glyphOriginX, glyphOriginY + 2, 3, 1);
                }
                break;
            case 2: // Heavy
                if (glyphPixels.size() == 3) {
                    PasteStatWidgets.setBlock(glyphPixels.get(0), glyphOriginX, glyphOriginY, 3, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(1), glyphOriginX, glyphOriginY + 1, 3, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(2), glyphOriginX + 1, glyphOriginY + 2, 1, 1);
                }
                break;
            default: // Other trinkets
                if (glyphPixels.size() == 4) {
                    PasteStatWidgets.setBlock(glyphPixels.get(0), glyphOriginX, glyphOriginY, 3, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(1), glyphOriginX, glyphOriginY + 1, 1, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(2), glyphOriginX + 2, glyphOriginY + 1, 1, 1);
                    PasteStatWidgets.setBlock(glyphPixels.get(3), glyphOriginX, glyphOriginY + 2, 3, 1);
                }
                break;
        }

        // The 2x1 LED sits 4 pixels in from the socket's right edge, centered vertically in the
        // bay.
        PasteStatWidgets.setBlock(ledPip, sockX + sockSize - 4, bayY + (bayH - 1) / 2, 2, 1);
    }

    @Override
    protected String hoverText() {
        if (trinket != null) {
            return trinket.name() + (trinket.status() != null && !trinket.status().isEmpty() ? (" (" + trinket.status() + ")") : "");
        } else {
            return Messages.get(TrinketSlot.class, "hover_empty");
        }
    }

    @Override
    protected void onPointerDown() {
        // Press feedback: brighten the border and, if it is shown, the icon, then play a click
        // sound.
        chassisBorder.brightness(1.5f);
        if (itemIcon.visible) itemIcon.brightness(1.3f);
        Sample.INSTANCE.play("sounds/click.mp3");
    }

    @Override
    protected void onPointerUp() {
        // resetColor drops the tint set by color() as well as the brightness, so the border color
        // is applied again, chosen the same way updateTrinket chooses it.
        chassisBorder.resetColor();
        if (trinket != null) {
            chassisBorder.color(glyphColor);
        } else {
            chassisBorder.color(PasteThemePalette.current().slotBorder);
        }
        if (itemIcon.visible) itemIcon.resetColor();
    }

    @Override
    protected void onClick() {
        // For a filled slot, menu option 0 unequips and option 1 opens the item info window.
        if (trinket != null) {
            GameScene.show(new WndOptions(
                    Messages.get(TrinketSlot.class, "wnd_title"),
                    trinket.info(),
                    Messages.get(TrinketSlot.class, "btn_unequip"),
                    Messages.get(TrinketSlot.class, "btn_info")) {
                @Override
                protected void onSelect(int index) {
                    if (index == 0) {
                        // A true result closes the hero window; false leaves it open and runs
                        // onRelayout so the slots redraw.
                        if (trinket.doUnequip(Dungeon.hero, true)) {
                            if (parentWindow != null) parentWindow.hide();
                        } else {
                            onRelayout.run();
                        }
                    } else if (index == 1) {
                        GameScene.show(new WndInfoItem(trinket));
                    }
                }
            });
        } else {
            // For an empty slot, opens the bag selector, filtered to trinkets that can go in.
            GameScene.selectItem(new WndBag.ItemSelector() {
                @Override
                public String textPrompt() {
                    return Messages.get(TrinketSlot.class, "select_prompt");
                }

                @Override
                public boolean itemSelectable(Item item) {
                    // Allows only trinkets that are not already equipped, and only when the hero
                    // has no trinket of the same kind equipped, meaning equippedSameKind returns
                    // null.
                    if (!(item instanceof EquipTrinket)) return false;
                    if (((EquipTrinket) item).isEquipped(Dungeon.hero)) return false;
                    if (((EquipTrinket) item).equippedSameKind(Dungeon.hero) != null) return false;
                    return true;
                }

                @Override
                public void onSelect(Item item) {
                    if (item instanceof EquipTrinket) {
                        // Both the callback and a true return hide the parent window; a false
                        // return runs onRelayout instead.
                        if (((EquipTrinket) item).doEquip(Dungeon.hero, new Callback() {
                            @Override
                            public void call() {
                                if (parentWindow != null) parentWindow.hide();
                            }
                        })) {
                            if (parentWindow != null) parentWindow.hide();
                        } else {
                            onRelayout.run();
                        }
                    }
                }
            });
        }
    }
}
