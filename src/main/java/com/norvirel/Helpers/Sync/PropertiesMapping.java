package com.norvirel.Helpers.Sync;

// The properties of the points of interest (pid is the point's id), shown in [order].
public class PropertiesMapping implements ISyncMapping {

    @Override
    public String getTableName() { return "Properties"; }

    @Override
    public String getUrl() { return "api/sync/{platform}/properties/"; }

    @Override
    public String[][] getMapping() {
        // "order" is an SQL keyword, so queries on that column must quote it. pid holds the id of
        // a row in PointsOfInterests.
        return new String[][] {
                { "id", "INTEGER", "id", "INTEGER" },
                { "pid", "INTEGER", "pid", "INTEGER" },
                { "name", "STRING", "name", "TEXT" },
                { "value", "STRING", "value", "TEXT" },
                { "order", "INTEGER", "order", "INTEGER" },
                { "deleted", "BOOLEAN", "deleted", "INTEGER" }
        };
    }
}
