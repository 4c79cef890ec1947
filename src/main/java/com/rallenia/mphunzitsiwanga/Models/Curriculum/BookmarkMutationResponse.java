package com.rallenia.mphunzitsiwanga.Models.Curriculum;

/**
 * Reply to bookmarks_add and bookmarks_remove. Callers look only at the HTTP status, so no field
 * of the body is read.
 */
public class BookmarkMutationResponse {
}
