package com.rallenia.mphunzitsiwanga.Models;

/**
 * One chat turn. Sent inside AIChatRequest's history as {"role": ..., "content": ...}.
 */
public class AIChatMessage {
    /**
     * "user" or "assistant".
     */
    private final String role;
    private final String content;

    public AIChatMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }

    public String getRole() { return role; }
    public String getContent() { return content; }
}
