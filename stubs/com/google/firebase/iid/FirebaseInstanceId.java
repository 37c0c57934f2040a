/*
 * Stand-in for Firebase's FirebaseInstanceId (no support-library-era Firebase is served): the push service's
 * token issuer, with the members the app calls. No push backend is reached; the first call in a process
 * issues a random token, and later calls return the same one.
 */
package com.google.firebase.iid;

import java.math.BigInteger;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId DEFAULT = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return DEFAULT;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = new BigInteger(160, new SecureRandom()).toString(36);
        }
        return token;
    }
}
