/*
 * Keeps one character's buff icons in step with ch.buffs(). refreshHero flags the hero's row, and
 * update passes the flag to layout. layout compares the buff list with buffButtons: it drops icons
 * of buffs that are gone, adds icons for new ones, and places every icon in map order. Icons past
 * the right edge are hidden. Each BuffButton draws a fade and a corner text and opens the buff's
 * window on click. Only the hero's row can be flagged from outside; other rows refresh only when
 * their layout runs some other way.
 */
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
	public static final int ADRENALINE = 1;
	public static final int ADRENALINE_SURGE = 2;
	public static final int AMOK = 3;
	public static final int ARTIFACT_RECHARGE = 5;
	public static final int ASCENSION_CHALLENGE = 6;
	public static final int BARKSKIN = 7;
	public static final int BARRIER = 8;
	public static final int BERSERK = 9;
	public static final int BLEEDING = 10;
	public static final int BLESS = 11;
	public static final int BLINDNESS = 12;
	public static final int BLOB_IMMUNITY = 13;
	public static final int CHAMPION_ENEMY = 14;
	public static final int CHARM = 15;
	public static final int COMBO = 16;
	public static final int CORRUPTION = 17;
	public static final int CRIPPLE = 18;
	public static final int DAZE = 19;
	public static final int DEGRADE = 20;
	public static final int DOOM = 21;
	public static final int DREAD = 22;
	public static final int DROWSY = 23;
	public static final int DRY = 24;
	public static final int ENHANCED_RINGS = 25;
	public static final int FIRE_IMBUE = 26;
	public static final int FORESIGHT = 27;
	public static final int FROST_IMBUE = 28;
	public static final int FROST_STIFF = 29;
	public static final int FURY = 30;
	public static final int GREATER_HASTE = 31;
	public static final int HASTE = 32;
	public static final int HEALING = 33;
	public static final int HERO_DISGUISE = 34;
	public static final int HEX = 35;
	public static final int HOLD_FAST = 36;
	public static final int HUNGER = 37;
	public static final int INVISIBILITY = 38;
	public static final int INVULNERABILITY = 39;
	public static final int LEVITATION = 40;
	public static final int LIFE_LINK = 41;
	public static final int LIGHT = 42;
	public static final int LOST_INVENTORY = 43;
	public static final int MAGIC_IMMUNE = 44;
	public static final int MAGICAL_SIGHT = 45;
	public static final int MAGICAL_SLEEP = 46;
	public static final int MIND_VISION = 47;
	public static final int MOMENTUM = 48;
	public static final int MONK_ENERGY = 49;
	public static final int OOZE = 50;
	public static final int PARALYSIS = 51;
	public static final int PHYSICAL_EMPOWER = 52;
	public static final int POISON = 53;
	public static final int PREPARATION = 54;
	public static final int PRISMATIC_GUARD = 55;
	public static final int RECHARGING = 56;
	public static final int REVEALED_AREA = 57;
	public static final int ROOTS = 58;
	public static final int SCROLL_EMPOWER = 59;
	public static final int SLEEP = 60;
	public static final int SLOW = 61;
	public static final int SNIPERS_MARK = 62;
	public static final int SOUL_MARK = 63;
	public static final int SPEED = 64;
	public static final int STAMINA = 65;
	public static final int TERROR = 66;
	public static final int TIME_STASIS = 67;
	public static final int TOXIC_IMBUE = 68;
	public static final int VERTIGO = 69;
	public static final int VULNERABLE = 70;
	public static final int WAND_EMPOWER = 71;
	public static final int WEAKNESS = 72;
	public static final int WELL_FED = 73;

	/**
	 * Icon sizes in pixels for small and large rows.
	 */
	public static final int SIZE_SMALL = 7;
	public static final int SIZE_LARGE = 16;

	private static BuffIndicator heroInstance;

	/**
	 * Insertion order keeps older buffs on the left and adds new ones at the right end.
	 */
	private LinkedHashMap<Buff, BuffButton> buffButtons = new LinkedHashMap<>();
	/**
	 * Set from refreshHero at any time and consumed in update, so the rebuild happens during the
	 * frame.
	 */
	private boolean needsRefresh;
	private Char ch;

	private boolean large;

	public BuffIndicator(Char ch, boolean large) {
		super();

		this.ch = ch;
		this.large = large;
		// The most recently built row for the hero becomes the one refreshHero flags.
		if (ch == Dungeon.hero) {
			heroInstance = this;
		}
	}

	@Override
	public void destroy() {
		super.destroy();

		// Only this row's own entry is cleared, in case a newer hero row has replaced it.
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
			// Buffs whose icon is NONE get no button.
			if (buff.icon() != NONE) {
				newBuffs.add(buff);
			}
		}

		int size = large ? SIZE_LARGE : SIZE_SMALL;

		//remove the icons of buffs that are gone
		for (Buff buff : new ArrayList<>(buffButtons.keySet())) {
			if (!newBuffs.contains(buff)) {
				// Destroyed and detached, so a returning buff gets a fresh button.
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
			// Each slot is size+1 wide. Small rows get 5 extra pixels of height for the text
			// below. For a small row at pos 2: x+16, 8 wide, 12 tall. A large slot at pos 2 starts
			// at x+34.
			icon.setRect(x + pos * (size + 1), y, size + 1, size + (large ? 0 : 5));
			PixelScene.align(icon);
			pos++;

			// An icon whose full width would cross the row's right edge is hidden but kept in the
			// map.
			icon.visible = icon.left() <= right() - size;
		}
	}

	/** Whether the row is wide enough to show every buff's icon. */
	public boolean allBuffsVisible() {
		// Returns false at the first hidden icon; an empty row counts as all visible.
		for (BuffButton icon : buffButtons.values()) {
			if (!icon.visible) return false;
		}
		return true;
	}

	/** One buff's icon, with its fade and its text. */
	private static class BuffButton extends IconButton {

		private final Buff buff;
		private final boolean large;

		/**
		 * The same object as super.icon, typed as BuffIcon so refresh can be called on it.
		 */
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
			// Measured so that width and baseLine are current when layout places the text.
			text.measure();
		}

		@Override
		protected void layout() {
			super.layout();
			// The IconButton constructor runs layout through icon() before text and icon are
			// assigned here, so both can still be null.
			if (text != null && icon != null) {
				// Text sits at the icon's bottom-right corner; on small rows it drops 3 pixels
				// into the extra height.
				text.x = icon.x + icon.width() - text.width();
				text.y = icon.y + icon.height() - text.baseLine() + (large ? 0 : 3);
				PixelScene.align(text);
			}
		}

		@Override
		protected void onClick() {
			// A buff whose icon became NONE since the last layout opens no window.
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
