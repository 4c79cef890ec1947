/*
 * Holds a lesson plan as read-only data: a topic, prerequisite knowledge, an evaluation text and
 * an ordered body of stages, each with a title, a duration and teacher and student activities. No
 * constructor or setter assigns the fields, so they stay null or zero unless field-level
 * deserialization fills them.
 */
package com.rallenia.mphunzitsiwanga.Models;

import java.util.List;

public class LessonPlan {
    private String lessonTopic;
    private List<String> prerequisiteKnowledge;
    private List<LessonStage> lessonBody;
    private String lessonEvaluation;

    // Getters
    public String getLessonTopic() { return lessonTopic; }
    public List<String> getPrerequisiteKnowledge() { return prerequisiteKnowledge; }
    public List<LessonStage> getLessonBody() { return lessonBody; }
    public String getLessonEvaluation() { return lessonEvaluation; }

    public static class LessonStage {
        private String stageTitle;
        private int duration;
        private String teacherActivity;
        private String studentActivity;

        // Getters
        public String getStageTitle() { return stageTitle; }
        public int getDuration() { return duration; }
        public String getTeacherActivity() { return teacherActivity; }
        public String getStudentActivity() { return studentActivity; }
    }
}
