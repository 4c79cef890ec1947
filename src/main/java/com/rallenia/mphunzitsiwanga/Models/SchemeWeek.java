/*
 * Holds one week of a scheme of work: its number and lists of success criteria, planned
 * activities, methods and resources. An empty constructor with setters supports mapping, and a
 * full constructor builds one directly.
 */
package com.rallenia.mphunzitsiwanga.Models;

import java.util.List;

public class SchemeWeek {
    /**
     * Zero unless set, since the empty constructor leaves the int default.
     */
    private int weekNumber;
    private List<String> successCriteria;
    private List<String> plannedActivities;
    private List<String> methods;
    private List<String> resources;

    // Required empty public constructor
    public SchemeWeek() {}

    // Primary constructor
    public SchemeWeek(int weekNumber, List<String> successCriteria, List<String> plannedActivities, List<String> methods, List<String> resources) {
        // The lists are stored as passed, not copied, so later changes to the caller's lists show
        // up here.
        this.weekNumber = weekNumber;
        this.successCriteria = successCriteria;
        this.plannedActivities = plannedActivities;
        this.methods = methods;
        this.resources = resources;
    }

    public int getWeekNumber() {
        return weekNumber;
    }

    public List<String> getSuccessCriteria() {
        return successCriteria;
    }

    public List<String> getPlannedActivities() {
        return plannedActivities;
    }

    public List<String> getMethods() {
        return methods;
    }

    /**
     * Like the other list getters, returns the stored list itself, which may be null after the
     * empty constructor.
     */
    public List<String> getResources() {
        return resources;
    }

    public void setWeekNumber(int weekNumber) {
        this.weekNumber = weekNumber;
    }

    public void setSuccessCriteria(List<String> successCriteria) {
        this.successCriteria = successCriteria;
    }

    public void setPlannedActivities(List<String> plannedActivities) {
        this.plannedActivities = plannedActivities;
    }

    public void setMethods(List<String> methods) {
        this.methods = methods;
    }

    public void setResources(List<String> resources) {
        this.resources = resources;
    }
}
