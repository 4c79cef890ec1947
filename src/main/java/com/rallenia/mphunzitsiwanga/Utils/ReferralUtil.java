package com.rallenia.mphunzitsiwanga.Utils;

import java.security.SecureRandom;

/**
 * Referral codes that users share and type in at sign-up.
 */
public class ReferralUtil {
    /**
     * Capital letters and digits without the look-alikes 0/O and 1/I.
     */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int CODE_LENGTH = 8;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A new random code of 8 characters, e.g. "K7QM2XRA". Uniqueness is not checked here.
     */
    public static String generateShortCode() {
        StringBuilder code = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return code.toString();
    }
}
