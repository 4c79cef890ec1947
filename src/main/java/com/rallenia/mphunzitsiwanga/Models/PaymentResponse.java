/*
 * Reply to a payment request: a success flag, the charge reference and a server message, each tied
 * to its JSON key by SerializedName so that renaming a field keeps the key.
 */
package com.rallenia.mphunzitsiwanga.Models;

import com.google.gson.annotations.SerializedName;

public class PaymentResponse {
    @SerializedName("success")
    private boolean success;

    /**
     * The transaction reference later passed to verify_payment as chargeId.
     */
    @SerializedName("chargeId")
    private String chargeId;

    @SerializedName("message")
    private String message;

    public boolean isSuccess() { return success; }
    public String getChargeId() { return chargeId; }
    public String getMessage() { return message; }
}
