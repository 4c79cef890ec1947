/*
 * Request body for adding a bookmark; Gson writes the resource id under the snake_case key
 * resource_id.
 */
package com.rallenia.mphunzitsiwanga.Models.Curriculum;

import com.google.gson.annotations.SerializedName;

public class BookmarkRequest {
    @SerializedName("resource_id") private final int resourceId;
    public BookmarkRequest(int resourceId) { this.resourceId = resourceId; }
    public int getResourceId() { return resourceId; }
}
