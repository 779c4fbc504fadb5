package com.norvirel.Helpers.Sync;

/**
 * Describes one synced table for SyncManager: the table name, the server url (after BaseUrl, with
 * a {platform} placeholder; the last modification date is appended) and one row per column:
 * { json field, json type INTEGER|DOUBLE|STRING|BOOLEAN, column name, SQL type }.
 */
public interface ISyncMapping {
    String getTableName();
    String getUrl();
    /**
     * Each row has four entries in that order; the JSON type decides how the field is read.
     */
    String[][] getMapping();
}
