/*
 * Lays out a title row: the icon centred in a box at least 16 units square, the title text after a
 * 2-unit gap and centred against a taller icon, and optionally a health bar under the text. Each
 * setter except color() runs layout() again, which also sets the row's height.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.HealthBar;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

/**
 * A window's title row: an icon, then the title text beside it, with an optional health bar
 * under the text.
 */
public class IconTitle extends Component {

	private static final float FONT_SIZE = 9;

	private static final float GAP = 2;

	protected Image imIcon;
	protected RenderedTextBlock tfLabel;
	protected HealthBar health;

	private boolean healthVisible;

	public IconTitle() {
		super();
	}

	public IconTitle(Item item) {
		ItemSprite icon = new ItemSprite();
		icon(icon);
		label(Messages.titleCase(item.name()));
		icon.view(item);
	}

	public IconTitle(Heap heap) {
		ItemSprite icon = new ItemSprite();
		icon(icon);
		// A heap shows its top item's name, or its own title when peek() gives null.
		label(Messages.titleCase(heap.peek() != null ? heap.peek().name() : heap.title()));
		icon.view(heap);
	}

	public IconTitle(Image icon, String label) {
		super();

		icon(icon);
		label(label);
	}

	@Override
	protected void createChildren() {
		imIcon = new Image();
		add(imIcon);

		tfLabel = PixelScene.renderTextBlock((int) FONT_SIZE);
		tfLabel.hardlight(Window.TITLE_COLOR);
		tfLabel.setHightlighting(false);
		add(tfLabel);

		health = new HealthBar();
		add(health);
	}

	@Override
	protected void layout() {

		health.visible = healthVisible;

		if (imIcon != null) {
			// Centres the icon in a 16-unit box: a 12-wide icon is offset by 2, one 16 or wider by
			// 0.
			imIcon.x = x + (Math.max(0, 8 - imIcon.width() / 2));
			imIcon.y = y + (Math.max(0, 8 - imIcon.height() / 2));
			PixelScene.align(imIcon);
		}

		// The text starts at least 16 units in, even for a small or missing icon.
		int imWidth = (int) Math.max(imIcon != null ? imIcon.width() : 0, 16);
		int imHeight = (int) Math.max(imIcon != null ? imIcon.height() : 0, 16);

		tfLabel.maxWidth((int) (width - (imWidth + GAP)));
		// A 16-high icon beside a 10-high label puts the label 3 units down; a taller label starts
		// at y.
		tfLabel.setPos(x + imWidth + GAP,
				imHeight > tfLabel.height() ? y + (imHeight - tfLabel.height()) / 2 : y);
		PixelScene.align(tfLabel);

		if (health.visible) {
			health.setRect(tfLabel.left(), tfLabel.bottom(), width - tfLabel.left(), 0);
			// The bar gets zero height, so the row reaches down to the bar's own bottom.
			height = Math.max(imHeight, health.bottom() - y);
		} else {
			height = Math.max(imHeight, tfLabel.height());
		}
	}

	public void icon(Image icon) {
		remove(imIcon);
		// A null icon becomes an empty Image so layout can still read its size.
		add(imIcon = icon != null ? icon : new Image());
		layout();
	}

	public void label(String label) {
		tfLabel.text(label);
		layout();
	}

	public void label(String label, int color) {
		tfLabel.text(label);
		tfLabel.hardlight(color);
		layout();
	}

	public void color(int color) {
		tfLabel.hardlight(color);
	}

	public void health(float value) {
		health.level(value);
		// healthVisible keeps the bar shown on later layouts.
		health.visible = healthVisible = true;
		layout();
	}

	/** The width the icon and the one-line title need. */
	public float reqWidth() {
		// A 40-wide title beside a small icon needs 16 + 2 + 40 = 58.
		return (imIcon != null ? Math.max(imIcon.width(), 16) : 16) + GAP + tfLabel.width();
	}
}
