/*
 * Models a forum question and its replies as plain data, with a no-argument constructor for
 * deserialization. The full constructor stamps the posting time, starts the last-activity time
 * equal to it and gives an empty reply list. After that, only the last-activity time can change,
 * through its setter. Each nested reply stamps its own creation time in its full constructor.
 */
package com.rallenia.mphunzitsiwanga.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO class representing a forum post.
 */
public class ForumPost {

    private String postId;
    private String authorId;
    private String authorName;
    private String title;
    private String question;
    private long postTimestamp;
    private long lastActivityTimestamp;

    /**
     * Null after the no-argument constructor unless deserialization fills it, so callers of
     * getReplies must handle null; the full constructor sets an empty mutable list instead.
     */
    private List<Reply> replies;

    // --- Constructors ---
    public ForumPost() {
        // Public no-argument constructor required for deserialization.
    }

    public ForumPost(String postId, String authorId, String authorName, String title, String question) {
        this.postId = postId;
        this.authorId = authorId;
        this.authorName = authorName;
        this.title = title;
        this.question = question;
        this.postTimestamp = System.currentTimeMillis();
        // Reuses postTimestamp rather than reading the clock again, so the two stay equal until
        // setLastActivityTimestamp is called.
        this.lastActivityTimestamp = this.postTimestamp;
        this.replies = new ArrayList<>();
    }

    // --- Getters ---
    public String getPostId() { return postId; }
    public String getAuthorId() { return authorId; }
    public String getAuthorName() { return authorName; }
    public String getTitle() { return title; }
    public String getQuestion() { return question; }
    public long getPostTimestamp() { return postTimestamp; }
    public long getLastActivityTimestamp() { return lastActivityTimestamp; }
    /**
     * Returns the stored list itself, so adding or removing through it changes this post.
     */
    public List<Reply> getReplies() { return replies; }

    public void setLastActivityTimestamp(long timestamp) {
        this.lastActivityTimestamp = timestamp;
    }

    // --- Nested Class for Replies ---
    public static class Reply {
        private String replyId;
        private String authorId;
        private String authorName;
        private String text;
        private long timestamp;

        public Reply() {
            // Public no-argument constructor required for deserialization.
        }

        public Reply(String replyId, String authorId, String authorName, String text) {
            this.replyId = replyId;
            this.authorId = authorId;
            this.authorName = authorName;
            this.text = text;
            this.timestamp = System.currentTimeMillis();
        }

        // Getters for Reply
        public String getReplyId() { return replyId; }
        public String getAuthorId() { return authorId; }
        public String getAuthorName() { return authorName; }
        public String getText() { return text; }
        public long getTimestamp() { return timestamp; }
    }
}
