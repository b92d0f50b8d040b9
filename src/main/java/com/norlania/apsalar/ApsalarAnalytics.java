/*
 * Static bridge that forwards session control and events to the Apsalar SDK, using the shared
 * activity held by ClawActivityCommon. Events with parameters take two steps: pushEventParams
 * calls gather key/value pairs, then logEventWithParams sends them all with one event.
 */
package com.norlania.apsalar;

import com.Claw.Android.ClawActivityCommon;
import com.apsalar.sdk.Apsalar;

import java.util.ArrayList;
import java.util.List;

public class ApsalarAnalytics
{
	public static final boolean DEBUG = false;
	public static final String TAG = "Apsalar";
	/**
	 * Flat list of alternating keys and values, e.g. two pushes give [k1, v1, k2, v2].
	 */
	private static List<String> paramsList = new ArrayList<String>();
	
	public static void startSession(String apsalarKey, String apsalarSecret)
	{
		Apsalar.startSession(ClawActivityCommon.mActivity, apsalarKey, apsalarSecret);
	}
	
	public static void restartSession(String apsalarKey, String apsalarSecret)
	{
		Apsalar.restartSession(ClawActivityCommon.mActivity, apsalarKey, apsalarSecret);
	}
	
	public static void stopSession()
	{
		Apsalar.endSession();		
	}
	
	public static void logEvent(String logText)
	{
		Apsalar.event(logText);
	}
	
	public static void pushEventParams(String paramKey, String paramValue)
	{
		paramsList.add(paramKey);
		paramsList.add(paramValue);
	}
	
	public static void logEventWithParams(String logText)
	{
		Object[] params = paramsList.toArray(new Object[paramsList.size()]);
		// Cleared before the event is sent, so pairs pushed for one event never carry over to the
		// next.
		paramsList.clear();
		
		Apsalar.event(logText, params);
	}
}
