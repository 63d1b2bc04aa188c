package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK: the served releases have no onStartSession(Context,
 * String). It keeps the session state and logs sessions and events under the tag "FlurryAgent".
 */
public final class FlurryAgent
{
    private static final String TAG = "FlurryAgent";
    private static String sessionKey = null;

    public static void onStartSession(Context context, String apiKey)
    {
        sessionKey = apiKey;
        Log.i(TAG, "session started with key " + apiKey);
    }

    public static void onEndSession(Context context)
    {
        if (sessionKey != null)
        {
            sessionKey = null;
            Log.i(TAG, "session ended");
        }
    }

    public static void logEvent(String eventId)
    {
        Log.i(TAG, "event " + eventId + (sessionKey == null ? " (no session)" : ""));
    }
}
