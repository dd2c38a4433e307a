/*
 * Hands out one shared Steam-backed sync service and reports sync as unsupported in debug builds.
 */
package com.obletra.shatteredpixeldungeon.services.sync;

import com.watabou.utils.DeviceCompat;

public class SyncImpl {

	private static SteamSync steam = new SteamSync();

	public static SyncService getSyncService(){
		return steam;
	}

	public static boolean supportsSync(){
		return !DeviceCompat.isDebug();
	}

}
