/*
 * JSON body for requesting a download token, pairing the resource id with a free-text purpose;
 * unlike BookmarkRequest, the id key stays camelCase as resourceId.
 */
package com.rallenia.mphunzitsiwanga.Models.Curriculum;

import com.google.gson.annotations.SerializedName;

public class DownloadRequest {
    @SerializedName("resourceId") private int resourceId;
    @SerializedName("purpose") private String purpose;
    public DownloadRequest(int resourceId, String purpose) { this.resourceId = resourceId; this.purpose = purpose; }
    public int getResourceId() { return resourceId; }
    public String getPurpose() { return purpose; }
}
