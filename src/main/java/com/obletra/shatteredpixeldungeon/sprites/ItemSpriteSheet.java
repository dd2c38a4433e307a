/*
 * Names frame numbers for the item texture and for the small icon texture, so item code can ask
 * for a picture by constant rather than by position. A constant counts cells left to right and
 * then down, so it equals row × 16 + column: GOLD at 16 is row 1, column 0, and ARMOR_CLOTH at 80
 * is row 5, column 0. Each group starts on a multiple of 16 and so begins a fresh row; the melee
 * weapons run on from row 2 into row 3. Icons repeats the scheme for the 8-pixel icon sheet with
 * its own film.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.TextureFilm;

/**
 * Frame indices of the item sheet (16px cells, 16 to a row) and of the small item icons.
 */
public class ItemSpriteSheet {

	/**
	 * Cell width and height in pixels; the film below cuts the sheet with it, so changing it moves
	 * the cell every constant points at.
	 */
	public static final int SIZE = 16;

	/**
	 * Built once when the class loads; giving a frame constant to this film yields the rectangle
	 * of that item's picture.
	 */
	public static TextureFilm film = new TextureFilm( "sprites/items.png", SIZE, SIZE );

	// placeholders
	public static final int SOMETHING        = 0;
	/**
	 * Placeholders fill row 0 from 0 to 9; SOMETHING at 0 is the picture MissileSprite shows when
	 * it flies without an item.
	 */
	public static final int WEAPON_HOLDER    = 1;
	public static final int ARMOR_HOLDER     = 2;
	public static final int RING_HOLDER      = 3;
	public static final int ARTIFACT_HOLDER  = 4;
	public static final int TRINKET_HOLDER   = 5;
	public static final int SCROLL_HOLDER    = 6;
	public static final int SPELL_HOLDER     = 7;
	public static final int ELIXIR_HOLDER    = 8;
	public static final int MOB_HOLDER       = 9;

	// misc
	public static final int GOLD             = 16;
	/**
	 * Row 1 holds mixed loot from 16 to 27.
	 */
	public static final int CHEST            = 17;
	public static final int GRAVE            = 18;
	public static final int BEACON           = 19;
	public static final int SEAL             = 20;
	public static final int TORN_PAGE        = 21;
	public static final int SHARD            = 22;
	public static final int OVERPRICED       = 23;
	public static final int ARCANE_RESIN     = 24;
	public static final int BOMB             = 25;
	public static final int SMOKE_BOMB       = 26;
	public static final int SEED_SUNGRASS    = 27;

	// melee weapons
	public static final int WORN_SHORTSWORD  = 32;
	/**
	 * Melee weapons fill 32 to 61: row 2 ends at WHIP (47) and SWORD (48) starts row 3.
	 */
	public static final int GLOVES           = 33;
	public static final int DAGGER           = 34;
	public static final int MAGES_STAFF      = 35;
	public static final int RAPIER           = 36;
	public static final int HAND_AXE         = 37;
	public static final int SPEAR            = 38;
	public static final int QUARTERSTAFF     = 39;
	public static final int DIRK             = 40;
	public static final int SICKLE           = 41;
	public static final int SHORTSWORD       = 42;
	public static final int MACE             = 43;
	public static final int SCIMITAR         = 44;
	public static final int ROUND_SHIELD     = 45;
	public static final int SAI              = 46;
	public static final int WHIP             = 47;
	public static final int SWORD            = 48;
	public static final int LONGSWORD        = 49;
	public static final int BATTLE_AXE       = 50;
	public static final int FLAIL            = 51;
	public static final int RUNIC_BLADE      = 52;
	public static final int ASSASSINS_BLADE  = 53;
	public static final int CROSSBOW         = 54;
	public static final int KATANA           = 55;
	public static final int GREATSWORD       = 56;
	public static final int WAR_HAMMER       = 57;
	public static final int GLAIVE           = 58;
	public static final int GREATAXE         = 59;
	public static final int GREATSHIELD      = 60;
	public static final int WAR_SCYTHE       = 61;

	// missile weapons
	public static final int SPIRIT_ARROW     = 64;
	/**
	 * Missile weapons occupy row 4, from 64 to 78.
	 */
	public static final int THROWING_CLUB    = 65;
	public static final int THROWING_HAMMER  = 66;
	public static final int FISHING_SPEAR    = 67;
	public static final int BOLAS            = 68;
	public static final int ROT_DART         = 69;
	public static final int SPIRIT_BOW       = 70;
	public static final int THROWING_STONE   = 71;
	public static final int THROWING_KNIFE   = 72;
	public static final int SHURIKEN         = 73;
	public static final int JAVELIN          = 74;
	public static final int TOMAHAWK         = 75;
	public static final int BOOMERANG        = 76;
	public static final int FORCE_CUBE       = 77;
	public static final int DART             = 78;

	// armor
	public static final int ARMOR_CLOTH      = 80;
	/**
	 * Armor occupies row 5, from 80 to 85.
	 */
	public static final int ARMOR_LEATHER    = 81;
	public static final int ARMOR_MAIL       = 82;
	public static final int ARMOR_SCALE      = 83;
	public static final int ARMOR_PLATE      = 84;
	public static final int ARMOR_WARRIOR    = 85;

	// artifacts
	public static final int ARTIFACT_CLOAK   = 96;
	/**
	 * Artifacts start row 6 at 96.
	 */
	public static final int ARTIFACT_BEACON  = 97;
	public static final int SUNDIAL          = 98;

	// rings (twelve gems from RING_EMERALD)
	public static final int RING_EMERALD     = 112;

	// scrolls (twelve runes from SCROLL_KAUNAN)
	public static final int SCROLL_KAUNAN    = 128;
	/**
	 * ISAZ and ODAL are the next two cells after KAUNAN in row 8.
	 */
	public static final int SCROLL_ISAZ      = 129;
	public static final int SCROLL_ODAL      = 130;
	/**
	 * One row below KAUNAN in the same column: 144 = 128 + 16.
	 */
	public static final int EXOTIC_KAUNAN    = 144;

	// potions (twelve colours from POTION_CRIMSON)
	public static final int POTION_CRIMSON   = 160;
	/**
	 * One row below POTION_CRIMSON in the same column: 176 = 160 + 16.
	 */
	public static final int EXOTIC_CRYSTALS  = 176;
	/**
	 * Brews start row 12 at 192.
	 */
	public static final int BREW_AQUA        = 192;
	public static final int BREW_BLIZZARD    = 193;

	// keys, dew and gear
	public static final int IRON_KEY         = 208;
	/**
	 * Keys, dew and gear fill row 13 from 208 to 215.
	 */
	public static final int GOLDEN_KEY       = 209;
	public static final int CRYSTAL_KEY      = 210;
	public static final int SKELETON_KEY     = 211;
	public static final int DEWDROP          = 212;
	public static final int WATERSKIN        = 213;
	public static final int MASK             = 214;
	public static final int BACKPACK         = 215;

	/** The 8px icons drawn in the corner of known items. */
	public static class Icons {

		/**
		 * Shadows the outer SIZE, so code inside Icons reads 8 here.
		 */
		public static final int SIZE = 8;

		/**
		 * A film of its own on the icon texture; the constants below index this film, not the item
		 * film.
		 */
		public static TextureFilm film = new TextureFilm( "sprites/item_icons.png", SIZE, SIZE );
		/**
		 * Icon numbers run 0 to 26 with no gaps: 24 scroll icons, then three potion icons from 24.
		 */
		public static final int SCROLL_UPGRADE     = 0;
		public static final int SCROLL_IDENTIFY    = 1;
		public static final int SCROLL_REMCURSE    = 2;
		public static final int SCROLL_MIRRORIMG   = 3;
		public static final int SCROLL_RECHARGE    = 4;
		public static final int SCROLL_TELEPORT    = 5;
		public static final int SCROLL_LULLABY     = 6;
		public static final int SCROLL_MAGICMAP    = 7;
		public static final int SCROLL_RAGE        = 8;
		public static final int SCROLL_RETRIB      = 9;
		public static final int SCROLL_TERROR      = 10;
		public static final int SCROLL_TRANSMUTE   = 11;
		public static final int SCROLL_ENCHANT     = 12;
		public static final int SCROLL_DIVINATE    = 13;
		public static final int SCROLL_ANTIMAGIC   = 14;
		public static final int SCROLL_PRISIMG     = 15;
		public static final int SCROLL_MYSTENRG    = 16;
		public static final int SCROLL_PASSAGE     = 17;
		public static final int SCROLL_SIREN       = 18;
		public static final int SCROLL_FORESIGHT   = 19;
		public static final int SCROLL_DREAD       = 20;
		public static final int SCROLL_PSIBLAST    = 21;
		public static final int SCROLL_CHALLENGE   = 22;
		public static final int SCROLL_METAMORPH   = 23;
		public static final int POTION_INVIS       = 24;
		public static final int POTION_SHIELDING   = 25;
		public static final int POTION_ENH_EXP     = 26;
	}
}
