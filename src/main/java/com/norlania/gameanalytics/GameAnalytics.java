/*
 * Wraps the GameAnalytics Android SDK with a session flag, so callers can log business, quality
 * and design events without tracking session state. initialize configures the SDK with keys,
 * build, unhandled-exception logging and a background timeout. startSession and stopSession do
 * nothing when the flag already says so. Each log method opens a session first if none is active.
 */
package com.norlania.gameanalytics;

import android.util.Log;

import com.Claw.Android.ClawActivityCommon;

public class GameAnalytics
{
	private static final String TAG = "GameAnalytics";
	private static final boolean DEBUG = true;
	/**
	 * Set only by startSession and cleared only by stopSession; the log methods read it to open a
	 * session on demand.
	 */
	private static boolean s_sessionActive = false;
	
	public static void startSession()
	{
		if (s_sessionActive)
		{
			return;
		}
		
		if (DEBUG)
		{
			Log.i(TAG, "startSession()");
		}
		
		com.gameanalytics.android.GameAnalytics.startSession(ClawActivityCommon.mActivity);
		s_sessionActive = true;
	}
	
	public static void initialize(String key, String secret, String build)
	{
		if (DEBUG)
		{
			Log.i(TAG, "initialize() key: " + key + " build: " + build);
		}
		
		// The SDK call takes the secret before the key, the reverse of this method's parameter
		// order.
		com.gameanalytics.android.GameAnalytics.initialise(ClawActivityCommon.mActivity, secret, key, build);
		com.gameanalytics.android.GameAnalytics.logUnhandledExceptions();
		// 300000 ms is five minutes.
		com.gameanalytics.android.GameAnalytics.setSessionTimeOut(300000); // Millisecond count to end session after backgrounding
		com.gameanalytics.android.GameAnalytics.setDebugLogLevel(0);
	}
	
	public static void stopSession()
	{
		if (s_sessionActive)
		{
			if (DEBUG)
			{
				Log.i(TAG, "stopSession()");
			}
			// Cleared before the SDK call; a repeated stopSession finds it false and skips the SDK
			// call.
			s_sessionActive = false;
			com.gameanalytics.android.GameAnalytics.stopSession();
		}
	}
	
	public static void logBusinessEvent(String eventId, String currency, int amount)
	{
		if (DEBUG)
		{
			Log.i(TAG, "logBusinessEvent() eventId: " + eventId +  " currency: " + currency + " amount: " + amount);
		}
		
		if (!s_sessionActive)
		{
			startSession();
		}
		
		com.gameanalytics.android.GameAnalytics.newBusinessEvent(eventId, currency, amount);
	}
	
	public static void logQualityEvent(String eventId, String message)
	{
		if (DEBUG)
		{
			Log.i(TAG, "logQualityEvent() eventId: " + eventId + " message: " + message);
		}
		
		if (!s_sessionActive)
		{
			startSession();
		}
		
		com.gameanalytics.android.GameAnalytics.newQualityEvent(eventId, message);
	}
	
	public static void logDesignEvent(String eventId, float value)
	{
		if (DEBUG)
		{
			Log.i(TAG, "logDesignEvent() eventId: " + eventId +  " value: " + value);
		}
		
		if (!s_sessionActive)
		{
			startSession();
		}
		
		com.gameanalytics.android.GameAnalytics.newDesignEvent(eventId, value);
	}
}
