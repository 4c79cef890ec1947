/*
 * Request body for an AI chat call: the new question plus earlier turns, both fixed at
 * construction.
 */
package com.rallenia.mphunzitsiwanga.Models;

import java.util.List;

public class AIChatRequest {
    private final String question;
    /**
     * Earlier turns, oldest first.
     */
    private final List<AIChatMessage> history;

    public AIChatRequest(String question, List<AIChatMessage> history) {
        this.question = question;
        this.history = history;
    }
}
