package com.obletra.shatteredpixeldungeon.services.updates;

import com.obletra.shatteredpixeldungeon.SPDSettings;

import java.net.URI;

/**
 * Where the update manifest is fetched from: the endpoint saved in the settings, or else the
 * "update.endpoint" system property (the launcher sets it when it starts the local update
 * server). Only an endpoint on this machine (localhost) counts as configured.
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
		return isLocal(resolveManifestUrl());
	}

	// true for an http(s) address on this machine
	static boolean isLocal(String url) {
		if (url == null || url.isEmpty()) return false;
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& host != null && host.equalsIgnoreCase("localhost");
		} catch (Exception e) {
			return false;
		}
	}
}
