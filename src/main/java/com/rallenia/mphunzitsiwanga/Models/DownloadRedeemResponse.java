/*
 * Gson-parsed reply to a download redeem call, giving a success flag with either a download URL or
 * an error message.
 */
package com.rallenia.mphunzitsiwanga.Models;

import com.google.gson.annotations.SerializedName;

public class DownloadRedeemResponse {
    private boolean success;

    @SerializedName("download_url")
    private String downloadUrl;

    private String error;

    @SerializedName("attempts_remaining")
    private int attemptsRemaining;

    public boolean isSuccess() {
        return success;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getError() {
        return error;
    }
}
