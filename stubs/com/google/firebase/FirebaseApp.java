/*
 * Stand-in for Firebase's FirebaseApp (no support-library-era Firebase is served): the one member the app
 * calls. There is no Firebase backend here; the instance only stands for the default app.
 */
package com.google.firebase;

public class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }
}
