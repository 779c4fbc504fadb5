package com.norvirel.Helpers.DynamicInfo.Models;

// One line of information: its text, the name below it and an optional link.
public class Record {
    /**
     * Field names are the server's JSON keys; Gson fills them.
     */
    private String text;
    private String name;
    private String hyperlink;

    public String getText() { return text; }

    public String getName() { return name; }

    public String getHyperlink() { return hyperlink; }
}
