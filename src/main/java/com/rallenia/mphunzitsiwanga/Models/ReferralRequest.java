/*
 * Wraps a referrer ID sent under the JSON key referrerId; final, so it is fixed once constructed.
 */
package com.rallenia.mphunzitsiwanga.Models;

import com.google.gson.annotations.SerializedName;

public class ReferralRequest {
    @SerializedName("referrerId")
    private final String referrerId;

    public ReferralRequest(String referrerId) {
        this.referrerId = referrerId;
    }

    public String getReferrerId() {
        return referrerId;
    }
}
