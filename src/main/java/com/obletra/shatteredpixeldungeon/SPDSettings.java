/*
 * Reads and writes the player's settings through one libGDX Preferences store, opened on first
 * use. Each setter goes through a put overload that stores the value and flushes at once, and each
 * getter passes its own default, which it returns while the key has never been written. Keys are
 * public constants grouped by area.
 */
package com.obletra.shatteredpixeldungeon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

/**
 * The player's stored settings, kept in libGDX Preferences and written on every change.
 */
public class SPDSettings {

	/**
	 * Name of the Preferences store; changing it would start every setting from its default again.
	 */
	private static final String FILE = "settings";

	/**
	 * Null until the first get(); every read and write below goes through get(), so the store is
	 * opened before use.
	 */
	private static Preferences prefs;

	/**
	 * Opens the store on the first call and returns that same instance on every later call.
	 */
	private static Preferences get() {
		if (prefs == null) {
			prefs = Gdx.app.getPreferences(FILE);
		}
		return prefs;
	}

	/**
	 * Each put overload flushes right away, so a change is written to storage at once instead of
	 * waiting for a later flush.
	 */
	private static void put(String key, boolean value) {
		get().putBoolean(key, value);
		get().flush();
	}

	private static void put(String key, int value) {
		get().putInteger(key, value);
		get().flush();
	}

	private static void put(String key, long value) {
		get().putLong(key, value);
		get().flush();
	}

	private static void put(String key, String value) {
		get().putString(key, value);
		get().flush();
	}

	//UI

	public static final String KEY_GOLDEN_UI      = "golden_ui";
	public static final String KEY_UI_THEME       = "ui_theme";
	public static final String KEY_HERO_SKY       = "hero_sky_mode";
	public static final String KEY_CLOUD_SKY_OPT  = "optimized_cloud_sky";
	public static final String KEY_HERO_STAT_ICONS= "hero_stat_icons";
	public static final String KEY_CRAFT_ICONS    = "craft_item_icons";
	public static final String KEY_EIV_MOVE_OPT   = "eiv_move_opt";

	public static void goldenUI(boolean value) {
		put(KEY_GOLDEN_UI, value);
	}

	public static boolean goldenUI() {
		return get().getBoolean(KEY_GOLDEN_UI, false);
	}

	public static void uiTheme(int value) {
		put(KEY_UI_THEME, value);
	}

	public static int uiTheme() {
		// Theme and sky mode default to 0, optimized clouds to off, and both icon options to on.
		return get().getInteger(KEY_UI_THEME, 0);
	}

	public static int heroSkyMode() {
		return get().getInteger(KEY_HERO_SKY, 0);
	}

	public static boolean useOptimizedCloudSky() {
		return get().getBoolean(KEY_CLOUD_SKY_OPT, false);
	}

	public static boolean heroStatIcons() {
		return get().getBoolean(KEY_HERO_STAT_ICONS, true);
	}

	public static boolean craftItemIcons() {
		return get().getBoolean(KEY_CRAFT_ICONS, true);
	}

	public static boolean eivMoveOpt() {
		return get().getBoolean(KEY_EIV_MOVE_OPT, false);
	}

	//Fonts

	public static final String KEY_FONT_DANMAKU_PACT    = "font_danmaku_pact";
	public static final String KEY_FONT_DANMAKU_CIRCUIT = "font_danmaku_circuit";

	public static void customFontDanmakuPact(boolean value) {
		put(KEY_FONT_DANMAKU_PACT, value);
	}

	public static boolean customFontDanmakuPact() {
		// Both custom fonts default to on until the player turns them off.
		return get().getBoolean(KEY_FONT_DANMAKU_PACT, true);
	}

	public static void customFontDanmakuCircuit(boolean value) {
		put(KEY_FONT_DANMAKU_CIRCUIT, value);
	}

	public static boolean customFontDanmakuCircuit() {
		return get().getBoolean(KEY_FONT_DANMAKU_CIRCUIT, true);
	}

	//Game

	public static final String KEY_DANMAKU_PREVIEW = "danmaku_preview";
	public static final String KEY_TEST_ITEMS      = "test_items";
	public static final String KEY_LAST_DAILY      = "last_daily";

	public static void danmakuPreview(boolean value) {
		put(KEY_DANMAKU_PREVIEW, value);
	}

	public static boolean danmakuPreview() {
		return get().getBoolean(KEY_DANMAKU_PREVIEW, true);
	}

	public static void testItems(boolean value) {
		put(KEY_TEST_ITEMS, value);
	}

	public static boolean testItemsEnabled() {
		// Test items stay off unless set.
		return get().getBoolean(KEY_TEST_ITEMS, false);
	}

	public static void lastDaily(long value) {
		put(KEY_LAST_DAILY, value);
	}

	public static long lastDaily() {
		// Returns 0 until a daily has been recorded.
		return get().getLong(KEY_LAST_DAILY, 0);
	}

	//Services

	public static final String KEY_DONATION_ICON = "donation_icon";
	public static final String KEY_GPG           = "google_play_games";
	public static final String KEY_UPDATE_URL    = "update_endpoint";

	public static void donationIcon(int value) {
		put(KEY_DONATION_ICON, value);
	}

	public static int donationIcon() {
		// The donation icon defaults to 0 and Google Play Games to off.
		return get().getInteger(KEY_DONATION_ICON, 0);
	}

	public static void googlePlayGames(boolean value) {
		put(KEY_GPG, value);
	}

	public static boolean googlePlayGames() {
		return get().getBoolean(KEY_GPG, false);
	}

	public static void updateEndpoint(String value) {
		put(KEY_UPDATE_URL, value);
	}

	public static String updateEndpoint() {
		// An unset endpoint reads back as the given default instead of null.
		return get().getString(KEY_UPDATE_URL, "");
	}
}
