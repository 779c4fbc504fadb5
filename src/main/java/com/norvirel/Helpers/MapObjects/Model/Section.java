package com.norvirel.Helpers.MapObjects.Model;

import java.util.ArrayList;
import java.util.List;

// A titled group of fields of a map object.
public class Section {
    public String Name;
    public String Description;
    /**
     * Starts empty, but a JSON null replaces it with null.
     */
    public List<Field> Fields = new ArrayList<>();
}
