package com.norvirel.Helpers.Sync;

// The point-of-interest icons: name and PNG bytes (base64 in the JSON).
public class IconsMapping implements ISyncMapping {

    @Override
    public String getTableName() { return "Icons"; }

    @Override
    public String getUrl() { return "api/sync/{platform}/icons/"; }

    @Override
    public String[][] getMapping() {
        // This table has no id or deleted column, unlike the other mappings.
        return new String[][] {
                { "name", "STRING", "name", "TEXT" },
                { "blob", "STRING", "blob", "BLOB" }
        };
    }
}
