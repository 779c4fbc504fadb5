package com.norvirel.Helpers.MapObjects.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * A map object: a local point of interest or the server's object (Gson reads the server JSON
 * straight into these field names). A new Marker is not a success and is empty.
 */
public class Marker {
    public String Id;
    public double Lat;
    public double Lon;
    public String Type;
    public String Memo;
    public List<Section> Sections = new ArrayList<>();
    /**
     * Spelled as the JSON key; renaming it stops Gson filling it.
     */
    public boolean IsSucces = false;
    /**
     * MapObjectManager asks the server when IsSucces is false or IsEmpty is true.
     */
    public boolean IsEmpty = true;
    public boolean IsPointOfInterest;
    public boolean IsShowDataAction;
    public boolean IsNavigateUrlAction;
    public String NavigateUrlActionUrl;
}
