package com.rallenia.mphunzitsiwanga.Models.Curriculum;

/**
 * Generic API response for single-item endpoints.
 */
public class SingleResponse<T> {
    private boolean success;
    /**
     * T comes from the Call's declared type, e.g. SingleResponse<DashboardEvent>. data is null
     * when the key is absent.
     */
    private T data;

    public boolean isSuccess() { return success; }
    public T getData() { return data; }
}
