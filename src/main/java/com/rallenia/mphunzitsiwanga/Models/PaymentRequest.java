/*
 * Gathers a payment request for Gson serialization under the key names given in SerializedName.
 * Every value but the Firebase UID comes through the constructor; the UID is only sent if its
 * setter is called first.
 */
package com.rallenia.mphunzitsiwanga.Models;

import com.google.gson.annotations.SerializedName;

public class PaymentRequest {
    @SerializedName("type")
    private String type;
    @SerializedName("mobile")
    private String mobile;
    @SerializedName("operator")
    private String operator;
    @SerializedName("email")
    private String email;
    @SerializedName("tier")
    private String tier;
    @SerializedName("developerId")
    private String developerId;
    /**
     * Boxed, like amount, so it can be left null; with Gson's default settings, null fields are
     * left out of the JSON.
     */
    @SerializedName("resourceId")
    private Integer resourceId;
    @SerializedName("planId")
    private String planId;
    @SerializedName("amount")
    private Double amount;

    @SerializedName("developerFirebaseUid")
    private String developerFirebaseUid;

    public PaymentRequest(String type, String mobile, String operator, String email, String tier, String developerId, Integer resourceId, String planId, Double amount) {
        this.type = type;
        this.mobile = mobile;
        this.operator = operator;
        this.email = email;
        this.tier = tier;
        this.developerId = developerId;
        this.resourceId = resourceId;
        this.planId = planId;
        this.amount = amount;
    }

    /**
     * Not part of the constructor; call this before serializing, or the field stays null.
     */
    public void setDeveloperFirebaseUid(String developerFirebaseUid) {
        this.developerFirebaseUid = developerFirebaseUid;
    }
}
