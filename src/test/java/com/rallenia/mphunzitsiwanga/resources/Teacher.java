package com.rallenia.mphunzitsiwanga.resources;

import com.rallenia.mphunzitsiwanga.AppHost;

import java.util.Map;

/** A teacher's users/{uid} as registration writes it, for AppHost.signIn. */
final class Teacher {

    private Teacher() {}

    /** users/{uid} of a teacher with no trials left and no subscription, with the given name, value pairs on top. */
    static Map<String, Object> registered(Object... userFields) {
        Map<String, Object> user = AppHost.fields("fullName", "Test Teacher", "freeTrialsRemaining", 0,
                "isSubscribed", false);
        user.putAll(AppHost.fields(userFields));
        return user;
    }

    /** A date some days from now, as the billing backend writes a subscription's end. */
    static java.util.Date inDays(int days) {
        return new java.util.Date(System.currentTimeMillis() + days * 86_400_000L);
    }
}
