/*
 * Gson-parsed exam timetable row: id, subject, paper name, and the date, start and end times kept
 * as the strings received.
 */
package com.rallenia.mphunzitsiwanga.Models;

import com.google.gson.annotations.SerializedName;

public class TimetableEntry {
    /**
     * Unannotated, so Gson reads it from the key id; zero when absent.
     */
    private int id;

    @SerializedName("exam_date")
    private String examDate;

    @SerializedName("start_time")
    private String startTime;

    @SerializedName("end_time")
    private String endTime;

    @SerializedName("paper_name")
    private String paperName;

    private String subject;

    // --- Getters ---
    public int getId() { return id; }
    public String getExamDate() { return examDate; }
    public String getStartTime() { return startTime; }
    public String getEndTime() { return endTime; }
    public String getPaperName() { return paperName; }
    public String getSubject() { return subject; }
}
