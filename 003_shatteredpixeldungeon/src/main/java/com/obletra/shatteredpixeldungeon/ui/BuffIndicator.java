package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.windows.WndInfoBuff;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The row of buff icons of a character; a click on an icon opens the buff's description.
 */
public class BuffIndicator extends Component {

	//indices of the icons on the buff sheets
	public static final int NONE = 127;
	public static final int FIRE = 0;
	public static final int FROST = 4;

	public static final int SIZE_SMALL = 7;
	public static final int SIZE_LARGE = 16;

	private static BuffIndicator heroInstance;

	private LinkedHashMap<Buff, BuffButton> buffButtons = new LinkedHashMap<>();
	private boolean needsRefresh;
	private Char ch;

	private boolean large;

	public BuffIndicator(Char ch, boolean large) {
		super();

		this.ch = ch;
		this.large = large;
		if (ch == Dungeon.hero) {
			heroInstance = this;
		}
	}

	@Override
	public void destroy() {
		super.destroy();

		if (this == heroInstance) {
			heroInstance = null;
		}
	}

	@Override
	public synchronized void update() {
		super.update();
		if (needsRefresh) {
			needsRefresh = false;
			layout();
		}
	}

	@Override
	protected void layout() {

		ArrayList<Buff> newBuffs = new ArrayList<>();
		for (Buff buff : ch.buffs()) {
			if (buff.icon() != NONE) {
				newBuffs.add(buff);
			}
		}

		int size = large ? SIZE_LARGE : SIZE_SMALL;

		//remove the icons of buffs that are gone
		for (Buff buff : new ArrayList<>(buffButtons.keySet())) {
			if (!newBuffs.contains(buff)) {
				BuffButton icon = buffButtons.remove(buff);
				icon.destroy();
				remove(icon);
			}
		}

		//add icons of new buffs and refresh the rest
		for (Buff buff : newBuffs) {
			if (!buffButtons.containsKey(buff)) {
				BuffButton icon = new BuffButton(buff, large);
				add(icon);
				buffButtons.put(buff, icon);
			}
		}

		int pos = 0;
		for (BuffButton icon : buffButtons.values()) {
			icon.updateIcon();
			icon.setRect(x + pos * (size + 1), y, size + 1, size + (large ? 0 : 5));
			PixelScene.align(icon);
			pos++;

			icon.visible = icon.left() <= right() - size;
		}
	}

	/** Whether the row is wide enough to show every buff's icon. */
	public boolean allBuffsVisible() {
		for (BuffButton icon : buffButtons.values()) {
			if (!icon.visible) return false;
		}
		return true;
	}

	/** One buff's icon, with its fade and its text. */
	private static class BuffButton extends IconButton {

		private final Buff buff;
		private final boolean large;

		private final BuffIcon icon;
		private BitmapText text;

		BuffButton(Buff buff, boolean large) {
			super(new BuffIcon(buff, large));
			this.buff = buff;
			this.large = large;
			this.icon = (BuffIcon) super.icon;

			text = new BitmapText(PixelScene.pixelFont);
			add(text);
		}

		void updateIcon() {
			icon.refresh(buff);
			//the fade covers the part of the icon for the share of time used up
			icon.alpha(1f - 0.6f * Math.max(0, Math.min(1, buff.iconFadePercent())));
			String t = buff.iconTextDisplay();
			text.text(t == null ? "" : t);
			text.hardlight(buff.iconTextColor());
			text.measure();
		}

		@Override
		protected void layout() {
			super.layout();
			if (text != null && icon != null) {
				text.x = icon.x + icon.width() - text.width();
				text.y = icon.y + icon.height() - text.baseLine() + (large ? 0 : 3);
				PixelScene.align(text);
			}
		}

		@Override
		protected void onClick() {
			if (buff.icon() != NONE) {
				GameScene.show(new WndInfoBuff(buff));
			}
		}

		@Override
		protected void onPointerDown() {
			//no click sound or highlight for buff icons
		}

		@Override
		protected void onPointerUp() {
		}
	}

	/** Marks the hero's buff row for rebuilding on its next update. */
	public static void refreshHero() {
		if (heroInstance != null) {
			heroInstance.needsRefresh = true;
		}
	}
}
