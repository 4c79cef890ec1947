/*
 * Records one user's viewing and purchase state for one resource. incrementViewCount advances the
 * count and also refreshes the last-view time, while the purchase fields change only through their
 * setters. Both constructors start with no views, no purchase and a zero price paid; they differ
 * in the last-view time and in whether the IDs are set.
 */
package com.rallenia.mphunzitsiwanga.Models;

/**
 * Tracks how many times a user has viewed a resource and whether they've paid for full download access.
 */
public class UserResourceAccess {
    private String userId;
    private String resourceId;
    private int viewCount;
    private long lastViewTimestamp;
    /**
     * Independent of purchaseTimestamp and pricePaid; nothing here keeps the three consistent, so
     * set them together.
     */
    private boolean hasPurchasedDownload;
    private long purchaseTimestamp;
    private double pricePaid;
    
    // No-arg constructor required for deserialization
    public UserResourceAccess() {
        // Sets the same values the field defaults would, leaving userId and resourceId null for
        // deserialization to fill.
        this.viewCount = 0;
        this.lastViewTimestamp = 0;
        this.hasPurchasedDownload = false;
        this.purchaseTimestamp = 0;
        this.pricePaid = 0.0;
    }
    
    public UserResourceAccess(String userId, String resourceId) {
        this.userId = userId;
        this.resourceId = resourceId;
        this.viewCount = 0;
        // Starts at the current time even though viewCount is 0, so a fresh record shows a
        // last-view time with no views.
        this.lastViewTimestamp = System.currentTimeMillis();
        this.hasPurchasedDownload = false;
        this.purchaseTimestamp = 0;
        this.pricePaid = 0.0;
    }
    
    // Getters and setters
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public String getResourceId() {
        return resourceId;
    }
    
    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
    
    public int getViewCount() {
        return viewCount;
    }
    
    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }
    
    public long getLastViewTimestamp() {
        return lastViewTimestamp;
    }
    
    public void setLastViewTimestamp(long lastViewTimestamp) {
        this.lastViewTimestamp = lastViewTimestamp;
    }
    
    public boolean isHasPurchasedDownload() {
        return hasPurchasedDownload;
    }
    
    public void setHasPurchasedDownload(boolean hasPurchasedDownload) {
        this.hasPurchasedDownload = hasPurchasedDownload;
    }
    
    public long getPurchaseTimestamp() {
        return purchaseTimestamp;
    }
    
    public void setPurchaseTimestamp(long purchaseTimestamp) {
        this.purchaseTimestamp = purchaseTimestamp;
    }
    
    public double getPricePaid() {
        return pricePaid;
    }
    
    public void setPricePaid(double pricePaid) {
        this.pricePaid = pricePaid;
    }
    
    public void incrementViewCount() {
        // Updates the count and the timestamp together, whereas setViewCount and
        // setLastViewTimestamp do not keep them paired.
        this.viewCount++;
        this.lastViewTimestamp = System.currentTimeMillis();
    }
}
