/*
 * Shows an item or heap in a sized info window: a title bar with icon and name, a header strip, a
 * divider and a wrapped description. For encrypted flower items the title and body use the cipher
 * font. startFlowerCipherRefresh then plays a timed change from the old cipher text to the new
 * one. Per-frame update drives that animation through applyFlowerAnimFrame until cleanupFlowerAnim
 * ends it. A static INSTANCE keeps at most one window of this class open, because each constructor
 * hides the one before it.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.custom.testmode.EncryptedFlowerItem;
import com.obletra.shatteredpixeldungeon.custom.testmode.flowercipher.FlowerCipherGraphics;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.Gemini;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.MivesBeta;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.ThreadSpool;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.HealthBar;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.UIThemeColors;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.RenderedText;

import java.util.ArrayList;

public class WndInfoItem extends Window {

	private static final float GAP	= 2;
	private static final int WIDTH_MIN = 120;
	private static final int WIDTH_MAX = 220;
	
	/**
	 * The window currently open, or null. Constructors replace it, and hide clears it only if it
	 * still points to the window being hidden.
	 */
	private static WndInfoItem INSTANCE;
	
	protected IconTitle titlebar;
	protected RenderedTextBlock txtInfo;
	protected ColorBlock itemHeader;
	protected ColorBlock itemDivider;
	/**
	 * Width chosen by layoutFields. The flower refresh reuses it so the rewritten text wraps at
	 * the same width.
	 */
	protected int layoutWidth = WIDTH_MIN;

	/**
	 * Seconds for the whole flower animation. update maps elapsed time onto u from 0 to 1 with
	 * this.
	 */
	private static final float FLOWER_ANIM_DURATION = 3.2f;

	/**
	 * The animation state below is only meaningful while flowerAnimActive is true.
	 * cleanupFlowerAnim resets all of it.
	 */
	private boolean flowerAnimActive = false;
	private float flowerAnimTime = 0f;

	private RenderedTextBlock oldTitleOverlay;
	private RenderedTextBlock oldInfoOverlay;
	private final ArrayList<OldWordAnim> oldTitleWords = new ArrayList<>();
	private final ArrayList<OldWordAnim> oldInfoWords = new ArrayList<>();
	private final ArrayList<NewWordAnim> newTitleWords = new ArrayList<>();
	private final ArrayList<NewWordAnim> newInfoWords = new ArrayList<>();
	private int[] animIconSeq;
	private EncryptedFlowerItem animFlowerItem;

	public WndInfoItem( Heap heap ) {
		if (INSTANCE != null){
			INSTANCE.hide();
		}
		INSTANCE = this;

		// Heaps of type HEAP go through the Item overload, so they get the level-based title
		// colour. Other heap types use the heap's own title and info.
		if (heap.type == Heap.Type.HEAP){
			fillFields(heap.peek());

		} else {
			fillFields(heap);
		}

	}
	
	public WndInfoItem( Item item ) {
		if (INSTANCE != null){
			INSTANCE.hide();
		}
		INSTANCE = this;
		
		fillFields(item);
	}

	@Override
	public void hide() {
		// Overlays and half-animated words are removed or restored before the window goes away.
		cleanupFlowerAnim();
		super.hide();
		// An older window hidden by a newer constructor must not clear INSTANCE, which now points
		// to the newer window.
		if (INSTANCE == this){
			INSTANCE = null;
		}
	}

	private void fillFields(Heap heap){
		Item item = heap.peek();

		// Only the flower title ignores colour. The other special titles get no colour call here.
		if (item instanceof MivesBeta && item.level() >= 3) {
			titlebar = new GradientTitle(heap);
		} else if (item instanceof Gemini) {
			titlebar = new GeminiTitle(heap);
		} else if (item instanceof ThreadSpool) {
			titlebar = new ThreadSpoolTitle(heap);
		} else if (item instanceof EncryptedFlowerItem) {
			titlebar = new EncryptedFlowerTitle(heap);
		} else {
			titlebar = new IconTitle(heap);
			titlebar.color(TITLE_COLOR);
		}

		txtInfo = createInfoBlock(item, heap.info());
		
		layoutFields( titlebar, txtInfo );
	}
	
	private void fillFields(Item item) {
		int color = TITLE_COLOR;
		
		// The title is green for a known positive level and red for a known negative level. An
		// unknown level, or level 0, keeps TITLE_COLOR.
		if (item.levelKnown && item.level() > 0) {
			color = 0x44ff44;
		} else if (item.levelKnown && item.level() < 0) {
			color = 0xff4444;
		}

		if (item instanceof MivesBeta && item.level() >= 3) {
			titlebar = new GradientTitle(item);
		} else if (item instanceof Gemini) {
			titlebar = new GeminiTitle(item);
		} else if (item instanceof ThreadSpool) {
			titlebar = new ThreadSpoolTitle(item);
		} else if (item instanceof EncryptedFlowerItem) {
			titlebar = new EncryptedFlowerTitle(item);
		} else {
			titlebar = new IconTitle(item);
			titlebar.color(color);
		}

		txtInfo = createInfoBlock(item, item.info());
		
		layoutFields(titlebar, txtInfo);
	}

	private static RenderedTextBlock createInfoBlock(Item item, String text) {
		// Flower text gets an unbordered block with the cipher font at 6 times defaultZoom. The
		// font is set before text() so the words are laid out in that font.
		if (item instanceof EncryptedFlowerItem) {
			RenderedTextBlock block = PixelScene.renderTextBlock(6);
			block.noBorder = true;
			block.customFontOverride = FlowerCipherGraphics.getFont(6 * PixelScene.defaultZoom);
			block.text(text);
			return block;
		}
		return PixelScene.renderTextBlock(text, 6);
	} 
	
	private void layoutFields(IconTitle titlebar, RenderedTextBlock txtInfo) {
		int width = WIDTH_MIN;
		txtInfo.maxWidth(width);

		// Widening happens only in landscape. It goes in steps of 20 while the text is taller than
		// 100, so the width is one of 120, 140, …, 220. The loop stops at 220 even if the text is
		// still tall.
		while (PixelScene.landscape() && txtInfo.height() > 100f && width < WIDTH_MAX) {
			width += 20;
			txtInfo.maxWidth(width);
		}
		layoutWidth = width;

		// The title rectangle is 16 narrower when the window is a WndUseItem.
		if (this instanceof WndUseItem){
			titlebar.setRect(0, 0, width - 16, 0);
		} else {
			titlebar.setRect(0, 0, width , 0);
		}

		UIThemeColors colors = UIThemeColors.current();
		// The header is one pixel taller than the title, so it reaches under the divider placed at
		// titlebar.bottom().
		itemHeader = new ColorBlock(width, titlebar.height() + 1, colors.itemHeaderBg);
		itemHeader.x = 0;
		itemHeader.y = 0;
		add(itemHeader);

		itemDivider = new ColorBlock(width, 1, colors.itemDivider);
		itemDivider.x = 0;
		itemDivider.y = titlebar.bottom();
		add(itemDivider);

		// Order of add sets draw order: header and divider first, then title and text on top of
		// them.
		add(titlebar);
		
		txtInfo.setPos(titlebar.left(), titlebar.bottom() + GAP + 1);
		add(txtInfo);

		resize(width, (int)(txtInfo.bottom() + GAP));
	}

	/**
	 * Hook that lets a subclass size itself differently after the flower text changes. The default
	 * just resizes to the new text bottom.
	 */
	protected void onFlowerContentResized(int width, float infoBottom) {
		resize(width, (int)infoBottom);
	}

	public void startFlowerCipherRefresh(EncryptedFlowerItem flowerItem) {
		// Only windows built with an EncryptedFlowerTitle can animate. For any other title this
		// does nothing.
		if (!(titlebar instanceof EncryptedFlowerTitle)) {
			return;
		}

		// Clears any running animation first, so its overlays and word lists are not left behind.
		cleanupFlowerAnim();
		EncryptedFlowerTitle flowerTitle = (EncryptedFlowerTitle) titlebar;

		// The old glyph, title and info must be read before refreshCipher, which changes what the
		// item returns.
		int oldGlyphIdx = flowerItem.glyphIndex();
		String oldTitleText = flowerItem.title();
		String oldDescText = flowerItem.info();

		// A separate overlay shows the old title in the cipher font at the label's position. This
		// lets the old words fade out while the real label already holds the new text.
		oldTitleOverlay = new RenderedTextBlock(9 * PixelScene.defaultZoom);
		oldTitleOverlay.zoom(1f / PixelScene.defaultZoom);
		oldTitleOverlay.noBorder = true;
		oldTitleOverlay.setHightlighting(false);
		oldTitleOverlay.customFontOverride = FlowerCipherGraphics.getFont(9 * PixelScene.defaultZoom);
		oldTitleOverlay.maxWidth((int) flowerTitle.labelMaxWidth());
		oldTitleOverlay.text(oldTitleText);
		oldTitleOverlay.setPos(flowerTitle.labelLeft(), flowerTitle.labelTop());
		add(oldTitleOverlay);

		oldInfoOverlay = PixelScene.renderTextBlock(6);
		oldInfoOverlay.noBorder = true;
		oldInfoOverlay.customFontOverride = FlowerCipherGraphics.getFont(6 * PixelScene.defaultZoom);
		oldInfoOverlay.maxWidth(layoutWidth);
		oldInfoOverlay.text(oldDescText);
		oldInfoOverlay.setPos(txtInfo.left(), txtInfo.top());
		add(oldInfoOverlay);

		// The old words are recorded with their laid-out y, which updateOldWordList offsets as
		// they sink.
		captureOldWords(oldTitleOverlay, oldTitleWords);
		captureOldWords(oldInfoOverlay, oldInfoWords);

		// Advance generation and get final text/icon.
		flowerItem.refreshCipher();
		int newGlyphIdx = flowerItem.glyphIndex();

		// Set the new final text now; its words are revealed in waves during the animation.
		flowerTitle.label(flowerItem.title());
		((ItemSprite)flowerTitle.iconVisual()).view(flowerItem);
		txtInfo.text(flowerItem.info());
		// The title bar, header, divider and body are laid out again with the same rules as
		// layoutFields, because the new text may wrap to a different height.
		float titleWidth = this instanceof WndUseItem ? (layoutWidth - 16) : layoutWidth;
		titlebar.setRect(0, 0, titleWidth, 0);
		itemHeader.size(layoutWidth, titlebar.height() + 1);
		itemDivider.y = titlebar.bottom();
		txtInfo.maxWidth(layoutWidth);
		txtInfo.setPos(titlebar.left(), titlebar.bottom() + GAP + 1);
		onFlowerContentResized(layoutWidth, txtInfo.bottom() + GAP);

		// New words are captured only after the relayout, so their stored positions, widths and
		// text are the final ones that the scramble settles onto.
		captureNewWords(flowerTitle.labelBlock(), newTitleWords);
		captureNewWords(txtInfo, newInfoWords);

		// Icon: old -> scramble -> new final.
		// Weighted random scramble in between, with the final frame always the new glyph.
		animIconSeq = new int[13];
		animIconSeq[0] = oldGlyphIdx;
		for (int i = 1; i < animIconSeq.length - 1; i++) {
			int g = EncryptedFlowerItem.randomWeightedGlyphIndex();
			if (g == animIconSeq[i - 1]) g = (g + 1) % 15;
			animIconSeq[i] = g;
		}
		animIconSeq[animIconSeq.length - 1] = newGlyphIdx;
		animFlowerItem = flowerItem;

		// The cross icon starts on the old glyph at zero alpha, ready to fade in the next glyph.
		flowerTitle.prepareCrossIcon(flowerItem, oldGlyphIdx);

		flowerAnimTime = 0f;
		flowerAnimActive = true;
		// Draws frame 0 at once, so the new text is hidden before the first update.
		applyFlowerAnimFrame(0f);
	}

	private void captureOldWords(RenderedTextBlock block, ArrayList<OldWordAnim> dst) {
		dst.clear();
		for (RenderedText w : block.getWords()) {
			// Null or empty words are skipped so they take no slot in the wave ordering.
			if (w == null || w.text() == null || w.text().isEmpty()) continue;
			dst.add(new OldWordAnim(w, w.y));
		}
	}

	private void captureNewWords(RenderedTextBlock block, ArrayList<NewWordAnim> dst) {
		dst.clear();
		for (RenderedText w : block.getWords()) {
			if (w == null || w.text() == null || w.text().isEmpty()) continue;
			// Each word gets three one-character scramble tokens. A weighted glyph index picks a
			// character from the fixed string.
			String[] scr = new String[3];
			for (int k = 0; k < scr.length; k++) {
				int g = EncryptedFlowerItem.randomWeightedGlyphIndex();
				scr[k] = String.valueOf("0123456789ABCDE".charAt(g));
			}
			dst.add(new NewWordAnim(w, w.x, w.y, w.width(), w.text(), scr));
		}
	}

	@Override
	public void update() {
		super.update();
		if (!flowerAnimActive) return;

		flowerAnimTime += Game.elapsed;
		// u is clamped to 1. The final frame is drawn at exactly 1 before cleanup restores the
		// settled state.
		float u = Math.min(1f, flowerAnimTime / FLOWER_ANIM_DURATION);
		applyFlowerAnimFrame(u);
		if (u >= 1f) {
			cleanupFlowerAnim();
		}
	}

	private void applyFlowerAnimFrame(float u) {
		if (titlebar instanceof EncryptedFlowerTitle && animIconSeq != null) {
			EncryptedFlowerTitle ft = (EncryptedFlowerTitle) titlebar;
			// The icon scramble fills the first 72% of the animation. For example, u = 0.36 gives
			// tIc = 0.5 and posIc = 6, so it blends frame 6 into frame 7.
			if (u < 0.72f) {
				float tIc = u / 0.72f;
				float posIc = tIc * (animIconSeq.length - 1);
				int idxA = Math.min(animIconSeq.length - 1, (int) Math.floor(posIc));
				int idxB = Math.min(animIconSeq.length - 1, idxA + 1);
				float fracIc = posIc - idxA;
				// Dwell on the old icon first: once the new glyph starts appearing, the old one fades out quickly.
				float fadeT = Math.max(0f, (fracIc - 0.35f) / 0.65f);
				float e = easeOutCubic(fadeT);
				ft.showCrossIcon(animIconSeq[idxA], 1f - e, animIconSeq[idxB], e);
			} else {
				ft.lockIcon(animFlowerItem);
			}
		}

		// The title is cleared and filled over a shorter wave than the body, so it settles first.
		updateOldWordList(oldTitleWords, u, 0.35f);
		updateOldWordList(oldInfoWords, u, 0.70f);
		updateNewWordList(newTitleWords, u, 0.22f, 0.35f);
		updateNewWordList(newInfoWords, u, 0.26f, 0.70f);
	}

	private static void updateOldWordList(ArrayList<OldWordAnim> list, float u, float waveSpan) {
		int n = list.size();
		for (int i = 0; i < n; i++) {
			OldWordAnim ow = list.get(i);
			// Words fade out in order. With 5 words and waveSpan 0.35, word 2 has frac 0.5,
			// fadeEnd = 0.08 + 0.5 × 0.168 = 0.164 and fadeStart = 0.064. A single word uses frac
			// 0.
			float frac = n <= 1 ? 0f : (i / (float)(n - 1));
			float fadeEnd = 0.08f + frac * (waveSpan * 0.48f);
			float fadeStart = Math.max(0f, fadeEnd - 0.10f);
			if (u >= fadeEnd) {
				ow.word.visible = false;
			} else {
				// The divisor has a floor of 0.01 so it never divides by zero. As tOut goes from 0
				// to 1, the word fades, drops by 1.5 and gains a bluish tint.
				float tOut = Math.max(0f, (u - fadeStart) / Math.max(0.01f, (fadeEnd - fadeStart)));
				float alpha = 1f - easeOutCubic(tOut);
				ow.word.visible = alpha > 0.02f;
				ow.word.alpha(alpha);
				ow.word.y = ow.baseY + 1.5f * tOut;
				ow.word.ra = 0.06f * tOut;
				ow.word.ga = 0.10f * tOut;
				ow.word.ba = 0.14f * tOut;
			}
		}
	}

	private static void updateNewWordList(ArrayList<NewWordAnim> list, float u, float waveStart, float waveSpan) {
		int n = list.size();
		for (int i = 0; i < n; i++) {
			NewWordAnim nw = list.get(i);
			float frac = n <= 1 ? 0f : (i / (float)(n - 1));
			// Take title word 2 of 5 (waveStart 0.22, span 0.35). lockAt = 0.395 and clearedAt =
			// 0.164. It appears at max(0.164, 0.175) = 0.175, scrambles until 0.395, then locks.
			float lockAt = waveStart + frac * waveSpan;
			// First stage should remove old words; only then new words may start to appear.
			float clearedAt = 0.08f + frac * (waveSpan * 0.48f);
			// A new word can appear only after the old word in the same position has finished
			// fading. This uses the same fadeEnd formula as updateOldWordList.
			float appearAt = Math.max(clearedAt, lockAt - 0.22f);

			if (u < appearAt) {
				nw.word.visible = false;
				continue;
			}

			if (u < lockAt) {
				float localT = (u - appearAt) / Math.max(0.01f, (lockAt - appearAt));
				// The scramble time is split into thirds and shows tokens 0, 1 and 2. State tracks
				// the current token so text() is called only when the token changes.
				int sIdx = Math.min(2, (int)(localT * 3));
				if (nw.state != sIdx) {
					nw.state = sIdx;
					nw.word.text(nw.scrambleTokens[sIdx]);
				}
				nw.word.visible = true;
				// Scramble tokens are centred within the final word's width, so surrounding words
				// do not shift.
				nw.word.x = nw.baseX + (nw.targetWidth - nw.word.width()) * 0.5f;
				nw.word.y = nw.baseY + (float)Math.sin(localT * Math.PI * 2.5 + i * 0.4) * 1.1f;
				nw.word.alpha(Math.min(1f, localT * 2.5f) * 0.65f);
				nw.word.ra = 0.08f;
				nw.word.ga = 0.14f;
				nw.word.ba = 0.20f;
			} else {
				// State 99 marks that the real text is in place. The following 0.13 of u eases the
				// word up into position and fades a gold tint away.
				if (nw.state != 99) {
					nw.state = 99;
					nw.word.text(nw.targetToken);
				}
				float since = Math.min(1f, (u - lockAt) / 0.13f);
				float e = easeOutCubic(since);
				nw.word.visible = true;
				nw.word.x = nw.baseX;
				nw.word.y = nw.baseY - (1f - e) * 1.6f;
				nw.word.alpha(0.65f + 0.35f * e);
				float gold = (1f - e) * 0.36f;
				nw.word.ra = gold;
				nw.word.ga = gold * 0.85f;
				nw.word.ba = gold * 0.35f;
			}
		}
	}

	private void cleanupFlowerAnim() {
		flowerAnimActive = false;

		// Overlays are taken out of the window and destroyed, since they exist only for one
		// animation run.
		if (oldTitleOverlay != null) {
			remove(oldTitleOverlay);
			oldTitleOverlay.destroy();
			oldTitleOverlay = null;
		}
		if (oldInfoOverlay != null) {
			remove(oldInfoOverlay);
			oldInfoOverlay.destroy();
			oldInfoOverlay = null;
		}

		// The new words are restored before the lists are cleared. This keeps a window hidden or
		// restarted mid-animation from leaving words hidden or showing scramble tokens.
		for (NewWordAnim nw : newTitleWords) {
			restoreFinalWord(nw);
		}
		for (NewWordAnim nw : newInfoWords) {
			restoreFinalWord(nw);
		}

		oldTitleWords.clear();
		oldInfoWords.clear();
		newTitleWords.clear();
		newInfoWords.clear();

		// Also runs when the animation ends early, so the icon ends on the item's current glyph.
		if (titlebar instanceof EncryptedFlowerTitle && animFlowerItem != null) {
			((EncryptedFlowerTitle) titlebar).lockIcon(animFlowerItem);
		}
		animIconSeq = null;
		animFlowerItem = null;
	}

	private static void restoreFinalWord(NewWordAnim nw) {
		// Sets the real text only if it is not already there, then resets position, alpha and
		// tint.
		if (nw.state != 99) {
			nw.state = 99;
			nw.word.text(nw.targetToken);
		}
		nw.word.visible = true;
		nw.word.x = nw.baseX;
		nw.word.y = nw.baseY;
		nw.word.alpha(1f);
		nw.word.resetColor();
	}

	private static float easeOutCubic(float t) {
		// The input is clamped to [0, 1], so callers may pass values outside that range. For
		// example, t = 0.5 returns 1 − 0.125 = 0.875.
		float c = Math.max(0f, Math.min(1f, t));
		float inv = 1f - c;
		return 1f - inv * inv * inv;
	}

	private static final class OldWordAnim {
		final RenderedText word;
		final float baseY;
		OldWordAnim(RenderedText word, float baseY) {
			this.word = word;
			this.baseY = baseY;
		}
	}

	private static final class NewWordAnim {
		final RenderedText word;
		final float baseX;
		final float baseY;
		final float targetWidth;
		final String targetToken;
		final String[] scrambleTokens;
		/**
		 * -1 means no token shown yet. 0 to 2 are scramble tokens, and 99 means the final text.
		 */
		int state = -1;

		NewWordAnim(RenderedText word, float baseX, float baseY, float targetWidth, String targetToken, String[] scrambleTokens) {
			this.word = word;
			this.baseX = baseX;
			this.baseY = baseY;
			this.targetWidth = targetWidth;
			this.targetToken = targetToken;
			this.scrambleTokens = scrambleTokens;
		}
	}

	/**
	 * Title for flower items: a sprite icon and a cipher-font label, plus a second sprite stacked
	 * on the icon for cross-fading glyphs.
	 */
	private static class EncryptedFlowerTitle extends IconTitle {
		private ItemSprite crossIcon;

		public EncryptedFlowerTitle( Item item ) {
			super();
			// The icon is replaced with an ItemSprite, since the animation casts iconVisual to
			// ItemSprite and sets its frames.
			ItemSprite icon = new ItemSprite();
			icon(icon);
			// The font is configured before label(), so the label is laid out in the cipher font.
			configureLabel();
			label(item.title());
			icon.view(item);
			layout();
		}

		public EncryptedFlowerTitle( Heap heap ) {
			super();
			ItemSprite icon = new ItemSprite();
			icon(icon);
			configureLabel();
			label(heap.title());
			icon.view(heap);
			layout();
		}

		private void configureLabel() {
			tfLabel.noBorder = true;
			tfLabel.customFontOverride = FlowerCipherGraphics.getFont(9 * PixelScene.defaultZoom);
		}

		Image iconVisual() {
			return imIcon;
		}

		RenderedTextBlock labelBlock() {
			return tfLabel;
		}

		float labelLeft() {
			return tfLabel.left();
		}

		float labelTop() {
			return tfLabel.top();
		}

		float labelMaxWidth() {
			return tfLabel.maxWidth();
		}

		void prepareCrossIcon(EncryptedFlowerItem item, int initialGlyph) {
			// The cross sprite is created once and reused on later refreshes.
			if (crossIcon == null) {
				crossIcon = new ItemSprite();
				add(crossIcon);
			}
			crossIcon.view(item);
			crossIcon.frame(initialGlyph);
			crossIcon.x = imIcon.x;
			crossIcon.y = imIcon.y;
			((ItemSprite)crossIcon).visible = true;
			crossIcon.alpha(0f);
		}

		void showCrossIcon(int glyphA, float alphaA, int glyphB, float alphaB) {
			// The frame and alpha are set only when the icon is an ItemSprite. Otherwise only the
			// cross sprite changes.
			if (imIcon instanceof ItemSprite) {
				((ItemSprite)imIcon).frame(glyphA);
				imIcon.alpha(alphaA);
			}
			if (crossIcon != null) {
				crossIcon.x = imIcon.x;
				crossIcon.y = imIcon.y;
				crossIcon.frame(glyphB);
				((ItemSprite)crossIcon).visible = alphaB > 0.01f;
				crossIcon.alpha(alphaB);
			}
		}

		void lockIcon(EncryptedFlowerItem item) {
			if (imIcon instanceof ItemSprite) {
				((ItemSprite)imIcon).view(item);
				imIcon.alpha(1f);
			}
			if (crossIcon != null) {
				((ItemSprite)crossIcon).visible = false;
				crossIcon.alpha(0f);
			}
		}

		@Override
		protected void createChildren() {
			// Builds a plain icon, a zoomed label without highlighting, and a health bar. The
			// constructors then replace the icon with an ItemSprite.
			imIcon = new Image();
			add(imIcon);

			tfLabel = new RenderedTextBlock(9* PixelScene.defaultZoom);
			tfLabel.zoom(1f / PixelScene.defaultZoom);
			tfLabel.setHightlighting(false);
			add(tfLabel);

			health = new HealthBar();
			add(health);
		}

		@Override
		protected void layout() {
			super.layout();
			// Keeps the cross sprite on top of the icon whenever the title is laid out again.
			if (crossIcon != null) {
				crossIcon.x = imIcon.x;
				crossIcon.y = imIcon.y;
			}
		}

		// The flower title ignores color changes.
		@Override
		public void color(int color) {
		}
	}
}
