package com.rallenia.mphunzitsiwanga.Models;

import java.util.List;

/**
 * A question of the generated self-check quiz, filled through the setters.
 */
public class QuizQuestion {

    public enum QuestionType { MULTIPLE_CHOICE, SHORT_ANSWER, ESSAY }

    private String question;
    private String answer;
    private String explanation;
    private int marks;
    private List<String> options;

    public String getQuestion() { return question; }
    public void setQuestion(String question) { this.question = question; }

    public String getAnswer() { return answer; }
    public void setAnswer(String answer) { this.answer = answer; }

    public String getExplanation() { return explanation; }
    public void setExplanation(String explanation) { this.explanation = explanation; }

    public int getMarks() { return marks; }
    public void setMarks(int marks) { this.marks = marks; }

    public List<String> getOptions() { return options; }
    public void setOptions(List<String> options) { this.options = options; }

    /**
     * Never null. A question with at least one option is MULTIPLE_CHOICE, so getOptions() is
     * non-null whenever this says so; any other question is SHORT_ANSWER.
     */
    public QuestionType getQuestionType() {
        return options != null && !options.isEmpty() ? QuestionType.MULTIPLE_CHOICE : QuestionType.SHORT_ANSWER;
    }
}
