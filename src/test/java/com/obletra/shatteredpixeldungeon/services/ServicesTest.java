/*
 * Tests the update checker and downloader against a local HTTP server that serves a temporary
 * folder, and checks how the payment and sync services are set at start. The game and the server
 * are started once for the class, and the update.endpoint system property is pointed at the
 * server's manifest. manifest writes the package and a JSON manifest into the served folder. check
 * clears earlier results and polls until checking ends, and download resets the downloader and
 * polls its snapshot until it stops downloading or verifying.
 */
package com.obletra.shatteredpixeldungeon.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obletra.localupdates.LocalUpdateServer;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.services.payment.Payment;
import com.obletra.shatteredpixeldungeon.services.sync.Sync;
import com.obletra.shatteredpixeldungeon.services.updates.AvailableUpdateData;
import com.obletra.shatteredpixeldungeon.services.updates.UpdatePackageDownloader;
import com.obletra.shatteredpixeldungeon.services.updates.Updates;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class ServicesTest {

	private static File dir;
	private static LocalUpdateServer server;

	@BeforeClass
	public static void startGameAndServer() throws Exception {
		GameTestSupport.start();
		dir = Files.createTempDirectory("updates").toFile();
		// The update server serves files from the temporary folder. Tests change what it offers by
		// rewriting files there.
		server = new LocalUpdateServer(dir, 0).start();
		// The update check reads its address from this property. The endpoint test overwrites it
		// and then restores it.
		System.setProperty("update.endpoint", server.manifestUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static void manifest(String versionName, int versionCode, byte[] pkg, String sha) throws Exception {
		Files.write(new File(dir, "pkg.jar").toPath(), pkg);
		// The package url is relative to the manifest. Size is the real byte count, while the hash
		// is passed in, so a test can supply a wrong one.
		String json = "{\"versionName\":\"" + versionName + "\",\"versionCode\":" + versionCode
				+ ",\"package\":{\"url\":\"pkg.jar\",\"size\":" + pkg.length + ",\"sha256\":\"" + sha + "\"}}";
		Files.write(new File(dir, "manifest.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	private static String sha(byte[] b) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits, so a SHA-256 hash gives 64
		// characters.
		for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static Updates.CheckStatus check() {
		// The earlier result is cleared first, so a previous test's update data cannot carry over
		// into this check.
		Updates.clearUpdate();
		Updates.checkForUpdateNow(null);
		while (Updates.checkStatus() == Updates.CheckStatus.CHECKING) GameTestSupport.sleep(20);
		return Updates.checkStatus();
	}

	private static UpdatePackageDownloader.Snapshot download(AvailableUpdateData d) {
		UpdatePackageDownloader.reset();
		// Downloads go into a dl subfolder of the served directory. The later check on the parent
		// folder depends on this.
		UpdatePackageDownloader.startDownload(d, new File(dir, "dl"), true, null);
		UpdatePackageDownloader.Snapshot s;
		do {
			GameTestSupport.sleep(20);
			s = UpdatePackageDownloader.snapshot();
		} while (s.state == UpdatePackageDownloader.State.DOWNLOADING || s.state == UpdatePackageDownloader.State.VERIFYING);
		return s;
	}

	@Test
	public void newerUpdateIsFoundDownloadedAndVerified() throws Exception {
		byte[] pkg = "package bytes".getBytes(StandardCharsets.UTF_8);
		// Version code 900 is taken as higher than the running build's code, so the check reports
		// an update.
		manifest("9.0.0", 900, pkg, sha(pkg));
		assertEquals(Updates.CheckStatus.UPDATE_AVAILABLE, check());
		assertEquals("9.0.0", Updates.updateData().versionName);

		UpdatePackageDownloader.Snapshot s = download(Updates.updateData());
		assertEquals(UpdatePackageDownloader.State.READY, s.state);
		// The ready file must hold exactly the bytes that were served.
		assertTrue(java.util.Arrays.equals(pkg, Files.readAllBytes(s.readyFile.toPath())));
	}

	@Test
	public void aPackageFileNameWithParentPartsStaysInTheDownloadFolder() throws Exception {
		byte[] pkg = "package bytes".getBytes(StandardCharsets.UTF_8);
		manifest("9.0.0", 900, pkg, sha(pkg));
		assertEquals(Updates.CheckStatus.UPDATE_AVAILABLE, check());
		AvailableUpdateData d = Updates.updateData();
		// A file name with a parent part is set on the update data after the check, so it is the
		// downloader that has to handle it.
		d.fileName = "../escaped.jar";

		UpdatePackageDownloader.Snapshot s = download(d);
		assertEquals(UpdatePackageDownloader.State.READY, s.state);
		// Both paths are made canonical, so .. parts and links are resolved before the parent
		// folders are compared.
		assertEquals(new File(dir, "dl").getCanonicalFile(), s.readyFile.getCanonicalFile().getParentFile());
		assertFalse(new File(dir, "escaped.jar").exists());
	}

	@Test
	public void packageWithWrongChecksumFails() throws Exception {
		byte[] pkg = "package bytes".getBytes(StandardCharsets.UTF_8);
		// The manifest carries the hash of other bytes, so verification fails after the download.
		manifest("9.0.0", 900, pkg, sha("other".getBytes(StandardCharsets.UTF_8)));
		assertEquals(Updates.CheckStatus.UPDATE_AVAILABLE, check());
		assertEquals(UpdatePackageDownloader.State.FAILED, download(Updates.updateData()).state);
	}

	@Test
	public void olderOrEqualVersionsAreNotOfferedAsNewer() throws Exception {
		byte[] pkg = "x".getBytes(StandardCharsets.UTF_8);
		// Version code 0 is below the running build, so no update is offered.
		manifest("0.1.0", 0, pkg, sha(pkg));
		assertEquals(Updates.CheckStatus.UP_TO_DATE, check());

		manifest(com.watabou.noosa.Game.version, com.watabou.noosa.Game.versionCode, pkg, sha(pkg));
		assertEquals(Updates.CheckStatus.UPDATE_AVAILABLE, check());
		// The running build's own version and code are still offered, but flagged as the same
		// version.
		assertTrue(Updates.updateData().sameVersion);
	}

	@Test
	public void aBlankEndpointIsNotCheckedAndASetOneIs() {
		String local = System.getProperty("update.endpoint");
		try {
			// An endpoint of only whitespace counts as not set, and the check ends as UNCONFIGURED
			// without fetching anything.
			System.setProperty("update.endpoint", " ");
			assertEquals(Updates.CheckStatus.UNCONFIGURED, check());
			// a set endpoint is fetched whatever host or scheme it names; one with no http answer fails
			System.setProperty("update.endpoint", new File(dir, "none.json").toURI().toString());
			assertEquals(Updates.CheckStatus.CONNECTION_FAILED, check());
		} finally {
			// The server's endpoint is restored even after a failure, so later tests still check
			// against the server.
			System.setProperty("update.endpoint", local);
		}
	}

	@Test
	public void theStartSetsThePaymentServiceWithItsOwnTierRule() {
		assertTrue(Payment.supportsPayment());
		// the bought-game service counts tiers 1 and 2, and tier 3 stays unbought
		assertEquals(2, Payment.getHighestTierUnlocked());
		// The highest unlocked tier is 2, and tier 3 is reported as locked.
		assertFalse(Payment.isTierUnlocked(3));
	}

	@Test
	public void syncFollowsItsBuildRuleAndIsNotConnectedWithoutSteam() {
		// sync is set at start except in debug builds, and without a Steam client it never connects
		assertEquals(!com.watabou.utils.DeviceCompat.isDebug(), Sync.supportsSync());
		// Being set up is separate from being connected.
		assertFalse(Sync.isConnected());
	}
}
