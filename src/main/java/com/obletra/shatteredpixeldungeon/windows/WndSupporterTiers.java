/*
 * Builds a window that describes one of three supporter tiers. A private constructor picks a
 * TierInfo subclass by tier number, tints the frame unless the golden UI setting is on, sizes the
 * window to the info's laid-out height and adds a dark backdrop. Each TierInfo subclass fills
 * parallel title and text arrays plus one or two buttons in createChildren, and the shared layout
 * stacks them top to bottom and reports the total height. Payment decides the buttons: an unlocked
 * tier gets an icon selector (tier 3 also gets a golden UI toggle), and a locked tier gets a
 * purchase button.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.services.payment.Payment;
import com.obletra.shatteredpixeldungeon.services.payment.PaymentService;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

public class WndSupporterTiers extends Window {

    /**
     * Window widths in pixels: the portrait width and, below it, the wider landscape width.
     */
    private static final int WIDTH_P = 120;
    private static final int WIDTH_L = 180;

    /**
     * Horizontal inset for description text on each side, so text wraps at width minus 10, for
     * example 110 pixels in portrait.
     */
    private static final int TEXT_MARGIN = 5;

    /**
     * Only reachable through the three public subclasses below; any tier other than 2 or 3 falls
     * through to the tier 1 content.
     */
    private WndSupporterTiers(int tier){
        super();

        width = PixelScene.landscape() ? WIDTH_L : WIDTH_P;

        Component tierInfo;
        switch (tier){
            case 2:
                tierInfo = new Tier2Info();
                // The frame is tinted per tier only while golden UI is off; with golden UI on, the
                // frame keeps its own look and no dark backdrop is added.
                if (!SPDSettings.goldenUI()) chrome.hardlight(1.5f, 1.25f, 0.2f);
                break;
            case 3:
                tierInfo = new Tier3Info();
                if (!SPDSettings.goldenUI()) chrome.hardlight(0f, 1f, 0f);
                break;
            default:
                tierInfo = new Tier1Info();
                if (!SPDSettings.goldenUI()) chrome.hardlight(1.67f, 1.67f, 1.67f);
                break;
        }

        // The height passed here is 0 because layout computes the real height itself, and resize
        // must come after so it can read that height.
        tierInfo.setRect(0, 0, width, 0);
        resize(width, (int) tierInfo.height());

        // Four pixels larger than the window and shifted by -2, so it overhangs every edge by 2
        // pixels; it reads height after resize, and it is added before tierInfo so the info sits
        // above it.
        ColorBlock dark = new ColorBlock(width+4, height+4, 0x66000000);
        dark.x = -2;
        dark.y = -2;
        if (!SPDSettings.goldenUI()) add(dark);

        add(tierInfo);
    }

    /**
     * Public entry points, one per tier, each passing its fixed tier number to the private
     * constructor.
     */
    public static class WndTier1 extends WndSupporterTiers {
        public WndTier1(){
            super(1);
        }
    }

    public static class WndTier2 extends WndSupporterTiers {
        public WndTier2(){
            super(2);
        }
    }

    public static class WndTier3 extends WndSupporterTiers {
        public WndTier3(){
            super(3);
        }
    }

    /**
     * Subclasses must set titles, texts, titleColor and button1 in createChildren; texts is
     * indexed alongside titles, so it needs at least as many entries, and a null entry means that
     * row has no description.
     */
    public static abstract class TierInfo extends Component {

        protected IconTitle[] titles;
        protected RenderedTextBlock[] texts;

        protected StyledButton button1, button2;

        protected int titleColor;

        @Override
        protected void layout() {

            super.layout();

            // Running vertical cursor that every row advances, ending as the component height.
            float y = 0;

            for (int i = 0; i < titles.length; i++){
                titles[i].color(titleColor);
                titles[i].setRect(0, y, width, 0);
                add(titles[i]);

                // One pixel of gap below each title, and three below a description when there is
                // one.
                y = titles[i].bottom() + 1;
                if (texts[i] != null){
                    texts[i].maxWidth((int)(width-TEXT_MARGIN*2));
                    texts[i].setPos(TEXT_MARGIN, y);
                    y = texts[i].bottom() + 3;
                    add(texts[i]);
                }
            }

            // button2 is placed only when button1 exists; each button is 18 tall with a 2 pixel
            // gap above, so two buttons add 40 pixels.
            if (button1 != null){
                y += 2;
                button1.setRect(0, y, width, 18);
                button1.textColor(titleColor);
                y += 18;
                add(button1);
                if (button2 != null) {
                    y += 2;
                    button2.setRect(0, y, width, 18);
                    y += 18;
                    button2.textColor(titleColor);
                    add(button2);
                }
            }

            // Storing the cursor as height is what lets the window size itself to the content.
            height = y;
        }
    }

    //default pixel dungeon silver supporter info
    public static class Tier1Info extends TierInfo {

        @Override
        protected void createChildren() {

            // Silver title color, also applied to the button text during layout.
            titleColor = 0xCCCCCC;

            // Five rows; the menu and notes rows have null descriptions in the texts array below.
            titles = new IconTitle[]{
                    new IconTitle(Icons.TIER1.get(), Messages.get(this, "title")),
                    new IconTitle(new Image("private/menu_button_styled.png", 15, 16, 16, 15), Messages.get(this, "menu")),
                    new IconTitle(Icons.JOURNAL.get(), Messages.get(this, "notes")),
                    new IconTitle(new ItemSprite(ItemSpriteSheet.SCROLL_ISAZ, null), Messages.get(this, "rename_title")),
                    new IconTitle(new ItemSprite(ItemSpriteSheet.GRAVE, null), Messages.get(this, "graves_title")),
                   };

            texts = new RenderedTextBlock[]{
                    PixelScene.renderTextBlock( Messages.get(this, "intro"), 6),
                    null,
                    null,
                    PixelScene.renderTextBlock( Messages.get(this, "rename_desc"), 6),
                    PixelScene.renderTextBlock( Messages.get(this, "graves_desc"), 6)
            };

            // An unlocked tier offers icon selection, otherwise a purchase button for this tier.
            if (Payment.isTierUnlocked(1)){
                button1 = new IconButton(1);
            } else {
                button1 = new PaymentButton(1);
            }
        }
    }

    //golden pixel dungeon info
    public static class Tier2Info extends TierInfo {

        @Override
        protected void createChildren() {

            // Gold title color.
            titleColor = 0xFFC61A;

            // Six rows, including one that shows the tier 1 icon.
            titles = new IconTitle[]{
                    new IconTitle(Icons.TIER2.get(), Messages.get(this, "title")),
                    new IconTitle(Icons.TIER1.get(), Messages.get(this, "silver")),
                    new IconTitle(new Image("private/menu_button_styled.png", 15, 32, 16, 15), Messages.get(this, "menu")),
                    new IconTitle(Icons.JOURNAL.get(), Messages.get(this, "notes")),
                    new IconTitle(new ItemSprite(ItemSpriteSheet.WAR_HAMMER, null), Messages.get(this, "rename_title")),
                    new IconTitle(Icons.BLANKAMMY.get(), Messages.get(this, "hall_title")),
            };

            texts = new RenderedTextBlock[]{
                    PixelScene.renderTextBlock( Messages.get(this, "intro"), 6),
                    null,
                    null,
                    null,
                    PixelScene.renderTextBlock( Messages.get(this, "rename_desc"), 6),
                    PixelScene.renderTextBlock( Messages.get(this, "hall_desc"), 6)
            };

            // Same choice as tier 1, using tier 2's unlock state.
            if (Payment.isTierUnlocked(2)){
                button1 = new IconButton(2);
            } else {
                button1 = new PaymentButton(2);
            }
        }
    }

    //shattered pixel dungeon supporter info
    public static class Tier3Info extends TierInfo {

        @Override
        protected void createChildren() {

            // Green title color.
            titleColor = 0x00CC00;

            // Six rows, including one that shows the tier 2 icon.
            titles = new IconTitle[]{
                    new IconTitle(Icons.TIER3.get(), Messages.get(this, "title")),
                    new IconTitle(Icons.TIER2.get(), Messages.get(this, "golden")),
                    new IconTitle(new Image("private/menu_button_styled.png", 15, 48, 16, 15), Messages.get(this, "menu")),
                    new IconTitle(Icons.JOURNAL.get(), Messages.get(this, "notes")),
                    new IconTitle(Icons.BLANKAMMY.get(), Messages.get(this, "hall_title")),
                    new IconTitle(Icons.GOLDENUI.get(), Messages.get(this, "interface_title")),
            };

            texts = new RenderedTextBlock[]{
                    PixelScene.renderTextBlock( Messages.get(this, "intro"), 6),
                    null,
                    null,
                    null,
                    PixelScene.renderTextBlock( Messages.get(this, "hall_desc"), 6),
                    PixelScene.renderTextBlock( Messages.get(this, "interface_desc"), 6),
            };

            // Only an unlocked tier 3 shows a second button.
            if (Payment.isTierUnlocked(3)){

                button1 = new IconButton(3);

                // The label is fixed from the setting when the button is built; onClick flips the
                // setting and resets the scene, so the interface redraws under the new setting.
                button2 = new SupporterButton(3, SPDSettings.goldenUI() ? Messages.get(this, "disable_gold") : Messages.get(this, "enable_gold") ){
                    @Override
                    protected void onClick() {
                        super.onClick();
                        
                        SPDSettings.goldenUI(!SPDSettings.goldenUI());
                        ObleTraDungeon.seamlessResetScene();
                    }
                };
                button2.textColor(0xFFFF44);

                Image icon = Icons.get(Icons.GOLDENUI);
                // The icon is drawn as a half-transparent black silhouette while golden UI is off,
                // showing the current state.
                if (!SPDSettings.goldenUI()) icon.tint(0, 0, 0, 0.5f);
                button2.icon(icon);
            } else {
                button1 = new PaymentButton(3);
            }
        }
    }

    //supporter button, has proper color highlighting
    private static class SupporterButton extends StyledButton {

        /**
         * Tier number that selects the background tint; values other than 2 or 3 get the grey
         * tint.
         */
        protected int tier;

        SupporterButton(int tier, String text){
            super(Chrome.Type.GREY_BUTTON, text);
            this.tier = tier;
            // The resting tint is applied at once, since bg already exists after the super
            // constructor.
            updateBG(false);
        }

        /**
         * Pressed tints use larger multipliers to brighten the button, for example tier 2 red goes
         * from 1.5 to 2.1.
         */
        private void updateBG(boolean pressed){
            switch (tier){
                case 2:
                    if (!pressed) bg.hardlight(1.5f, 1.25f, 0.2f);
                    else            bg.hardlight(2.1f, 1.5f, 0.25f);
                    break;
                case 3:
                    if (!pressed) bg.hardlight(0.0f, 1.0f, 0.0f);
                    else            bg.hardlight(0.0f, 1.2f, 0.0f);
                    break;
                default:
                    if (!pressed) bg.hardlight(1.67f, 1.67f, 1.67f);
                    else            bg.hardlight(2.0f, 2.0f, 2.0f);
                    break;
            }
        }

        @Override
        protected void onPointerDown() {
            super.onPointerDown();
            // Runs after super so the pressed tint is applied last.
            updateBG(true);
        }

        @Override
        protected void onPointerUp() {
            super.onPointerUp();
            // Restores the resting tint when the pointer lifts.
            updateBG(false);
        }
    }

    //allows the user to select the icon to use, only usable for certain tiers
    private static class IconButton extends SupporterButton {
        /**
         * Label color is set on the text directly, and updateState sets the first label and icon.
         */
        IconButton(int tier) {
            super(tier, Messages.get(IconButton.class, "normal"));
            text.hardlight(0xFFFF44);
            updateState();
        }

        @Override
        protected void onClick() {
            super.onClick();
            // Toggles: if this tier's icon is already selected it resets to 0, otherwise this tier
            // becomes the selection.
            if (SPDSettings.donationIcon() == tier){
                SPDSettings.donationIcon(0);
            } else {
                SPDSettings.donationIcon(tier);
            }
            updateState();
        }

        /**
         * The label names the result of the next click: when this tier is selected it shows the
         * normal label, otherwise this tier's name.
         */
        private void updateState(){
            if (SPDSettings.donationIcon() == tier){
                text.text(Messages.get(this, "normal"));
            } else if (tier == 1) {
                text.text(Messages.get(this, "silver"));
            } else if (tier == 2) {
                text.text(Messages.get(this, "golden"));
            } else if (tier == 3) {
                text.text(Messages.get(this, "shattered"));
            }
            // The icon shows the current selection, taken 16 pixels further down the sheet per
            // tier, the same offsets of 16, 32 and 48 used by the menu title images.
            icon(new Image("private/menu_button_styled.png", 15, 16*SPDSettings.donationIcon(), 16, 15));
        }
    }

    //button used for purchasing supporter perks
    private static class PaymentButton extends SupporterButton {

        public PaymentButton(int tier) {
            // The label is built from the purchase message with this tier's price filled in.
            super(tier, Messages.get(PaymentButton.class, "purchase", Payment.getTierPrice(tier)));
            switch (tier){
                case 2:
                    icon(Icons.get(Icons.TIER2));
                    break;
                case 3:
                    icon(Icons.get(Icons.TIER3));
                    break;
                default:
                    icon(Icons.get(Icons.TIER1));
                    break;
            }

            // A pending purchase replaces the label and disables the button so it cannot be
            // started again.
            if (Payment.isTierPending(tier)){
                text(Messages.get(this, "pending"));
                enable(false);
            }
        }

        @Override
        protected void onClick() {
            super.onClick();

            // A successful purchase resets the scene, redrawing the interface after the purchase;
            // a failure does nothing.
            Payment.initiatePurchase(tier, new PaymentService.RefreshCallback() {
                @Override
                public void onSuccess() {
                    ObleTraDungeon.seamlessResetScene();
                }
                @Override
                public void onFail() {
                }
            });
        }
    }

}
