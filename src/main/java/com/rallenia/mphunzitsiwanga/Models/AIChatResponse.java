/*
 * Reply to an AI chat request; it has no setters, so deserialization fills it.
 */
package com.rallenia.mphunzitsiwanga.Models;

public class AIChatResponse {
    private boolean success;
    /**
     * Markdown text.
     */
    private String answer;

    public boolean isSuccess() { return success; }
    public String getAnswer() { return answer; }
}
