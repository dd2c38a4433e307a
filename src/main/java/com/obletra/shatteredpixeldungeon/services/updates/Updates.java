/*
 * Runs an update check on a background daemon thread: fetch downloads the manifest JSON, parse
 * turns it into AvailableUpdateData with package URLs resolved against the manifest's own URL, and
 * the versions are then compared with the running game's. The shared state is status and data,
 * read without locking through volatile fields and written under the class lock. Callers start
 * with checkForUpdateNow, then read checkStatus, updateAvailable and updateData or wait for the
 * callback; clearUpdate returns everything to IDLE.
 */
package com.obletra.shatteredpixeldungeon.services.updates;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.watabou.noosa.Game;
import com.watabou.utils.Callback;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Checks the update manifest (see R2UpdateConfig) in the background and keeps the result.
 *
 * <p>The manifest is JSON: {@code versionName}, {@code versionCode}, {@code desc}, {@code url}
 * (web page), {@code publishedAt}, {@code channel}, and optional {@code package} and
 * {@code altPackage} objects, each with {@code url} (absolute, or relative to the manifest),
 * {@code file}, {@code size} and {@code sha256}.
 */
public final class Updates {

	private Updates() {}

	public enum CheckStatus {
		IDLE,
		UNCONFIGURED,
		CHECKING,
		UP_TO_DATE,
		UPDATE_AVAILABLE,
		CONNECTION_FAILED
	}

	private static volatile CheckStatus status = CheckStatus.IDLE;
	private static volatile AvailableUpdateData data = null;

	private static final int TIMEOUT_MS = 10000;

	public static CheckStatus checkStatus() {
		return status;
	}

	public static boolean updateAvailable() {
		// The two volatile fields are read separately, so also requiring data keeps this from
		// answering true with no data behind it at that moment.
		return status == CheckStatus.UPDATE_AVAILABLE && data != null;
	}

	public static AvailableUpdateData updateData() {
		return data;
	}

	public static synchronized void clearUpdate() {
		data = null;
		status = CheckStatus.IDLE;
	}

	// starts a check unless one is running; onDone (may be null) runs on the game thread after it
	public static synchronized void checkForUpdateNow(Callback onDone) {
		// A call made while a check runs returns at once, and its onDone never runs.
		if (status == CheckStatus.CHECKING) return;
		final String url = R2UpdateConfig.resolveManifestUrl();
		if (url.isEmpty()) {
			data = null;
			status = CheckStatus.UNCONFIGURED;
			if (onDone != null) Game.runOnRenderThread(onDone);
			return;
		}
		// Set inside the lock before the thread starts, so any later call sees CHECKING and starts
		// no second thread.
		status = CheckStatus.CHECKING;
		Thread t = new Thread(() -> {
			AvailableUpdateData result = null;
			CheckStatus next;
			try {
				result = parse(fetch(url), url);
				int cmp = VersionAligner.compareVersions(Game.versionCode, Game.version,
						result.versionCode, result.versionName);
				// A positive result is taken to mean the manifest is ahead of the running game.
				if (cmp > 0) {
					next = CheckStatus.UPDATE_AVAILABLE;
				} else if (cmp == 0 && (result.hasDirectPackage() || result.hasAltPackage())) {
					result.sameVersion = true;
					next = CheckStatus.UPDATE_AVAILABLE;
				} else {
					result = null;
					next = CheckStatus.UP_TO_DATE;
				}
			} catch (Exception e) {
				result = null;
				next = CheckStatus.CONNECTION_FAILED;
			}
			// Both fields change under the same lock as clearUpdate, so neither method can run
			// between these two writes.
			synchronized (Updates.class) {
				data = result;
				status = next;
			}
			if (onDone != null) Game.runOnRenderThread(onDone);
		}, "update-check");
		// As a daemon, the thread does not keep the JVM alive while it waits on the network.
		t.setDaemon(true);
		t.start();
	}

	private static JsonValue fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		try (InputStream in = conn.getInputStream()) {
			// This rejects any answer other than 200, including ones that do not fail when the
			// stream is opened.
			if (conn.getResponseCode() != 200) throw new java.io.IOException("HTTP " + conn.getResponseCode());
			return new JsonReader().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Missing fields fall back to empty strings or 0 rather than failing; without a package or
	 * altPackage object, those fields keep their defaults.
	 */
	static AvailableUpdateData parse(JsonValue json, String manifestUrl) throws Exception {
		AvailableUpdateData d = new AvailableUpdateData();
		d.versionName = json.getString("versionName", "");
		d.versionCode = json.getInt("versionCode", 0);
		d.desc = json.getString("desc", "");
		d.URL = json.getString("url", "");
		d.publishedAt = json.getString("publishedAt", "");
		JsonValue pkg = json.get("package");
		if (pkg != null) {
			d.directURL = resolve(manifestUrl, pkg.getString("url", ""));
			// Without a file entry, the name comes from the resolved URL, e.g. .../dl/game.apk?v=2
			// gives game.apk.
			d.fileName = pkg.getString("file", fileNameOf(d.directURL));
			d.sizeBytes = pkg.getLong("size", 0);
			d.sha256 = pkg.getString("sha256", "");
		}
		JsonValue alt = json.get("altPackage");
		if (alt != null) {
			d.altURL = resolve(manifestUrl, alt.getString("url", ""));
			d.altFileName = alt.getString("file", fileNameOf(d.altURL));
			d.altSizeBytes = alt.getLong("size", 0);
			d.altSha256 = alt.getString("sha256", "");
		}
		return d;
	}

	private static String resolve(String base, String ref) throws Exception {
		// An empty package url stays empty instead of being resolved against the manifest.
		if (ref == null || ref.isEmpty()) return "";
		// With a manifest at .../updates/manifest.json, the reference game.apk becomes
		// .../updates/game.apk; an absolute URL stays as it is.
		return new URI(base).resolve(ref).toString();
	}

	/**
	 * Drops any query, then keeps the text after the last slash; a URL ending in a slash gives an
	 * empty name.
	 */
	static String fileNameOf(String url) {
		if (url == null) return "";
		int q = url.indexOf('?');
		String s = q >= 0 ? url.substring(0, q) : url;
		return s.substring(s.lastIndexOf('/') + 1);
	}
}
