/*
 * Shows an item's sprite centred in the slot, with three bitmap labels and optional ammunition
 * pips. item() stores the item and enables the slot; updateText() fills the labels, rebuilds the
 * pips and calls layout() to place them. Items implementing CustomItemSlotDisplay supply the
 * status colour, strength requirement, pip counts and compact top labels, and on each update()
 * they may refresh the sprite or give a time-based colour. A null item disables the slot and
 * blanks every label.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.ColorBlock;

import java.util.ArrayList;

/**
 * An item's picture with its labels: the status (quantity or charges) top left, an extra
 * (strength requirement) top right and the level bottom right. Items that implement
 * CustomItemSlotDisplay may recolour the status, draw ammunition pips and refresh their sprite.
 */
public class ItemSlot extends Button {

	public static final int DEGRADED = 0xFF4444;
	public static final int UPGRADED = 0x44FF44;
	public static final int WARNING = 0xFF8800;
	public static final int ENHANCED = 0x3399FF;

	/**
	 * Alphas used by enable(): the sprite and labels fade to 0.3 when the slot is inactive.
	 */
	private static final float ENABLED = 1.0f;
	private static final float DISABLED = 0.3f;

	protected ItemSprite sprite;
	protected Item item;
	protected BitmapText status;
	protected BitmapText extra;
	protected BitmapText level;

	private final ArrayList<ColorBlock> pips = new ArrayList<>();

	public ItemSlot() {
		super();
		// super() has already run createChildren(), so the sprite exists here; an empty slot
		// starts hidden and inactive until item() gives it something.
		sprite.visible = false;
		enable(false);
	}

	public ItemSlot(Item item) {
		this();
		item(item);
	}

	@Override
	protected void createChildren() {

		super.createChildren();

		sprite = new ItemSprite();
		add(sprite);

		status = new BitmapText(PixelScene.pixelFont);
		add(status);

		extra = new BitmapText(PixelScene.pixelFont);
		add(extra);

		level = new BitmapText(PixelScene.pixelFont);
		add(level);
	}

	@Override
	protected void layout() {
		super.layout();

		sprite.x = x + (width - sprite.width()) / 2f;
		sprite.y = y + (height - sprite.height()) / 2f;
		PixelScene.align(sprite);

		// Items asking for compact top labels get status and extra drawn at 0.75 scale.
		boolean compact = item instanceof CustomItemSlotDisplay
				&& ((CustomItemSlotDisplay) item).slotCompactTopLabels();
		float topScale = compact ? 0.75f : 1f;

		if (status != null) {
			status.scale.set(topScale);
			status.measure();
			// Status shrinks a further 20% when it would run into extra, judged by extra's current
			// width. For example, a 20-wide status in a 24-wide slot with a 5-wide extra gives 20
			// > 24 - 6, so it drops to 0.8 scale.
			if (status.width() > width - (extra.width() + 1)) {
				status.scale.set(topScale * 0.8f);
			}
			status.x = x;
			status.y = y;
			PixelScene.align(status);
		}

		if (extra != null) {
			extra.scale.set(topScale);
			extra.measure();
			extra.x = x + (width - extra.width());
			extra.y = y;
			PixelScene.align(extra);
		}

		if (level != null) {
			level.measure();
			level.x = x + (width - level.width());
			// Level sits one pixel above the bottom edge, measured by its baseline rather than its
			// full height.
			level.y = y + (height - level.baseLine() - 1);
			PixelScene.align(level);
		}

		for (int i = 0; i < pips.size(); i++) {
			ColorBlock pip = pips.get(i);
			// Pips run left to right along the bottom edge, two pixels apart: pip i sits at x + 1
			// + 2i, so the fifth is at x + 9.
			pip.x = x + 1 + i * 2;
			pip.y = y + height - 2;
		}
	}

	public void item(Item item) {
		// Setting the same item again only refreshes the labels, since its status or level may
		// have changed; the sprite is not reloaded.
		if (this.item == item) {
			if (item != null) {
				updateText();
			}
			return;
		}

		this.item = item;

		if (item == null) {

			enable(false);
			sprite.visible = false;

			updateText();

		} else {

			enable(true);
			sprite.visible = true;

			sprite.view(item);
			updateText();
		}
	}

	public Item item() {
		return item;
	}

	private void updateText() {

		// Old pips are detached and dropped on every refresh, so the pip count always matches the
		// current slotAmmoPipMax().
		for (ColorBlock pip : pips) {
			remove(pip);
		}
		pips.clear();

		if (item == null) {
			status.text("");
			extra.text("");
			level.text("");
			layout();
			return;
		}

		String st = item.status();
		status.text(st == null ? "" : st);
		status.resetColor();

		Integer str = null;
		if (item instanceof CustomItemSlotDisplay) {
			CustomItemSlotDisplay custom = (CustomItemSlotDisplay) item;
			// A time-based colour takes precedence over the fixed slotStatusColor(); with neither,
			// the colour stays reset.
			Integer color = custom.slotDynamicStatusColor(System.currentTimeMillis());
			if (color == null) color = custom.slotStatusColor();
			if (color != null) status.hardlight(color);

			str = custom.slotStrengthReq();

			int max = custom.slotAmmoPipMax();
			if (max > 0) {
				// The current count is clamped to 0..max. For example, max 3 with current 5 lights
				// all three pips, and current -1 lights none.
				int cur = Math.max(0, Math.min(max, custom.slotAmmoPipCurrent()));
				for (int i = 0; i < max; i++) {
					ColorBlock pip = new ColorBlock(1, 1, i < cur ? 0xFFFFE070 : 0xFF404040);
					pips.add(pip);
					add(pip);
				}
			}
		}

		if (str != null) {
			extra.text(Integer.toString(str));
			// Red when the requirement is above the hero's strength; white otherwise, or when
			// there is no hero.
			extra.hardlight(Dungeon.hero != null && str > Dungeon.hero.STR() ? DEGRADED : 0xFFFFFF);
		} else {
			extra.text("");
		}

		// Zero shows nothing. A positive level gets a plus sign and green; a negative one shows
		// its own minus sign in red.
		int trueLvl = item.visiblyUpgraded();
		if (trueLvl != 0) {
			level.text(Messages.format(trueLvl > 0 ? "+%d" : "%d", trueLvl));
			level.hardlight(trueLvl > 0 ? UPGRADED : DEGRADED);
		} else {
			level.text("");
		}

		layout();
	}

	@Override
	public synchronized void update() {
		super.update();
		// Runs each frame, so custom items can swap their sprite or change the status colour
		// without a new item() call.
		if (item instanceof CustomItemSlotDisplay) {
			CustomItemSlotDisplay custom = (CustomItemSlotDisplay) item;
			if (custom.slotNeedsSpriteRefresh()) {
				sprite.view(item);
			}
			Integer color = custom.slotDynamicStatusColor(System.currentTimeMillis());
			if (color != null) status.hardlight(color);
		}
	}

	public void enable(boolean value) {

		active = value;

		float alpha = value ? ENABLED : DISABLED;
		sprite.alpha(alpha);
		status.alpha(alpha);
		extra.alpha(alpha);
		level.alpha(alpha);
	}

	/** Shows only the picture, without the labels. */
	public void iconOnly(boolean value) {
		status.visible = extra.visible = level.visible = !value;
	}

	public void alpha(float value) {
		sprite.alpha(value);
		status.alpha(value);
		extra.alpha(value);
		level.alpha(value);
	}

	/** Colour of a durability value from 1 (intact, green) down to 0 (broken, red). */
	public static int getDurabilityColor(float ratio) {
		// The ratio is clamped to 0..1. Red falls from full to zero over the upper half of the
		// range, and green rises from zero to full over the lower half; blue is always zero. So 1
		// gives g 255 and r 0, 0.75 gives r 127 and g 255, 0.5 gives both at 255, and 0 gives r
		// 255 and g 0.
		ratio = Math.max(0, Math.min(1, ratio));
		int r = (int) (255 * Math.min(1, 2 * (1 - ratio)));
		int g = (int) (255 * Math.min(1, 2 * ratio));
		return (r << 16) | (g << 8);
	}
}
