/*
 * Carries a Gson-parsed reply to a download token request, with the JSON's snake_case keys mapped
 * by SerializedName. Callers check isSuccess, then read the token, URL and access level, or else
 * the error and code.
 */
package com.rallenia.mphunzitsiwanga.Models.Curriculum;

import com.google.gson.annotations.SerializedName;

public class DownloadTokenResponse {
    private boolean success;
    private String token;

    @SerializedName("download_url")
    private String downloadUrl;

    @SerializedName("access_level")
    private String accessLevel;

    @SerializedName("pages_allowed")
    private Integer pagesAllowed;

    @SerializedName("expires_in_seconds")
    private int expiresInSeconds;

    @SerializedName("price_mwk")
    private Double priceMwk;

    // Error fields
    @SerializedName("error")
    private String error;
    @SerializedName("code")
    private String code;

    /**
     * A missing success key leaves this primitive at false, so a reply without the key reads as a
     * failure.
     */
    public boolean isSuccess() { return success; }
    public String getToken() { return token; }
    public String getDownloadUrl() { return downloadUrl; }
    /**
     * "preview" or "full" as sent with the token; null when the key is absent.
     */
    public String getAccessLevel() { return accessLevel; }
    public String getError() { return error; }
    public String getCode() { return code; }

    /**
     * Boxed, so it is null when the price key is absent rather than zero.
     */
    public Double getPriceMwk() {
        return priceMwk;
    }
}
