package com.norvirel.Helpers.MapObjects.Model;

// One name/value line of a section.
public class Field {
    /**
     * Public fields under the exact names Gson reads from the JSON.
     */
    public String Name;
    public String Value;
}
