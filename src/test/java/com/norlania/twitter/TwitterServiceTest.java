/*
 * Drives a tweet through both possible Twitter app answers: SendTweet starts TwitterActivity from
 * the running activity, TwitterActivity opens the Twitter app's post screen with the text, and its
 * answer reaches native code as true for OK and false for cancelled. In both cases TwitterActivity
 * finishes with RESULT_OK.
 */
package com.norlania.twitter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.Claw.Android.ClawActivity;

import nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterServiceTest
{
    @Test
    public void tweetReportsTheTwitterAppsAnswer()
    {
        ClawActivity activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        // Cleared after the activity is built, so only the two tweet reports are compared at the
        // end.
        NativeGame.received.clear();
        for (int answer : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED})
        {
            TwitterService.SendTweet("hello");
            // Builds TwitterActivity from the intent SendTweet started on the running activity.
            TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            Intent post = shadowOf(twitter).getNextStartedActivityForResult().intent;
            assertEquals("com.twitter.android.PostActivity", post.getComponent().getClassName());
            assertEquals("hello", post.getStringExtra(Intent.EXTRA_TEXT));
            shadowOf(twitter).receiveResult(post, answer, null);
            assertTrue(twitter.isFinishing());
            // TwitterActivity reports OK to its caller whatever the Twitter app answered; the
            // outcome goes to native code instead.
            assertEquals(Activity.RESULT_OK, shadowOf(twitter).getResultCode());
        }
        // One report per loop pass, in order: OK gives true, cancel gives false.
        assertEquals(asList("nativeOnTweetSent(true)", "nativeOnTweetSent(false)"), NativeGame.received);
    }
}
