/*
 * Maps each constant to a frame on the icon sheet by its ordinal. The declaration order must
 * therefore match the sheet: inserting or reordering constants shifts every later frame.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Assets;
import com.watabou.noosa.Image;

/**
 * The interface icons, 16x16 cells of the icon sheet in declaration order (16 to a row).
 */
public enum Icons {

	ENTER,
	GOLDENUI,
	RANKINGS,
	BADGES,
	CHANGES,
	PREFS,
	SHPX,
	JOURNAL,
	EXIT,
	CLOSE,
	BACKPACK,
	TARGET,
	INFO,
	WARNING,
	CHECKED,
	UNCHECKED,
	RIGHTARROW,
	LEFTARROW,
	TALENT,
	BUFFS,
	PASTE,
	BLANKAMMY,
	TIER1,
	TIER2,
	TIER3,
	ENERGY_SML,
	WATA,
	CUBE_CODE,
	LIBGDX,
	ARCNOR,
	PURIGRO,
	RAINSHOWER,
	KRISTJAN,
	CELESTI,
	ALEKS,
	POTION_SHIELDING,
	POTION_INVIS,
	POTION_ENH_EXP,
	SCROLL_UPGRADE,
	SCROLL_IDENTIFY,
	SCROLL_REMCURSE,
	SCROLL_MAGICMAP,
	SCROLL_TELEPORT,
	SCROLL_RECHARGE,
	SCROLL_MIRRORIMG,
	SCROLL_TERROR,
	SCROLL_LULLABY,
	SCROLL_RAGE,
	SCROLL_RETRIB,
	SCROLL_TRANSMUTE,
	SCROLL_ENCHANT,
	SCROLL_DIVINATE,
	SCROLL_ANTIMAGIC,
	SCROLL_FORESIGHT,
	SCROLL_DREAD,
	SCROLL_PASSAGE,
	SCROLL_SIREN,
	SCROLL_CHALLENGE,
	SCROLL_PSIBLAST,
	SCROLL_PRISIMG,
	SCROLL_MYSTENRG,
	SCROLL_METAMORPH;

	public static final int SIZE = 16;
	private static final int COLUMNS = 16;

	public Image get() {
		return get(this);
	}

	public static Image get(Icons type) {
		// Each call makes a new Image, so callers can change alpha or brightness without affecting
		// each other.
		Image icon = new Image(Assets.Interfaces.ICONS);
		int i = type.ordinal();
		// Column is ordinal mod 16 and row is ordinal div 16. TARGET (11) is at (176, 0);
		// RIGHTARROW (16) starts the second row at (0, 16).
		icon.frame((i % COLUMNS) * SIZE, (i / COLUMNS) * SIZE, SIZE, SIZE);
		return icon;
	}
}
