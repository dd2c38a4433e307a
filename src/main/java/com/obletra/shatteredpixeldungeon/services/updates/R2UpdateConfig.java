package com.obletra.shatteredpixeldungeon.services.updates;

import com.obletra.shatteredpixeldungeon.SPDSettings;

/**
 * Where the update manifest is fetched from: the endpoint saved in the settings, or else the
 * "update.endpoint" system property (the launcher sets it when it starts the local update
 * server). A blank endpoint means the update check is not configured.
 */
public final class R2UpdateConfig {

	private R2UpdateConfig() {}

	public static String resolveManifestUrl() {
		String url = "";
		try {
			url = SPDSettings.updateEndpoint();
		} catch (RuntimeException e) {
			// settings are not readable before the application runs
		}
		if (url == null || url.trim().isEmpty()) {
			url = System.getProperty("update.endpoint", "");
		}
		return url.trim();
	}

	public static boolean isConfigured() {
		return !resolveManifestUrl().isEmpty();
	}
}
