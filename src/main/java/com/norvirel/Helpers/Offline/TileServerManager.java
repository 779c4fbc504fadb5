package com.norvirel.Helpers.Offline;

// Holds the one local tile server of the app.
public enum TileServerManager {
    INSTANCE;

    /**
     * Created here but not started; StartIfNotRunning starts it.
     */
    public final TileServer TileServer = new TileServer();
}
