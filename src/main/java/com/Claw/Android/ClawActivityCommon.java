package com.Claw.Android;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The running activity, and the listeners that hear its results.
 */
public class ClawActivityCommon
{
    public static Activity mActivity = null;

    private static List<ClawActivityListener> s_listeners = new ArrayList<ClawActivityListener>();

    public static void AddListener(ClawActivityListener listener)
    {
        s_listeners.add(listener);
    }

    public static void RemoveListener(ClawActivityListener listener)
    {
        s_listeners.remove(listener);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A copy, so a listener may remove itself while the result is handed on.
        for (ClawActivityListener listener : new ArrayList<ClawActivityListener>(s_listeners))
        {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
