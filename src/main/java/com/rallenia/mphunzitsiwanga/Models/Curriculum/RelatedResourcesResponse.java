/*
 * Gson target pairing a success flag with a list of ApiResourceItem entries; if data is absent
 * from the JSON, getData returns null rather than an empty list.
 */
package com.rallenia.mphunzitsiwanga.Models.Curriculum;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model for the Malawi curriculum related resources response.
 */
public class RelatedResourcesResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private List<ApiResourceItem> data;

    public boolean isSuccess() { return success; }
    public List<ApiResourceItem> getData() { return data; }
}
