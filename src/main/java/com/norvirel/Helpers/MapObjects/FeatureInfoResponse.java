package com.norvirel.Helpers.MapObjects;

import java.util.ArrayList;
import java.util.List;

// What the map shows at a spot: the water's name (null when none) and the traffic sign image names.
public class FeatureInfoResponse {
    public String Watername;
    /**
     * Never null on a new response; GetFeatureInfoAtSpot only adds to it.
     */
    public List<String> Signs = new ArrayList<>();
}
