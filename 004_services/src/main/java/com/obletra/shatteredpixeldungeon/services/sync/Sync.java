/*
 * Keeps the player's badges, journal discoveries, rankings and Hall of Heroes records in step with
 * a pluggable cloud service, and does nothing beyond local loading when no service is installed.
 * Each sync method first loads the local data. If not connected, it tries a silent connect when
 * the saved setting allows it and returns, because a successful connect runs the syncs again. When
 * connected, the service hands cloud bytes to a callback, which merges them with the local state,
 * saves locally where needed and, when the two sides differ, writes a Bundle back through the
 * sender.
 */
package com.obletra.shatteredpixeldungeon.services.sync;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Rankings;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.journal.Document;
import com.obletra.shatteredpixeldungeon.journal.Journal;
import com.obletra.shatteredpixeldungeon.scenes.BadgesScene;
import com.obletra.shatteredpixeldungeon.scenes.HallOfHeroesScene;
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
import java.util.List;

public class Sync {

	/**
	 * A null service means sync is unsupported; every public entry point checks this before
	 * touching it.
	 */
	public static SyncService service = null;

	public static boolean supportsSync(){
		return service != null;
	}

	public static void connectSilentOnly(){
		connect(SyncService.ConnectionStyle.SILENT);
	}

	public static void connectSignInOnly(){
		connect( SyncService.ConnectionStyle.PROMPT_SIGNIN);
	}

	public static void connect(){
		connect( SyncService.ConnectionStyle.PROMPT_ALL);
	}

	/**
	 * Returns early when already connected, so the sync calls in onSuccess run only on a new
	 * connection. With PROMPT_ALL the scene is reset on both success and failure, so the screen
	 * reflects the outcome.
	 */
	private static void connect( final SyncService.ConnectionStyle style){
		if (!supportsSync() || isConnected()) return;

		service.connect(style, new SyncService.ConnectionResultCallback() {
			@Override
			public void onSuccess() {
				// Remembers that the player has connected, so later sync calls with no connection
				// try a silent reconnect instead of giving up.
				SPDSettings.googlePlayGames(true);

				syncBadges();
				syncJournal();
				syncRankings();
				// Hall of Heroes data is synced only when payment tier 2 reports PURCHASED.
				if (Payment.isTierUnlocked(2)){
					syncHallOfHeroes();
				}

				if (style == SyncService.ConnectionStyle.PROMPT_ALL){
					//force scene to reload, for displaying new progress data
					ObleTraDungeon.seamlessResetScene();
				}
			}

			@Override
			public void onFail() {
				//force scene to reload, for displaying new progress data
				if (style == SyncService.ConnectionStyle.PROMPT_ALL){
					ObleTraDungeon.seamlessResetScene();
				}
			}
		});
	}

	public static void handleConnectionResult( int resultCode, Object data ){
		if (!supportsSync()) return;

		service.handleConnectionResult(resultCode, data);
	}

	public static void disconnect(){
		if (!supportsSync()) return;

		// The setting is cleared before disconnecting so that later sync calls no longer attempt a
		// silent reconnect.
		SPDSettings.googlePlayGames(false);
		service.disconnect();
	}

	public static boolean isConnected(){
		return supportsSync() && service.isConnected();
	}

	public static boolean alwaysConnected(){
		return supportsSync() && service.alwaysConnected();
	}

	public static void syncBadges(){
		// Local badges are loaded even when sync is unsupported, so this call also refreshes the
		// local state.
		Badges.loadGlobal();

		if (!supportsSync()) return;

		if (!isConnected()){
			if (SPDSettings.googlePlayGames()){
				connectSilentOnly();
			}
			return;
		}

		service.syncBadges(new SyncService.ReceiveDataCallback() {
			@Override
			public void receiveData(byte[] inData, SyncService.SendDataCallback sender) {

				boolean changes = false;
				HashSet<Badges.Badge> cloudBadges;
				int cloudVersionCode = 0;
				Bundle cloudData = null;
				// Empty data means the cloud holds nothing yet. A parse failure is reported and
				// treated the same way, with the cloud version left at 0 unless it was already
				// read.
				try {

					if (inData.length > 0){

						cloudData = Bundle.read(new ByteArrayInputStream(inData));

						cloudBadges = Badges.restore(cloudData);
						cloudVersionCode = cloudData.getInt("version");

					} else {
						cloudBadges = new HashSet<>();
					}


				} catch (Exception e) {
					ObleTraDungeon.reportException(e);
					cloudBadges = new HashSet<>();
				}

				// look through cloud save for new badges
				for (Badges.Badge badge : cloudBadges){
					if (!Badges.isUnlocked(badge)){
						changes = true;
						Badges.addGlobal(badge);
					}
				}

				if (changes){
					Badges.saveGlobal();

					//reload the badges scene
					if (Game.scene() instanceof BadgesScene){
						ObleTraDungeon.switchNoFade(BadgesScene.class);
					}
				}

				// Every cloud badge is reported to the service as an achievement, whether or not
				// it was new locally.
				for (Badges.Badge b : cloudBadges){
					service.unlockAchievement(b.toString());
				}

				// look through local save for newly unlocked badges that aren't synced yet
				for (Badges.Badge badge : Badges.allUnlocked()){
					if (ObleTraDungeon.versionCode > cloudVersionCode
							|| !cloudBadges.contains(badge)){

						Bundle localData = new Bundle();
						Badges.store( localData, Badges.allUnlocked() );
						localData.put( "version", ObleTraDungeon.versionCode );

						// When the cloud was written by a newer version, its version number is
						// kept and its badge names are unioned in, so names this build may not
						// restore are not dropped. For example, with local 500 and cloud 600, the
						// stored version stays 600 and the list holds the local names plus any
						// cloud-only names.
						if (ObleTraDungeon.versionCode < cloudVersionCode){
							localData.put( "version", cloudVersionCode);

							List<String> newBadges = new ArrayList<>(Arrays.asList(localData.getStringArray("badges")));
							for (String c : cloudData.getStringArray("badges")){
								if (!newBadges.contains(c)){
									newBadges.add(c);
								}
							}
							localData.put("badges", newBadges.toArray(new String[0]));
						}

						for (Badges.Badge b : Badges.allUnlocked()){
							service.unlockAchievement(b.toString());
						}

						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						Bundle.write(localData, outStream);
						sender.sendData(outStream.toByteArray());

					}
				}
			}
		});
	}

	public static void syncJournal(){
		// Journal sync follows the same connect-or-return pattern as badges, but parse failures
		// here are swallowed without being reported.
		Journal.loadGlobal();

		if (!supportsSync()) return;

		if (!isConnected()){
			if (SPDSettings.googlePlayGames()){
				connectSilentOnly();
			}
			return;
		}

		service.syncJournal(new SyncService.ReceiveDataCallback() {
			@Override
			public void receiveData(byte[] inData, SyncService.SendDataCallback sender) {

				HashSet<String> cloudDocs;
				HashSet<Class> cloudItems;
				int cloudVersionCode = 0;

				Bundle cloudData = null;
				try {

					if (inData.length > 0){
						cloudData = Bundle.read(new ByteArrayInputStream(inData));
						cloudDocs = new HashSet<>(Arrays.asList(cloudData.getStringArray("documents")));
						cloudItems = new HashSet<>(Arrays.asList(cloudData.getClassArray("catalog_items")));
						cloudVersionCode = cloudData.getInt("version");
					} else {
						cloudDocs = new HashSet<>();
						cloudItems = new HashSet<>();
					}
				} catch (Exception e) {
					cloudDocs = new HashSet<>();
					cloudItems = new HashSet<>();
				}

				// findPage is tried on every document for each cloud page name, so the page is
				// marked found in whichever document holds it.
				for (String pageName : cloudDocs){
					//calling this records the page globally
					for (Document doc : Document.values()){
						doc.findPage(pageName);
					}
				}
				for (Class item : cloudItems){
					Catalog.setSeen(item);
				}

				boolean newInfo = false;

				//add in all new discoveries
				//look through all found pages for any not in the file
				for (Document doc : Document.values()){
					for (String page : doc.pageNames()){
						if (doc.isPageFound(page) && !cloudDocs.contains(page)){
							cloudDocs.add(page);
							newInfo = true;
						}
					}
				}

				//look through all seen items for any not in the file
				for (Catalog cat : Catalog.values()){
					for (Class<? extends Item> item : cat.items()){
						if (Catalog.isSeen(item) && !cloudItems.contains(item)){
							cloudItems.add(item);
							newInfo = true;
						}
					}
				}

				// if we are on a newer version, or we found pages/items
				if (ObleTraDungeon.versionCode > cloudVersionCode
						|| newInfo){

					Bundle localData = new Bundle();
					localData.put("documents", cloudDocs.toArray(new String[0]));
					localData.put("catalog_items", cloudItems.toArray(new Class[0]));
					localData.put( "version", ObleTraDungeon.versionCode );

					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					Bundle.write(localData, outStream);
					sender.sendData(outStream.toByteArray());
				}

			}
		});
	}

	public static void syncRankings(){
		Rankings.INSTANCE.load();

		if (!supportsSync()) return;

		if (!isConnected()){
			if (SPDSettings.googlePlayGames()){
				connectSilentOnly();
			}
			return;
		}

		service.syncRankings(new SyncService.ReceiveDataCallback() {
			@Override
			public void receiveData(byte[] inData, SyncService.SendDataCallback sender) {

				ArrayList<Rankings.Record> cloudRecords = new ArrayList<>();
				int cloudTotalNumber = 0;
				int cloudWonNumber = 0;
				try {

					if (inData.length > 0){
						Bundle cloudData = Bundle.read(new ByteArrayInputStream(inData));
						for (Bundlable b : cloudData.getCollection("records")){
							cloudRecords.add((Rankings.Record)b);
						}
						cloudTotalNumber = cloudData.getInt("total");
						cloudWonNumber = cloudData.getInt("won");
					}

				} catch (Exception e) {
					ObleTraDungeon.reportException(e);
					cloudRecords = new ArrayList<>();
				}

				//look through cloud rankings for any records not in the local rankings
				boolean newInfo = false;

				// The merge starts from the local records and adds any cloud record not already
				// present, which depends on Record equality.
				ArrayList<Rankings.Record> mergedRecords = new ArrayList<>(Rankings.INSTANCE.records);
				for (Rankings.Record record : cloudRecords){
					if (!mergedRecords.contains(record)){
						mergedRecords.add(record);
						newInfo = true;
					}
				}

				// After sorting by score, the list is cut while it has 11 or more entries, leaving
				// at most 10. For example, 8 local records plus 5 new cloud ones make 13, trimmed
				// to the top 10.
				Collections.sort(mergedRecords, Rankings.scoreComparator);
				while (mergedRecords.size() >= 11){
					mergedRecords.remove(mergedRecords.size()-1);
				}


				// look through merged rankings for any records not in the cloud
				for (Rankings.Record record : mergedRecords){
					if (!cloudRecords.contains(record)){
						newInfo = true;
						break;
					}
				}

				//increment the total and won numbers by the difference between synced and new values
				int numDiff = Rankings.INSTANCE.totalNumber - Rankings.INSTANCE.syncedTotal;
				int numWon = Rankings.INSTANCE.wonNumber - Rankings.INSTANCE.syncedWon;
				if (numDiff > 0 || numWon > 0){
					newInfo = true;
					cloudTotalNumber += numDiff;
					cloudWonNumber += numWon;
				}
				// or update instead to sync to latest values
				if (cloudTotalNumber < Rankings.INSTANCE.totalNumber || cloudWonNumber < Rankings.INSTANCE.wonNumber){
					newInfo = true;
					cloudTotalNumber = Rankings.INSTANCE.totalNumber;
					cloudWonNumber = Rankings.INSTANCE.wonNumber;
				}
				// or if somehow they're mismatched, just ignore the cloud so things re-align
				if (Rankings.INSTANCE.totalNumber != cloudTotalNumber || Rankings.INSTANCE.wonNumber != cloudWonNumber){
					newInfo = true;
				}

				if (newInfo){
					Bundle localData = new Bundle();
					localData.put("records", mergedRecords);
					localData.put("total", cloudTotalNumber);
					localData.put("won", cloudWonNumber);

					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					Bundle.write(localData, outStream);
					sender.sendData(outStream.toByteArray());

					//reload data
					ArrayList<Rankings.Record> oldRecords = Rankings.INSTANCE.records;
					int lastOldRecord = Rankings.INSTANCE.lastRecord;

					int newLastRecord = -1;
					//re-add the extra non-top-10 record (scores) to correctly find the index of the last record
					if (oldRecords.size() == 11){
						mergedRecords.add(oldRecords.get(10));
					}
					if (lastOldRecord >= 0 && lastOldRecord < oldRecords.size()){
						newLastRecord = mergedRecords.indexOf(oldRecords.get(lastOldRecord));
					}

					// Setting both the synced and current counters to the uploaded values makes
					// the next difference start from zero.
					Rankings.INSTANCE.syncedTotal = Rankings.INSTANCE.totalNumber = cloudTotalNumber;
					Rankings.INSTANCE.syncedWon = Rankings.INSTANCE.wonNumber = cloudWonNumber;

					Rankings.INSTANCE.lastRecord = newLastRecord;
					Rankings.INSTANCE.records = mergedRecords;
					Rankings.INSTANCE.save();

					//reload scene if rankings changed
					for (Rankings.Record r : mergedRecords){
						if (!oldRecords.contains(r)) {
							if (ObleTraDungeon.scene() != null && ObleTraDungeon.scene().getClass() == RankingsScene.class) {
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
		Rankings.INSTANCE.loadHall();

		if (!supportsSync()) return;

		if (!isConnected()){
			if (SPDSettings.googlePlayGames()){
				connectSilentOnly();
			}
			return;
		}

		service.syncHallOfHeroes(new SyncService.ReceiveDataCallback() {
			@Override
			public void receiveData(byte[] inData, SyncService.SendDataCallback sender) {
				// A cloud timestamp of 0 stands for an empty cloud hall. Four pages are
				// pre-created so that pages absent from the data stay as empty lists.
				long cloudHallUpdated = 0;
				String cloudHallID = null;
				ArrayList<ArrayList<Rankings.Record>> cloudHallRecords = new ArrayList<>();
				while (cloudHallRecords.size() < 4){
					cloudHallRecords.add(new ArrayList<Rankings.Record>());
				}
				try {

					if (inData.length > 0){
						Bundle cloudData = Bundle.read(new ByteArrayInputStream(inData));
						int classNumber = 0;
						// Pages are read from consecutive keys records0, records1 and so on,
						// stopping at the first missing key.
						while (cloudData.contains("records" + classNumber)){
							for (Bundlable b : cloudData.getCollection("records" + classNumber)){
								cloudHallRecords.get(classNumber).add((Rankings.Record)b);
							}
							classNumber++;
						}
						cloudHallUpdated = cloudData.getLong("updated");
						cloudHallID = cloudData.getString("id");
					}

				} catch (Exception e) {
					ObleTraDungeon.reportException(e);
				}

				// Equal timestamps are treated as identical data, so only the sync time is stamped
				// and nothing is uploaded; this also covers both sides being empty.
				if (cloudHallUpdated == Rankings.INSTANCE.hallLastUpdated){
					//no need to overwrite, as they are the same data
					Rankings.INSTANCE.hallLastSynced = Game.realTime;
					return;
				}

				// With an empty cloud, the local pages and timestamp become the upload payload.
				if (cloudHallUpdated == 0){
					//no need for any merging, the cloud is empty
					cloudHallRecords = Rankings.INSTANCE.hallRecords;
					cloudHallUpdated = Rankings.INSTANCE.hallLastUpdated;

				} else if (Rankings.INSTANCE.hallLastUpdated == 0){
					//no need for any merging, the local data is empty
					Rankings.INSTANCE.hallRecords = cloudHallRecords;
					Rankings.INSTANCE.hallLastUpdated = cloudHallUpdated;

				} else {

					// With matching IDs, the side with the later timestamp replaces the other
					// wholesale; a tie takes the cloud copy.
					if (Rankings.INSTANCE.hallID.equals(cloudHallID)){
						//if IDs match, update with latest data
						if (Rankings.INSTANCE.hallLastUpdated > cloudHallUpdated){
							cloudHallRecords = Rankings.INSTANCE.hallRecords;
							cloudHallUpdated = Rankings.INSTANCE.hallLastUpdated;

						} else {
							Rankings.INSTANCE.hallRecords = cloudHallRecords;
							Rankings.INSTANCE.hallLastUpdated = cloudHallUpdated;
						}

					} else {
						//IDs do not match

						if (Rankings.INSTANCE.hallLastSynced >= Rankings.INSTANCE.hallLastUpdated){
							//we can just overwrite the local copy
							Rankings.INSTANCE.hallRecords = cloudHallRecords;
							Rankings.INSTANCE.hallLastUpdated = cloudHallUpdated;

						} else {
							//otherwise we need to merge the hall records
							//look through all local records
							for (int i = 0; i < Rankings.INSTANCE.hallRecords.size(); i++){
								for (Rankings.Record localRec : Rankings.INSTANCE.hallRecords.get(i)){
									int cloudLocation = -1;
									Rankings.Record cloudRec = null;
									for (int j = 0; j < cloudHallRecords.size(); j++){
										if (cloudHallRecords.get(j).contains(localRec)){
											cloudLocation = j;
											cloudRec = cloudHallRecords.get(j).get(cloudHallRecords.get(j).indexOf(localRec));
											break;
										}
									}

									if (cloudRec == null){
										//record is not in the cloud, add it to the same page in the cloud as it is locally
										cloudHallRecords.get(i).add(localRec);
									} else if (localRec.lastUpdatedHOH > cloudRec.lastUpdatedHOH){
										//record in cloud is older than the local one, overwrite the record in cloud with local one
										cloudHallRecords.get(cloudLocation).remove(cloudRec);
										cloudHallRecords.get(i).add(localRec);
									}
								}
							}

							// Each page is sorted by score and capped at 11 entries.
							for (ArrayList<Rankings.Record> page : cloudHallRecords){
								Collections.sort(page, Rankings.scoreComparator);
								while (page.size() > 11){
									page.remove(page.size()-1);
								}
							}

							Rankings.INSTANCE.hallRecords = cloudHallRecords;
							// The merged hall carries the later of the two timestamps on both
							// sides.
							if (Rankings.INSTANCE.hallLastUpdated > cloudHallUpdated){
								//keep local lastUpdated
								cloudHallUpdated = Rankings.INSTANCE.hallLastUpdated;
							} else {
								//take cloud lastUpdated
								Rankings.INSTANCE.hallLastUpdated = cloudHallUpdated;
							}

						}

					}

				}

				// Every path that reaches here uploads: the sync time is stamped, the local ID is
				// written, and all four pages are sent with the chosen timestamp.
				Rankings.INSTANCE.hallLastSynced = Game.realTime;
				cloudHallID = Rankings.INSTANCE.hallID;

				Bundle localData = new Bundle();
				for (int i = 0; i < 4; i++){
					localData.put("records" + i, cloudHallRecords.get(i));
				}
				localData.put("updated", cloudHallUpdated);
				localData.put("id", cloudHallID);


				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				Bundle.write(localData, outStream);
				sender.sendData(outStream.toByteArray());

				// If the hall scene is showing it is reloaded, and the merged hall is then saved
				// locally.
				if (ObleTraDungeon.scene() != null && ObleTraDungeon.scene().getClass() == HallOfHeroesScene.class) {
					ObleTraDungeon.switchNoFade(HallOfHeroesScene.class);
				}

				Rankings.INSTANCE.saveHall();
			}
		});
	}

}
