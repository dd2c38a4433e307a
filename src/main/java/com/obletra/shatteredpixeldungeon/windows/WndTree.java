/*
 * Builds a small window for one tree feature: a title with the tree type's name and size, a status
 * text, and three stretched buttons stacked with a 4 px gap. The status text shows whether the
 * tree has fruit, its remaining durability and a chopping hint. Each button hides the window
 * first, then harvest and chop hand the hero to the TreeFeature, while leave only closes.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeFeature;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;

/**
 *  菜单：收获果实和砍树
 */
public class WndTree extends SafeWindow {

	private static final int WIDTH = 120;
	private static final int BTN_HEIGHT = 18;
	private static final int GAP = 4;

	private final TreeFeature tree;

	public WndTree(TreeFeature tree) {
		// Assigned before initLayout, because buildBody reads the tree while the layout is built.
		this.tree = tree;
		initLayout(WIDTH, maxScreenHeight(16));
	}

	@Override
	protected void buildBody(VBox root) {
		root.gap(GAP);

		String titleStr = tree.treeType.title() + " (" + tree.treeType.width + "*" + tree.treeType.height + ")";
		RenderedTextBlock title = PixelScene.renderTextBlock(titleStr, 9);
		title.hardlight(TITLE_COLOR);
		root.addItem(title, LayoutAlign.STRETCH);

		StringBuilder sb = new StringBuilder();
		if (tree.hasFruit) {
			sb.append(Messages.get(WndTree.class, "has_fruit")).append("\n");
		} else {
			sb.append(Messages.get(WndTree.class, "no_fruit")).append("\n");
		}
		// Negative hp is clamped for display, so hp -3 on a tree with maxHp 10 shows as 0 of 10.
		sb.append(Messages.get(WndTree.class, "durability", Math.max(0, tree.hp), tree.treeType.maxHp)).append("\n");
		sb.append(Messages.get(WndTree.class, "chop_hint"));

		RenderedTextBlock text = PixelScene.renderTextBlock(sb.toString(), 6);
		root.addItem(text, LayoutAlign.STRETCH);

		root.addSpacer(GAP);

		// Without fruit the label switches to the no-fruit text, and the button is also disabled
		// below.
		RedButton btnHarvest = new RedButton(Messages.get(WndTree.class, tree.hasFruit ? "btn_harvest" : "btn_no_fruit")) {
			@Override
			protected void onClick() {
				// The window is hidden before the tree acts, so the dialog is gone before any
				// effect of the harvest.
				WndTree.this.hide();
				WndTree.this.tree.harvest(Dungeon.hero);
			}
		};
		btnHarvest.enable(tree.hasFruit);
		root.addItem(btnHarvest, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH);

		RedButton btnChop = new RedButton(Messages.get(WndTree.class, "btn_chop")) {
			@Override
			protected void onClick() {
				WndTree.this.hide();
				WndTree.this.tree.chop(Dungeon.hero);
			}
		};
		root.addItem(btnChop, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH);

		RedButton btnCancel = new RedButton(Messages.get(WndTree.class, "btn_leave")) {
			@Override
			protected void onClick() {
				WndTree.this.hide();
			}
		};
		root.addItem(btnCancel, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH);
	}
}
