/*
 * A single-method contract, so either a lambda or a class such as ResponseStatusMapper can serve
 * as a parser.
 */
package com.aldevex.http;

import java.io.InputStream;

/** Turns a successful response body into a value. */
public interface ResponseParser<T> {
    T parse(InputStream inputStream);
}
