/*
 * Keeps the table of finished runs and the hall of heroes, each read lazily from its own local
 * bundle file and rewritten whole on every save. submit() takes a finished run: it loads the
 * table, builds a Record from the hero, Dungeon and Statistics, inserts it in score order, trims
 * the table, raises the counters and saves; when the highest unlocked payment tier is at least 2
 * it also loads the hall, merges the record in and saves the hall. Both lists are kept in
 * scoreComparator order. load() and loadHall() return at once when their list is already non-null,
 * so after the first load the in-memory state is what gets saved.
 */
package com.obletra.shatteredpixeldungeon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.services.payment.Payment;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The table of finished runs (the best TABLE_SIZE by score), the run counters, the latest daily
 * run with the history of daily scores, and the hall of heroes: the best records kept in pages
 * for supporters.
 */
public enum Rankings {

	INSTANCE;

	/**
	 * Number of records submit() keeps; a new record that sorts to the twelfth place is trimmed
	 * away at once.
	 */
	public static final int TABLE_SIZE = 11;

	public static final String RANKINGS_FILE = "rankings.dat";
	public static final String HALL_FILE = "hall.dat";

	/**
	 * The hall holds at most 10 * 10 = 100 records, and addToHall() drops any that sort below
	 * that.
	 */
	public static final int HALL_PAGES = 10;
	public static final int HALL_PAGE_SIZE = 10;

	/**
	 * Null until load(), which uses that null to decide whether to read the file, so code that
	 * reads records must call load() first.
	 */
	public ArrayList<Record> records;
	/**
	 * Index in records of the run submitted last, or -1 when it was trimmed off the table or no
	 * file existed.
	 */
	public int lastRecord;
	public int totalNumber;
	public int wonNumber;

	//runs finished since the last sync
	public int localTotal;
	public int localWon;

	public Record latestDaily;
	/**
	 * Daily date mapped to score, in insertion order, so save() writes the dates and scores at
	 * matching array positions.
	 */
	public LinkedHashMap<Long, Integer> dailyScoreHistory = new LinkedHashMap<>();

	/**
	 * One list per page; null until loadHall(), which then creates HALL_PAGES empty pages even
	 * when there is no file.
	 */
	public ArrayList<ArrayList<Record>> hallRecords;
	public long hallLastUpdated;
	public long hallLastSynced;
	public String hallID;

	/** Adds the finished run to the table (and to the hall for supporters) and saves both. */
	public void submit(boolean win, Class<?> cause) {

		// Makes sure the table is in memory before the add; without it records could still be null
		// here.
		load();

		Record rec = new Record();

		rec.cause = cause;
		rec.win = win;
		rec.heroClass = Dungeon.hero.heroClass;
		rec.herolevel = Dungeon.hero.lvl;
		rec.depth = Dungeon.depth;
		rec.score = score(win);
		// A random ID is what Record.equals and hashCode compare, so two runs with the same score
		// and date stay distinct.
		rec.gameID = UUID.randomUUID().toString();
		rec.date = System.currentTimeMillis();

		rec.gameData = new Bundle();
		Statistics.storeInBundle(rec.gameData);

		records.add(rec);
		// Sorting comes before taking the index so that lastRecord is the record's ranked
		// position.
		Collections.sort(records, scoreComparator);

		lastRecord = records.indexOf(rec);
		while (records.size() > TABLE_SIZE) {
			records.remove(records.size() - 1);
		}
		// If trimming removed the new record, its index is out of range, so it becomes -1.
		if (lastRecord >= records.size()) lastRecord = -1;

		totalNumber++;
		localTotal++;
		if (win) {
			wonNumber++;
			localWon++;
		}

		save();

		// The hall is only for tier 2 and up; the table has already been saved either way.
		if (Payment.getHighestTierUnlocked() >= 2) {
			loadHall();
			rec.lastUpdatedHOH = Game.realTime;
			addToHall(rec);
			saveHall();
		}
	}

	/** Gold, depth and boss scores; a win doubles the total. */
	private int score(boolean win) {
		// Example: 500 gold, deepest floor 10 and boss scores 300 and 200 give 500 + 1000 + 500 =
		// 2000, and a win makes it 4000.
		int score = Statistics.goldCollected + Statistics.deepestFloor * 100;
		for (int s : Statistics.bossScores) score += s;
		return win ? score * 2 : score;
	}

	/** Puts a record into the hall, which holds the best records page after page. */
	private void addToHall(Record rec) {
		// Every page is rebuilt from one merged, sorted list, so records move between pages as the
		// order changes.
		ArrayList<Record> all = new ArrayList<>();
		for (ArrayList<Record> page : hallRecords) all.addAll(page);
		all.add(rec);
		Collections.sort(all, scoreComparator);
		for (int i = 0; i < HALL_PAGES; i++) {
			ArrayList<Record> page = hallRecords.get(i);
			page.clear();
			// Page i takes sorted indexes i*10 up to i*10+9, cut at the list size; with 23 records
			// pages 0 and 1 are full, page 2 gets three and the rest stay empty.
			for (int j = i * HALL_PAGE_SIZE; j < Math.min(all.size(), (i + 1) * HALL_PAGE_SIZE); j++) {
				page.add(all.get(j));
			}
		}
		hallLastUpdated = rec.lastUpdatedHOH;
	}

	public static final Comparator<Record> scoreComparator = new Comparator<Record>() {
		@Override
		public int compare(Record lhs, Record rhs) {
			// Higher score first (rhs is compared before lhs); on equal scores the later date
			// comes first.
			int result = Integer.compare(rhs.score, lhs.score);
			return result != 0 ? result : Long.compare(rhs.date, lhs.date);
		}
	};

	private static final String RECORDS = "records";
	private static final String LATEST  = "latest";
	private static final String TOTAL   = "total";
	private static final String WON     = "won";
	private static final String LOCAL_TOTAL = "local_total";
	private static final String LOCAL_WON   = "local_won";
	private static final String LATEST_DAILY = "latest_daily";
	private static final String DAILY_HISTORY_DATES  = "daily_history_dates";
	private static final String DAILY_HISTORY_SCORES = "daily_history_scores";

	public void save() {
		Bundle bundle = new Bundle();
		bundle.put(RECORDS, records);
		bundle.put(LATEST, lastRecord);
		bundle.put(TOTAL, totalNumber);
		bundle.put(WON, wonNumber);
		bundle.put(LOCAL_TOTAL, localTotal);
		bundle.put(LOCAL_WON, localWon);

		// The daily data is written only when a latest daily exists; the history map becomes two
		// parallel arrays, date i paired with score i.
		if (latestDaily != null) {
			bundle.put(LATEST_DAILY, latestDaily);
			long[] dates = new long[dailyScoreHistory.size()];
			int[] scores = new int[dailyScoreHistory.size()];
			int i = 0;
			for (Long date : dailyScoreHistory.keySet()) {
				dates[i] = date;
				scores[i] = dailyScoreHistory.get(date);
				i++;
			}
			bundle.put(DAILY_HISTORY_DATES, dates);
			bundle.put(DAILY_HISTORY_SCORES, scores);
		}

		write(RANKINGS_FILE, bundle);
	}

	public void load() {
		if (records != null) {
			return;
		}

		records = new ArrayList<>();
		// The history is rebuilt from the file, not merged into what was held before.
		dailyScoreHistory = new LinkedHashMap<>();

		Bundle bundle = read(RANKINGS_FILE);
		if (bundle == null) {
			lastRecord = -1;
			return;
		}

		// Records are sorted after reading, so the order does not depend on how the file stored
		// them.
		for (Bundlable record : bundle.getCollection(RECORDS)) {
			records.add((Record) record);
		}
		Collections.sort(records, scoreComparator);

		lastRecord = bundle.getInt(LATEST);
		totalNumber = bundle.getInt(TOTAL);
		// A stored total of 0 is replaced by the number of records read.
		if (totalNumber == 0) {
			totalNumber = records.size();
		}
		wonNumber = bundle.getInt(WON);
		localTotal = bundle.getInt(LOCAL_TOTAL);
		localWon = bundle.getInt(LOCAL_WON);

		if (bundle.contains(LATEST_DAILY)) {
			latestDaily = (Record) bundle.get(LATEST_DAILY);
			long[] dates = bundle.getLongArray(DAILY_HISTORY_DATES);
			int[] scores = bundle.getIntArray(DAILY_HISTORY_SCORES);
			// Only as many pairs as both arrays hold are read, so arrays of unequal length do not
			// throw.
			for (int i = 0; i < dates.length && i < scores.length; i++) {
				dailyScoreHistory.put(dates[i], scores[i]);
			}
		}
	}

	private static final String HALL_RECORDS = "hall_records_";
	private static final String HALL_UPDATED = "hall_last_updated";
	private static final String HALL_SYNCED  = "hall_last_synced";
	private static final String HALL_ID      = "hall_id";

	public void saveHall() {
		Bundle bundle = new Bundle();
		for (int i = 0; i < hallRecords.size(); i++) {
			// Each page goes under its own key, hall_records_0 up to hall_records_9.
			bundle.put(HALL_RECORDS + i, hallRecords.get(i));
		}
		bundle.put(HALL_UPDATED, hallLastUpdated);
		bundle.put(HALL_SYNCED, hallLastSynced);
		bundle.put(HALL_ID, hallID);
		write(HALL_FILE, bundle);
	}

	public void loadHall() {
		if (hallRecords != null) {
			return;
		}

		hallRecords = new ArrayList<>();
		for (int i = 0; i < HALL_PAGES; i++) {
			hallRecords.add(new ArrayList<>());
		}

		Bundle bundle = read(HALL_FILE);
		if (bundle == null) {
			// With no hall file a new random ID is made; it reaches storage only on the next
			// saveHall().
			hallID = UUID.randomUUID().toString();
			return;
		}

		for (int i = 0; i < HALL_PAGES; i++) {
			if (!bundle.contains(HALL_RECORDS + i)) continue;
			for (Bundlable record : bundle.getCollection(HALL_RECORDS + i)) {
				hallRecords.get(i).add((Record) record);
			}
			Collections.sort(hallRecords.get(i), scoreComparator);
		}
		hallLastUpdated = bundle.getLong(HALL_UPDATED);
		hallLastSynced = bundle.getLong(HALL_SYNCED);
		// A file without an ID key gets a fresh random one.
		hallID = bundle.contains(HALL_ID) ? bundle.getString(HALL_ID) : UUID.randomUUID().toString();
	}

	private static Bundle read(String fileName) {
		// Files live in libGDX local storage; a missing file gives null, just as a failed read
		// does.
		FileHandle file = Gdx.files.local(fileName);
		if (!file.exists()) return null;
		try (InputStream in = file.read()) {
			return Bundle.read(in);
		} catch (IOException e) {
			ObleTraDungeon.reportException(e);
			return null;
		}
	}

	private static void write(String fileName, Bundle bundle) {
		// write(false) replaces the file instead of appending; an IOException is reported and
		// dropped, leaving the in-memory data unchanged.
		try (OutputStream out = Gdx.files.local(fileName).write(false)) {
			Bundle.write(bundle, out);
		} catch (IOException e) {
			ObleTraDungeon.reportException(e);
		}
	}

	/**
	 * One finished run, used for table rows, hall entries and latestDaily, bundled field by field
	 * under the keys below.
	 */
	public static class Record implements Bundlable {

		private static final String CAUSE   = "cause";
		private static final String WIN     = "win";
		private static final String SCORE   = "score";
		private static final String CLASS   = "class";
		private static final String LEVEL   = "level";
		private static final String DEPTH   = "depth";
		private static final String DATE    = "date";
		private static final String ID      = "gameID";
		private static final String DATA    = "gameData";
		private static final String HOH_UPDATED = "last_updated_hoh";

		public Class<?> cause;
		public boolean win;

		public HeroClass heroClass;
		public int herolevel;
		public int depth;

		public int score;
		public long date;

		public String gameID;
		public Bundle gameData;

		/**
		 * submit() sets this from Game.realTime just before putting the record in the hall, and
		 * addToHall() copies it to hallLastUpdated.
		 */
		public long lastUpdatedHOH;

		/** One line telling how the run ended. */
		public String desc() {
			// A win is reported whatever the cause; a loss with no cause gets the generic line.
			if (win) {
				return Messages.get(Record.class, "won");
			} else if (cause == null) {
				return Messages.get(Record.class, "something");
			} else {
				return Messages.get(Record.class, "killed_by", Messages.get(cause, "name"));
			}
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			// cause and gameData are written only when non-null, so a missing key restores as
			// null.
			cause = bundle.contains(CAUSE) ? bundle.getClass(CAUSE) : null;
			win = bundle.getBoolean(WIN);
			score = bundle.getInt(SCORE);
			heroClass = bundle.getEnum(CLASS, HeroClass.class);
			herolevel = bundle.getInt(LEVEL);
			depth = bundle.getInt(DEPTH);
			date = bundle.getLong(DATE);
			gameID = bundle.getString(ID);
			gameData = bundle.contains(DATA) ? bundle.getBundle(DATA) : null;
			lastUpdatedHOH = bundle.getLong(HOH_UPDATED);
		}

		@Override
		public void storeInBundle(Bundle bundle) {
			if (cause != null) bundle.put(CAUSE, cause);
			bundle.put(WIN, win);
			bundle.put(SCORE, score);
			bundle.put(CLASS, heroClass);
			bundle.put(LEVEL, herolevel);
			bundle.put(DEPTH, depth);
			bundle.put(DATE, date);
			bundle.put(ID, gameID);
			if (gameData != null) bundle.put(DATA, gameData);
			bundle.put(HOH_UPDATED, lastUpdatedHOH);
		}

		@Override
		public boolean equals(Object obj) {
			// Two records are equal only when they share a non-null gameID; score and date play no
			// part.
			return obj instanceof Record && gameID != null && gameID.equals(((Record) obj).gameID);
		}

		@Override
		public int hashCode() {
			// Hashes the same gameID that equals() compares, so records behave consistently in
			// hash sets and maps.
			return gameID != null ? gameID.hashCode() : 0;
		}
	}
}
