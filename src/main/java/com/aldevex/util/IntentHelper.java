package com.aldevex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Starts the dialer and the messaging app. Numbers may come with or without their "tel:" or
 * "sms:" prefix.
 */
public class IntentHelper {

    public static void callPhone (Context context, String telUrl, Bundle options) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + stripScheme(telUrl, "tel:"))), options);
    }

    public static void sendSms (Context context, String smsUrl) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + stripScheme(smsUrl, "sms:"))), null);
    }

    static String stripScheme (String url, String scheme) {
        return url.regionMatches(true, 0, scheme, 0, scheme.length()) ? url.substring(scheme.length()) : url;
    }

    static void start (Context context, Intent intent, Bundle options) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent, options);
    }
}
