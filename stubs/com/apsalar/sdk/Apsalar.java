// Stand-in for the Apsalar analytics SDK, which no registry here serves: only the calls
// ApsalarAnalytics makes. It keeps its session and records, in order, what the SDK would send, and
// prints each line; nothing is sent anywhere.
package com.apsalar.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Apsalar
{
    /** The context of the running session; null while none runs. */
    public static Context sessionContext = null;

    /** What the SDK would have sent, in order. */
    public static final List<String> sent = new ArrayList<String>();

    public static void startSession(Context context, String apiKey, String secret)
    {
        sessionContext = context;
        send("startSession " + apiKey);
    }

    public static void restartSession(Context context, String apiKey, String secret)
    {
        sessionContext = context;
        send("restartSession " + apiKey);
    }

    public static void endSession()
    {
        sessionContext = null;
        send("endSession");
    }

    /** An event with its arguments read as key, value, key, value. */
    public static void event(String name, Object... args)
    {
        StringBuilder line = new StringBuilder("event " + name);
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            line.append(' ').append(args[i]).append('=').append(args[i + 1]);
        }
        send(line.toString());
    }

    private static void send(String line)
    {
        System.out.println("Apsalar: " + line);
        sent.add(line);
    }
}
