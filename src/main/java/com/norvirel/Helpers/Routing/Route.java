package com.norvirel.Helpers.Routing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A planned route from the route planner page: the URL of its PDF and its points.
 * JSON keys are lower case ("path", "points", "lat", "lng").
 */
public class Route {
    public String Path;
    public List<Point> Points = new ArrayList<>();

    public static Route Deserialize(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Route route = new Route();
        // isNull is also true for a missing key, so both an absent path and a JSON null give a
        // null Path.
        route.Path = object.isNull("path") ? null : object.getString("path");
        // Missing or non-array points leave the list empty; a point without lat or lng throws
        // JSONException.
        JSONArray points = object.optJSONArray("points");
        if (points != null) {
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                route.Points.add(new Point(point.getDouble("lat"), point.getDouble("lng")));
            }
        }
        return route;
    }

    /**
     * Mirrors Deserialize, so a serialized route reads back with the same path and points.
     */
    public String Serialize() throws JSONException {
        JSONArray points = new JSONArray();
        for (Point point : Points) {
            points.put(new JSONObject().put("lat", point.Lat).put("lng", point.Lng));
        }
        JSONObject object = new JSONObject();
        // JSONObject.NULL writes an explicit null; a plain null would drop the key instead of
        // storing it.
        object.put("path", Path == null ? JSONObject.NULL : Path);
        object.put("points", points);
        return object.toString();
    }
}
