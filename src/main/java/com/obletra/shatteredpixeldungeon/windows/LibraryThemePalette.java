/*
 * Holds fixed sets of 40 color ints for the library window, one immutable instance per UI theme,
 * and picks one by numeric theme id. current() reads the saved theme id, or uses 0 when no libGDX
 * application exists, and hands it to forTheme. forTheme's switch maps ids 1 to 7 to seven named
 * palettes and every other id to MONOCHROME. The eight instances are built once in static
 * initializers through the private constructor. Each takes only its title color from the matching
 * UITheme constant; every other value is a literal here.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ui.UITheme;

/**
 * Per-UI-theme color palette for the library window.
 */
public final class LibraryThemePalette {

	/**
	 * Copied from the matching UITheme constant rather than written as a literal, so the library
	 * title follows the shared theme's title color.
	 */
	public final int titleColor;
	public final int headerBg;
	public final int headerDivider;
	public final int cardBg;
	public final int cardBorder;
	public final int cardDivider;
	/**
	 * The text colors (bodyText, mutedText and the accentText, exoticText, btnSecText and
	 * btnDisText fields below) are written as six-digit values with no leading alpha byte in every
	 * palette, unlike the border, fill and shine values.
	 */
	public final int bodyText;
	public final int mutedText;
	public final int accentBorder;
	public final int accentFill;
	/**
	 * Shine values carry a low leading byte (0x28 to 0x60 across the palettes), so they are far
	 * more transparent than the opaque borders beside them.
	 */
	public final int accentShine;
	public final int accentText;
	public final int previewSlotBorder;
	public final int previewSlotBg;
	/**
	 * A second accent set with the same border, fill, shine and text layout as the accent fields,
	 * plus its own preview-slot border.
	 */
	public final int exoticBorder;
	public final int exoticFill;
	public final int exoticShine;
	public final int exoticText;
	public final int exoticPreviewBorder;
	public final int keycapBorder;
	public final int keycapFill;
	public final int keycapDisabledBorder;
	public final int keycapDisabledFill;
	public final int btnSecBorder;
	public final int btnSecFill;
	public final int btnSecShine;
	public final int btnSecText;
	public final int btnDisBorder;
	public final int btnDisFill;
	public final int btnDisText;
	/**
	 * Eight board colors, kept in the same order as their constructor parameters.
	 */
	public final int boardOuterShadow;
	public final int boardTrimBezel;
	public final int boardFrameBody;
	public final int boardWellBg;
	public final int boardRivet;
	public final int boardSlotRim;
	public final int boardSlotBed;
	public final int boardSlotPin;
	public final int pillIdleBorder;
	public final int pillIdleBg;

	/**
	 * All 40 parameters are plain ints, so the compiler cannot catch two swapped arguments; each
	 * palette literal below must follow exactly this order, row by row. Being private, it is only
	 * called by the static fields, so the set of palettes is fixed and every field is final.
	 */
	private LibraryThemePalette(int titleColor,
			int headerBg, int headerDivider,
			int cardBg, int cardBorder, int cardDivider,
			int bodyText, int mutedText,
			int accentBorder, int accentFill, int accentShine, int accentText,
			int previewSlotBorder, int previewSlotBg,
			int exoticBorder, int exoticFill, int exoticShine, int exoticText, int exoticPreviewBorder,
			int keycapBorder, int keycapFill, int keycapDisabledBorder, int keycapDisabledFill,
			int btnSecBorder, int btnSecFill, int btnSecShine, int btnSecText,
			int btnDisBorder, int btnDisFill, int btnDisText,
			int boardOuterShadow, int boardTrimBezel, int boardFrameBody, int boardWellBg,
			int boardRivet, int boardSlotRim, int boardSlotBed, int boardSlotPin,
			int pillIdleBorder, int pillIdleBg) {
		this.titleColor = titleColor;
		this.headerBg = headerBg;
		this.headerDivider = headerDivider;
		this.cardBg = cardBg;
		this.cardBorder = cardBorder;
		this.cardDivider = cardDivider;
		this.bodyText = bodyText;
		this.mutedText = mutedText;
		this.accentBorder = accentBorder;
		this.accentFill = accentFill;
		this.accentShine = accentShine;
		this.accentText = accentText;
		this.previewSlotBorder = previewSlotBorder;
		this.previewSlotBg = previewSlotBg;
		this.exoticBorder = exoticBorder;
		this.exoticFill = exoticFill;
		this.exoticShine = exoticShine;
		this.exoticText = exoticText;
		this.exoticPreviewBorder = exoticPreviewBorder;
		this.keycapBorder = keycapBorder;
		this.keycapFill = keycapFill;
		this.keycapDisabledBorder = keycapDisabledBorder;
		this.keycapDisabledFill = keycapDisabledFill;
		this.btnSecBorder = btnSecBorder;
		this.btnSecFill = btnSecFill;
		this.btnSecShine = btnSecShine;
		this.btnSecText = btnSecText;
		this.btnDisBorder = btnDisBorder;
		this.btnDisFill = btnDisFill;
		this.btnDisText = btnDisText;
		this.boardOuterShadow = boardOuterShadow;
		this.boardTrimBezel = boardTrimBezel;
		this.boardFrameBody = boardFrameBody;
		this.boardWellBg = boardWellBg;
		this.boardRivet = boardRivet;
		this.boardSlotRim = boardSlotRim;
		this.boardSlotBed = boardSlotBed;
		this.boardSlotPin = boardSlotPin;
		this.pillIdleBorder = pillIdleBorder;
		this.pillIdleBg = pillIdleBg;
	}

	/**
	 * Default palette: forTheme returns it for id 0 and for any id outside 1 to 7, and current()
	 * lands here when no app is running.
	 */
	private static final LibraryThemePalette MONOCHROME = new LibraryThemePalette(
			UITheme.MONOCHROME.titleColor,
			0xEE181818, 0xFF5C584E,
			0xF0141414, 0xFF585858, 0x38B8B8B8,
			0xEAEAEA, 0x8E8E8E,
			0xFFE6DCC0, 0xFF332F28, 0x48FFF6DE, 0xFFF7E6,
			0xFF5A564C, 0xFF0C0C0C,
			0xFFC4B5FD, 0xFF2B2338, 0x45DDD6FE, 0xEDE9FE, 0xFF5B4B7A,
			0xFF4F4F4F, 0xF01C1C1C, 0xFF2E2E2E, 0xCC115111,
			0xFF606060, 0xF0252525, 0x28FFFFFF, 0xEAEAEA,
			0xFF333333, 0xC8161616, 0x6E6E6E,
			0xFF34322E, 0xFF948B76, 0xFF222222, 0xFF121212,
			0xFFE6DCC0, 0xFF2C2C2C, 0xFF141414, 0xFF262626,
			0xFF545454, 0xFF1C1C1C
	);

	/**
	 * Borders here and in CAIFEN, BAILAN and FENLAN all use an opaque leading byte of 0xFF, while
	 * the header and card backgrounds carry partial alpha (0xEC to 0xF0).
	 */
	private static final LibraryThemePalette CELESTIAL = new LibraryThemePalette(
			UITheme.CELESTIAL.titleColor,
			0xEE121C30, 0xFFA68238,
			0xF010192C, 0xFF4E6E96, 0x407CA4D4,
			0xE6F0FC, 0x88A0C0,
			0xFFFBBF24, 0xFF2D2818, 0x55FDE68A, 0xFEF3C7,
			0xFF5E7EA6, 0xFF0A101D,
			0xFFD8B4FE, 0xFF2D1B4E, 0x50E9D5FF, 0xF5D0FE, 0xFF644494,
			0xFF3E597D, 0xF0152238, 0xFF25354D, 0xCC0D1524,
			0xFF5476A1, 0xF01B2C47, 0x3593C5FD, 0xE8F1FC,
			0xFF293A54, 0xC8111B2E, 0x687E9E,
			0xFF4A381D, 0xFFD4A64A, 0xFF1B273D, 0xFF0E1524,
			0xFFFDE68A, 0xFF253552, 0xFF101829, 0xFF21304A,
			0xFF4B6487, 0xFF162236
	);

	private static final LibraryThemePalette CAIFEN = new LibraryThemePalette(
			UITheme.CAIFEN.titleColor,
			0xEC24162E, 0xFF9E648C,
			0xF01E1228, 0xFF7D5378, 0x40E89EC8,
			0xFAF0F7, 0xAC92AA,
			0xFFF4A9D4, 0xFF47203F, 0x55FFD6EC, 0xFFE8F5,
			0xFF7D5378, 0xFF120A18,
			0xFFD8B4FE, 0xFF381C4E, 0x50F0ABFC, 0xFAE8FF, 0xFF6E448F,
			0xFF694568, 0xF0251730, 0xFF3D283E, 0xCC16351E,
			0xFF845982, 0xF0311E3F, 0x35F9A8D4, 0xFCEBF5,
			0xFF442E46, 0xC81B1124, 0x856D85,
			0xFF4A2842, 0xFFD896BC, 0xFF2B1B38, 0xFF160D1F,
			0xFFFFD1EA, 0xFF3A244A, 0xFF191022, 0xFF301E3E,
			0xFF6E4B6E, 0xFF24162E
	);

	private static final LibraryThemePalette BAILAN = new LibraryThemePalette(
			UITheme.BAILAN.titleColor,
			0xEC151F3A, 0xFF687EB5,
			0xF0121A33, 0xFF52689C, 0x409EC2FF,
			0xEBF2FF, 0x8C9EC4,
			0xFF93C5FD, 0xFF1F345E, 0x50BFDBFE, 0xE6F0FF,
			0xFF4E6496, 0xFF0B1020,
			0xFFD8B4FE, 0xFF311D52, 0x50E9D5FF, 0xF5D0FE, 0xFF624696,
			0xFF445887, 0xF017223F, 0xFF283557, 0xCC0E1528,
			0xFF5C74AD, 0xF01E2C50, 0x35B8D0FF, 0xEEF4FF,
			0xFF2D3B5E, 0xC8121A30, 0x6E80A8,
			0xFF263459, 0xFF8CA6E2, 0xFF1B2542, 0xFF0E1426,
			0xFFDCE8FF, 0xFF263459, 0xFF11182E, 0xFF212E4F,
			0xFF4C6091, 0xFF17213B
	);

	private static final LibraryThemePalette FENLAN = new LibraryThemePalette(
			UITheme.FENLAN.titleColor,
			0xEC1B1936, 0xFF7D70B5,
			0xF016142E, 0xFF625799, 0x40C8B4FF,
			0xF2EEFF, 0x9890BE,
			0xFFC4B5FD, 0xFF2F255C, 0x50DDD6FE, 0xF3E8FF,
			0xFF5D5291, 0xFF0D0C1D,
			0xFFF0ABFC, 0xFF421C54, 0x55F5D0FE, 0xFAE8FF, 0xFF7A4296,
			0xFF514782, 0xF01D1B3A, 0xFF322C54, 0xCC115024,
			0xFF6E62AB, 0xF026224A, 0x35D8CCFF, 0xF4F0FF,
			0xFF363059, 0xC815132B, 0x7A72A1,
			0xFF352E61, 0xFFB8A8F0, 0xFF221E3D, 0xFF121024,
			0xFFE9E2FF, 0xFF2F2954, 0xFF15132B, 0xFF29244A,
			0xFF5A508C, 0xFF1C1A36
	);

	/**
	 * The three frost palettes also lower the leading byte on many borders and panel colors
	 * (cardBorder here is 0xCC… against 0xFF… in the solid palettes), so more of what lies beneath
	 * shows through.
	 */
	private static final LibraryThemePalette FROST_SMOKED = new LibraryThemePalette(
			UITheme.FROST_SMOKED.titleColor,
			0xD8121E2E, 0xBB7A9CC0,
			0xE2101A28, 0xCC58789C, 0x4088B8E0,
			0xE8F3FF, 0x8CA6C2,
			0xFF38BDF8, 0xE8153952, 0x557DD3FC, 0xE0F2FE,
			0xFF466587, 0xFF0A111B,
			0xFFC084FC, 0xE8321B50, 0x55E9D5FF, 0xFAE8FF, 0xFF66428F,
			0xCC4B6685, 0xE6152233, 0xAA2B3B4F, 0xC40D1420,
			0xCC6282A6, 0xE61C2C42, 0x359AC0E4, 0xEFF7FF,
			0xAA304257, 0xBA111A26, 0x6D85A1,
			0xFF293B52, 0xFF8CB4DC, 0xE81A283B, 0xEE0E1622,
			0xFFD6ECFF, 0xFF26384F, 0xFF111A26, 0xFF203045,
			0xCC4E6B8C, 0xDC162334
	);

	/**
	 * Same layout as FROST_SMOKED, with generally higher leading bytes on the borders (0xDD
	 * against 0xCC for cardBorder, keycapBorder, btnSecBorder and pillIdleBorder).
	 */
	private static final LibraryThemePalette FROST_ICE = new LibraryThemePalette(
			UITheme.FROST_ICE.titleColor,
			0xDC15263B, 0xCCA4CCF0,
			0xE6122134, 0xDD78A6D4, 0x45A8D4F8,
			0xF0F8FF, 0x98B8D8,
			0xFF7DD3FC, 0xEB18405E, 0x60BAE6FD, 0xECFEFF,
			0xFF5682AD, 0xFF0B1522,
			0xFFD8B4FE, 0xEB351E57, 0x55F0ABFC, 0xFAE8FF, 0xFF6E4B9E,
			0xDD5C84AD, 0xE8172940, 0xBB324B68, 0xC80F1B2B,
			0xDD7AA4CF, 0xE81F3552, 0x40C4E4FF, 0xF2F8FF,
			0xBB385373, 0xBE132236, 0x7A9AB8,
			0xFF2E496B, 0xFFB4DCFF, 0xEB1D304A, 0xF0101C2E,
			0xFFE8F6FF, 0xFF2B4463, 0xFF132033, 0xFF243B57,
			0xDD628BB5, 0xE0182B42
	);

	private static final LibraryThemePalette FROST_PRISM = new LibraryThemePalette(
			UITheme.FROST_PRISM.titleColor,
			0xDC151D36, 0xCC98A4E6,
			0xE612182E, 0xCC6476B8, 0x40B8B0FA,
			0xEEF2FF, 0x969EC8,
			0xFF38BDF8, 0xE8163A54, 0x557DD3FC, 0xE0F2FE,
			0xFF4B6296, 0xFF0B1020,
			0xFFD946EF, 0xE8361C54, 0x55F0ABFC, 0xFAE8FF, 0xFF704299,
			0xCC526299, 0xE6172038, 0xAA2D3657, 0xC40E1324,
			0xCC6E7EC2, 0xE6202A4A, 0x38C8B8FA, 0xF2EEFF,
			0xAA343E63, 0xBA12182E, 0x757FA8,
			0xFF343E6B, 0xFFB4C2FA, 0xE81E2645, 0xF0101529,
			0xFFE6DEFF, 0xFF2B355C, 0xFF13182E, 0xFF242D50,
			0xCC5866A3, 0xDC18203B
	);

	/** Resolve from the current user theme; falls back to the default palette when no app is running. */
	public static LibraryThemePalette current() {
		// A null Gdx.app short-circuits before SPDSettings is touched, and id 0 then falls to the
		// default branch of forTheme.
		int id = Gdx.app == null ? 0 : SPDSettings.uiTheme();
		return forTheme(id);
	}

	public static LibraryThemePalette forTheme(int themeId) {
		// Ids are matched by number; for example forTheme(6) gives FROST_ICE, while forTheme(8) or
		// forTheme(-1) gives MONOCHROME.
		switch (themeId) {
			case 1:
				return CELESTIAL;
			case 2:
				return CAIFEN;
			case 3:
				return BAILAN;
			case 4:
				return FENLAN;
			case 5:
				return FROST_SMOKED;
			case 6:
				return FROST_ICE;
			case 7:
				return FROST_PRISM;
			default:
				return MONOCHROME;
		}
	}
}
