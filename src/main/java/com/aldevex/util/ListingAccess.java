/*
 * A null annotation is never accessible; otherwise access needs the mraDisableIdx flag off or a
 * logged-in user.
 */
package com.aldevex.util;

import com.aldevex.search.HomeAnnotation;

import config.AppConfig;
import session.LoginSession;

/**
 * Who may act on a listing: with public (IDX) display turned off, only signed-in users.
 */
public final class ListingAccess {

    private ListingAccess() { }

    public static boolean isAccessible(HomeAnnotation annotation) {
        return annotation != null && (!AppConfig.getInstance().isEnabled("mraDisableIdx") || LoginSession.isLoggedIn());
    }
}
