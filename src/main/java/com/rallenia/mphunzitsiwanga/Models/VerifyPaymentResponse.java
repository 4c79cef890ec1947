/*
 * Gson-parsed payment verification reply with a success flag and a status that may sit at the top
 * level, inside a nested data object, or both.
 */
package com.rallenia.mphunzitsiwanga.Models;

import com.google.gson.annotations.SerializedName;

public class VerifyPaymentResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("status")
    private String status; // Top-level status

    @SerializedName("data")
    private VerifyData data;

    public boolean isSuccess() { return success; }
    public String getStatus() { return status; }
    public VerifyData getData() { return data; }

    // Prefers the nested status when present, else the top-level one
    public String getEffectiveStatus() {
        // Example: with an empty nested status and top-level "PENDING", the result is "PENDING"; a
        // nested "SUCCESS" wins over any top-level value; null data also falls back.
        if (data != null && data.getStatus() != null && !data.getStatus().isEmpty()) {
            return data.getStatus();
        }
        return status;
    }

    public static class VerifyData {
        @SerializedName("status")
        private String status;
        public String getStatus() { return status; }
    }
}
