/*
 * Reports sync as unsupported and supplies no sync service object.
 */
package com.obletra.shatteredpixeldungeon.services.sync;

//stub, no sync service
public class SyncImpl {

	public static boolean supportsSync(){
		return false;
	}

	public static SyncService getSyncService(){
		// Null, matching supportsSync returning false.
		return null;
	}

}
