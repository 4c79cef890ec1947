/*
 * Request body that carries a Firebase Cloud Messaging token, fixed at construction and sent under
 * the JSON key fcmToken.
 */
package com.rallenia.mphunzitsiwanga.Models;

import com.google.gson.annotations.SerializedName;

public class FcmTokenRequest {
    @SerializedName("fcmToken")
    private final String fcmToken;

    public FcmTokenRequest(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
