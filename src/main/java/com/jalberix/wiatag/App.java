package com.jalberix.wiatag;

import android.app.Application;
import android.os.Bundle;

/**
 * The Application class.
 */
public class App extends Application {

    /** Receives analytics events; no analytics backend is built in, so it stays null unless one is set. */
    public interface Analytics {
        void logEvent(String event, Bundle params);
    }

    public static Analytics analytics;
}
