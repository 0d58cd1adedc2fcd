/*
 * Stand-in for the analytics service's SDK, whose obfuscated entry point is this class: the
 * session and the events are kept in this process and written to the log; nothing is sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class a {
    private static final String TAG = "Analytics";
    private static boolean sessionActive;
    private static final Map<String, String> sessionValues = new HashMap<String, String>();

    private a() {
    }

    /** Starts a session when none runs; the listener hears of each session that starts. */
    public static synchronized void a(Context context, b listener) {
        if (!sessionActive) {
            sessionActive = true;
            Log.i(TAG, "session started by " + context.getPackageName());
            if (listener != null) {
                listener.a();
            }
        }
    }

    /** Whether a session runs. */
    public static synchronized boolean a() {
        return sessionActive;
    }

    /** Ends the session. */
    public static synchronized void b() {
        if (sessionActive) {
            sessionActive = false;
            sessionValues.clear();
            Log.i(TAG, "session ended");
        }
    }

    /** Logs an event with its parameters. */
    public static synchronized void a(String event, Map<String, String> parameters) {
        if (sessionActive) {
            Log.i(TAG, event + " " + parameters + " " + sessionValues);
        }
    }

    /** Sets a value that goes with every later event of the session. */
    public static synchronized void a(String key, String value) {
        if (sessionActive) {
            sessionValues.put(key, value);
        }
    }
}
