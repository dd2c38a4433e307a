/*
 * Holds one immutable colour table per UI theme, chosen by the id stored in the theme setting. The
 * eight private constants are filled positionally through a single 22-argument constructor, so
 * each value's meaning depends only on its place in the argument list. forTheme() is a switch over
 * ids 1 to 7 with MONOCHROME as the default, matching the fallback UITheme.current() uses for
 * unknown ids.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.SPDSettings;

/**
 * 各 UI 主题的配色表，按 {@link UITheme#id} 选取；本类只给色值。
 * 新增主题 → 加一个常量 + forTheme 的 case。
 */
public final class UIThemeColors {

	/** 按钮文字色。 */
	public final int buttonText;

	/** 背包表头底色 / 分隔线。 */
	public final int bagHeaderBg;
	/**
	 * Values here mix forms: bag and divider entries carry an alpha byte, such as 0x33111111,
	 * while text colours such as 0xFFFFFF are plain RGB with a zero alpha byte, so each field must
	 * be used in the form its reader expects.
	 */
	public final int bagDivider;

	/** 背包金币托底色。 */
	public final int bagCoinPlate;

	/** 背包标题文字色。 */
	public final int bagTitleText;

	/** 货币数量文字色。 */
	public final int bagCurrencyText;

	/** Modern 样式背包表头底色 / 分隔线。 */
	public final int bagModernHeaderBg;
	public final int bagModernDivider;

	/** 物品详情标题条底色 / 分隔线。 */
	public final int itemHeaderBg;
	public final int itemDivider;

	/** 使用按钮分隔线。 */
	public final int useBtnDivider;

	/** 中性正文色。 */
	public final int resNeutralText;

	/** 弱文本色（如非实心 chip 的文字）。 */
	public final int chipDimText;

	/** 词条卡底色 / 边 / 副按钮（选中 / 未选）/ 分隔 / 正文。 */
	public final int traitCardBg;

	public final int traitCardBorder;

	/**
	 * The sub-button colours are RGB, unlike traitCardBg and traitCardBorder above, which carry
	 * alpha such as 0xFF1A1A1A or the translucent 0x77142234 of FROST_SMOKED.
	 */
	public final int traitSubActive;

	public final int traitSubInactive;

	public final int traitDivider;

	public final int traitBodyText;

	/** 装备光晕颜色 RGB（0–1）。 */
	public final float equipGlowR;

	public final float equipGlowG;

	public final float equipGlowB;

	/**
	 * Arguments arrive in field order: four bag values, two bag text colours, two modern bag
	 * values, the item header, item divider and use-button divider, neutral and chip text, six
	 * trait card values, then three glow floats. Swapping two int arguments still compiles, so
	 * check positions when adding a theme.
	 */
	private UIThemeColors(int buttonText, int bagHeaderBg, int bagDivider, int bagCoinPlate,
			int bagTitleText, int bagCurrencyText, int bagModernHeaderBg, int bagModernDivider,
			int itemHeaderBg, int itemDivider, int useBtnDivider, int resNeutralText,
			int chipDimText, int traitCardBg, int traitCardBorder, int traitSubActive,
			int traitSubInactive, int traitDivider, int traitBodyText,
			float equipGlowR, float equipGlowG, float equipGlowB) {
		this.buttonText = buttonText;
		this.bagHeaderBg = bagHeaderBg;
		this.bagDivider = bagDivider;
		this.bagCoinPlate = bagCoinPlate;
		this.bagTitleText = bagTitleText;
		this.bagCurrencyText = bagCurrencyText;
		this.bagModernHeaderBg = bagModernHeaderBg;
		this.bagModernDivider = bagModernDivider;
		this.itemHeaderBg = itemHeaderBg;
		this.itemDivider = itemDivider;
		this.useBtnDivider = useBtnDivider;
		this.resNeutralText = resNeutralText;
		// Chip uses this for unfilled chips; it is 0xA8A8A8 in every table except FROST_ICE, which
		// uses the darker 0x2A4766.
		this.chipDimText = chipDimText;
		this.traitCardBg = traitCardBg;
		this.traitCardBorder = traitCardBorder;
		this.traitSubActive = traitSubActive;
		this.traitSubInactive = traitSubInactive;
		this.traitDivider = traitDivider;
		this.traitBodyText = traitBodyText;
		this.equipGlowR = equipGlowR;
		this.equipGlowG = equipGlowG;
		this.equipGlowB = equipGlowB;
	}

	/** 0 monochrome（默认）：光晕为 0。 */
	private static final UIThemeColors MONOCHROME = new UIThemeColors(
			0xFFFFFF, 0x33111111, 0x44FFFFFF, 0x44111111,
			0xFFFFFF, 0xEEEEEE,
			0x33FFFFFF, 0x44FFFFFF,
			0x22202020, 0x44B8B8B8, 0x44CCCCCC,
			0xDCE4EC, 0xA8A8A8,
			0xFF1A1A1A, 0xFF686868, 0xE6DCC0, 0x8C8C8C, 0x44FFFFFF, 0xF0F0F0,
			0f, 0f, 0f);

	/** 1 celestial。 */
	private static final UIThemeColors CELESTIAL = new UIThemeColors(
			0xFFFBEB, 0x4414192B, 0x88FFDF88, 0x55151B2C,
			0xFDE68A, 0xFFDF88, 0x33283A5E, 0x66FFDF88,
			0x22203248, 0x447DD3FC, 0x4493C5FD,
			0xCFE0F8, 0xA8A8A8,
			0xFF151E34, 0xFFFDE68A, 0x7DD3FC, 0x8294B8, 0x88FFDF88, 0xFFFDF0,
			0.10f, 0.08f, 0.22f);

	/** 2 caifen。 */
	private static final UIThemeColors CAIFEN = new UIThemeColors(
			0xFFF4FA, 0x1A521E48, 0x66521E48, 0x22521E48,
			0x521E48, 0x521E48, 0x1A521E48, 0x66521E48,
			0x26281A38, 0x44F4A9D4, 0x44F4A9D4,
			0xF5E6F4, 0xA8A8A8,
			0xCC241830, 0xFFE89EC8, 0xF9A8D4, 0x9D84A8, 0x66F4A9D4, 0xFAF0F8,
			0.12f, 0.05f, 0.14f);

	/** 3 bailan。 */
	private static final UIThemeColors BAILAN = new UIThemeColors(
			0xEEF4FF, 0x1A22294A, 0x6622294A, 0x2222294A,
			0x22294A, 0x22294A, 0x1A22294A, 0x6622294A,
			0x261B2542, 0x449EC2FF, 0x449EC2FF,
			0xE6EEFA, 0xA8A8A8,
			0xCC17213D, 0xFF8CA6E2, 0x93C5FD, 0x7D90B8, 0x669EC2FF, 0xF0F5FF,
			0.06f, 0.10f, 0.20f);

	/** 4 fenlan。 */
	private static final UIThemeColors FENLAN = new UIThemeColors(
			0xF2EEFF, 0x1A2E2558, 0x662E2558, 0x222E2558,
			0x2E2558, 0x2E2558, 0x1A2E2558, 0x662E2558,
			0x26222042, 0x44C8B4FF, 0x44C8B4FF,
			0xEEEAFC, 0xA8A8A8,
			0xCC1C1B38, 0xFFB8A8F0, 0xC4B5FD, 0x8A80B2, 0x66C8B4FF, 0xF4F1FF,
			0.10f, 0.07f, 0.20f);

	/** 5 frost_smoked。 */
	private static final UIThemeColors FROST_SMOKED = new UIThemeColors(
			0xEFF7FF, 0x44162436, 0x669AC0E4, 0x5518283C,
			0xC7E4FF, 0xDCEEFF, 0x337094BA, 0x559AC0E4,
			0x26162436, 0x557CC4F8, 0x5588BCE4,
			0xE8F3FF, 0xA8A8A8,
			0x77142234, 0xBB9AC0E4, 0x7DD3FC, 0x7892B0, 0x6688B8E0, 0xEFF7FF,
			0.06f, 0.12f, 0.20f);

	/** 6 frost_ice。 */
	private static final UIThemeColors FROST_ICE = new UIThemeColors(
			0xF0F7FF, 0x1A16304A, 0x6616304A, 0x2216304A,
			0x16304A, 0x16304A, 0x1A16304A, 0x6616304A,
			0x281A2C44, 0x55B8DCFA, 0x55A8D4F8,
			0xF0F7FF, 0x2A4766,
			0x7716263C, 0xCCDCEEFF, 0x93E2FF, 0x7E9CB8, 0x66A8D4F8, 0xF2F8FF,
			0.08f, 0.16f, 0.24f);

	/** 7 frost_prism。 */
	private static final UIThemeColors FROST_PRISM = new UIThemeColors(
			0xF2EEFF, 0x441A2242, 0x66C8B8FA, 0x551D264A,
			0xE0D4FF, 0xD8E4FF, 0x338678C4, 0x55C8B8FA,
			0x281C2244, 0x55B8A8FF, 0x55B4A8F8,
			0xF0F4FF, 0xA8A8A8,
			0x7718203E, 0xCCD8B4FE, 0xA5F3FC, 0x8A84B8, 0x66C8B8FA, 0xF4F2FF,
			0.12f, 0.08f, 0.24f);

	/** 当前主题色表。 */
	public static UIThemeColors current() {
		// Reads SPDSettings.uiTheme() on every call and keeps no cache, so a settings change shows
		// up on the next lookup.
		return forTheme(SPDSettings.uiTheme());
	}

	/**
	 * Ids 1 to 7 map to their tables, while 0, negatives and anything above 7 give MONOCHROME, so
	 * a new theme needs both a constant and a case here or it quietly takes monochrome colours.
	 */
	public static UIThemeColors forTheme(int themeId) {
		switch (themeId) {
			case 1: return CELESTIAL;
			case 2: return CAIFEN;
			case 3: return BAILAN;
			case 4: return FENLAN;
			case 5: return FROST_SMOKED;
			case 6: return FROST_ICE;
			case 7: return FROST_PRISM;
			default: return MONOCHROME;
		}
	}
}
