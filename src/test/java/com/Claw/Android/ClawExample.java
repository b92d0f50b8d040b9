/*
 * Runs each entry point that native code calls once, in order, in one Robolectric run: billing
 * setup and queries, a purchase the user cancels, analytics events in both analytics wrappers, and
 * a tweet the Twitter app posts. The order matters: billing must be set up, and the main looper
 * idled, before the store's queries and purchase run, and each screen is answered only after it
 * has been started.
 */
package com.Claw.Android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingService;
import com.norlania.apsalar.ApsalarAnalytics;
import com.norlania.gameanalytics.GameAnalytics;
import com.norlania.inapp.google.InAppStore;
import com.norlania.twitter.TwitterActivity;
import com.norlania.twitter.TwitterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.time.Duration;

/**
 * The native game's part in a short run (mvn -B test -Dtest=ClawExample); the stand-ins print.
 */
@RunWith(RobolectricTestRunner.class)
public class ClawExample
{
    @Test
    public void run() throws Exception
    {
        // Building the activity runs onCreate, which sets ClawActivityCommon.mActivity that the
        // services below start their screens from.
        ClawActivity activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        // Google Play is installed, with nothing paid for.
        Application app = activity.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Any bind of Play's billing intent connects to this service, which starts with nothing
        // owned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new UnpaidBillingService(app));
        // A fresh key pair serves here, since nothing owned needs a signature to verify.
        String publicKey = Base64.encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

        InAppStore.initBilling();
        InAppStore.CheckBillingSupport(publicKey);
        // Lets the service connection arrive and the setup result reach native code before the
        // queries below.
        idle();
        InAppStore.CheckPendingTransactions();
        InAppStore.CheckSubscription("example.subscription");
        InAppStore.PurchaseProduct("example.product", 1);
        // Runs posted work so the purchase screen has been started before it is looked up below.
        idle();
        // The user backs out of the purchase screen.
        Intent purchaseScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The answer goes through ClawActivity.onActivityResult to the listeners registered with
        // ClawActivityCommon.
        shadowOf(activity).receiveResult(purchaseScreen, Activity.RESULT_CANCELED, null);
        idle();
        // Releases the store so the other services run without billing attached.
        InAppStore.release();

        ApsalarAnalytics.startSession("example-key", "example-secret");
        ApsalarAnalytics.logEvent("level_started");
        // These pairs attach to the next logEventWithParams, and AnalyticsTest shows they are
        // cleared after it.
        ApsalarAnalytics.pushEventParams("level", "1");
        ApsalarAnalytics.pushEventParams("score", "1200");
        ApsalarAnalytics.logEventWithParams("level_finished");
        ApsalarAnalytics.stopSession();

        // AnalyticsTest shows the first event starts a session, so no explicit startSession is
        // needed before logging.
        GameAnalytics.initialize("example-game-key", "example-secret-key", "1.0");
        GameAnalytics.logDesignEvent("level:1:score", 1200f);
        GameAnalytics.logBusinessEvent("coins", "USD", 99);
        GameAnalytics.logQualityEvent("frame_rate", "low");
        GameAnalytics.stopSession();

        TwitterService.SendTweet("I finished level 1!");
        // Starts TwitterActivity from the intent SendTweet gave the running activity.
        TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The Twitter app posts it.
        Intent post = shadowOf(twitter).getNextStartedActivityForResult().intent;
        // An OK answer from the Twitter app reaches native code as a sent tweet.
        shadowOf(twitter).receiveResult(post, Activity.RESULT_OK, null);
    }

    private static void idle()
    {
        // Runs everything posted to the main looper within one second of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
