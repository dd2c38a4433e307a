/*
 * Builds a pop-up window that describes one of three supporter tiers. The WndTier1, WndTier2 and
 * WndTier3 subclasses choose the tier. The private constructor picks a TierInfo subclass, whose
 * createChildren fills arrays of titles and texts plus one or two buttons. Its layout then stacks
 * those children top to bottom and stores the total height, and the window sizes itself to that
 * height. If Payment reports the tier unlocked, the buttons change settings through SPDSettings;
 * otherwise they start a purchase through Payment. A successful purchase and the golden-interface
 * toggle both call seamlessResetScene.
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
	 * Portrait and landscape window widths; the constructor picks one from PixelScene.landscape().
	 */
	private static final int WIDTH_P = 120;
	private static final int WIDTH_L = 180;

	/**
	 * Inset applied on both sides of each description, so texts wrap at the panel width minus 10.
	 */
	private static final int TEXT_MARGIN = 5;
	
	/**
	 * Public entry points, each fixing the tier passed to the private constructor, so only tiers 1
	 * to 3 reach it.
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
	 * The chrome tint is applied only while the golden interface setting is off, so with it on the
	 * chrome keeps its own look.
	 */
	private WndSupporterTiers( int tier ){
		super();

		Component tierInfo;
		
		width = PixelScene.landscape() ? WIDTH_L : WIDTH_P;

		switch (tier){
			case 1: default:
				tierInfo = new Tier1Info();
				if (!SPDSettings.goldenUI()){
					chrome.hardlight(1.67f, 1.67f, 1.67f);
				}
				break;
			case 2:
				tierInfo = new Tier2Info();
				if (!SPDSettings.goldenUI()){
					chrome.hardlight(1.5f, 1.25f, 0.2f);
				}
				break;
			case 3:
				tierInfo = new Tier3Info();
				if (!SPDSettings.goldenUI()){
					chrome.hardlight(0f, 1f, 0f);
				}
				break;
		}

		// A zero height is passed because TierInfo.layout computes the height from its contents,
		// and reading height() afterwards gives the value the window is resized to.
		tierInfo.setRect(0, 0, width, 0);
		resize(width, (int)tierInfo.height());
		
		// The backing block is 4 pixels larger than the window and offset by -2, so it overhangs
		// each edge by 2. It is added before tierInfo so it is drawn beneath it.
		ColorBlock dark = new ColorBlock(width+4, height+4, 0x66000000);
		dark.x = -2;
		dark.y = -2;
		if (!SPDSettings.goldenUI()) add(dark);

		add(tierInfo);
	}
	
	/**
	 * Base for the tier panels: subclasses fill titles, texts, titleColor and the buttons in
	 * createChildren, and layout reads them. texts is indexed by the title index, so it must have
	 * at least as many entries as titles. A null entry means a title with no description.
	 */
	public static abstract class TierInfo extends Component {
		
		protected IconTitle[] titles;
		protected RenderedTextBlock[] texts;
		protected StyledButton button1, button2;
		
		protected int titleColor;
		
		@Override
		protected void layout() {
			super.layout();

			// Worked example: a title ending at 10 moves y to 11, and a text ending at 30 moves it
			// to 33. A button then adds a gap of 2 and a row of 18, ending at 53, which becomes
			// the height.
			float y = 0;

			for (int i = 0; i < titles.length; i++){

				titles[i].color(titleColor);
				titles[i].setRect(0, y, width, 0);
				add(titles[i]);

				y = titles[i].bottom()+ 1;

				if (texts[i] != null){
					texts[i].maxWidth((int)(width - TEXT_MARGIN *2));
					texts[i].setPos(TEXT_MARGIN, y);
					y = texts[i].bottom()+ 3;
					add(texts[i]);
				}

			}
			
			// button2 is laid out only when button1 exists, each taking a fixed 18-pixel row after
			// a 2-pixel gap.
			if (button1 != null) {
				y += 2;
				button1.setRect(0, y, width, 18);
				button1.textColor(titleColor);
				y += 18;
				add( button1 );
				
				if (button2 != null){
					y += 2;
					button2.setRect(0, y, width, 18);
					y += 18;
					button2.textColor(titleColor);
					add( button2 );
				}
			}
			
			// The window constructor reads this stored height to size itself.
			height = y;
			
		}
		
	}
	
	/**
	 * Tier 1 panel: five titles matched one to one with five text slots, where the menu and notes
	 * rows have no description.
	 */
	public static class Tier1Info extends TierInfo {

		@Override
		protected void createChildren() {
			titleColor = 0xCCCCCC;

			// The menu image's third argument, 16, equals the tier times 16, the same value
			// IconButton.updateState passes when donationIcon is 1.
			titles = new IconTitle[]{
					new IconTitle(Icons.TIER1.get(), Messages.get(this, "title")),
					new IconTitle(new Image("private/menu_button_styled.png", 15, 16, 16, 15), Messages.get(this, "menu")),
					new IconTitle(Icons.JOURNAL.get(), Messages.get(this, "notes")),
					new IconTitle(new ItemSprite(ItemSpriteSheet.SCROLL_ISAZ, null), Messages.get(this, "rename_title")),
					new IconTitle(new ItemSprite(ItemSpriteSheet.GRAVE, null), Messages.get(this, "graves_title"))
			};

			texts = new RenderedTextBlock[]{
					PixelScene.renderTextBlock(Messages.get(this, "intro"), 6),
					null, null,
					PixelScene.renderTextBlock(Messages.get(this, "rename_desc"), 6),
					PixelScene.renderTextBlock(Messages.get(this, "graves_desc"), 6)
			};

			// An unlocked tier gets a button that toggles this tier's menu icon; otherwise it gets
			// a purchase button for the same tier.
			if (Payment.isTierUnlocked(1)) {
				button1 = new IconButton(1);
			} else {
				button1 = new PaymentButton(1);
			}
		}
	}
	
	/**
	 * Tier 2 panel: six titles and six text slots, where the silver, menu and notes rows carry no
	 * description.
	 */
	public static class Tier2Info extends TierInfo {

		@Override
		protected void createChildren() {
			titleColor = 0xFFC61A;

			// The menu image uses 32, which is 2 times 16, matching IconButton's value for
			// donationIcon 2.
			titles = new IconTitle[]{
					new IconTitle(Icons.TIER2.get(), Messages.get(this, "title")),
					new IconTitle(Icons.TIER1.get(), Messages.get(this, "silver")),
					new IconTitle(new Image("private/menu_button_styled.png", 15, 32, 16, 15), Messages.get(this, "menu")),
					new IconTitle(Icons.JOURNAL.get(), Messages.get(this, "notes")),
					new IconTitle(new ItemSprite(ItemSpriteSheet.WAR_HAMMER, null), Messages.get(this, "rename_title")),
					new IconTitle(Icons.BLANKAMMY.get(), Messages.get(this, "hall_title"))
			};

			texts = new RenderedTextBlock[]{
					PixelScene.renderTextBlock(Messages.get(this, "intro"), 6),
					null, null, null,
					PixelScene.renderTextBlock(Messages.get(this, "rename_desc"), 6),
					PixelScene.renderTextBlock(Messages.get(this, "hall_desc"), 6)
			};

			if (Payment.isTierUnlocked(2)) {
				button1 = new IconButton(2);
			} else {
				button1 = new PaymentButton(2);
			}
		}
	}

	/**
	 * Tier 3 panel: six titles and six text slots; the trailing comma in the titles array adds no
	 * element.
	 */
	public static class Tier3Info extends TierInfo {

		@Override
		protected void createChildren() {
			titleColor = 0x00CC00;

			// The menu image uses 48, which is 3 times 16, matching IconButton's value for
			// donationIcon 3.
			titles = new IconTitle[]{
					new IconTitle(Icons.TIER3.get(), Messages.get(this, "title")),
					new IconTitle(Icons.TIER2.get(), Messages.get(this, "golden")),
					new IconTitle(new Image("private/menu_button_styled.png", 15, 48, 16, 15), Messages.get(this, "menu")),
					new IconTitle(Icons.JOURNAL.get(), Messages.get(this, "notes")),
					new IconTitle(Icons.BLANKAMMY.get(), Messages.get(this, "hall_title")),
					new IconTitle(Icons.GOLDENUI.get(), Messages.get(this, "interface_title")),
			};

			texts = new RenderedTextBlock[]{
					PixelScene.renderTextBlock(Messages.get(this, "intro"), 6),
					null, null, null,
					PixelScene.renderTextBlock(Messages.get(this, "hall_desc"), 6),
					PixelScene.renderTextBlock(Messages.get(this, "interface_desc"), 6)
			};
			
			// When tier 3 is unlocked, a second button toggles the golden interface. Its label is
			// taken from the setting at build time, and a click flips the setting and then calls
			// seamlessResetScene.
			if (Payment.isTierUnlocked(3)) {
				button1 = new IconButton(3);
				button2 = new SupporterButton(3, SPDSettings.goldenUI() ?
						Messages.get(this, "disable_gold") :
						Messages.get(this, "enable_gold")){
					@Override
					protected void onClick() {
						super.onClick();
						SPDSettings.goldenUI(!SPDSettings.goldenUI());
						ObleTraDungeon.seamlessResetScene();
					}
				};
				button2.textColor(0xFFFF44);
				Image icon = Icons.get(Icons.GOLDENUI);
				// While the golden interface is off, the icon is dimmed with a half-transparent
				// black tint.
				if (!SPDSettings.goldenUI()) icon.tint(0, 0, 0, 0.5f);
				button2.icon(icon);
			} else {
				button1 = new PaymentButton(3);
			}
		}
	}
	
	/**
	 * Grey button whose background is tinted per tier with the same factors the window chrome
	 * uses, and brightened while pressed.
	 */
	private static class SupporterButton extends StyledButton {
		
		protected int tier;
		
		SupporterButton(int tier, String text){
			super(Chrome.Type.GREY_BUTTON, text);
			
			this.tier = tier;
			
			updateBG(false);
		}

		private void updateBG(boolean pressed){
			// Example for tier 2: the tint is 1.5, 1.25, 0.2 when idle and 2.1, 1.5, 0.25 when
			// pressed. Any tier outside 1 to 3 uses the tier 1 tint.
			switch (tier) {
				case 1: default:
					if (!pressed) bg.hardlight(1.67f, 1.67f, 1.67f);
					else          bg.hardlight(2f, 2f, 2f);
					break;
				case 2:
					if (!pressed) bg.hardlight(1.5f, 1.25f, 0.2f);
					else          bg.hardlight(2.1f, 1.5f, 0.25f);
					break;
				case 3:
					if (!pressed) bg.hardlight(0, 1, 0);
					else          bg.hardlight(0, 1.2f, 0f);
					break;
			}
		}

		/**
		 * Both pointer events reapply the tint, so the pressed brightening is undone on pointer
		 * up.
		 */
		@Override
		protected void onPointerDown() {
			super.onPointerDown();
			updateBG(true);
		}

		@Override
		protected void onPointerUp() {
			super.onPointerUp();
			updateBG(false);
		}
	}
	
	/**
	 * Toggles which tier's menu icon SPDSettings.donationIcon holds. A click resets it to 0 if it
	 * already equals this tier, otherwise sets it to this tier. Example: starting from 0, a click
	 * on tier 2 gives 2, and a second click gives 0.
	 */
	private static class IconButton extends SupporterButton {
		
		IconButton(int tier){
			// The label passed here is replaced at once by updateState.
			super(tier, Messages.get(IconButton.class, "normal"));
			
			text.hardlight(0xFFFF44);
			updateState();
		}

		@Override
		protected void onClick() {
			super.onClick();
			if (SPDSettings.donationIcon() == tier){
				SPDSettings.donationIcon(0);
			} else {
				SPDSettings.donationIcon(tier);
			}
			updateState();
		}

		/**
		 * If this tier is the selected icon, the label offers the normal icon; otherwise it names
		 * this tier's icon. The image shows the currently selected icon, cut at donationIcon times
		 * 16, so 0 gives 0 and 3 gives 48.
		 */
		private void updateState(){
			if (SPDSettings.donationIcon() == tier) {
				text.text(Messages.get(this, "normal"));
			} else if (tier == 1){
				text.text(Messages.get(this, "silver"));
			} else if (tier == 2){
				text.text(Messages.get(this, "golden"));
			} else if (tier == 3){
				text.text(Messages.get(this, "shattered"));
			}
			Image icon = new Image("private/menu_button_styled.png", 15, (SPDSettings.donationIcon()*16), 16, 15);
			icon(icon);
		}
		
	}
	
	/**
	 * Purchase button labelled with the price from Payment.getTierPrice. A pending purchase
	 * replaces the label and disables the button.
	 */
	private static class PaymentButton extends SupporterButton {
		
		public PaymentButton(int tier){
			super(tier, Messages.get(PaymentButton.class, "purchase", Payment.getTierPrice(tier)));
			switch (tier){
				case 1: default:
					icon(Icons.get(Icons.TIER1));
					break;
				case 2:
					icon(Icons.get(Icons.TIER2));
					break;
				case 3:
					icon(Icons.get(Icons.TIER3));
					break;
			}
			
			if (Payment.isTierPending(tier)){
				text(Messages.get(this, "pending"));
				enable(false);
			}
		}

		@Override
		protected void onClick() {
			super.onClick();
			
			// Success calls seamlessResetScene; failure does nothing, so the window stays as it
			// is.
			Payment.initiatePurchase(tier, new PaymentService.RefreshCallback() {
				@Override
				public void onSuccess() {
					ObleTraDungeon.seamlessResetScene();
				}

				@Override
				public void onFail(){}
			});
		}
	}
	
}
