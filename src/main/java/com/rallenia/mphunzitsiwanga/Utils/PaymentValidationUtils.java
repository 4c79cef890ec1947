/*
 * Normalises a user-typed mobile number and either returns it as a 10-digit string starting with
 * 08 or 09, or throws IllegalArgumentException with a user-facing message from the first check
 * that fails. The checks run in a fixed order: null, empty after whitespace removal, length (after
 * restoring a dropped leading zero), digits only, prefix, and finally a repeated-pattern check.
 */
package com.rallenia.mphunzitsiwanga.Utils;

/**
 * Utility class for validating payment-related inputs,
 * specifically mobile money phone numbers.
 */
public class PaymentValidationUtils {
    public static String validatePhoneNumber(String phoneNumber) throws IllegalArgumentException {
        if (phoneNumber == null) {
            throw new IllegalArgumentException("Phone number is required.");
        }
        // All whitespace is removed, not only at the ends; for example, " 999 123 456 " becomes
        // "999123456".
        String cleanedNumber = phoneNumber.trim().replaceAll("\\s+", "");

        if (cleanedNumber.isEmpty()) {
            throw new IllegalArgumentException("Phone number cannot be empty.");
        }

        // Nine characters is taken as a number typed without its leading zero, so "999123456"
        // becomes "0999123456". This runs before the digit check, so "+99123456" becomes
        // "0+99123456" and then fails as non-digit.
        if (cleanedNumber.length() == 9) {
            cleanedNumber = "0" + cleanedNumber;
        }

        if (cleanedNumber.length() != 10) {
            throw new IllegalArgumentException("Phone number must be exactly 10 digits. (e.g., 0999 123 456)");
        }

        if (!cleanedNumber.matches("\\d+")) {
            throw new IllegalArgumentException("Phone number must contain only digits.");
        }

        boolean isValidMalawianPrefix = cleanedNumber.startsWith("08") || cleanedNumber.startsWith("09");

        if (!isValidMalawianPrefix) {
            throw new IllegalArgumentException("Invalid prefix. Number must start with 08 (TNM) or 09 (Airtel).");
        }

        if (isFakeOrDummyNumber(cleanedNumber)) {
            throw new IllegalArgumentException("Please enter a valid, real phone number.");
        }

        return cleanedNumber;
    }

    /**
     * Checks for common dummy patterns like 0000000000, 1111111111, etc.
     * @param number The 10-digit number.
     * @return True if it's a fake number, false otherwise.
     */
    private static boolean isFakeOrDummyNumber(String number) {
        // The regex matches one digit followed by nine copies of itself, that is, ten identical
        // digits.
        if (number.matches("(\\d)\\1{9}")) {
            return true;
        }

        if ("0123456789".equals(number) || "9876543210".equals(number)) {
            return true;
        }
        return false;
    }
}
