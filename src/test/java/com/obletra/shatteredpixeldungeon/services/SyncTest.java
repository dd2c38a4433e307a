/*
 * Tests Sync's two-way merge of badges, journal, rankings and hall of heroes against Cloud, an
 * in-memory SyncService installed in Sync.service for the class. For each kind, Cloud.exchange
 * hands the receiver the stored blob, or an empty array when there is none, and keeps whatever is
 * sent back, so after a sync the stored entry holds the upload. Each test sets local state and a
 * cloud bundle on the game thread, calls a Sync entry point, then checks the merged local state
 * and the upload. The badge and rankings files are saved before the class and written back, or
 * deleted, afterwards.
 */
package com.obletra.shatteredpixeldungeon.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.Rankings;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Ghoul;
import com.obletra.shatteredpixeldungeon.items.Dewdrop;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.journal.Bestiary;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.journal.Document;
import com.obletra.shatteredpixeldungeon.services.sync.Sync;
import com.obletra.shatteredpixeldungeon.services.sync.SyncService;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Sync's merge of badges, journal, rankings and hall of heroes, with the other device's data handed
 * in by a connected sync service of this test (no Steam: the test build's own service stays unset).
 * The data files the merge saves are put back as they were after the class.
 */
public class SyncTest {

	/**
	 * These are the local data files the merges save, so they are the ones backed up and put back.
	 */
	private static final String[] FILES = {Badges.BADGES_FILE, Rankings.RANKINGS_FILE, Rankings.HALL_FILE};
	/**
	 * Only files that already existed are recorded here. Files missing from this map are deleted
	 * afterwards.
	 */
	private static final HashMap<String, byte[]> savedFiles = new HashMap<>();

	/** The other side of sync: one stored blob for each kind of data, and the achievements pushed. */
	private static class Cloud extends SyncService {
		/**
		 * The keys are badges, journal, rankings and hall, each holding one serialised Bundle.
		 */
		final HashMap<String, byte[]> stored = new HashMap<>();
		final HashSet<String> achievements = new HashSet<>();
		/**
		 * The first test starts disconnected, so connectSilent goes through connect(). The other
		 * tests set this to true before calling a single sync directly.
		 */
		boolean connected;

		@Override public void connect(ConnectionStyle style, ConnectionResultCallback callback) {
			// Connecting succeeds at once and calls back on the calling thread, so everything Sync
			// does on success happens inside connectSilent.
			connected = true;
			callback.onSuccess();
		}
		@Override public void disconnect() { connected = false; }
		@Override public boolean isConnected() { return connected; }
		@Override public boolean alwaysConnected() { return false; }
		/**
		 * Every name pushed is kept, so the tests can check which badges became achievements.
		 */
		@Override public void unlockAchievements(String... badgeNames) { achievements.addAll(Arrays.asList(badgeNames)); }
		@Override public boolean supportsAchievementView() { return false; }
		@Override public void showAchievementView() {}
		@Override public void syncBadges(ReceiveDataCallback receiver) { exchange("badges", receiver); }
		@Override public void syncJournal(ReceiveDataCallback receiver) { exchange("journal", receiver); }
		@Override public void syncRankings(ReceiveDataCallback receiver) { exchange("rankings", receiver); }
		@Override public void syncHallOfHeroes(ReceiveDataCallback receiver) { exchange("hall", receiver); }
		@Override public void setOnscreenKeyboardVisible(boolean visible) {}

		private void exchange(String kind, ReceiveDataCallback receiver) {
			// An empty array stands for a cloud with nothing stored yet for this kind.
			byte[] data = stored.containsKey(kind) ? stored.get(kind) : new byte[0];
			receiver.receiveData(data, new SendDataCallback() {
				// Whatever the game sends back replaces the stored blob, which lets the tests read
				// the upload.
				@Override public void sendData(byte[] sent) { stored.put(kind, sent); }
			});
		}

		void put(String kind, Bundle b) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The Bundle is stored in its written byte form, the same form the game's upload
			// takes, so get() can read either.
			Bundle.write(b, out);
			stored.put(kind, out.toByteArray());
		}

		Bundle get(String kind) {
			try {
				return Bundle.read(new ByteArrayInputStream(stored.get(kind)));
			} catch (java.io.IOException e) {
				// Wrapped so that get() can be called inside lambdas, which cannot throw checked
				// exceptions.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * One Cloud is shared by all tests, so stored blobs and achievements persist unless a test
	 * clears them.
	 */
	private static final Cloud cloud = new Cloud();

	@BeforeClass
	public static void startWithTheCloud() {
		GameTestSupport.start();
		GameTestSupport.onGameThread(() -> {
			for (String f : FILES) {
				FileHandle h = Gdx.files.local(f);
				if (h.exists()) savedFiles.put(f, h.readBytes());
			}
			// Sync.service is replaced on the game thread, where Sync runs.
			Sync.service = cloud;
		});
	}

	@AfterClass
	public static void putBackTheDataFiles() {
		GameTestSupport.onGameThread(() -> {
			// The service is unset before the files are restored.
			Sync.service = null;
			for (String f : FILES) {
				if (savedFiles.containsKey(f)) Gdx.files.local(f).writeBytes(savedFiles.get(f), false);
				else Gdx.files.local(f).delete();
			}
		});
	}

	private static Rankings.Record record(boolean win, int score, long hallUpdated) {
		Rankings.Record r = new Rankings.Record();
		r.win = win;
		r.score = score;
		r.heroClass = HeroClass.WARRIOR;
		r.date = System.currentTimeMillis();
		// A random game ID makes each record a different game unless a test copies the ID on
		// purpose.
		r.gameID = UUID.randomUUID().toString();
		// The hall test gives two copies of one game different values here, and the copy with the
		// larger value is expected to win.
		r.lastUpdatedHOH = hallUpdated;
		return r;
	}

	private static List<Rankings.Record> records(Bundle b, String key) {
		ArrayList<Rankings.Record> list = new ArrayList<>();
		// Each stored Bundlable is cast back to a ranking record.
		for (Bundlable r : b.getCollection(key)) list.add((Rankings.Record) r);
		return list;
	}

	private static ArrayList<ArrayList<Rankings.Record>> emptyHall() {
		ArrayList<ArrayList<Rankings.Record>> hall = new ArrayList<>();
		// One empty list is created for each hall page, so page indexes 0 to HALL_PAGES - 1 all
		// exist.
		for (int i = 0; i < Rankings.HALL_PAGES; i++) hall.add(new ArrayList<>());
		return hall;
	}

	@Test
	public void connectingMergesEachKindOfDataBothWays() {
		GameTestSupport.onGameThread(() -> {
			cloud.connected = false;
			// The cloud is disconnected and emptied, so connectSilent does a full connect and each
			// kind starts only from the bundles below.
			cloud.stored.clear();

			// badges: one only in the cloud, one only here
			Badges.addGlobal(Badges.Badge.DEATH_FROM_FRIENDLY_MAGIC);
			Bundle badges = new Bundle();
			Badges.store(badges, Collections.singleton(Badges.Badge.BOSS_CHALLENGE_5));
			badges.put("version", ObleTraDungeon.versionCode);
			cloud.put("badges", badges);

			// journal: the cloud has used gold more often, this device has used dewdrops more often
			Catalog.countUses(Dewdrop.class, 1);
			int gold = Catalog.useCount(Gold.class);
			int dew = Catalog.useCount(Dewdrop.class);
			// Current counts are read first, so the expectations hold whatever earlier runs
			// recorded.
			int ghouls = Bestiary.encounterCount(Ghoul.class);
			Bundle journal = new Bundle();
			journal.put("catalog_classes", new Class<?>[]{Gold.class, Dewdrop.class});
			journal.put("catalog_seen", new boolean[]{true, true});
			// The cloud has gold at local + 3 and dewdrops at 0. The merge is expected to keep the
			// larger count for each class: gold + 3 locally, and the local dewdrop count in the
			// upload.
			journal.put("catalog_uses", new int[]{gold + 3, 0});
			journal.put("bestiary_classes", new Class<?>[]{Ghoul.class});
			journal.put("bestiary_seen", new boolean[]{true});
			journal.put("bestiary_encounters", new int[]{ghouls + 2});
			// The local documents' data is added, so the cloud journal bundle is complete.
			Document.store(journal);
			journal.put("version", ObleTraDungeon.versionCode);
			cloud.put("journal", journal);

			// rankings: a record and more finished games on the other device
			Rankings.INSTANCE.load();
			// The local total counts synced games plus local ones. For example, with totalNumber
			// 10 and localTotal 2, total is 12; the cloud sends 15, and the merge must give 17,
			// which is 15 plus the 2 local games, with localTotal back at 0.
			int total = Rankings.INSTANCE.totalNumber + Rankings.INSTANCE.localTotal;
			int won = Rankings.INSTANCE.wonNumber + Rankings.INSTANCE.localWon;
			Rankings.Record cloudRec = record(true, Integer.MAX_VALUE, 0);
			Bundle rankings = new Bundle();
			rankings.put("records", Collections.singletonList(cloudRec));
			rankings.put("total", Rankings.INSTANCE.totalNumber + 5);
			rankings.put("won", Rankings.INSTANCE.wonNumber + 1);
			cloud.put("rankings", rankings);

			// hall: another device saved after this one changed its hall; each game keeps its newer copy
			Rankings.INSTANCE.loadHall();
			Rankings.Record localOnly = record(true, 50, 200);
			Rankings.Record shared = record(true, 40, 300);
			// The cloud's copy of the shared game has the same ID as the local one but an older
			// hall timestamp (100 against 300) and sits on page 1.
			Rankings.Record sharedOld = record(false, 10, 100);
			sharedOld.gameID = shared.gameID;
			Rankings.Record cloudOnly = record(true, 60, 250);
			Rankings.INSTANCE.hallRecords = emptyHall();
			Rankings.INSTANCE.hallRecords.get(0).addAll(Arrays.asList(localOnly, shared));
			Rankings.INSTANCE.hallLastUpdated = 2000;
			// The hall changed locally (2000) after the last sync (1000), and the cloud was
			// updated at 3000. Both sides have changes, so the hall is merged game by game.
			Rankings.INSTANCE.hallLastSynced = 1000;
			Bundle hall = new Bundle();
			hall.put("records0", Collections.singletonList(cloudOnly));
			hall.put("records1", Collections.singletonList(sharedOld));
			hall.put("updated", 3000L);
			hall.put("id", "another-device");
			cloud.put("hall", hall);

			Sync.connectSilent();

			assertTrue(Badges.isUnlocked(Badges.Badge.BOSS_CHALLENGE_5));
			// Both the badge from the cloud and the local-only badge are pushed as achievements.
			assertTrue(cloud.achievements.containsAll(Arrays.asList("BOSS_CHALLENGE_5", "DEATH_FROM_FRIENDLY_MAGIC")));
			assertTrue(Badges.restore(cloud.get("badges")).containsAll(Arrays.asList(
					Badges.Badge.BOSS_CHALLENGE_5, Badges.Badge.DEATH_FROM_FRIENDLY_MAGIC)));

			assertEquals(gold + 3, Catalog.useCount(Gold.class));
			assertEquals(ghouls + 2, Bestiary.encounterCount(Ghoul.class));
			Bundle sentJournal = cloud.get("journal");
			int at = Arrays.asList(sentJournal.getClassArray("catalog_classes")).indexOf(Dewdrop.class);
			// The uploaded journal keeps the local dewdrop count, found at the index of Dewdrop in
			// the uploaded class list.
			assertEquals(dew, sentJournal.getIntArray("catalog_uses")[at]);

			assertTrue(Rankings.INSTANCE.records.contains(cloudRec));
			assertEquals(total + 5, Rankings.INSTANCE.totalNumber);
			assertEquals(won + 1, Rankings.INSTANCE.wonNumber);
			// Local games are folded into the total, which resets localTotal to 0.
			assertEquals(0, Rankings.INSTANCE.localTotal);
			assertEquals(total + 5, cloud.get("rankings").getInt("total"));

			ArrayList<Rankings.Record> tier0 = Rankings.INSTANCE.hallRecords.get(0);
			assertTrue(tier0.containsAll(Arrays.asList(localOnly, shared, cloudOnly)));
			// The shared game keeps its newer copy, score 40 on page 0, and is not also placed on
			// page 1 where the older copy was.
			assertEquals(40, tier0.get(tier0.indexOf(shared)).score);
			assertFalse(Rankings.INSTANCE.hallRecords.get(1).contains(shared));
			assertEquals(3000, Rankings.INSTANCE.hallLastUpdated);
			// The upload carries this device's hall ID instead of the other device's ID.
			assertEquals(Rankings.INSTANCE.hallID, cloud.get("hall").getString("id"));
			// Page 0 is uploaded with all three games: local-only, shared and cloud-only.
			assertEquals(3, records(cloud.get("hall"), "records0").size());
		});
	}

	@Test
	public void anotherDevicesHallReplacesAnUnchangedLocalHall() {
		GameTestSupport.onGameThread(() -> {
			cloud.connected = true;
			Rankings.INSTANCE.loadHall();
			Rankings.Record local = record(true, 50, 100);
			Rankings.INSTANCE.hallRecords = emptyHall();
			Rankings.INSTANCE.hallRecords.get(0).add(local);
			Rankings.INSTANCE.hallLastUpdated = 1000;
			// Updated equals last synced, so the local hall has not changed since the last sync.
			Rankings.INSTANCE.hallLastSynced = 1000;
			Rankings.Record other = record(true, 70, 500);
			Bundle hall = new Bundle();
			hall.put("records0", Collections.singletonList(other));
			hall.put("updated", 5000L);
			hall.put("id", "another-device");
			cloud.put("hall", hall);

			Sync.syncHallOfHeroes();

			// An unchanged local hall is replaced whole by the newer cloud hall, so the local-only
			// record is gone.
			assertEquals(Collections.singletonList(other), Rankings.INSTANCE.hallRecords.get(0));
			assertEquals(5000, Rankings.INSTANCE.hallLastUpdated);
		});
	}

	@Test
	public void aGameFinishedSinceTheLastSyncKeepsAnUnchangedDailyHistory() {
		GameTestSupport.onGameThread(() -> {
			cloud.connected = true;
			Rankings.INSTANCE.load();
			Rankings.Record daily = record(false, 30, 0);
			Rankings.INSTANCE.latestDaily = daily;
			Rankings.INSTANCE.dailyScoreHistory = new LinkedHashMap<>();
			Rankings.INSTANCE.dailyScoreHistory.put(100L, 30);
			Rankings.INSTANCE.dailyScoreHistory.put(200L, 40);
			// One game has finished locally since the last sync, while the cloud's daily record
			// and history match the local ones.
			Rankings.INSTANCE.localTotal = 1;
			Bundle rankings = new Bundle();
			rankings.put("records", Rankings.INSTANCE.records);
			rankings.put("total", Rankings.INSTANCE.totalNumber);
			rankings.put("won", Rankings.INSTANCE.wonNumber);
			rankings.put("latest_daily", daily);
			rankings.put("daily_history_dates", new long[]{100L, 200L});
			rankings.put("daily_history_scores", new int[]{30, 40});
			cloud.put("rankings", rankings);

			Sync.syncRankings();

			assertEquals(0, Rankings.INSTANCE.localTotal);
			// The daily history stays at its two entries, and the later date keeps its score of
			// 40.
			assertEquals(2, Rankings.INSTANCE.dailyScoreHistory.size());
			assertEquals(40, (int) Rankings.INSTANCE.dailyScoreHistory.get(200L));
		});
	}

	@Test
	public void badgesFromANewerBuildAreKeptInTheUpload() {
		GameTestSupport.onGameThread(() -> {
			cloud.connected = true;
			Badges.addGlobal(Badges.Badge.DEATH_FROM_GAS);
			Bundle badges = new Bundle();
			badges.put("badges", new String[]{"A_BADGE_OF_A_NEWER_BUILD"});
			// The cloud's version code is one above this build's, and it holds a badge name this
			// build does not know.
			badges.put("version", ObleTraDungeon.versionCode + 1);
			cloud.put("badges", badges);

			Sync.syncBadges();

			Bundle sent = cloud.get("badges");
			// The upload keeps the newer version code and the unknown badge name, along with the
			// local badge.
			assertEquals(ObleTraDungeon.versionCode + 1, sent.getInt("version"));
			List<String> names = Arrays.asList(sent.getStringArray("badges"));
			assertTrue(names.contains("A_BADGE_OF_A_NEWER_BUILD"));
			assertTrue(names.contains("DEATH_FROM_GAS"));
		});
	}

	@Test
	public void aBadgeEarnedWhileConnectedUnlocksItsAchievementAtOnce() {
		GameTestSupport.onGameThread(() -> {
			cloud.connected = true;
			cloud.achievements.clear();
			// a badge earned before in this folder is not new, so nothing is unlocked for it
			assumeFalse(Badges.isUnlocked(Badges.Badge.DEATH_FROM_GRIM_TRAP));
			Badges.validateDeathFromGrimOrDisintTrap();
			// While connected, earning the badge pushes its achievement at once, without another
			// sync.
			assertTrue(cloud.achievements.contains("DEATH_FROM_GRIM_TRAP"));
		});
	}
}
