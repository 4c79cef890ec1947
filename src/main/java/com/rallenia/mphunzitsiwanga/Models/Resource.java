package com.rallenia.mphunzitsiwanga.Models;

/**
 * Pricing layers: price, then downloadPrice overriding it when set, then isFree and the tier
 * discount applied in getEffectiveDownloadPrice.
 */
public class Resource {
    private String resourceId;
    private String title;          // The user-given title, e.g., "Chapter 1 Notes"
    private String subject;
    private String schoolLevel;
    private String className;
    private String fileName;       // The original filename, e.g., "biology_notes.pdf"
    private String resourceUrl;
    private String authorId;
    private long uploadTimestamp;
    private boolean forSale;
    private double price;
    private String currency;
    private ResourceType resourceType;
    /**
     * These defaults also apply through the no-arg constructor, so a record without ratings reads
     * as 0.0 over 0.
     */
    private double averageRating = 0.0;
    private int ratingCount = 0;
    
    // Pricing fields
    private double downloadPrice = 0.0;
    private double subscriberDownloadPrice = 0.0;
    private boolean isFree = false;         // Whether resource is free for everyone

    public enum ResourceType {
        DOCUMENT, VIDEO
    }

    public Resource() {
        // Required empty public constructor
    }

    public Resource(String resourceId, String title, String subject, String schoolLevel, String className, String fileName, String resourceUrl, String authorId, boolean forSale, double price, ResourceType resourceType) {
        this.resourceId = resourceId;
        this.title = title;
        this.subject = subject;
        this.schoolLevel = schoolLevel;
        this.className = className;
        this.fileName = fileName; // Store the original filename
        this.resourceUrl = resourceUrl;
        this.authorId = authorId;
        this.uploadTimestamp = System.currentTimeMillis();
        this.forSale = forSale;
        this.price = price;
        // Only this constructor sets currency. After the no-arg constructor it stays null unless
        // the stored data supplies it.
        this.currency = "MWK"; // Default to Malawian Kwacha
        this.resourceType = resourceType;
        this.averageRating = 0.0;
        this.ratingCount = 0;
    }

    // Getters
    public String getResourceId() { return resourceId; }
    public String getTitle() { return title; }
    public String getSubject() { return subject; }
    public String getSchoolLevel() { return schoolLevel; }
    public String getClassName() { return className; }
    public String getFileName() { return fileName; }
    public String getResourceUrl() { return resourceUrl; }
    public String getAuthorId() { return authorId; }
    public long getUploadTimestamp() { return uploadTimestamp; }
    public boolean isForSale() { return forSale; }
    public void setForSale(boolean forSale) { this.forSale = forSale; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }
    public void setResourceId(String resourceId) { this.resourceId = resourceId; }

    public void setTitle(String title) { this.title = title; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    // Getters & Setters
    public String getCurrency() { return currency; }
    public ResourceType getResourceType() { return resourceType; }
    public double getAverageRating() { return averageRating; }
    public void setAverageRating(double averageRating) { this.averageRating = averageRating; }
    public int getRatingCount() { return ratingCount; }
    public void setRatingCount(int ratingCount) { this.ratingCount = ratingCount; }
    
    // Getters and setters for pricing fields
    public double getDownloadPrice() { 
        // Falls back to price when no download price is set
        if (downloadPrice == 0.0 && price > 0.0) {
            return price;
        }
        return downloadPrice; 
    }
    
    public void setDownloadPrice(double downloadPrice) { this.downloadPrice = downloadPrice; }
    
    /**
     * Not consulted by getEffectiveDownloadPrice, which derives subscriber prices from the tier
     * discount instead.
     */
    public double getSubscriberDownloadPrice() { return subscriberDownloadPrice; }
    public void setSubscriberDownloadPrice(double subscriberDownloadPrice) { 
        this.subscriberDownloadPrice = subscriberDownloadPrice; 
    }
    
    public boolean isFree() { return isFree; }
    public void setFree(boolean free) { isFree = free; }
    
    /**
     * Get the applicable download price based on subscription tier
     * @param userTier User's subscription tier: "pro"/"termly"/"termly_subscription" or
     *                 "premium"/"enterprise"/"yearly"/"yearly_subscription"; anything else pays full price
     * @return Applicable download price based on user tier
     */
    public double getEffectiveDownloadPrice(String userTier) {
        // Goes through getDownloadPrice so that the fallback to price applies.
        double regularPrice = getDownloadPrice();
        
        // Free content is free for everyone
        if (isFree || regularPrice == 0.0) {
            return 0.0;
        }
        
        // Null becomes empty, and matching ignores case and surrounding spaces, so " Premium "
        // gets the premium rate. Null or unknown tiers fall through to full price.
        String normalizedTier = userTier == null ? "" : userTier.trim().toLowerCase();
        double tierDiscount = 1.0; // Default: No discount (pay-as-you-go)
        
        // Apply tier discount
        if ("premium".equals(normalizedTier) || "enterprise".equals(normalizedTier) ||
            "yearly".equals(normalizedTier) || "yearly_subscription".equals(normalizedTier)) {
            tierDiscount = 0.5; // 50% discount for premium subscribers
        } else if ("pro".equals(normalizedTier) || "termly".equals(normalizedTier) ||
                   "termly_subscription".equals(normalizedTier)) {
            tierDiscount = 0.8; // 20% discount for pro subscribers
        }
        
        // With a regular price of 1000.0, premium tiers pay 500.0, pro tiers 800.0 and everyone
        // else 1000.0. There is no rounding, so 333.0 × 0.8 gives 266.4.
        return regularPrice * tierDiscount;
    }
}
