/*
 * Gson target for the price lookup of one resource: a success flag wraps a PricingData holding the
 * id, the price in MWK and whether it is free. Fields absent from the JSON keep Java defaults, so
 * a missing price reads as 0.0 and a missing is_free as false.
 */
package com.rallenia.mphunzitsiwanga.Models.Curriculum;

import com.google.gson.annotations.SerializedName;

public class PricingResponse {
    private boolean success;
    private PricingData data;

    public boolean isSuccess() { return success; }
    public PricingData getData() { return data; }

    public static class PricingData {
        @SerializedName("resource_id") private int resourceId;
        @SerializedName("price_mwk") private double priceMwk;
        @SerializedName("is_free") private boolean isFree;

        public int getResourceId() { return resourceId; }
        public double getPriceMwk() { return priceMwk; }
        public boolean isFree() { return isFree; }
    }
}
