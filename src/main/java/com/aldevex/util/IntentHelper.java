/*
 * Starts the dialer and the messaging app through start, which MailHelper shares, and parses phone
 * numbers; validation and formatting both run on normalizePhoneNumber's digits.
 */
package com.aldevex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Starts the dialer and the messaging app. Numbers may come with or without their "tel:" or
 * "sms:" prefix. Also reads phone numbers (North American numbering).
 */
public class IntentHelper {

    public static void callPhone (Context context, String telUrl, Bundle options) {
        // "tel:5551234" and "5551234" both end as "tel:5551234"; ACTION_DIAL fills in the number
        // without placing the call.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + stripScheme(telUrl, "tel:"))), options);
    }

    public static void sendSms (Context context, String smsUrl) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + stripScheme(smsUrl, "sms:"))), null);
    }

    static String stripScheme (String url, String scheme) {
        // The match ignores case, so "TEL:" is stripped too; a url shorter than the scheme does
        // not match and comes back whole.
        return url.regionMatches(true, 0, scheme, 0, scheme.length()) ? url.substring(scheme.length()) : url;
    }

    static void start (Context context, Intent intent, Bundle options) {
        // A non-Activity context such as the application context needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent, options);
    }

    /**
     * Digits only, without a leading country code 1 on an 11-digit number:
     * "+1 (555) 123-4567" and "555-123-4567" both give "5551234567". Null gives "".
     */
    public static String normalizePhoneNumber(String number) {
        if (number == null) {
            return "";
        }
        String digits = number.replaceAll("\\D", "");
        // "15551234567" loses its 1, while a 12-digit string, or 11 digits starting with 4, stays
        // whole.
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        return digits;
    }

    /**
     * strict: exactly ten digits once normalized; otherwise 7 to 15 digits.
     */
    public static boolean isValidPhoneNumber(String number, boolean strict) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        int length = normalizePhoneNumber(number).length();
        // Example: "555-1234" has 7 digits, so it fails the strict check but passes the loose one.
        return strict ? length == 10 : length >= 7 && length <= 15;
    }

    /** "(555) 123-4567" for a ten-digit number; anything else comes back as given. */
    public static String formatPhoneNumber(String number) {
        String digits = normalizePhoneNumber(number);
        if (digits.length() != 10) {
            // Null normalizes to "" first, so it also comes back unchanged, as null.
            return number;
        }
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }
}
