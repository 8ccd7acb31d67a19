/*
 * Prefixes "mailto:" when missing, checking case-insensitively, then starts ACTION_SENDTO through
 * IntentHelper.start, which adds the new-task flag outside an Activity.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the mail app on a "mailto:" address (which may carry subject and body parameters).
 */
public class MailHelper {

    public static void sendEmail (Context context, String mailtoUrl) {
        String url = mailtoUrl.regionMatches(true, 0, "mailto:", 0, 7) ? mailtoUrl : "mailto:" + mailtoUrl;
        IntentHelper.start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(url)), null);
    }
}
