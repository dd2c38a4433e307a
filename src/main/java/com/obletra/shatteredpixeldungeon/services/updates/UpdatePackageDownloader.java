/*
 * Downloads the direct package of an AvailableUpdateData on one background thread, writing to a
 * .part file that replaces the target only after its size and SHA-256 match. The state, byte
 * counts, finished file and error are static fields shared with the worker and guarded by the
 * class lock, and the update tab reads them through snapshot. A download moves from DOWNLOADING to
 * VERIFYING and ends in READY, FAILED or CANCELLED; reset returns to IDLE. Callers start with
 * checkCachedReady or startDownload, poll snapshot, and may call cancel.
 */
package com.obletra.shatteredpixeldungeon.services.updates;

import com.badlogic.gdx.Gdx;
import com.watabou.noosa.Game;
import com.watabou.utils.Callback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Downloads an update package in the background into a folder (by default "updates/" among the
 * game's local files), checks its SHA-256 when the manifest gives one, and keeps the state for the
 * update tab to show.
 */
public final class UpdatePackageDownloader {

	private UpdatePackageDownloader() {}

	public enum State {
		IDLE,
		DOWNLOADING,
		VERIFYING,
		READY,
		FAILED,
		CANCELLED
	}

	/** The state at one moment. */
	public static final class Snapshot {
		/**
		 * snapshot copies these under the lock, so the UI sees values from a single moment while
		 * the worker keeps changing the live fields.
		 */
		public final State state;
		public final long downloadedBytes;
		public final long totalBytes;
		public final File readyFile;
		public final String errorMessage;

		Snapshot(State state, long downloadedBytes, long totalBytes, File readyFile, String errorMessage) {
			this.state = state;
			this.downloadedBytes = downloadedBytes;
			this.totalBytes = totalBytes;
			this.readyFile = readyFile;
			this.errorMessage = errorMessage;
		}

		// 0..1, or -1 when the total size is unknown
		public float progressFraction() {
			return totalBytes > 0 ? Math.min(1f, downloadedBytes / (float) totalBytes) : -1f;
		}
	}

	private static State state = State.IDLE;
	private static long downloaded = 0;
	private static long total = 0;
	private static File ready = null;
	private static String error = null;
	/**
	 * Volatile and written without the lock, so cancel can be called from any thread and the read
	 * loop sees it on its next chunk.
	 */
	private static volatile boolean cancelRequested = false;
	private static Thread worker = null;

	public static synchronized Snapshot snapshot() {
		return new Snapshot(state, downloaded, total, ready, error);
	}

	private static File defaultDir() {
		// Falls back to a plain relative folder when libGDX's file system isn't set up.
		return Gdx.files != null ? Gdx.files.local("updates/").file() : new File("updates");
	}

	private static File targetFile(AvailableUpdateData data, File dir) {
		String name = data.fileName != null && !data.fileName.isEmpty() ? data.fileName : Updates.fileNameOf(data.directURL);
		// Only the last path element is kept, so a name such as "a/b/pkg.zip" becomes "pkg.zip"
		// and the file lands directly in the folder; an empty or dot name falls back to one built
		// from versionName.
		name = new File(name).getName();
		if (name.isEmpty() || name.equals(".") || name.equals("..")) name = new File("update-" + data.versionName + ".pkg").getName();
		return new File(dir != null ? dir : defaultDir(), name);
	}

	// READY at once when the package of 'data' is already downloaded and checks out
	public static void checkCachedReady(AvailableUpdateData data, Callback onDone) {
		if (data == null || !data.hasDirectPackage()) return;
		File f = targetFile(data, null);
		synchronized (UpdatePackageDownloader.class) {
			// A running download owns the state, so the cache check leaves it alone.
			if (state == State.DOWNLOADING || state == State.VERIFYING) return;
		}
		if (f.isFile() && matches(data, f)) {
			synchronized (UpdatePackageDownloader.class) {
				state = State.READY;
				ready = f;
				downloaded = total = f.length();
				error = null;
			}
			if (onDone != null) Game.runOnRenderThread(onDone);
		}
	}

	// downloads the direct package of 'data' into dir (null: the default folder); an existing good
	// copy is kept unless redownload is set; onDone (may be null) runs on the game thread at the end
	public static synchronized void startDownload(AvailableUpdateData data, File dir, boolean redownload, Callback onDone) {
		// The whole method holds the class lock, so the busy check and the switch to DOWNLOADING
		// cannot interleave with a second call.
		if (data == null || !data.hasDirectPackage()) return;
		if (state == State.DOWNLOADING || state == State.VERIFYING) return;
		final File target = targetFile(data, dir);
		if (!redownload && target.isFile() && matches(data, target)) {
			state = State.READY;
			ready = target;
			downloaded = total = target.length();
			error = null;
			if (onDone != null) Game.runOnRenderThread(onDone);
			return;
		}

		state = State.DOWNLOADING;
		downloaded = 0;
		// The manifest size is the first estimate of the total; a positive Content-Length from the
		// server replaces it below.
		total = data.sizeBytes;
		ready = null;
		error = null;
		cancelRequested = false;
		worker = new Thread(() -> {
			// Bytes go to the target path plus ".part", so the target name only ever holds a
			// verified file.
			File part = new File(target.getPath() + ".part");
			try {
				target.getParentFile().mkdirs();
				HttpURLConnection conn = (HttpURLConnection) new URL(data.directURL).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(30000);
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
					long len = conn.getContentLengthLong();
					synchronized (UpdatePackageDownloader.class) {
						if (len > 0) total = len;
					}
					byte[] buf = new byte[16384];
					int n;
					while ((n = in.read(buf)) > 0) {
						// Cancellation is polled once per chunk of up to 16 KB and leaves through
						// the InterruptedException path, which deletes the partial file.
						if (cancelRequested) throw new InterruptedException();
						out.write(buf, 0, n);
						synchronized (UpdatePackageDownloader.class) {
							downloaded += n;
						}
					}
				} finally {
					conn.disconnect();
				}

				synchronized (UpdatePackageDownloader.class) {
					state = State.VERIFYING;
				}
				if (!matches(data, part)) throw new IOException("checksum mismatch");
				// The old target is removed first because File.renameTo is not assured to
				// overwrite an existing file.
				if (target.exists() && !target.delete()) throw new IOException("cannot replace " + target.getName());
				if (!part.renameTo(target)) throw new IOException("cannot write " + target.getName());

				synchronized (UpdatePackageDownloader.class) {
					state = State.READY;
					ready = target;
				}
			} catch (InterruptedException e) {
				part.delete();
				synchronized (UpdatePackageDownloader.class) {
					state = State.CANCELLED;
				}
			} catch (Exception e) {
				part.delete();
				synchronized (UpdatePackageDownloader.class) {
					// A failure that follows a cancel request still reports CANCELLED.
					state = cancelRequested ? State.CANCELLED : State.FAILED;
					error = e.getMessage();
				}
			}
			// onDone runs on the render thread whatever the outcome, so the caller can read the
			// final snapshot there.
			if (onDone != null) Game.runOnRenderThread(onDone);
		}, "update-download");
		// A daemon thread, so an unfinished download doesn't keep the process alive on exit.
		worker.setDaemon(true);
		worker.start();
	}

	public static void cancel() {
		cancelRequested = true;
	}

	public static synchronized void reset() {
		// A running worker is asked to stop, and the shown state clears at once.
		if (state == State.DOWNLOADING || state == State.VERIFYING) {
			cancelRequested = true;
		}
		state = State.IDLE;
		downloaded = total = 0;
		ready = null;
		error = null;
	}

	// true when the file has the expected size and hash (each only checked when known)
	private static boolean matches(AvailableUpdateData data, File f) {
		// Size is checked first because it costs nothing; a sizeBytes of zero or less skips it,
		// and a blank sha256 accepts the file on size alone.
		if (data.sizeBytes > 0 && f.length() != data.sizeBytes) return false;
		if (data.sha256 == null || data.sha256.isEmpty()) return true;
		try (InputStream in = new FileInputStream(f)) {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
			StringBuilder sb = new StringBuilder();
			// Lower-case hex of the digest, compared ignoring case and surrounding spaces; any
			// read failure counts as a mismatch.
			for (byte b : md.digest()) sb.append(String.format("%02x", b));
			return sb.toString().equalsIgnoreCase(data.sha256.trim());
		} catch (Exception e) {
			return false;
		}
	}

	public static String formatBytes(long bytes) {
		// Binary units with Locale.ROOT, so the decimal point is always a dot: 1536 gives "1.5 KB"
		// and 5,242,880 gives "5.0 MB".
		if (bytes < 1024) return bytes + " B";
		if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024f);
		if (bytes < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / (1024f * 1024f));
		return String.format(Locale.ROOT, "%.2f GB", bytes / (1024f * 1024f * 1024f));
	}
}
