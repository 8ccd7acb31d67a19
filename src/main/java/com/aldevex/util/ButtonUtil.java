/*
 * Decides whether a listing button shows from one brand config flag per Type.
 */
package com.aldevex.util;

import com.aldevex.search.HomeAnnotation;

import config.AppConfig;

/**
 * Whether a listing screen button is offered.
 */
public final class ButtonUtil {

    public enum Type { Share, Favorite, Hide }

    private ButtonUtil() { }

    /**
     * A button is offered unless the brand turns it off (mraDisableShareButton,
     * mraDisableFavoriteButton, mraDisableHideButton).
     */
    public static boolean isButtonEnabled(AppConfig config, HomeAnnotation annotation, Type type) {
        // The key comes from the constant's name, so renaming a Type constant changes which flag
        // is read.
        return !config.isEnabled("mraDisable" + type.name() + "Button");
    }
}
