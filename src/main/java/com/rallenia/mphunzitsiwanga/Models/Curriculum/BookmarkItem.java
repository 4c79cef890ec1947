/*
 * One bookmarked resource as the server lists it: its resource id plus title, level and subject
 * for display, read-only since deserialization is the only way the fields get set.
 */
package com.rallenia.mphunzitsiwanga.Models.Curriculum;

import com.google.gson.annotations.SerializedName;

public class BookmarkItem {
    /**
     * snake_case, like the resource_id key that BookmarkRequest sends.
     */
    @SerializedName("resource_id") private int resourceId;
    private String title;
    private String level;
    private String subject;

    public int getResourceId() { return resourceId; }
    public String getTitle() { return title; }
    public String getLevel() { return level; }
    public String getSubject() { return subject; }
}
