package com.rallenia.mphunzitsiwanga.Models.Curriculum;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class CurriculumResource {
    private int id;
    private String title;
    /**
     * A code such as "past_paper", "textbook" or "video".
     */
    private String type;
    private String level;
    private String subject;
    /**
     * Boxed so a resource without a year reads as null instead of 0.
     */
    private Integer year;

    /**
     * Pricing may also be filled in later from get_price through the setters.
     */
    @SerializedName("price_mwk") private double priceMwk;
    @SerializedName("is_free") private boolean isFree;

    /**
     * Client-side state only; transient keeps it out of the JSON.
     */
    private transient boolean bookmarked;

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getType() { return type; }
    public String getLevel() { return level; }
    public String getSubject() { return subject; }
    public Integer getYear() { return year; }

    public double getPriceMwk() { return priceMwk; }
    public void setPriceMwk(double priceMwk) { this.priceMwk = priceMwk; }
    public boolean isFree() { return isFree; }
    public void setFree(boolean free) { isFree = free; }

    public boolean isBookmarked() { return bookmarked; }
    public void setBookmarked(boolean bookmarked) { this.bookmarked = bookmarked; }

    /**
     * The type code as words with capitals, e.g. "past_paper" gives "Past Paper". A null type
     * gives "".
     */
    public String getTypeLabel() {
        if (type == null) return "";
        StringBuilder label = new StringBuilder();
        for (String word : type.split("_")) {
            if (word.isEmpty()) continue;
            if (label.length() > 0) label.append(' ');
            label.append(word.substring(0, 1).toUpperCase(Locale.US)).append(word.substring(1));
        }
        return label.toString();
    }

    /**
     * "Free" for a free resource, else the price in whole kwacha, e.g. 1500.0 gives "MWK 1,500".
     */
    public String getPriceLabel() {
        return isFree ? "Free" : String.format(Locale.US, "MWK %,.0f", priceMwk);
    }
}
