/*
 * Each UI theme is an immutable record of HUD and menu textures, colours and settings-preview
 * swatches, and the eight fixed instances are collected in ALL. Two private constructors feed the
 * full one: the asset form takes explicit texture paths and leaves skin null, while the skin form
 * builds all three texture paths from the skin name and fills in shared defaults. current() maps
 * the id saved in settings to an instance, and apply() copies that instance's title colour into
 * Window.TITLE_COLOR, which other UI code reads as the accent.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * 可切换的 UI 主题：HUD 贴图、配色与设置界面的预览色。
 */
public final class UITheme {

	/** 主题 id，与 SPDSettings.uiTheme() 对应。 */
	public final int id;

	/** i18n 键的前缀，实际走 &lt;key&gt;_label / &lt;key&gt;_tagline。 */
	public final String key;

	/**
	 * Looks up key + "_label" through Messages, so a theme with key monochrome needs a
	 * monochrome_label entry under UITheme.
	 */
	public String label() {
		return Messages.get(UITheme.class, key + "_label");
	}

	public String tagline() {
		return Messages.get(UITheme.class, key + "_tagline");
	}

	/** 底 HUD 贴图（相对 assets 根）。 */
	public final String statusAsset;

	public final String toolbarAsset;

	/** 主菜单按钮贴图。 */
	public final String menuBtnAsset;

	/** 全局标题强调色（RGB），由 apply() 写入 Window.TITLE_COLOR。 */
	public final int titleColor;

	/** 底 HUD 文字色（RGB）。 */
	public final int hudTextColor;

	/** 槽位 tint（正常 / 已装备），ARGB。 */
	public final int slotNormal;

	public final int slotEquipped;

	/** 背包页签 tint（选中 / 未选），ARGB。 */
	public final int bagTabActive;

	public final int bagTabInactive;

	/** 皮肤名；非空时 light() 为真，各贴图按 skin 命名。 */
	public final String skin;

	/** 非空时 chromeAsset() 直接返回这张贴图。 */
	public final String chromeAssetOverride;

	/** 物品墨色。 */
	public final int itemInk;

	/** 墨色文字色。 */
	public final int inkText;

	/** 窗口遮罩透明度（0–1）；低于 0.4 视为半透明主题。 */
	public final float windowShadowAlpha;

	/** 预览色块（天空 / 地面 / 强调色），RGB。 */
	public final int previewSky;

	public final int previewSurface;

	public final int previewAccent;

	/**
	 * True only for themes built with the skin constructor: CAIFEN, BAILAN, FENLAN and FROST_ICE.
	 */
	public boolean light() {
		return skin != null;
	}

	/** 半透明主题：遮罩透明度低于 0.4。 */
	public boolean frosted() {
		// FROST_SMOKED and FROST_PRISM at 0.2 and FROST_ICE at 0.16 fall under 0.4; the other
		// themes use 0.5.
		return windowShadowAlpha < 0.4f;
	}

	public String paneAsset() {
		return "interfaces/pane_" + skin + ".png";
	}

	/** 窗口底板贴图：优先用 chromeAssetOverride，否则按 skin 命名。 */
	public String chromeAsset() {
		// The override wins when set: FROST_SMOKED returns its own chrome file, while FROST_ICE
		// gets interfaces/chrome_frost_ice.png built from its skin.
		return chromeAssetOverride != null ? chromeAssetOverride : "interfaces/chrome_" + skin + ".png";
	}

	/** 面板偏移（px）。 */
	public static final int PANE_OX = 10, PANE_OY = 14;

	private UITheme(int id, String key, String statusAsset, String toolbarAsset, String menuBtnAsset,
			int titleColor, int hudTextColor, int slotNormal, int slotEquipped,
			int bagTabActive, int bagTabInactive,
			String chromeAssetOverride, float windowShadowAlpha,
			int previewSky, int previewSurface, int previewAccent) {
		// Asset form: skin is null and itemInk and inkText are 0, so texture paths come only from
		// the arguments and chromeAssetOverride.
		this(id, key, statusAsset, toolbarAsset, menuBtnAsset, titleColor, hudTextColor,
				slotNormal, slotEquipped, bagTabActive, bagTabInactive, null, chromeAssetOverride, 0, 0,
				windowShadowAlpha, previewSky, previewSurface, previewAccent);
	}

	private UITheme(int id, String key, String skin, int titleColor, int slotTint, int bagTabActive,
			int itemInk, int inkText, float windowShadowAlpha, int previewSky, int previewSurface,
			int previewAccent) {
		// Skin form: CAIFEN with skin pearl gets interfaces/status_pane_pearl.png, so file names
		// follow the skin, not the key. HUD text is fixed white, slotNormal and slotEquipped share
		// slotTint, bagTabInactive is 0, and there is no chrome override.
		this(id, key,
				"interfaces/status_pane_" + skin + ".png",
				"interfaces/toolbar_" + skin + ".png",
				"interfaces/menu_button_" + skin + ".png",
				titleColor, 0xFFFFFF, slotTint, slotTint, bagTabActive, 0,
				skin, null, itemInk, inkText, windowShadowAlpha, previewSky, previewSurface, previewAccent);
	}

	private UITheme(int id, String key, String statusAsset, String toolbarAsset, String menuBtnAsset,
			int titleColor, int hudTextColor, int slotNormal, int slotEquipped,
			int bagTabActive, int bagTabInactive, String skin, String chromeAssetOverride,
			int itemInk, int inkText, float windowShadowAlpha,
			int previewSky, int previewSurface, int previewAccent) {
		this.id = id;
		this.key = key;
		this.statusAsset = statusAsset;
		this.toolbarAsset = toolbarAsset;
		this.menuBtnAsset = menuBtnAsset;
		this.titleColor = titleColor;
		this.hudTextColor = hudTextColor;
		this.slotNormal = slotNormal;
		this.slotEquipped = slotEquipped;
		this.bagTabActive = bagTabActive;
		this.bagTabInactive = bagTabInactive;
		this.skin = skin;
		this.chromeAssetOverride = chromeAssetOverride;
		this.itemInk = itemInk;
		this.inkText = inkText;
		this.windowShadowAlpha = windowShadowAlpha;
		this.previewSky = previewSky;
		this.previewSurface = previewSurface;
		this.previewAccent = previewAccent;
	}

	/** 0 monochrome（默认）。 */
	public static final UITheme MONOCHROME = new UITheme(0, "monochrome",
			"interfaces/status_pane_mono.png",
			"interfaces/toolbar_mono.png",
			"interfaces/menu_button_mono.png",
			0xE6DCC0, 0xF0F0F0, 0xFF242424, 0xFF4A4A4A, 0xCC5C5C5C, 0x99262626,
			null, 0.5f,
			0x181C26, 0x222222, 0xE6DCC0);

	/** 1 celestial。 */
	public static final UITheme CELESTIAL = new UITheme(1, "celestial",
			"interfaces/status_pane.png",
			"interfaces/toolbar.png",
			"interfaces/menu_button_celestial.png",
			0xFDE68A, 0xFDE68A, 0xFF151B2C, 0xFF283654, 0xCC34507A, 0x991A2238,
			null, 0.5f,
			0x131F46, 0x273A4E, 0xFDE68A);

	/** 2 caifen（皮肤 pearl）。 */
	public static final UITheme CAIFEN = new UITheme(2, "caifen",
			"pearl",
			0xFFC4E2, 0, -1, 0x5C406C, 0x7C5A92, 0.5f,
			0x301E44, 0xFCEBF5, 0xFFC4E2);

	/** 3 bailan（皮肤 orchid）。 */
	public static final UITheme BAILAN = new UITheme(3, "bailan",
			"orchid",
			0xC8D0EC, 0, 0xFFEEF0F6, 0x262E52, 0x3B4878, 0.5f,
			0x1C2748, 0xE8EEF9, 0xC8D0EC);

	/** 4 fenlan。 */
	public static final UITheme FENLAN = new UITheme(4, "fenlan",
			"fenlan",
			0xDCD2FA, 0, -1, 0x4A3F78, 0x4E4880, 0.5f,
			0x252754, 0xF3EBFC, 0xDCD2FA);

	/** 5 frost_smoked（半透明）。 */
	public static final UITheme FROST_SMOKED = new UITheme(5, "frost_smoked",
			"interfaces/status_pane_frost_smoked.png",
			"interfaces/toolbar_frost_smoked.png",
			"interfaces/menu_button_frost_smoked.png",
			0xA5E0FF, 0xE8F2FF, 0x991C2A3E, 0xBB2E4464, 0xCC3B567D, 0x88141E2E,
			"interfaces/chrome_frost_smoked.png", 0.2f,
			0x162033, 0x283C58, 0xA5E0FF);

	/** 6 frost_ice（半透明）。 */
	public static final UITheme FROST_ICE = new UITheme(6, "frost_ice",
			"frost_ice",
			0xBAE6FD, 0, 0xFFE8F3FF, 0x1A2C46, 0x16243D, 0.16f,
			0x2E4870, 0xDCEBFB, 0x7DD3FC);

	/** 7 frost_prism（半透明）。 */
	public static final UITheme FROST_PRISM = new UITheme(7, "frost_prism",
			"interfaces/status_pane_frost_prism.png",
			"interfaces/toolbar_frost_prism.png",
			"interfaces/menu_button_frost_prism.png",
			0xBAE6FD, 0xF0F6FF, 0x99202B48, 0xBB344672, 0xCC4A5D94, 0x88161E36,
			"interfaces/chrome_frost_prism.png", 0.2f,
			0x1C2444, 0x2C3A64, 0xE0C3FC);

	/**
	 * current() searches this array by id, so a theme left out of it can never be selected, and
	 * ids must be unique because the first match wins.
	 */
	public static final UITheme[] ALL = {
			MONOCHROME, CELESTIAL,
			CAIFEN, BAILAN, FENLAN,
			FROST_SMOKED, FROST_ICE, FROST_PRISM
	};

	/** 当前主题；Gdx 未初始化或 id 未匹配时回落 MONOCHROME。 */
	public static UITheme current() {
		// Before the libGDX application exists, the saved setting is not read at all and
		// MONOCHROME is returned.
		if (Gdx.app == null) return MONOCHROME;
		int id = SPDSettings.uiTheme();
		// Linear search over ALL; a saved id with no match, such as 8, falls back to MONOCHROME.
		for (UITheme t : ALL) if (t.id == id) return t;
		return MONOCHROME;
	}

	/** 把主题的标题色刷到全局 Window.TITLE_COLOR。 */
	public static void apply() {
		// Reads current() at call time, so it must run again after the theme setting changes
		// before TraitUi.accent() and other readers of TITLE_COLOR follow the new theme.
		Window.TITLE_COLOR = current().titleColor;
	}
}
