package com.rallenia.mphunzitsiwanga.Models.Curriculum;

public class Subject {
    /**
     * Sent back as the subject filter of later queries, e.g. "Biology".
     */
    private String name;

    public String getName() { return name; }
}
