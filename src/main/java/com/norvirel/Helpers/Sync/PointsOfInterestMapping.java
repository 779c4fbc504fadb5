/*
 * Maps the points-of-interest table for SyncManager. Each row pairs a JSON field and its type with
 * a SQLite column and its type.
 */
package com.norvirel.Helpers.Sync;

// The points of interest: position, valid from/until (epoch seconds) and the icon's name.
public class PointsOfInterestMapping implements ISyncMapping {

    @Override
    public String getTableName() { return "PointsOfInterests"; }

    @Override
    public String getUrl() { return "api/sync/{platform}/pointsofinterest/"; }

    @Override
    public String[][] getMapping() {
        // SQLite has no boolean column type, so the JSON boolean deleted is stored as INTEGER.
        return new String[][] {
                { "id", "INTEGER", "id", "INTEGER" },
                { "lat", "DOUBLE", "lat", "REAL" },
                { "lon", "DOUBLE", "lon", "REAL" },
                { "from", "INTEGER", "from", "INTEGER" },
                { "until", "INTEGER", "until", "INTEGER" },
                { "deleted", "BOOLEAN", "deleted", "INTEGER" },
                { "icon", "STRING", "icon", "TEXT" }
        };
    }
}
