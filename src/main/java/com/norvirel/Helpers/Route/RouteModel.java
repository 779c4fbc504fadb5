/*
 * Plain holder of one route log row, with its conversion to the JSON body of the bulk upload.
 */
package com.norvirel.Helpers.Route;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A route log row (see RouteDBHelper).
 */
public class RouteModel {
    public long Id;
    public double Lat;
    public double Lon;
    public double Speed;
    public int Bearing;
    public long Time;
    public String UserId;

    /** The rows as the JSON array api/routelog/bulk takes. */
    public static String ToJson(List<RouteModel> models) throws JSONException {
        // An empty list gives []; org.json throws JSONException for a NaN or infinite double,
        // which fails the whole batch.
        JSONArray array = new JSONArray();
        for (RouteModel model : models) {
            JSONObject row = new JSONObject();
            row.put("id", model.Id);
            row.put("lat", model.Lat);
            row.put("lon", model.Lon);
            row.put("speed", model.Speed);
            row.put("bearing", model.Bearing);
            row.put("time", model.Time);
            // The key is userId here, while the database column is userid.
            row.put("userId", model.UserId);
            array.put(row);
        }
        return array.toString();
    }
}
