package com.norvirel.Helpers.DynamicMarkers.Models;

import java.util.List;

// The server's dynamic (AIS) markers, grouped by source.
public class DynamicMarkers {
    /**
     * Filled by Gson from the JSON key "sources"; null when the answer lacks it.
     */
    private List<Source> sources;

    public List<Source> getSources() { return sources; }
}
