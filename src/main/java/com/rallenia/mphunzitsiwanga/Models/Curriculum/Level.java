package com.rallenia.mphunzitsiwanga.Models.Curriculum;

public class Level {
    /**
     * Sent back as the level filter of later queries, e.g. "MSCE".
     */
    private String name;

    public String getName() { return name; }
}
