/*
 * Builds a scrollable hero-window tab: owned traits in a five-column grid, then "+" slots for
 * unspent picks, then a detail block for one selected trait. refresh() settles on a valid
 * selection and calls rebuild(), which destroys and re-creates every child of the scroll content,
 * then sizes it and re-lays out through finish(). Cell clicks only set selectedTrait and the dirty
 * flag, and the next update() performs the rebuild. Pending slots and the awaken button both go
 * through openChooser(), which hides the parent window and shows the chooser only while picks
 * remain.
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.traits.TraitPool;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.TraitUi;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.windows.WndChooseTrait;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

/** "Traits" tab of the hero window: a grid of owned-trait cells (the selected one outlined) above a detail
 *  block (icon, name, state and wrapping description) for the selection, plus pending "+" slots for
 *  unspent trait picks. */
public class HeroTraitsTab extends Component {

	private final Window parentWindow;

	private Component content;
	private ScrollPane pane;

	/**
	 * Null only when the hero owns no traits; cells compare against it by identity to decide which
	 * one is outlined.
	 */
	private Trait selectedTrait;

	public HeroTraitsTab(Window parentWindow) {
		this.parentWindow = parentWindow;
	}

	/**
	 * Set by trait-cell clicks and cleared in update(), so the clicked cell is not destroyed by
	 * rebuild() from inside its own click handler.
	 */
	private boolean dirty = false;

	@Override
	protected void createChildren() {
		super.createChildren();
		content = new Component();
		pane = new ScrollPane(content);
		add(pane);
	}

	public void refresh() {
		ArrayList<Trait> owned = Trait.getHeroTraits(Dungeon.hero);
		// Keep the selection if it still exists, otherwise default to the last trait in the list.
		if (selectedTrait == null || !owned.contains(selectedTrait)) {
			// Example: with owned [A, B, C] and B no longer owned, the selection falls to C; with
			// no traits it becomes null.
			selectedTrait = owned.isEmpty() ? null : owned.get(owned.size() - 1);
		}
		rebuild();
	}

	@Override
	public synchronized void update() {
		super.update();
		if (dirty) {
			dirty = false;
			rebuild();
		}
	}

	@Override
	public void layout() {
		super.layout();
		if (pane != null && content != null) {
			pane.setRect(x, y, width, height);
			// Re-applies the scroll offset the content camera already had, so a rebuild does not
			// jump back to the top; before a camera exists it scrolls to 0.
			pane.scrollTo(0, content.camera != null ? content.camera.scroll.y : 0);
		}
	}

	private void openChooser() {
		// Both checks let the awaken button and "+" slots do nothing if they are clicked after
		// every pick is spent.
		if (Dungeon.hero == null || Dungeon.hero.belongings == null) return;
		if (Dungeon.hero.belongings.pendingTraitPicks <= 0) return;
		parentWindow.hide();
		GameScene.show(new WndChooseTrait(Dungeon.hero));
	}

	private void rebuild() {
		// Content exists only after createChildren(), so a rebuild before that is skipped.
		if (content == null) return;
		// Each old child is destroyed before clear() empties the list, so nothing from the
		// previous build survives.
		for (Gizmo g : content.membersSnapshot()) if (g != null) g.destroy();
		content.clear();

		ArrayList<Trait> owned = Trait.getHeroTraits(Dungeon.hero);
		int pending = (Dungeon.hero != null && Dungeon.hero.belongings != null) ? Dungeon.hero.belongings.pendingTraitPicks : 0;
		float w = width;
		final float pad = 2;

		// header: title + a subdued count line, with the awaken button pinned at the top-right
		RenderedTextBlock title = PixelScene.renderTextBlock(Messages.get(HeroTraitsTab.class, "title"), 9);
		title.hardlight(Window.TITLE_COLOR);
		title.setPos(pad, 1);
		content.add(title);
		String subTxt = Messages.get(HeroTraitsTab.class, "count", owned.size())
				+ (pending > 0 ? Messages.get(HeroTraitsTab.class, "pending_suffix", pending) : "");
		RenderedTextBlock sub = PixelScene.renderTextBlock(subTxt, 6);
		sub.hardlight(0xA8A8A8);
		content.add(sub);
		float headH = title.height();
		if (pending > 0) {
			RedButton awaken = new RedButton(Messages.get(HeroTraitsTab.class, "btn_awaken", pending), 7) {
				@Override protected void onClick() { openChooser(); }
			};
			awaken.textColor(Window.TITLE_COLOR);
			// The button's width comes from its label plus 6 of padding, and it is pinned to the
			// right edge at y 0.
			float bw = awaken.reqWidth() + 6;
			float bh = 14;
			content.add(awaken);
			awaken.setRect(w - pad - bw, 0, bw, bh);
			headH = Math.max(headH, bh);
		}
		// Centers the title vertically in the header; with the 14-high button and a title 10 high,
		// the title lands at y 2.
		title.setPos(pad, (headH - title.height()) / 2f);
		PixelScene.align(title);
		// The count line sits 4 right of the title, centered on it and nudged down by 1.
		sub.setPos(title.right() + 4, title.top() + (title.height() - sub.height()) / 2f + 1);
		PixelScene.align(sub);
		float pos = headH + 4;

		// With nothing owned and nothing pending, only the empty message is shown and the grid is
		// skipped.
		if (owned.isEmpty() && pending == 0) {
			RenderedTextBlock empty = PixelScene.renderTextBlock(Messages.get(HeroTraitsTab.class, "empty"), 6);
			empty.hardlight(0xA8A8A8);
			empty.maxWidth((int) (w - pad * 2));
			empty.setPos(pad, pos + 6);
			PixelScene.align(empty);
			content.add(empty);
			pos = empty.bottom() + 4;
			finish(pos);
			return;
		}

		// trait grid + pending slots, fitted to the panel width
		final int cols = 5;
		final float cell = 20;
		// Spreads the spare width over the four gaps. Width 120 gives (120 - 4 - 100) / 4 = 4;
		// width 100 would give -1, which is clamped to 2, and the grid then runs past the right
		// edge.
		float gapX = Math.max(2, (w - pad * 2 - cols * cell) / (cols - 1));
		float gapY = 4;
		int total = owned.size() + pending;
		for (int i = 0; i < total; i++) {
			// Owned traits fill the first indices and pending slots follow; index 7 lands in
			// column 2, row 1.
			float cx = pad + (i % cols) * (cell + gapX);
			float cy = pos + (i / cols) * (cell + gapY);
			if (i < owned.size()) {
				Trait t = owned.get(i);
				TraitCell c = new TraitCell(t, t == selectedTrait) {
					@Override protected void onClick() { selectedTrait = t; dirty = true; }
				};
				content.add(c);
				c.setRect(cx, cy, cell, cell);
			} else {
				PendingCell c = new PendingCell() {
					@Override protected void onClick() { openChooser(); }
				};
				content.add(c);
				c.setRect(cx, cy, cell, cell);
			}
		}
		// Ceiling division: 7 cells give 2 rows. The total is at least 1 here, because the empty
		// case has already returned.
		int rows = (total + cols - 1) / cols;
		// Drops the trailing row gap and adds a margin of 5; 2 rows move pos by 48 - 4 + 5 = 49.
		pos += rows * (cell + gapY) - gapY + 5;

		if (selectedTrait != null) {
			// divider
			ColorBlock div = new ColorBlock(1, 1, 0x40FFFFFF);
			TraitUi.place(div, pad, pos, w - pad * 2, 1);
			content.add(div);
			pos += 4;

			// selected-trait detail block: icon left, then the name with a trait-kind chip, then a state line
			Image ic = TraitUi.icon(selectedTrait.icon());
			ic.x = pad;
			ic.y = pos;
			if (!selectedTrait.isActive()) ic.alpha(0.5f);
			PixelScene.align(ic);
			content.add(ic);
			// Text starts after the 16-wide icon plus a gap of 4.
			float tx = pad + 16 + 4;
			RenderedTextBlock name = PixelScene.renderTextBlock(selectedTrait.name(), 8);
			name.hardlight(Window.TITLE_COLOR);
			// Reserves 30 to the right of the name so the chip beside it still fits.
			name.maxWidth((int) (w - tx - pad - 30));
			name.setPos(tx, pos);
			PixelScene.align(name);
			content.add(name);
			TraitUi.Chip chip = new TraitUi.Chip(
					selectedTrait.innate() ? Messages.get(HeroTraitsTab.class, "chip_innate")
							: TraitPool.tagOf(selectedTrait.getClass()).title(), false);
			content.add(chip);
			chip.setRect(name.right() + 3, name.top() + (name.height() - chip.reqHeight()) / 2f, chip.reqWidth(), chip.reqHeight());
			RenderedTextBlock state = PixelScene.renderTextBlock(
					Messages.get(HeroTraitsTab.class, selectedTrait.isActive() ? "state_active" : "state_inactive"), 5);
			state.hardlight(0xA8A8A8);
			state.setPos(tx, name.bottom() + 2);
			PixelScene.align(state);
			content.add(state);
			// The next block starts below whichever is taller, the icon or the name-and-state
			// column.
			pos = Math.max(ic.y + ic.height(), state.bottom()) + 4;

			RenderedTextBlock desc = PixelScene.renderTextBlock(selectedTrait.traitDesc(), 6);
			desc.maxWidth((int) (w - pad * 2));
			desc.setPos(pad, pos);
			PixelScene.align(desc);
			content.add(desc);
			pos = desc.bottom() + 3;

			// overlap notice, as a tinted callout with accent stripe, below the description
			String overlap = TraitPool.overlapNote(Dungeon.hero, selectedTrait.getClass());
			// A callout is drawn only when overlapNote returns text.
			if (overlap != null) {
				RenderedTextBlock note = PixelScene.renderTextBlock(overlap, 5);
				note.hardlight(Window.TITLE_COLOR);
				note.maxWidth((int) (w - pad * 2 - 5));
				// The band is 2 taller than the note on each side; the note is inset by 4 to clear
				// the accent bar.
				float bandH = note.height() + 4;
				ColorBlock band = new ColorBlock(1, 1, 0x30000000);
				TraitUi.place(band, pad, pos, w - pad * 2, bandH);
				content.add(band);
				// OR-ing the alpha byte makes the accent bar fully opaque in the title color.
				ColorBlock bar = new ColorBlock(1, 1, 0xFF000000 | Window.TITLE_COLOR);
				TraitUi.place(bar, pad, pos, 1, bandH);
				content.add(bar);
				note.setPos(pad + 4, pos + 2);
				PixelScene.align(note);
				content.add(note);
				pos += bandH + 3;
			}
		} else if (pending > 0) {
			RenderedTextBlock tip = PixelScene.renderTextBlock(Messages.get(HeroTraitsTab.class, "pending_tip"), 6);
			tip.hardlight(0xA8A8A8);
			tip.maxWidth((int) (w - pad * 2));
			tip.setPos(pad, pos);
			PixelScene.align(tip);
			content.add(tip);
			pos = tip.bottom() + 3;
		}

		finish(pos);
	}

	private void finish(float pos) {
		// The content height becomes the final pos, which sets how far the pane can scroll.
		content.setSize(width, pos);
		layout();
	}

	/** An owned-trait cell: red-button backing + the trait icon; the selected cell gets an outline. */
	private class TraitCell extends Button {
		private final Trait trait;
		private NinePatch bg;
		private Image icon;
		private TraitUi.Outline outline;

		TraitCell(Trait trait, boolean sel) {
			this.trait = trait;
			bg = Chrome.get(Chrome.Type.RED_BUTTON);
			// Added to the back so the icon and outline draw over it.
			addToBack(bg);
			icon = TraitUi.icon(trait.icon());
			// Inactive traits are dimmed slightly more here than in the detail block, which uses
			// 0.5.
			if (!trait.isActive()) icon.alpha(0.45f);
			add(icon);
			if (sel) {
				outline = new TraitUi.Outline(0xFF000000 | Window.TITLE_COLOR);
				add(outline);
			}
		}

		@Override
		protected void layout() {
			super.layout();
			// The backing is stretched to fill the whole cell rectangle given by setRect.
			bg.x = x; bg.y = y; bg.size(width, height);
			icon.x = x + (width - icon.width()) / 2f;
			icon.y = y + (height - icon.height()) / 2f;
			PixelScene.align(icon);
			if (outline != null) outline.setRect(x, y, width, height);
		}

		@Override
		protected void onPointerDown() { icon.brightness(1.5f); Sample.INSTANCE.play("sounds/click.mp3"); }
		@Override
		protected void onPointerUp() { icon.resetColor(); }
		@Override
		protected String hoverText() { return trait.name(); }
	}

	/** An unfilled dashed slot ("+") representing an earned-but-unchosen trait. */
	private class PendingCell extends Button {
		/**
		 * A dashed outline in fully opaque title color marks a slot that can still be filled.
		 */
		private TraitUi.DashedBox box = new TraitUi.DashedBox(0xFF000000 | Window.TITLE_COLOR);
		private RenderedTextBlock plus;

		PendingCell() {
			add(box);
			plus = PixelScene.renderTextBlock("+", 8);
			plus.hardlight(Window.TITLE_COLOR);
			add(plus);
		}

		@Override
		protected void layout() {
			super.layout();
			box.setRect(x, y, width, height);
			// Centers the "+" inside the cell.
			plus.setPos(x + (width - plus.width()) / 2f, y + (height - plus.height()) / 2f);
			PixelScene.align(plus);
		}

		@Override
		protected void onPointerDown() { plus.hardlight(0xFFFFFF); Sample.INSTANCE.play("sounds/click.mp3"); }
		@Override
		protected void onPointerUp() { plus.hardlight(Window.TITLE_COLOR); }
		@Override
		protected String hoverText() { return Messages.get(HeroTraitsTab.class, "hover_learn"); }
	}

}
