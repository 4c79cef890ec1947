package com.rallenia.mphunzitsiwanga.Models.Curriculum;

/**
 * Item of RelatedResourcesResponse. No field of it is read anywhere.
 */
public class ApiResourceItem {
}
