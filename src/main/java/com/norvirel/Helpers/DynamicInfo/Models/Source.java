package com.norvirel.Helpers.DynamicInfo.Models;

import java.util.List;

// An information source: its title, link, disclaimer and records.
public class Source {
    private String title;
    private String hyperlink;
    /**
     * Stays empty when the JSON has no disclaimer; an explicit JSON null still sets null.
     */
    private String disclaimer = "";
    private List<Record> records;

    public String getTitle() { return title; }

    public String getHyperlink() { return hyperlink; }

    public String getDisclaimer() { return disclaimer; }

    public List<Record> getRecords() { return records; }
}
