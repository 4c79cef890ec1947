/*
 * A dashboard event as deserialized from JSON: id, title, description, a start and end date, level
 * and type, each exposed only through a getter.
 */
package com.rallenia.mphunzitsiwanga.Models;

import com.google.gson.annotations.SerializedName;

/**
 * Dates stay as the raw strings received ("yyyy-MM-dd" or ISO-8601 with milliseconds); callers
 * parse them.
 */
public class DashboardEvent {
    private int id;
    private String title;
    private String description;

    /**
     * SerializedName maps the snake_case keys start_date and end_date onto these fields and takes
     * precedence over any Gson naming policy.
     */
    @SerializedName("start_date")
    private String startDate;

    @SerializedName("end_date")
    private String endDate;

    private String level;
    private String type;

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getStartDate() { return startDate; }
    public String getEndDate() { return endDate; }
    public String getLevel() { return level; }
    public String getType() { return type; }
}
