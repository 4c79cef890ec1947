/*
 * Firestore document model for a user's saved scheme of work for a subject, form and term, holding
 * its list of weeks.
 */
package com.rallenia.mphunzitsiwanga.Models;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;
import java.util.List;

public class UserScheme {
    private String id;
    private String userId;
    private String subject;
    private String form;
    private int term;
    private List<SchemeWeek> weeks;

    /**
     * When this is null on write, Firestore fills in the server's time; it is read back as a Date.
     */
    @ServerTimestamp
    private Date createdAt;

    // Required empty public constructor for Firestore
    public UserScheme() {}

    // Getters
    public String getId() { return id; }
    public String getUserId() { return userId; }
    public String getSubject() { return subject; }
    public String getForm() { return form; }
    public int getTerm() { return term; }
    public List<SchemeWeek> getWeeks() { return weeks; }
    public Date getCreatedAt() { return createdAt; }

    // Setter for the ID
    public void setId(String id) {
        this.id = id;
    }
}
