// Stand-in for the GameAnalytics Android SDK (its old static API), which no registry here serves:
// only the calls com.norlania.gameanalytics.GameAnalytics makes. It keeps its session
// and records, in order, what the SDK would send, and prints each line; nothing is sent anywhere.
package com.gameanalytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GameAnalytics
{
    /** The context of the running session; null while none runs. */
    public static Context sessionContext = null;

    /** What the SDK would have sent, in order. */
    public static final List<String> sent = new ArrayList<String>();

    public static void initialise(Context context, String secretKey, String gameKey, String build)
    {
        send("initialise game key " + gameKey + ", secret key " + secretKey + ", build " + build);
    }

    // Settings of sending: the stand-in sends nothing and ignores them.
    public static void logUnhandledExceptions()
    {
    }

    public static void setSessionTimeOut(long milliseconds)
    {
    }

    public static void setDebugLogLevel(int level)
    {
    }

    public static void startSession(Context context)
    {
        sessionContext = context;
        send("startSession");
    }

    public static void stopSession()
    {
        sessionContext = null;
        send("stopSession");
    }

    public static void newBusinessEvent(String eventId, String currency, int amount)
    {
        send("businessEvent " + eventId + " " + amount + " " + currency);
    }

    public static void newQualityEvent(String eventId, String message)
    {
        send("qualityEvent " + eventId + " " + message);
    }

    public static void newDesignEvent(String eventId, float value)
    {
        send("designEvent " + eventId + " " + value);
    }

    private static void send(String line)
    {
        System.out.println("GameAnalytics: " + line);
        sent.add(line);
    }
}
