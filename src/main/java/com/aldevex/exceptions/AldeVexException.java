/*
 * Checked exception for a failed or refused request to the app's server.
 */
package com.aldevex.exceptions;

/** A failed request to, or a refusal by, the app's server. */
public class AldeVexException extends Exception {

    public AldeVexException(String message) {
        super(message);
    }

    /** A refusal carrying the server's HTTP status. */
    public AldeVexException(int status, String message) {
        // The status leads the message, so 403 and "Forbidden" give "403: Forbidden".
        super(status + ": " + message);
    }
}
