/*
 * An AldeVexException that carries the 404 status code from HttpURLConnection together with the
 * given message.
 */
package com.aldevex.http.exceptions;

import com.aldevex.exceptions.AldeVexException;

import java.net.HttpURLConnection;

/** The server answered 404. */
public class NotFoundException extends AldeVexException {
    public NotFoundException(String message) {
        super(HttpURLConnection.HTTP_NOT_FOUND, message);
    }
}
