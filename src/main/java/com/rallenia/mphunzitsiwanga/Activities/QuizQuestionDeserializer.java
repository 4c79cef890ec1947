/*
 * Gson deserializer that picks the concrete QuizQuestions subclass for a JSON object from its
 * questionType string: multipleChoice, structured or essay. An absent or unrecognized type falls
 * back to multiple choice when both questionText and options are present. Anything else throws
 * JsonParseException, which the quiz result screen catches.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import com.rallenia.mphunzitsiwanga.Models.QuizQuestions;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class QuizQuestionDeserializer implements JsonDeserializer<QuizQuestions> {
    @Override
    public QuizQuestions deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement typeElement = jsonObject.get("questionType");

        if (typeElement != null) {
            String questionType = typeElement.getAsString();
            // A questionType value outside the three cases leaves the switch without returning and
            // reaches the same fallback as a missing type.
            switch (questionType) {
                case "multipleChoice":
                    // Passing a concrete subclass to context.deserialize binds it with Gson's
                    // default handling, because this adapter is registered only for QuizQuestions
                    // itself, so the call does not recurse back into this method.
                    return context.deserialize(jsonObject, QuizQuestions.MultipleChoiceQuestion.class);
                case "structured":
                    return context.deserialize(jsonObject, QuizQuestions.StructuredQuestion.class);
                case "essay":
                    return context.deserialize(jsonObject, QuizQuestions.EssayQuestion.class);
            }
        }

        // Fallback for cases where the type is missing or unknown, but it still has MCQ fields.
        if (jsonObject.has("questionText") && jsonObject.has("options")) {
            return context.deserialize(jsonObject, QuizQuestions.MultipleChoiceQuestion.class);
        }

        // If it's an unknown type, throw an exception.
        throw new JsonParseException("Unknown question type or format: " + json.toString());
    }
}
