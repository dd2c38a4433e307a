/*
 * Builds a window with a row of tabs hanging below its bottom edge, where choosing one tab
 * deselects the previous one. add places each new tab after the last one and starts it deselected.
 * resize grows the camera so the tabs stay visible, then layoutTabs spreads them across the
 * window's full width. A tab's click plays a sound and passes back to the window's onClick, which
 * selects it by default and which subclasses may override.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;
import com.obletra.shatteredpixeldungeon.ui.Button;

import java.util.ArrayList;

/**
 * A window with a row of tabs under its bottom edge; selecting a tab deselects the others.
 */
public class WndTabbed extends Window {

	/**
	 * Kept in the order the tabs were added: select(int) indexes into it and layoutTabs places the
	 * tabs left to right in this order.
	 */
	protected ArrayList<Tab> tabs = new ArrayList<>();
	/**
	 * Null until the first select call, so at first every tab is deselected and clickable.
	 */
	protected Tab selected;

	public WndTabbed() {
		super(0, 0, Chrome.get(Chrome.Type.TAB_SET));
	}

	protected Tab add(Tab tab) {

		// The first tab starts one pixel inside the left chrome margin and each later tab starts
		// at the previous tab's right edge; y = height puts it just under the content. layoutTabs
		// replaces these positions on resize.
		tab.setPos(tabs.size() == 0 ?
				-chrome.marginLeft() + 1 :
				tabs.get(tabs.size() - 1).right(), height);
		// Gives the tab its unselected background and makes it clickable before it is shown.
		tab.select(false);
		super.add(tab);

		tabs.add(tab);

		return tab;
	}

	public void select(int index) {
		select(tabs.get(index));
	}

	public void select(Tab tab) {
		// Selecting the tab that is already selected does nothing; otherwise only the old and the
		// new tab change state.
		if (tab != selected) {
			for (Tab t : tabs) {
				if (t == selected) {
					t.select(false);
				} else if (t == tab) {
					t.select(true);
				}
			}

			selected = tab;
		}
	}

	@Override
	public void resize(int w, int h) {
		super.resize(w, h);

		//the tabs hang below the window, so the camera grows to hold them
		camera.resize((int) chrome.width, (int) (chrome.marginTop() + height + tabHeight()));
		// Centres the enlarged camera on screen, then shifts it by the window's offset scaled by
		// zoom.
		camera.x = (int) (com.watabou.noosa.Game.width - camera.screenWidth()) / 2;
		camera.x += xOffset * camera.zoom;
		camera.y = (int) (com.watabou.noosa.Game.height - camera.screenHeight()) / 2;
		camera.y += yOffset * camera.zoom;

		shadow.boxRect(
				camera.x / camera.zoom,
				camera.y / camera.zoom,
				chrome.width(), chrome.height);

		// Runs after the camera resize, so the tabs are laid out against the new height.
		layoutTabs();
	}

	/** Lines the tabs up along the bottom edge, sharing the window's width. */
	public void layoutTabs() {
		int fullWidth = width + chrome.marginHor();
		int numTabs = tabs.size();
		if (numTabs == 0) return;

		// Leaves a one-pixel gap between neighbours and drops the remainder: a full width of 130
		// with 3 tabs gives (130 - 2) / 3 = 42, so 2 pixels go unused.
		int tabWidth = (fullWidth - (numTabs - 1)) / numTabs;

		int pos = -chrome.marginLeft();
		for (Tab tab : tabs) {
			tab.setRect(pos, height, tabWidth, tabHeight());
			// The next tab starts one pixel after this one, which matches the gap reserved in
			// tabWidth.
			pos = (int) tab.right() + 1;
		}
	}

	protected int tabHeight() {
		// Subclasses can override this; resize uses it to size the camera and layoutTabs uses it
		// to size the tabs.
		return 25;
	}

	protected void onClick(Tab tab) {
		select(tab);
	}

	protected class Tab extends Button {

		protected final int CUT = 5;

		protected boolean selected;

		protected NinePatch bg;

		@Override
		protected void layout() {
			super.layout();

			if (bg != null) {
				bg.x = x;
				bg.y = y;
				bg.size(width, height);
			}
		}

		protected void select(boolean value) {

			// Stores the flag first; a selected tab is made inactive, so clicking it again does
			// nothing.
			active = !(selected = value);

			if (bg != null) {
				// Removes the old background so repeated selections don't stack backgrounds.
				remove(bg);
			}

			bg = Chrome.get(selected ?
					Chrome.Type.TAB_SELECTED :
					Chrome.Type.TAB_UNSELECTED);
			// Adds the background at the back so a subclass's label or icon draws over it.
			addToBack(bg);

			// Lays out again so the new background gets the tab's position and size.
			layout();
		}

		@Override
		protected void onClick() {
			Sample.INSTANCE.play(Assets.Sounds.CLICK, 0.7f, 1.2f);
			WndTabbed.this.onClick(this);
		}
	}

	protected class LabeledTab extends Tab {

		private RenderedTextBlock btLabel;

		public LabeledTab(String label) {

			super();

			btLabel.text(label);
		}

		@Override
		protected void createChildren() {
			super.createChildren();

			btLabel = PixelScene.renderTextBlock(9);
			add(btLabel);
		}

		@Override
		protected void layout() {
			super.layout();

			btLabel.setPos(
					x + (width - btLabel.width()) / 2,
					y + (height - btLabel.height()) / 2 - (selected ? 1 : 3));
			PixelScene.align(btLabel);
		}

		@Override
		protected void select(boolean value) {
			super.select(value);
			btLabel.alpha(selected ? 1.0f : 0.6f);
		}
	}

	protected class IconTab extends Tab {

		private Image icon;

		public IconTab(Image icon) {
			super();

			this.icon = icon;
			// The icon is assigned only after the superclass constructor returns, which is why
			// layout and select check it for null.
			add(icon);
		}

		@Override
		protected void layout() {
			super.layout();

			if (icon != null) {
				icon.x = x + (width - icon.width()) / 2;
				icon.y = y + (height - icon.height()) / 2 - (selected ? 1 : 3);
				PixelScene.align(icon);
			}
		}

		@Override
		protected void select(boolean value) {
			super.select(value);
			if (icon != null) icon.alpha(selected ? 1.0f : 0.6f);
		}
	}
}
