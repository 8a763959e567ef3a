package com.miriria.mms.compat;

/**
 * Phone number helpers of the platform under the names the messenger uses.
 */
public final class PhoneNumberUtils {
    /**
     * Static helpers only.
     */
    private PhoneNumberUtils() {
    }

    /**
     * Drops separators such as spaces, dashes and brackets, for example "+1 (555) 010-9999"
     * becomes "+15550109999".
     */
    public static String stripSeparators(String phoneNumber) {
        return android.telephony.PhoneNumberUtils.stripSeparators(phoneNumber);
    }

    /**
     * Formatting and a country prefix don't matter; the platform offers only the loose comparison.
     */
    public static boolean compare(String a, String b, boolean useStrictComparation) {
        return android.telephony.PhoneNumberUtils.compare(a, b);
    }
}
