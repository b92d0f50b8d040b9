/*
 * Checks the two analytics wrappers through the libraries' recorded calls: the Apsalar wrapper's
 * sessions and how pushed parameter pairs attach to events, and the GameAnalytics wrapper's
 * session start and stop rules.
 */
package com.norlania;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.Claw.Android.ClawActivity;
import com.apsalar.sdk.Apsalar;
import com.norlania.apsalar.ApsalarAnalytics;
import com.norlania.gameanalytics.GameAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, whose onCreate
     * sets ClawActivityCommon.mActivity.
     */
    private final ClawActivity activity = Robolectric.buildActivity(ClawActivity.class).setup().get();

    @Test
    public void apsalarSessionsCarryTheActivityAndEventsTheirOwnPairs()
    {
        // The recorded calls are shared across tests, so they are cleared first.
        Apsalar.sent.clear();
        ApsalarAnalytics.startSession("key", "secret");
        // The session is started with the activity built for this test.
        assertSame(activity, Apsalar.sessionContext);
        ApsalarAnalytics.pushEventParams("level", "3");
        ApsalarAnalytics.pushEventParams("score", "120");
        ApsalarAnalytics.logEventWithParams("finished");
        // The expected list shows "quit" with no pairs, so the pairs pushed above were cleared
        // after "finished" used them.
        ApsalarAnalytics.logEventWithParams("quit");
        ApsalarAnalytics.stopSession();
        // Stopping the session sends endSession and clears the session's context.
        assertNull(Apsalar.sessionContext);
        ApsalarAnalytics.restartSession("key", "secret");
        assertEquals(asList("startSession key", "event finished level=3 score=120", "event quit", "endSession",
                "restartSession key"), Apsalar.sent);
    }

    @Test
    public void gameAnalyticsStartsOneSessionAndOnlyStopsARunningOne()
    {
        List<String> sent = com.gameanalytics.android.GameAnalytics.sent;
        // Stops any session left by another test, so the check below starts with none running.
        GameAnalytics.stopSession();
        sent.clear();
        GameAnalytics.stopSession();
        // A stop with no session running sends nothing.
        assertTrue(sent.isEmpty());

        GameAnalytics.initialize("game", "secret", "1.0");
        GameAnalytics.logDesignEvent("level", 2f);
        assertSame(activity, com.gameanalytics.android.GameAnalytics.sessionContext);
        // The expected list has one startSession, placed before the design event, so the first
        // event started the session and this call adds no entry.
        GameAnalytics.startSession();
        GameAnalytics.logQualityEvent("fps", "low");
        GameAnalytics.logBusinessEvent("coins", "USD", 99);
        GameAnalytics.stopSession();
        assertEquals(asList("initialise game key game, secret key secret, build 1.0", "startSession", "designEvent level 2.0",
                "qualityEvent fps low", "businessEvent coins 99 USD", "stopSession"), sent);
    }
}
