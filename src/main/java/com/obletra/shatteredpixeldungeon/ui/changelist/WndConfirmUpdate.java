/*
 * Shows a confirmation window for an available update, built from the update record and the
 * running game version, with a title row, a wrapped text body and a two-button row. Its width
 * depends on screen orientation. The Yes button closes the window and then runs the supplied
 * callback. The No button only closes it.
 */
package com.obletra.shatteredpixeldungeon.ui.changelist;

import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.ChangesScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.services.updates.AvailableUpdateData;
import com.obletra.shatteredpixeldungeon.services.updates.UpdatePackageDownloader;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.obletra.shatteredpixeldungeon.windows.IconTitle;
import com.watabou.noosa.Game;

/**
 * Confirmation dialog shown before downloading the update package.
 */
public class WndConfirmUpdate extends SafeWindow {

	private static final int WIDTH_P = 126;
	private static final int WIDTH_L = 168;
	private static final int BTN_H = 18;

	private final AvailableUpdateData update;
	private final Runnable onConfirm;
	private final int winWidth;

	public WndConfirmUpdate(AvailableUpdateData update, Runnable onConfirm) {
		super();
		this.update = update;
		this.onConfirm = onConfirm;

		// Landscape screens get 168 pixels and portrait screens get 126; buildBody sizes every row
		// from this value.
		winWidth = PixelScene.landscape() ? WIDTH_L : WIDTH_P;

		// The fields assigned above are read by buildBody, so they must be set before this layout
		// call, which receives the chosen width.
		initCompactLayout(winWidth, maxScreenHeight(16));
	}

	@Override
	protected void buildBody(VBox root) {
		root.gap(4);

		// Title
		IconTitle title = new IconTitle(
				Icons.get(Icons.CHANGES),
				Messages.get(ChangesScene.class, "update_confirm_title",
						update.versionName != null ? update.versionName : ""));
		// The width is set before height() is read on the next line, so the row is sized for the
		// title as laid out at winWidth.
		title.setRect(0, 0, winWidth, 0);
		root.addItem(title, winWidth, title.height(), LayoutAlign.STRETCH);

		// Body text
		String currentVer = Game.version != null ? Game.version : "?";
		// A null or empty file name falls back to the localized automatic-package text.
		String pkgName = update.fileName != null && !update.fileName.isEmpty()
				? update.fileName
				: Messages.get(ChangesScene.class, "update_pkg_auto");
		// A size of zero or less is treated as unknown rather than shown as "0 bytes".
		String sizeText = update.sizeBytes > 0
				? UpdatePackageDownloader.formatBytes(update.sizeBytes)
				: Messages.get(ChangesScene.class, "update_size_unknown");

		// A missing version shows as "?" here, while the title above uses an empty string for the
		// same case.
		String bodyText = Messages.get(ChangesScene.class, "update_confirm_body",
				currentVer,
				update.versionName != null ? update.versionName : "?",
				pkgName,
				sizeText);

		// Only a localized note is appended when a SHA-256 value exists; the hash itself is not
		// put into the text.
		if (update.sha256 != null && !update.sha256.isEmpty()) {
			bodyText += "\n\n" + Messages.get(ChangesScene.class, "update_confirm_sha");
		}

		RenderedTextBlock body = PixelScene.renderTextBlock(bodyText, 6);
		// Wrapping at the window width keeps the body from running past the window edges.
		body.maxWidth(winWidth);
		root.addItem(body, LayoutAlign.STRETCH);

		// Buttons
		HBox btnRow = new HBox();
		btnRow.gap(3);

		RedButton btnYes = new RedButton(Messages.get(ChangesScene.class, "update_confirm_yes")) {
			@Override
			protected void onClick() {
				// The window is hidden before the callback runs. A null callback makes Yes behave
				// like No.
				hide();
				if (onConfirm != null) {
					onConfirm.run();
				}
			}
		};
		btnYes.textColor(TITLE_COLOR);

		RedButton btnNo = new RedButton(Messages.get(ChangesScene.class, "update_confirm_no")) {
			@Override
			protected void onClick() {
				hide();
			}
		};

		// Both buttons have weight 1, so they split the width left after the 3-pixel gap evenly.
		// For example, at 126 wide each button gets (126 - 3) / 2 = 61.5.
		btnRow.addFlex(btnYes, 1, LayoutAlign.STRETCH);
		btnRow.addFlex(btnNo, 1, LayoutAlign.STRETCH);
		// The button row has a fixed height of 18 pixels, no matter how tall the buttons report
		// themselves.
		root.addItem(btnRow, winWidth, BTN_H, LayoutAlign.STRETCH);
	}
}
