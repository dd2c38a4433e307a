/*
 * Abstract contract for an online sync and achievement service. It covers connecting with a style
 * and a result callback, unlocking achievements and an optional achievement view. Saved data is
 * exchanged through paired receive and send callbacks, and the service can toggle an onscreen
 * keyboard.
 */
package com.obletra.shatteredpixeldungeon.services.sync;

public abstract class SyncService {

    /**
     * Passed to connect to pick silent or sign-in connection; SteamSync ignores it.
     */
    public enum ConnectionStyle {
        SILENT,
        SIGNIN
    }

    public abstract static class ConnectionResultCallback {
        public abstract void onSuccess();
        public abstract void onFail();
    }

    public abstract void connect(ConnectionStyle style, ConnectionResultCallback callback);

    public abstract void disconnect();

    public abstract boolean isConnected();

    //returns true if the service is ALWAYS connected, without user interaction
    public abstract boolean alwaysConnected();

    public abstract void unlockAchievements( String... badgeNames );

    public abstract boolean supportsAchievementView();

    public abstract void showAchievementView();

    public abstract static class SendDataCallback{
        public abstract void sendData( byte[] data );
    }

    /**
     * Receives the service's current data together with a SendDataCallback, through which data can
     * be handed back to the service.
     */
    public abstract static class ReceiveDataCallback {
        public abstract void receiveData(byte[] data, SendDataCallback callback);
    }

    public abstract void syncBadges( ReceiveDataCallback receiver );

    public abstract void syncJournal( ReceiveDataCallback receiver );

    public abstract void syncRankings( ReceiveDataCallback receiver );

    public abstract void syncHallOfHeroes( ReceiveDataCallback receiver );

	public abstract void setOnscreenKeyboardVisible(boolean visible);

}
