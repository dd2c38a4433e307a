/*
 * Settings window with two checkboxes for font options stored in SPDSettings. Each box starts from
 * the saved setting and writes its new state back as soon as it is clicked. The Done button
 * therefore only closes the window, and there is no separate save step.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.CheckBox;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.ColorBlock;

public class WndStylizedFonts extends SafeWindow {

	private static final int WIDTH_P = 140;
	private static final int WIDTH_L = 180;

	public WndStylizedFonts() {

		int width = PixelScene.landscape() ? WIDTH_L : WIDTH_P;

		int maxHeight = maxScreenHeight(16);
		initLayout(width, maxHeight);
	}

	@Override
	protected void buildBody(VBox root) {
		// Narrower by 8, to match the 4-pixel padding applied on each side of the root box.
		final int innerW = maxLayoutWidth - 8;

		root.pad(4.0f).gap(4.0f);

		// Title
		RenderedTextBlock title = PixelScene.renderTextBlock(
				Messages.get(WndStylizedFonts.class, "title"), 9);
		title.hardlight(TITLE_COLOR);
		root.addItem(title, LayoutAlign.STRETCH);

		// Divider
		root.addItem(new ColorBlock(innerW, 1.0f, 0xFF000000), innerW, 1.0f, LayoutAlign.STRETCH);

		// Description
		RenderedTextBlock desc = PixelScene.renderTextBlock(
				Messages.get(WndStylizedFonts.class, "desc"), 6);
		root.addItem(desc, LayoutAlign.STRETCH);

		root.addSpacer(2.0f);

		// Pact Checkbox
		CheckBox chkPact = new CheckBox(
				Messages.get(WndStylizedFonts.class, "chk_pact")) {
			@Override
			protected void onClick() {
				// super.onClick runs before checked() is read, so the value saved is the state
				// this click leaves the box in.
				super.onClick();
				SPDSettings.customFontDanmakuPact(checked());
			}
		};
		// The initial check state is read from the saved setting each time the body is built.
		chkPact.checked(SPDSettings.customFontDanmakuPact());
		root.addItem(chkPact, innerW, 16.0f, LayoutAlign.STRETCH);

		// Circuit Edition Checkbox
		CheckBox chkCircuit = new CheckBox(
				Messages.get(WndStylizedFonts.class, "chk_circuit")) {
			@Override
			protected void onClick() {
				super.onClick();
				// The circuit option is saved the same way, independently of the pact option.
				SPDSettings.customFontDanmakuCircuit(checked());
			}
		};
		chkCircuit.checked(SPDSettings.customFontDanmakuCircuit());
		root.addItem(chkCircuit, innerW, 16.0f, LayoutAlign.STRETCH);

		root.addSpacer(4.0f);

		// Done button
		RedButton btnClose = new RedButton(
				Messages.get(WndStylizedFonts.class, "done")) {
			@Override
			protected void onClick() {
				WndStylizedFonts.this.hide();
			}
		};
		root.addItem(btnClose, innerW, 18.0f, LayoutAlign.STRETCH);
	}
}
