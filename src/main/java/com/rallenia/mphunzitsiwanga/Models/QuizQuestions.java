package com.rallenia.mphunzitsiwanga.Models;

import java.util.List;
import java.util.Map;

/**
 * A container class for the different types of quiz questions.
 */
public class QuizQuestions {

    /**
     * Represents a Multiple Choice Question.
     */
    public static class MultipleChoiceQuestion extends QuizQuestions {
        /**
         * The three question types extend QuizQuestions only so that one reference type can hold
         * any of them. The base class adds no fields, and every field is filled by a deserializer
         * because there are no setters.
         */
        private String questionText;
        private Map<String, String> options; // e.g., {"A": "Text A", "B": "Text B"}
        /**
         * Holds a key of options, not the option text, so compare it against the chosen key.
         */
        private String correctAnswer; // e.g., "B"
        private String explanation;

        // --- Getters ---
        public String getQuestionText() { return questionText; }
        public Map<String, String> getOptions() { return options; }
        public String getCorrectAnswer() { return correctAnswer; }
        public String getExplanation() { return explanation; }
    }

    /**
     * Represents a Structured (sub-parts) Question.
     */
    public static class StructuredQuestion extends QuizQuestions {
        private String questionStem; // The main question text before sub-parts
        /**
         * Stored separately from parts. Nothing here checks that it equals the sum of each Part's
         * marks.
         */
        private int totalMarks;
        private List<Part> parts;

        // Nested class for sub-parts
        public static class Part {
            /**
             * A label only; the order of parts is their position in the list.
             */
            private String part; // e.g., "a", "b"
            private String questionText;
            private String answer;
            private int marks;

            // --- Getters ---
            public String getPart() { return part; }
            public String getQuestionText() { return questionText; }
            public String getAnswer() { return answer; }
            public int getMarks() { return marks; }
        }

        // --- Getters ---
        public String getQuestionStem() { return questionStem; }
        public int getTotalMarks() { return totalMarks; }
        public List<Part> getParts() { return parts; }
    }

    /**
     * Represents an Essay Question.
     */
    public static class EssayQuestion extends QuizQuestions {
        private String questionText;
        /**
         * Independent of the rubric values, just like StructuredQuestion's total. The example
         * rubric sums to 5, but nothing enforces a match.
         */
        private int totalMarks;
        private Map<String, Integer> markingRubric; // e.g., {"Points for X": 3, "Points for Y": 2}
        private String modelAnswer;

        // --- Getters ---
        public String getQuestionText() { return questionText; }
        public int getTotalMarks() { return totalMarks; }
        public Map<String, Integer> getMarkingRubric() { return markingRubric; }
        public String getModelAnswer() { return modelAnswer; }
    }
}
