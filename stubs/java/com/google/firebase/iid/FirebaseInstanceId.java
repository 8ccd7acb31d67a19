package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), the push token source:
 * only the members the app calls. There is no push service here, so the token is a random value,
 * the same for the life of the process, as a real token is for the life of the install.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = "stand-in-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This device's push token. */
    public String getToken() {
        // Never null in this stub, whereas the library's getToken returns null until a token
        // exists.
        return token;
    }
}
