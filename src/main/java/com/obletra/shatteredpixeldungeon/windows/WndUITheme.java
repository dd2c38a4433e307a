/*
 * Shows every UITheme as a clickable card inside a scrollable grid, with one column in portrait
 * and two in landscape. buildBody stacks a header with the title and theme count, a 1 px rule, a
 * spacer, the ScrollPane sized to the height left over, and a done button. It also records how far
 * to scroll so the current theme's card is visible. The constructor applies that offset once
 * initLayout has returned and scrollPane exists. Tapping a card stores the new theme id and
 * rebuilds the scene, but only when the id differs from the stored setting.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.UITheme;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.ui.layout.GridBox;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

/**
 * 选项面板：UI 主题选择
 */
public class WndUITheme extends SafeWindow {

	private static final int WIDTH_P   = 124;
	private static final int WIDTH_L   = 228;
	private static final int CARD_H   = 31;
	private static final int GAP      = 3;
	private static final int BTN_H    = 16;

	private ScrollPane scrollPane;
	private float initialScrollY = 0f;

	public WndUITheme() {
		int w = PixelScene.landscape() ? WIDTH_L : WIDTH_P;
		initLayout(w, maxScreenHeight(8));
		// scrollPane is only created inside buildBody, so the stored offset can only be applied
		// after initLayout.
		if (scrollPane != null && initialScrollY > 0) {
			scrollPane.scrollTo(0, initialScrollY);
		}
	}

	@Override
	protected void buildBody(VBox root) {
		root.gap(GAP);
		int w = maxLayoutWidth;
		boolean landscape = PixelScene.landscape();

		// 标题 + 计数 / Title + count
		RenderedTextBlock title = PixelScene.renderTextBlock(Messages.get(WndUITheme.class, "title"), 9);
		title.hardlight(TITLE_COLOR);

		RenderedTextBlock count = PixelScene.renderTextBlock(Messages.get(WndUITheme.class, "count_fmt", UITheme.ALL.length), 6);
		count.hardlight(0xAABBCC);

		HBox header = new HBox();
		header.addFlex(title, 1f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.CENTER);
		header.addItem(count, count.width(), count.height(), com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.CENTER);
		header.packToWidth(w);
		root.addItem(header, w, -1f, LayoutAlign.STRETCH);

		// 分隔线 / Rule
		root.addItem(new ColorBlock(w, 1, 0x55FFFFFF), w, 1, LayoutAlign.STRETCH);
		root.addSpacer(1);

		// 主题卡片网格 / Theme card grid
		ArrayList<ThemeCard> cards = new ArrayList<>();
		int cols = landscape ? 2 : 1;
		int contentW = w - 4;
		// If maxLayoutWidth were 228 in landscape, contentW is 224 and each card is (224 - 3) / 2
		// = 110 wide after integer division.
		int cardW = (contentW - (cols - 1) * GAP) / cols;

		GridBox grid = new GridBox(cols);
		grid.gap(GAP).cellSize(cardW, CARD_H);
		int currentId = UITheme.current().id;
		for (UITheme t : UITheme.ALL) {
			ThemeCard card = new ThemeCard(t, t.id == currentId);
			cards.add(card);
			grid.addItem(card);
		}
		grid.pack();
		// 卡片总高 / Total height of all card rows
		int rows = (UITheme.ALL.length + cols - 1) / cols;
		// Three rows need 3*31 + 2*3 = 99 px. With no themes rows is 0, and the outer max keeps
		// one card height.
		float totalH = Math.max(CARD_H, rows * CARD_H + Math.max(0, rows - 1) * GAP);

		// 计算定高布局：header + rule + spacer + scrollPane + button
		float headerH = header.preferredHeightForWidth(w);
		// Counts the four gaps between header, rule, spacer, list and button. For a 9.5 px header:
		// 9.5 + 1 + 1 + 16 + 12 = 39.5, rounded up to 40.
		int fixedUsed = (int) Math.ceil(headerH + 1 /*rule*/ + 1 /*spacer*/ + BTN_H + 4 * root.gap());
		// The list never gets less than one button height, even on very short screens.
		float maxAvailH = Math.max(BTN_H, maxLayoutHeight - fixedUsed);
		float listH = Math.min(totalH, maxAvailH);

		scrollPane = new com.obletra.shatteredpixeldungeon.ui.ScrollPane(grid) {
			@Override
			public void onClick(float x, float y) {
				// The first card whose bounds contain the click selects its theme, and return
				// stops the search there.
				for (ThemeCard card : cards) {
					if (card.inside(x, y)) {
						card.selectTheme();
						return;
					}
				}
			}
		};
		root.addItem(scrollPane, w, listH, LayoutAlign.STRETCH);

		// 记住初次进入时需要滚动到的位置
		for (int i = 0; i < UITheme.ALL.length; i++) {
			if (UITheme.ALL[i].id == currentId) {
				int row = i / cols;
				// Bottom edge of the current card's row, e.g. row 2 gives 3*31 + 2*3 = 99.
				float cardBottom = (row + 1) * CARD_H + row * GAP;
				// Scrolls only when that card would sit below the visible list, e.g. listH 80
				// gives an offset of 19.
				if (cardBottom > listH) {
					initialScrollY = cardBottom - listH;
				}
				break;
			}
		}

		// 完成按钮 / Done button
		RedButton btnClose = new RedButton(Messages.get(WndUITheme.class, "done"), 8) {
			@Override
			protected void onClick() {
				WndUITheme.this.hide();
			}
		};
		root.addItem(btnClose, w, BTN_H, LayoutAlign.STRETCH);
	}

	// ---- 主题卡片 / Theme card (custom Component, clickable) ---------------
	private static class ThemeCard extends Component {

		/**
		 * Each card is built for one theme and one selected state. Choosing a theme rebuilds the
		 * scene instead of updating the cards.
		 */
		private final UITheme theme;
		private final boolean selected;

		private NinePatch bg;
		private ColorBlock selBorderT, selBorderB, selBorderL, selBorderR;
		private ColorBlock swatchFrame, swatchSky, swatchPanel, swatchRim, swatchGem;
		private RenderedTextBlock nameTxt, activeTag, tagTxt;

		ThemeCard(UITheme theme, boolean selected) {
			this.theme = theme;
			this.selected = selected;
			initCard();
		}

		private void initCard() {
			bg = Chrome.get(Chrome.Type.RED_BUTTON);
			add(bg);

			// OR-ing 0xFF000000 gives the title color full alpha for the selected frame, while
			// other cards get a faint white outline.
			int frameCol = selected ? 0xFF000000 | Window.TITLE_COLOR : 0x44FFFFFF;
			selBorderT = new ColorBlock(1, 1, frameCol);
			selBorderB = new ColorBlock(1, 1, frameCol);
			selBorderL = new ColorBlock(1, 1, frameCol);
			selBorderR = new ColorBlock(1, 1, frameCol);
			add(selBorderT); add(selBorderB); add(selBorderL); add(selBorderR);

			// 缩略预览色块 / Thumbnail swatch stripes
			swatchFrame = new ColorBlock(1, 1, 0xCC0A0E16);
			swatchSky   = new ColorBlock(1, 1, 0xFF000000 | theme.previewSky);
			swatchPanel = new ColorBlock(1, 1, 0xFF000000 | theme.previewSurface);
			// Frosted themes draw a near-white rim, and the others use their accent color.
			swatchRim   = new ColorBlock(1, 1, theme.frosted() ? 0xEEEDF6FF : 0xFF000000 | theme.previewAccent);
			swatchGem   = new ColorBlock(1, 1, 0xFF000000 | theme.previewAccent);
			add(swatchFrame); add(swatchSky); add(swatchPanel); add(swatchRim); add(swatchGem);

			int nameColor = selected ? Window.TITLE_COLOR : 0xFFFFFF;
			nameTxt = PixelScene.renderTextBlock(theme.label(), 8);
			nameTxt.hardlight(nameColor);
			add(nameTxt);

			// Only the selected card creates activeTag, which is why layout checks it for null.
			if (selected) {
				activeTag = PixelScene.renderTextBlock(Messages.get(WndUITheme.class, "active_tag"), 6);
				activeTag.hardlight(Window.TITLE_COLOR);
				add(activeTag);
			}

			tagTxt = PixelScene.renderTextBlock(theme.tagline(), 6);
			tagTxt.hardlight(0xC2CDD9);
			add(tagTxt);
		}

		@Override
		protected void layout() {
			bg.x = x;
			bg.y = y;
			bg.size(width, height);
			// Unselected cards dim their background to 78 % opacity.
			bg.alpha(selected ? 1f : 0.78f);

			// 单像素 ColorBlock 描边 / 1-px ColorBlock border
			selBorderT.size(width, 1);         selBorderT.x = x;       selBorderT.y = y;
			// Bottom and right borders are placed at height - 1 and width - 1, so all four stay
			// inside the card.
			selBorderB.size(width, 1);         selBorderB.x = x;       selBorderB.y = y + height - 1;
			selBorderL.size(1, height);        selBorderL.x = x;       selBorderL.y = y;
			selBorderR.size(1, height);        selBorderR.x = x + width - 1; selBorderR.y = y;

			// 预览色块 + 1 px 描边 / Swatch stripe
			float swX = x + 4, swY = y + 4, swW = 18, swH = height - 8;
			// With the 31 px card height, swH is 23. The panel then starts 12 px down and ends at
			// 21, inside the frame's inner bottom at 22.
			swatchFrame.size(swW, swH);        swatchFrame.x = swX;           swatchFrame.y = swY;
			swatchSky.size(swW - 2, swH - 2);  swatchSky.x = swX + 1;         swatchSky.y = swY + 1;
			swatchPanel.size(swW - 6, 9);      swatchPanel.x = swX + 3;       swatchPanel.y = swY + swH - 11;
			// The rim shares the panel's top row, drawn over its first pixel line.
			swatchRim.size(swW - 6, 1);        swatchRim.x = swX + 3;         swatchRim.y = swatchPanel.y;
			// The gem starts 11 px into the swatch, inside the panel that spans offsets 3 to 15.
			swatchGem.size(3, 3);              swatchGem.x = swX + swW - 7;   swatchGem.y = swatchPanel.y + 3;

			// 标题 / Title
			float textX = swX + swW + 4;
			// Text begins 26 px into the card, so a 110 px card allows 110 - 26 - 4 = 80 px. The
			// width never drops below 20.
			float textMaxW = Math.max(20, width - (textX - x) - 4);
			nameTxt.maxWidth((int) textMaxW);
			nameTxt.setPos(textX, y + 4);
			PixelScene.align(nameTxt);

			// 激活标记（仅选中那张）/ Active tag (only on selected card)
			if (activeTag != null) {
				// Right-aligned 4 px from the card's edge, 1 px lower than the name.
				activeTag.setPos(x + width - activeTag.width() - 4, y + 5);
				PixelScene.align(activeTag);
			}

			// 副标题 / Tagline
			tagTxt.maxWidth((int) textMaxW);
			// The tagline follows the wrapped name, so a two-line name pushes it down.
			tagTxt.setPos(textX, nameTxt.bottom() + 2);
			PixelScene.align(tagTxt);
		}

		@Override
		public boolean inside(float px, float py) {
			// Half-open bounds, so a point on the right or bottom edge belongs to the next cell,
			// not this card.
			return px >= x && px < x + width && py >= y && py < y + height;
		}

		void selectTheme() {
			Sample.INSTANCE.play("sounds/click.mp3");
			// Tapping the already active theme only plays the click sound and writes nothing.
			if (theme.id != SPDSettings.uiTheme()) {
				SPDSettings.uiTheme(theme.id);
				// 原地重建当前场景以应用新主题
				ObleTraDungeon.seamlessResetScene();
			}
		}
	}
}
