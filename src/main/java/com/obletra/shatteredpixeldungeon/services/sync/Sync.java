package com.obletra.shatteredpixeldungeon.services.sync;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Rankings;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.journal.Bestiary;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.journal.Document;
import com.obletra.shatteredpixeldungeon.journal.Journal;
import com.obletra.shatteredpixeldungeon.scenes.HallOfHeroesScene;
import com.obletra.shatteredpixeldungeon.scenes.JournalScene;
import com.obletra.shatteredpixeldungeon.scenes.RankingsScene;
import com.obletra.shatteredpixeldungeon.services.payment.Payment;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class Sync {
	public static SyncService service;
	
	public static boolean supportsSync(){
		return service != null;
	}
	
	public static void connectSilent(){
		connect(SyncService.ConnectionStyle.SILENT);
	}
	
	public static void connectWithSignIn(){
		connect(SyncService.ConnectionStyle.SIGNIN);
	}
	
	private static void connect(final SyncService.ConnectionStyle style){
		if (!supportsSync() || isConnected()){
			return;
		}
		service.connect(style, new SyncService.ConnectionResultCallback() {
			@Override
			public void onSuccess() {
				syncBadges();
				syncJournal();
				syncRankings();
				// Hall of Heroes data only syncs when payment tier 2 is unlocked.
				if (Payment.isTierUnlocked(2)) syncHallOfHeroes();
				// Only an interactive sign-in resets the scene, on both success and failure, so
				// the UI reflects the new connection state.
				if (style == SyncService.ConnectionStyle.SIGNIN) {
					ObleTraDungeon.seamlessResetScene();
				}
			}
			
			@Override
			public void onFail() {
				if (style == SyncService.ConnectionStyle.SIGNIN) {
					ObleTraDungeon.seamlessResetScene();
				}
			}
		});
	}
	
	public static void disconnect(){
		if (!supportsSync()) return;
		service.disconnect();
	}
	
	public static boolean isConnected(){
		return supportsSync() && service.isConnected();
	}
	
	public static boolean alwaysConnected(){
		return supportsSync() && service.alwaysConnected();
	}
	
	public static void unlockNewAchievement( String badgeName ) {
		if (supportsSync() && isConnected()) {
			service.unlockAchievements(new String[]{badgeName});
		}
	}
	
	public static boolean supportsAchievementView(){
		return supportsSync() && isConnected() && service.supportsAchievementView();
	}
	
	public static void showAchievementView(){
		if (supportsSync() && isConnected()) {
			service.showAchievementView();
		}
	}
	
	public static void syncBadges(){
		//ensure global badge data is up to date before syncing
		Badges.loadGlobal();
		
		if (!supportsSync()){
			return;
		}
		if (!isConnected()){
			// When not connected, this only starts a silent connect, whose success runs every sync
			// again.
			connectSilent();
			return;
		}
		
		
		service.syncBadges(new SyncService.ReceiveDataCallback() {
			@Override
			public void receiveData( byte[] oldData, SyncService.SendDataCallback sender) {
				Bundle cloudData = null;
				HashSet<Badges.Badge> cloudBadges;
				int cloudVersionCode;
				try {
					// Empty data means the cloud has no save yet, which is treated like version 0
					// with no badges.
					if (oldData.length > 0) {
						cloudData = Bundle.read(new ByteArrayInputStream(oldData));
						cloudBadges = Badges.restore(cloudData);
						cloudVersionCode = cloudData.getInt("version");
					} else {
						cloudBadges = new HashSet<>();
						cloudVersionCode = 0;
					}
				} catch (Exception e){
					//this shouldn't trigger, but if it does, just treat it as no data was found
					//also report the exception as there's a bug
					ObleTraDungeon.reportException(e);
					cloudBadges = new HashSet<>();
					cloudVersionCode = 0;
				}
				boolean unlockedSomeBadges = false;
				// The cloud can only add badges; nothing unlocked locally is ever removed.
				for (Badges.Badge badge : cloudBadges) {
					if (!Badges.isUnlocked(badge)) {
						Badges.unlockViaSync(badge);
						unlockedSomeBadges = true;
					}
				}
				//try to update badge data if needed.
				if (unlockedSomeBadges){
					Badges.saveGlobal();
					//restart the journal scene if it is active
					if (Game.scene() instanceof JournalScene){
						ObleTraDungeon.switchNoFade(JournalScene.class);
					}
				}
				
				//add all badges from the cloud to a list to be unlocked
				HashSet<String> achievsToUnlockOnline = new HashSet<>();
				for (Badges.Badge badge : cloudBadges) {
					achievsToUnlockOnline.add(badge.name());
				}
				
				//check over player's badges, submit new ones to cloud if needed
				for (Badges.Badge badge : Badges.allUnlocked()) {
					// A newer local build always rewrites the cloud data; otherwise data is only
					// sent when a local badge is missing from the cloud. One upload covers every
					// badge, so the loop stops after the first hit.
					if (ObleTraDungeon.versionCode > cloudVersionCode
							|| !cloudBadges.contains(badge)) {
						Bundle bundle = new Bundle();
						Badges.store(bundle, Badges.allUnlocked());
						bundle.put("version", ObleTraDungeon.versionCode);
						// Only reached when a cloud badge set exists, so cloudData is not null
						// here; the cloud version is kept so an older client does not lower it.
						if (ObleTraDungeon.versionCode < cloudVersionCode){
							//if cloud version is higher, add unique badges from cloud to our local data
							bundle.put("version", cloudVersionCode);
							ArrayList<String> mergedBadges = new ArrayList<>(Arrays.asList(bundle.getStringArray("badges")));
							// Cloud badge names this build may not know are kept as strings so
							// they survive the round trip.
							for (String badgeString : cloudData.getStringArray("badges")){
								if (!mergedBadges.contains(badgeString)){
									mergedBadges.add(badgeString);
								}
							}
							bundle.put("badges", mergedBadges.toArray(new String[0]));
						}
						
						//get all badges merged from both local and cloud data
						for (Badges.Badge cloudBadge : Badges.allUnlocked()) {
							achievsToUnlockOnline.add(cloudBadge.name());
						}

						ByteArrayOutputStream output = new ByteArrayOutputStream();
						Bundle.write(bundle, output);
						sender.sendData(output.toByteArray());
						break;
					}
				}
				
				//push out any unlocked achievements to the online service
				if (!achievsToUnlockOnline.isEmpty()){
					service.unlockAchievements(achievsToUnlockOnline.toArray(new String[0]));
				}
			}
		});
	}
	
	public static void syncJournal(){
		//ensure global journal data is up to date before syncing
		Journal.loadGlobal();
		
		if (!supportsSync()){
			return;
		}
		if (!isConnected()){
			connectSilent();
			return;
		}
		
		service.syncJournal(new SyncService.ReceiveDataCallback() {
			@Override
			public void receiveData(byte[] oldData, SyncService.SendDataCallback sender) {
				Class<?>[] cloudCatalogClasses;
				boolean[] cloudCatalogSeen;
				int[] cloudCatalogUses;
				
				Class<?>[] cloudBestiaryClasses;
				boolean[] cloudBestiarySeen;
				int[] cloudBestiaryEncounters;

				LinkedHashMap<Document, LinkedHashMap<String, Integer>> cloudJournalPages = new LinkedHashMap<>();

				int cloudVersionCode = 0;
				try {
					Bundle cloudData = null;
					if (oldData.length > 0) {
						cloudData = Bundle.read(new ByteArrayInputStream(oldData));

						// Older saves only stored a catalog_items list; those entries are all
						// marked seen with zero uses and no bestiary data.
						if (cloudData.contains("catalog_items")) {
							cloudCatalogClasses = cloudData.getClassArray("catalog_items");
							cloudCatalogSeen = new boolean[cloudCatalogClasses.length];
							cloudCatalogUses = new int[cloudCatalogClasses.length];
							//treat all old catalog entries as seen, with no recorded uses, and no bestiary data
							for (int i = 0; i < cloudCatalogSeen.length; i++){
								cloudCatalogSeen[i] = true;
								cloudCatalogUses[i] = 0;
							}
							cloudBestiaryClasses = new Class<?>[0];
							cloudBestiarySeen = new boolean[0];
							cloudBestiaryEncounters = new int[0];

						} else {
							cloudCatalogClasses = cloudData.getClassArray("catalog_classes");
							cloudCatalogSeen = cloudData.getBooleanArray("catalog_seen");
							cloudCatalogUses = cloudData.getIntArray("catalog_uses");

							cloudBestiaryClasses = cloudData.getClassArray("bestiary_classes");
							cloudBestiarySeen = cloudData.getBooleanArray("bestiary_seen");
							cloudBestiaryEncounters = cloudData.getIntArray("bestiary_encounters");
						}


						Bundle providedJournalPages = cloudData.getBundle("documents");
						for (Document d : Document.values()){
							if (providedJournalPages.contains(d.name())){
								LinkedHashMap<String, Integer> cloudPageAdditions = new LinkedHashMap<>();
								Bundle doc = providedJournalPages.getBundle(d.name());
								for (String pageName : d.pageNames()){
									if (doc.contains(pageName)){
										cloudPageAdditions.put(pageName, doc.getInt(pageName));
									}
								}
								cloudJournalPages.put(d, cloudPageAdditions);
							}
						}
						cloudVersionCode = cloudData.getInt("version");
					} else {
						cloudCatalogClasses = new Class<?>[0];
						cloudCatalogSeen = new boolean[0];
						cloudCatalogUses = new int[0];

						cloudBestiaryClasses = new Class<?>[0];
						cloudBestiarySeen = new boolean[0];
						cloudBestiaryEncounters = new int[0];
						cloudJournalPages = new LinkedHashMap<>();
					}
				} catch (Exception e){
					//this shouldn't trigger, but if it does, just treat it as no data was found
					cloudCatalogClasses = new Class<?>[0];
					cloudCatalogSeen = new boolean[0];
					cloudCatalogUses = new int[0];

					cloudBestiaryClasses = new Class<?>[0];
					cloudBestiarySeen = new boolean[0];
					cloudBestiaryEncounters = new int[0];
					cloudJournalPages = new LinkedHashMap<>();
				}
				boolean syncNeeded = false;
				
				// first, apply cloud data to local data
				
				// catalog syncing
				for (int i = 0; i < cloudCatalogClasses.length; i++){
					//only add additional catalog seen entries, cloud can't mark something unseen
					if (cloudCatalogSeen[i]) {
						Catalog.setSeen(cloudCatalogClasses[i]);
					}
					// Use counts merge by taking the larger value: the local side gains the
					// difference, and a higher local count means the cloud is behind.
					int catalogUseDiff = (cloudCatalogUses[i] - Catalog.useCount(cloudCatalogClasses[i]));
					//if local has less interactions than cloud, add to local data
					if (catalogUseDiff > 0){
						Catalog.countUses(cloudCatalogClasses[i], catalogUseDiff);
					
					//otherwise if local has more interactions then treat it as new data
					} else if (catalogUseDiff < 0){
						syncNeeded = true;
					}
				}
				
				//bestiary syncing
				for (int i = 0; i < cloudBestiaryClasses.length; i++){
					//only add additional bestiary seen entries, cloud can't mark something unseen
					if (cloudBestiarySeen[i]) {
						Bestiary.setSeen(cloudBestiaryClasses[i]);
					}
					int encounterDiff = (cloudBestiaryEncounters[i] - Bestiary.encounterCount(cloudBestiaryClasses[i]));
					//if local has less interactions than cloud, add to local data
					if (encounterDiff > 0){
						Bestiary.countEncounters(cloudBestiaryClasses[i], encounterDiff);
						
						//otherwise if local has more interactions then treat it as new data
					} else if (encounterDiff < 0){
						syncNeeded = true;
					}
				}
				
				//journal syncing
				for (Document d : Document.values()){
					if (cloudJournalPages.containsKey(d)) {
						LinkedHashMap<String, Integer> pageAdditions = cloudJournalPages.get(d);
						//pages can be found, read, or we don't store info about them
						for (String pg : d.pageNames()) {
							if (pageAdditions.containsKey(pg)) {
								// Page state 2 means read and 1 means found; other values are
								// ignored.
								if (pageAdditions.get(pg) == 2) {
									d.readPage(pg);
								} else if (pageAdditions.get(pg) == 1) {
									d.findPage(pg);
								}
							}
						}
					}
				}
				
				// then, check if cloud needs an update
				if (!syncNeeded){
					for (Document d : Document.values()){
						LinkedHashMap<String, Integer> pageAdditions = cloudJournalPages.get(d);
						// A document absent from cloud data always triggers an upload.
						if (pageAdditions == null || syncNeeded){
							syncNeeded = true;
							break;
						}
						//check cloud data against our local data (all pages should be in sync with this)
						for (String pg : d.pageNames()) {
							int journalState = 0;
							if (d.isPageRead(pg)) journalState = 2;
							else if (d.isPageFound(pg)) journalState = 1;
							// Any page whose cloud state is missing or lower than its local state
							// means the cloud needs updating.
							if (!pageAdditions.containsKey(pg)
									|| pageAdditions.get(pg) < journalState){
								syncNeeded = true;
								break;
							}
						}
					}
				}
				if (!syncNeeded){
					//compare the local seen count against the number of cloud catalog entries
					int totalCloudSeen = 0;
					for (Catalog c : Catalog.values()){
						totalCloudSeen += c.totalSeen();
					}
					// Seen counts above the cloud's entry count mean entries exist locally that
					// the cloud lacks.
					if (totalCloudSeen > cloudCatalogSeen.length) syncNeeded = true;
				}
				if (!syncNeeded){
					//see above
					int totalCloudSeen = 0;
					for (Bestiary b : Bestiary.values()){
						totalCloudSeen += b.totalSeen();
					}
					if (totalCloudSeen > cloudBestiarySeen.length) syncNeeded = true;
				}

				if (ObleTraDungeon.versionCode > cloudVersionCode || syncNeeded){
					Bundle bundle = new Bundle();
					Document.store(bundle);
					Catalog.store(bundle);
					Bestiary.store(bundle);
					bundle.put("version", ObleTraDungeon.versionCode);
					
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					Bundle.write(bundle, output);
					sender.sendData(output.toByteArray());
				}
			}
		});
	}
	
	public static void syncRankings(){
		//ensure we have the most recent rankings
		Rankings.INSTANCE.load();
		
		if (!supportsSync()){
			return;
		}
		if (!isConnected()){
			connectSilent();
			return;
		}
		
		service.syncRankings(new SyncService.ReceiveDataCallback() {
			@Override
			public void receiveData( byte[] oldData, SyncService.SendDataCallback sender ) {
				ArrayList<Rankings.Record> cloudRecords = new ArrayList<>();
				int cloudTotal = 0;
				int cloudWon = 0;
				Rankings.Record cloudLatest = null;
				long[] cloudDailyHistDates = new long[0];
				int[] cloudDailyHistScores = new int[0];
				try {
					if (oldData.length > 0) {
						Bundle cloudData = Bundle.read(new ByteArrayInputStream(oldData));
						for (Bundlable rec : cloudData.getCollection("records")) {
							cloudRecords.add(((Rankings.Record) rec));
						}
						cloudTotal = cloudData.getInt("total");
						cloudWon = cloudData.getInt("won");

						if (cloudData.contains("latest_daily")){
							cloudLatest = (Rankings.Record) cloudData.get("latest_daily");
							cloudDailyHistDates = cloudData.getLongArray("daily_history_dates");
							cloudDailyHistScores = cloudData.getIntArray("daily_history_scores");
						}
					}
				} catch (Exception e){
					//this shouldn't trigger, but if it does, just treat it as no data was found
					//also report the exception as there's a bug
					ObleTraDungeon.reportException(e);
					cloudRecords = new ArrayList<>();
				}
				boolean syncNeeded = false;
				
				//merge cloud rankings with local ones
				ArrayList<Rankings.Record> mergedRecords = new ArrayList<>(Rankings.INSTANCE.records);
				for (Rankings.Record rec : cloudRecords){
					if (!mergedRecords.contains(rec)) {
						mergedRecords.add(rec);
						syncNeeded = true;
					}
				}
				Collections.sort(mergedRecords, Rankings.scoreComparator);
				while (mergedRecords.size() >= 11) mergedRecords.remove(mergedRecords.size()-1);
				
				for (Rankings.Record rec: mergedRecords){
					if (!cloudRecords.contains(rec)){
						syncNeeded = true;
						break;
					}
				}
				
				int newTotal = Rankings.INSTANCE.localTotal;
				int newWon = Rankings.INSTANCE.localWon;
				if (newTotal > 0 || newWon > 0){
					syncNeeded = true;
					// Local-only totals are added on top of the cloud counts; these are games
					// finished since the last sync.
					cloudTotal += newTotal;
					cloudWon += newWon;
				}
				// The stored totals never drop below what this device already knows, even if the
				// cloud copy is behind.
				if (cloudTotal < Rankings.INSTANCE.totalNumber || cloudWon < Rankings.INSTANCE.wonNumber){
					syncNeeded = true;
					cloudTotal = Rankings.INSTANCE.totalNumber;
					cloudWon = Rankings.INSTANCE.wonNumber;
				}
				if (Rankings.INSTANCE.totalNumber != cloudTotal
					|| Rankings.INSTANCE.wonNumber != cloudWon) {
					syncNeeded = true;
				}

				//pick which latest daily record to keep
				if (cloudLatest == null && Rankings.INSTANCE.latestDaily != null){
					cloudLatest = Rankings.INSTANCE.latestDaily;
					syncNeeded = true;
				} else if (cloudLatest != null && Rankings.INSTANCE.latestDaily != null) {
					if (!cloudLatest.equals(Rankings.INSTANCE.latestDaily)) {
						syncNeeded = true;
						//prefer higher seed value for daily seed
						//on equal seeds, take the local record unless the cloud score is lower or equal
						long cloudseed = cloudLatest.gameData != null ? cloudLatest.gameData.getLong("seed") : 0;
						long localseed = Rankings.INSTANCE.latestDaily.gameData != null ? Rankings.INSTANCE.latestDaily.gameData.getLong("seed") : 0;
						if (cloudseed > localseed) {
							// do nothing, keep cloud record
						} else if (cloudseed < localseed) {
							cloudLatest = Rankings.INSTANCE.latestDaily;
						} else {
							// On equal seeds the lower score is kept; a tie keeps the cloud
							// record.
							if (cloudLatest.score > Rankings.INSTANCE.latestDaily.score) {
								cloudLatest = Rankings.INSTANCE.latestDaily;
							}
						}
					}
				} else if (cloudLatest != null || Rankings.INSTANCE.latestDaily != null){
					syncNeeded = true;
				}

				//merge daily history as well, go over both lists using an iterator
				//and compare dates, if date is the same keep the lower score
				//if date is not present at all in either list, add to combined
				boolean sameHist = true;
				// Histories only match if their sizes agree and every cloud date maps to the same
				// local score.
				if (cloudDailyHistDates.length == Rankings.INSTANCE.dailyScoreHistory.size()){
					for (int i = 0; i<cloudDailyHistDates.length; i++){
						if (!Rankings.INSTANCE.dailyScoreHistory.containsKey(cloudDailyHistDates[i])
								|| Rankings.INSTANCE.dailyScoreHistory.get(cloudDailyHistDates[i]) != cloudDailyHistScores[i]){
							sameHist = false;
							break;
						}
					}
				} else {
					sameHist = false;
				}
				LinkedHashMap<Long, Integer> mergedDailyScoreHist = new LinkedHashMap<>();
				if (!sameHist){
					syncNeeded = true;

					LinkedHashMap<Long, Integer> cloudDailyScoreHist = new LinkedHashMap<>();
					for (int i = 0; i<cloudDailyHistDates.length; i++){
						cloudDailyScoreHist.put(cloudDailyHistDates[i], cloudDailyHistScores[i]);
					}

					Iterator<Long> cloudIterator = cloudDailyScoreHist.keySet().iterator();
					Iterator<Long> localIterator = Rankings.INSTANCE.dailyScoreHistory.keySet().iterator();

					long newest = 0;
					long cloudDate = cloudIterator.hasNext() ? cloudIterator.next() : Long.MAX_VALUE;
					long localDate = localIterator.hasNext() ? localIterator.next() : Long.MAX_VALUE;
					// Long.MAX_VALUE marks an exhausted iterator, so the loop runs until both
					// lists are consumed. Both histories must iterate in ascending date order for
					// this merge to interleave correctly.
					while (cloudDate != Long.MAX_VALUE || localDate != Long.MAX_VALUE){
						if (cloudDate < localDate){
							mergedDailyScoreHist.put(cloudDate, cloudDailyScoreHist.get(cloudDate));
							newest = cloudDate;
							cloudDate = cloudIterator.hasNext() ? cloudIterator.next() : Long.MAX_VALUE;
						} else if (localDate < cloudDate){
							mergedDailyScoreHist.put(localDate, Rankings.INSTANCE.dailyScoreHistory.get(localDate));
							newest = localDate;
							localDate = localIterator.hasNext() ? localIterator.next() : Long.MAX_VALUE;
						} else {
							// Matching dates keep the lower of the two scores, and both iterators
							// advance together.
							if (cloudDailyScoreHist.get(cloudDate) > Rankings.INSTANCE.dailyScoreHistory.get(localDate)){
								mergedDailyScoreHist.put(localDate, Rankings.INSTANCE.dailyScoreHistory.get(localDate));
							} else {
								mergedDailyScoreHist.put(cloudDate, cloudDailyScoreHist.get(cloudDate));
							}
							newest = cloudDate;
							cloudDate = cloudIterator.hasNext() ? cloudIterator.next() : Long.MAX_VALUE;
							localDate = localIterator.hasNext() ? localIterator.next() : Long.MAX_VALUE;
						}
					}

					cloudDailyHistDates = new long[mergedDailyScoreHist.size()];
					cloudDailyHistScores = new int[mergedDailyScoreHist.size()];
					int i = 0;
					for (Long date : mergedDailyScoreHist.keySet()){
						cloudDailyHistDates[i] = date;
						cloudDailyHistScores[i] = mergedDailyScoreHist.get(date);
						i++;
					}
					// The last daily date only moves forward, to the newest date seen in either
					// history.
					if (SPDSettings.lastDaily() < newest)
						SPDSettings.lastDaily(newest);
				}

				if (syncNeeded) {
					//send merged data to the cloud
					Bundle bundle = new Bundle();
					bundle.put("records", mergedRecords);
					bundle.put("total", cloudTotal);
					bundle.put("won", cloudWon);
					bundle.put("latest_daily", cloudLatest);
					bundle.put("daily_history_dates", cloudDailyHistDates);
					bundle.put("daily_history_scores", cloudDailyHistScores);

					ByteArrayOutputStream output = new ByteArrayOutputStream();
					Bundle.write(bundle, output);
					sender.sendData(output.toByteArray());

					//also update local rankings (prevents double counting)
					ArrayList<Rankings.Record> localRecords = Rankings.INSTANCE.records;
					int diffLast = Rankings.INSTANCE.lastRecord;
					// Local records may hold an eleventh entry that the trim above dropped, so it
					// is added back to keep the last record's index resolvable.
					if (localRecords.size() == 11){
						//ensure last record is still in records if it is about to be removed
						mergedRecords.add(localRecords.get(10));
					}
					if (diffLast >= 0 && diffLast < localRecords.size()){
						//shift the last record to the same game's new place in the array
						diffLast = mergedRecords.indexOf(localRecords.get(diffLast));
					} else {
						diffLast = -1;
					}
					Rankings.INSTANCE.totalNumber = cloudTotal;
					Rankings.INSTANCE.wonNumber = cloudWon;
					// Local counters are cleared once folded into the totals, so the next sync
					// does not add the same games again.
					Rankings.INSTANCE.localTotal = Rankings.INSTANCE.localWon = 0;
					Rankings.INSTANCE.lastRecord = diffLast;
					Rankings.INSTANCE.records = mergedRecords;
					Rankings.INSTANCE.latestDaily = cloudLatest;
					if (!sameHist) Rankings.INSTANCE.dailyScoreHistory = mergedDailyScoreHist;

					Rankings.INSTANCE.save();

					for (Rankings.Record rec : mergedRecords){
						//if new record isn't already in local records, refresh rankings scene
						if (!localRecords.contains(rec)){
							//only reload the scene if the rankings scene is active
							if (ObleTraDungeon.scene() != null && ObleTraDungeon.scene().getClass() == RankingsScene.class){
								ObleTraDungeon.switchNoFade(RankingsScene.class);
							}
							break;
						}
					}
					
				}
			}
		});
	}
	
	public static void syncHallOfHeroes(){
		//ensure we have the most recent Hall of Heroes data
		Rankings.INSTANCE.loadHall();
		
		if (!supportsSync()){
			return;
		}
		if (!isConnected()){
			connectSilent();
			return;
		}

		service.syncHallOfHeroes(new SyncService.ReceiveDataCallback() {
			@Override
			public void receiveData( byte[] oldData, SyncService.SendDataCallback sender ) {
				ArrayList<ArrayList<Rankings.Record>> cloudRecords = new ArrayList<>();
				long cloudLastUpdated = 0;
				String cloudLastID = null;

				// Ten hall tiers are always present, so indexing by tier is valid even when cloud
				// data is empty or partial.
				while (cloudRecords.size() < 10){
					cloudRecords.add(new ArrayList<Rankings.Record>());
				}

				try {
					if (oldData.length > 0) {
						Bundle cloudData = Bundle.read(new ByteArrayInputStream(oldData));
						for (int i = 0; cloudData.contains("records" + i); i++) {
							for (Bundlable rec : cloudData.getCollection("records" + i)) {
								cloudRecords.get(i).add(((Rankings.Record) rec));
							}
						}
						cloudLastUpdated = cloudData.getLong("updated");
						cloudLastID = cloudData.getString("id");
					}
				} catch (Exception e){
					//this shouldn't trigger, but if it does, report it and continue with what was read
					ObleTraDungeon.reportException(e);
				}

				//no sync needed
				if (cloudLastUpdated == Rankings.INSTANCE.hallLastUpdated){
					// The sync time is recorded even when nothing changed, to avoid syncing again
					// too early.
					Rankings.INSTANCE.hallLastSynced = Game.realTime; //don't prematurely sync again
					return;
				}


				if (cloudLastUpdated == 0){
					//no cloud data
					cloudRecords = Rankings.INSTANCE.hallRecords;
					cloudLastUpdated = Rankings.INSTANCE.hallLastUpdated;
				} else if (Rankings.INSTANCE.hallLastUpdated == 0) {
					//no local data
					Rankings.INSTANCE.hallRecords = cloudRecords;
					Rankings.INSTANCE.hallLastUpdated = cloudLastUpdated;
				} else if (Rankings.INSTANCE.hallID.equals(cloudLastID)){
					//same updator as last save, pick most recent dataset
					if (Rankings.INSTANCE.hallLastUpdated > cloudLastUpdated){
						cloudRecords = Rankings.INSTANCE.hallRecords;
						cloudLastUpdated = Rankings.INSTANCE.hallLastUpdated;
					} else {
						Rankings.INSTANCE.hallRecords = cloudRecords;
						Rankings.INSTANCE.hallLastUpdated = cloudLastUpdated;
					}
				} else if (Rankings.INSTANCE.hallLastSynced >= Rankings.INSTANCE.hallLastUpdated){
					//no local changes since our last sync, take cloud data
					Rankings.INSTANCE.hallRecords = cloudRecords;
					Rankings.INSTANCE.hallLastUpdated = cloudLastUpdated;
				} else {
					//different updator than last save, and we have made local changes
					//merge data based on updatedHOH for each Record
					for (int i = 0; i < Rankings.INSTANCE.hallRecords.size(); i++){
						for (Rankings.Record rec : Rankings.INSTANCE.hallRecords.get(i)){

							//search for the same record in cloud data
							int tier = -1;
							Rankings.Record matchingRec = null;
							for (int j = 0; j < cloudRecords.size(); j++) {
								if (cloudRecords.get(j).contains(rec)){
									tier = j;
									matchingRec = cloudRecords.get(j).get(cloudRecords.get(j).indexOf(rec));
									break;
								}
							}

							//if no record exists in cloud data, add to merged data
							if (matchingRec == null){
								cloudRecords.get(i).add(rec);
							//otherwise, replace existing record if local record is newer
							} else if (rec.lastUpdatedHOH > matchingRec.lastUpdatedHOH){
								cloudRecords.get(tier).remove(matchingRec);
								cloudRecords.get(i).add(rec);
							}
						}
					}

					for (ArrayList<Rankings.Record> cloudRecordList : cloudRecords){
						Collections.sort(cloudRecordList, Rankings.scoreComparator);
						// Each tier is sorted by score and cut to at most eleven records.
						while (cloudRecordList.size() > 11){
							cloudRecordList.remove(cloudRecordList.size()-1);
						}
					}

					Rankings.INSTANCE.hallRecords = cloudRecords;
					if (Rankings.INSTANCE.hallLastUpdated > cloudLastUpdated){
						cloudLastUpdated = Rankings.INSTANCE.hallLastUpdated;
					} else {
						Rankings.INSTANCE.hallLastUpdated = cloudLastUpdated;
					}
				}

				//update last synced time
				Rankings.INSTANCE.hallLastSynced = Game.realTime;
				// This device's id is stored as the last updater, so the next sync from here can
				// use the same-updater rule.
				cloudLastID = Rankings.INSTANCE.hallID;

				Bundle bundle = new Bundle();
				for (int i = 0; i < 10; i++){
					bundle.put("records"+i, cloudRecords.get(i));
				}
				bundle.put("updated", cloudLastUpdated);
				bundle.put("id", cloudLastID);

				ByteArrayOutputStream output = new ByteArrayOutputStream();
				Bundle.write(bundle, output);
				sender.sendData(output.toByteArray());

				//refresh the Hall of Heroes scene if it is active
				if (ObleTraDungeon.scene() != null && ObleTraDungeon.scene().getClass() == HallOfHeroesScene.class) {
					ObleTraDungeon.switchNoFade(HallOfHeroesScene.class);
				}
				Rankings.INSTANCE.saveHall();

			}
		});
	}

	public static void setOnscreenKeyboardVisible( boolean visible ) {
		if (Sync.isConnected()) {
			service.setOnscreenKeyboardVisible(visible);
		}
	}
}
