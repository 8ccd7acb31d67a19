/*
 * The enum has a single constant, so every value posted means reset.
 */
package com.aldevex.views;

/** Navigation-menu choices posted on the event bus; SELECT_DEFAULT resets the menu. */
public enum ContactMenuOption {
    SELECT_DEFAULT
}
