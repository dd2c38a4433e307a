/*
 * Connects to the Steam client through steamworks4j to unlock achievements and show a gamepad
 * text-input overlay. The first connect loads the native libraries, initialises SteamAPI, and
 * creates SteamUtils and SteamUserStats. It also starts a self-reposting runnable that pumps Steam
 * callbacks; later connects only check whether Steam is running. unlockAchievements and
 * setOnscreenKeyboardVisible use stats and utils directly, so they depend on a successful first
 * connect. Data syncing does nothing except for badges, which receive an empty payload.
 */
package com.obletra.shatteredpixeldungeon.services.sync;

import com.badlogic.gdx.Gdx;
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

    SteamUserStats stats = null;
    SteamUtils utils = null;
	/**
	 * Set before loading, so the library load and init run at most once, even when they fail.
	 */
	private boolean loadAttempted = false;

    @Override
    public void connect(ConnectionStyle style, ConnectionResultCallback callback) {

		if (!loadAttempted){
			loadAttempted = true;
			try {
				// On Windows the two native libraries are loaded by libGDX's SharedLibraryLoader,
				// and SteamAPI is told to skip its own loading. Elsewhere, SteamAPI loads them
				// itself.
				if (SharedLibraryLoader.isWindows) {
					new SharedLibraryLoader().load("steam_api");
					new SharedLibraryLoader().load("steamworks4j");
					SteamAPI.skipLoadLibraries();
				} else {
					SteamAPI.loadLibraries();
				}

			// If init returns false or an exception is caught, the callback is not called on this
			// first attempt, and stats and utils stay null.
			if (SteamAPI.init()) {
				//Init utils
				utils = new SteamUtils(new SteamUtilsCallback() {
					@Override
					public void onSteamShutdown() {

					}
				});
				utils.setOverlayNotificationPosition(SteamUtils.NotificationPosition.TopLeft);

				//Init stats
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
				// Stats are requested at once; the matching received-stats callback above is
				// empty.
				stats.requestCurrentStats();

				//schedule a recurring immediate task to run callbacks
				new Runnable() {
					@Override
					public void run() {
						SteamAPI.runCallbacks();
						Gdx.app.postRunnable(this);
					}
				}.run();

				callback.onSuccess();
			} else {
				Game.reportException(new Exception("SteamAPI.init Failed!"));
			}

			} catch (SteamException | SharedLibraryLoadRuntimeException e){
				Game.reportException(e);
			}
		} else {
			// Later connects report success only while Steam is still running.
			if (SteamAPI.isSteamRunning()){
				callback.onSuccess();
			} else {
				callback.onFail();
			}
		}
	}

    @Override
    public void disconnect() {
        //no need to disconnect from steam at any point
    }

    @Override
    public boolean isConnected() {
        // stats is set only after a successful init, so this stays false after a failed first
        // connect.
        return loadAttempted && stats != null && SteamAPI.isSteamRunning();
    }

    @Override
    public boolean alwaysConnected() {
        return true;
    }

    @Override
    public void unlockAchievements(String... badgeNames) {
        // Each name is set first, and all of them are stored with a single storeStats call.
        for (String badge : badgeNames){
            stats.setAchievement(badge);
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
    public void syncBadges(ReceiveDataCallback receiver) {
        //do nothing, as badges are synced when unlocked instead
        //we still pass a callback that doesn't return anything however, for consistency
        receiver.receiveData(new byte[0], new SendDataCallback() {
            @Override
            public void sendData(byte[] data) {
                //do nothing.
            }
        });
    }

    @Override
    public void syncJournal(ReceiveDataCallback receiver) {

    }

    @Override
    public void syncRankings(ReceiveDataCallback receiver) {

    }

    @Override
    public void syncHallOfHeroes(ReceiveDataCallback receiver) {

    }

	@Override
	public void setOnscreenKeyboardVisible(boolean visible) {
		if (visible) {
			// The input area spans the full width and the top half of the screen: from 0,0,
			// Game.width wide and Game.height/2 tall.
			utils.showFloatingGamepadTextInput(SteamUtils.FloatingGamepadTextInputMode.ModeMultipleLines, 0, 0, Game.width, Game.height / 2);
		} else {
			utils.dismissFloatingGamepadTextInput();
		}
	}
}
