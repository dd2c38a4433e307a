/*
 * Connects the game's sync service to Steam. The first connect call loads the native libraries,
 * starts the Steam API, creates the utility and user-stats wrappers and starts a per-frame
 * callback pump. Later calls only check whether Steam is running. Achievements are set one by one,
 * then stored together. The stats and utils fields are filled only by a successful first connect.
 * Badge sync hands back an empty byte array and ignores data sent back, and journal, rankings and
 * hall-of-heroes sync do nothing.
 */
package com.obletra.shatteredpixeldungeon.services.sync;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Os;
import com.badlogic.gdx.utils.SharedLibraryLoadRuntimeException;
import com.badlogic.gdx.utils.SharedLibraryLoader;
import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamLeaderboardEntriesHandle;
import com.codedisaster.steamworks.SteamLeaderboardHandle;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUserStats;
import com.codedisaster.steamworks.SteamUserStatsCallback;
import com.codedisaster.steamworks.SteamUtils;
import com.codedisaster.steamworks.SteamUtilsCallback;
import com.watabou.noosa.Game;

public class SteamSync extends SyncService {

	/**
	 * Assigned only after SteamAPI.init succeeds in the first connect call and stays null
	 * otherwise, which isConnected checks.
	 */
	SteamUserStats stats = null;
	SteamUtils utils = null;

	/**
	 * Set before the try block, so one attempt is made whatever its outcome, and every later
	 * connect call takes the running check instead.
	 */
	private boolean loadAttempted = false;

	@Override
	public void connect(ConnectionStyle style, final ConnectionResultCallback callback) {
		if (!loadAttempted){
			loadAttempted = true;
			try {
				if (SharedLibraryLoader.os == Os.Windows) {
					//on windows, steam_api and steamworks4j are loaded directly
					new SharedLibraryLoader().load("steam_api");
					new SharedLibraryLoader().load("steamworks4j");
					// Tells steamworks4j not to load its native libraries itself, since both were
					// loaded just above.
					SteamAPI.skipLoadLibraries();
				} else {
					SteamAPI.loadLibraries();
				}

				if (SteamAPI.init()) {

					utils = new SteamUtils(new SteamUtilsCallback() {
						@Override
						public void onSteamShutdown() {
						}
					});
					utils.setOverlayNotificationPosition(SteamUtils.NotificationPosition.TopLeft);

					stats = new SteamUserStats(new SteamUserStatsCallback() {
						@Override
						public void onUserStatsReceived(long gameId, SteamID steamIDUser, SteamResult result) {

						}

						@Override
						public void onUserStatsStored(long gameId, SteamResult result) {

						}

						@Override
						public void onUserStatsUnloaded(SteamID steamIDUser) {

						}

						@Override
						public void onUserAchievementStored(long gameId, boolean isGroupAchievement, String achievementName, int curProgress, int maxProgress) {

						}

						@Override
						public void onLeaderboardFindResult(SteamLeaderboardHandle leaderboard, boolean found) {

						}

						@Override
						public void onLeaderboardScoresDownloaded(SteamLeaderboardHandle leaderboard, SteamLeaderboardEntriesHandle entries, int numEntries) {

						}

						@Override
						public void onLeaderboardScoreUploaded(boolean success, SteamLeaderboardHandle leaderboard, int score, boolean scoreChanged, int globalRankNew, int globalRankPrevious) {

						}

						@Override
						public void onNumberOfCurrentPlayersReceived(boolean success, int players) {

						}

						@Override
						public void onGlobalStatsReceived(long gameId, SteamResult result) {

						}
					});
					// Asks Steam for the current user's stats; the reply arrives through the
					// callbacks run by the pump started below.
					stats.requestCurrentStats();

					//runs steam callbacks, then re-posts itself so it runs again on the next frame
					new Runnable() {
						@Override
						public void run() {
							SteamAPI.runCallbacks();
							Gdx.app.postRunnable(this);
						}
					}.run();

					// Reached only after init succeeded and the pump has run once synchronously
					// and queued its next run.
					callback.onSuccess();

				} else {
					Game.reportException(new Exception("SteamAPI.init Failed!"));
				}
			} catch( SteamException | SharedLibraryLoadRuntimeException e ) {
				Game.reportException(e);
			}
		} else {
			// On repeat calls the result depends only on whether Steam is running, not on how the
			// first attempt went.
			if (SteamAPI.isSteamRunning()){
				callback.onSuccess();
			} else {
				callback.onFail();
			}
		}
	}

	@Override
	public void disconnect() {

	}

	//connected once loading was attempted, stats exist and steam is running
	public boolean isConnected(){
		return loadAttempted && stats != null && SteamAPI.isSteamRunning();
	}

	@Override
	public boolean alwaysConnected() {
		return true;
	}

	@Override
	public void unlockAchievements(String... badgeNames) {
		// Each name is only set locally here; the single storeStats call after the loop sends them
		// all to Steam, and it still runs when no names are given.
		for (String badgeName : badgeNames){
			stats.setAchievement(badgeName);
		}
		stats.storeStats();
	}

	@Override
	public boolean supportsAchievementView() {
		return false;
	}

	@Override
	public void showAchievementView() {

	}

	@Override
	public void syncBadges(final ReceiveDataCallback receiver) {
		// The receiver gets an empty array and a sender that drops whatever it is given, so no
		// badge data moves through Steam.
		receiver.receiveData(new byte[0], new SendDataCallback() {
			@Override
			public void sendData(byte[] data) {
				//do nothing
			}
		});
	}

	@Override
	public void syncJournal(ReceiveDataCallback receiver) {
		//do nothing
	}

	@Override
	public void syncRankings(ReceiveDataCallback receiver) {
		//do nothing
	}

	@Override
	public void syncHallOfHeroes(ReceiveDataCallback receiver) {
		//do nothing
	}

	@Override
	public void setOnscreenKeyboardVisible(boolean visible) {
		if (visible){
			// Places Steam's floating text input over the top half of the screen: origin 0,0, full
			// game width and half the height, e.g. 1920 by 540 for a 1920 by 1080 window.
			utils.showFloatingGamepadTextInput(SteamUtils.FloatingGamepadTextInputMode.ModeMultipleLines, 0, 0, Game.width, Game.height / 2);
		} else{
			utils.dismissFloatingGamepadTextInput();
		}
	}
}
