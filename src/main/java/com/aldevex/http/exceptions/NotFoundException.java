package com.aldevex.http.exceptions;

import com.aldevex.exceptions.AldeVexException;

/** The server answered 404. */
public class NotFoundException extends AldeVexException {
    public NotFoundException(String message) {
        super(404, message);
    }
}
