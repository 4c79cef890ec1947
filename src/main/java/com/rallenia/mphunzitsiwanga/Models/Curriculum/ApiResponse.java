package com.rallenia.mphunzitsiwanga.Models.Curriculum;

import java.util.List;

/**
 * Generic API response for list endpoints. T comes from the Call's declared type, e.g.
 * ApiResponse<Level>.
 */
public class ApiResponse<T> {
    /**
     * Null when the key is absent. Gson fills it with an ArrayList, which callers change in place.
     */
    private List<T> data;

    public List<T> getData() { return data; }
}
