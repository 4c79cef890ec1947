package com.rallenia.mphunzitsiwanga.Models;

/**
 * Reply to update_fcm_token and claim_referral.
 */
public class GenericMutationResponse {
    private boolean success;

    public boolean isSuccess() { return success; }
}
