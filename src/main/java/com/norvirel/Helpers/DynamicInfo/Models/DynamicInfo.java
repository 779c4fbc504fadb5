package com.norvirel.Helpers.DynamicInfo.Models;

import java.util.List;

// The server's live information about a map object, grouped by source.
public class DynamicInfo {
    /**
     * Filled by Gson from the JSON key "sources"; null when the answer lacks it.
     */
    private List<Source> sources;

    public List<Source> getSources() { return sources; }
}
