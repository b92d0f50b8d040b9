/*
 * Tests InAppStore against a billing service bound through Robolectric, checking the calls that
 * reach native code as recorded in NativeGame.received. PaidBilling owns products signed with the
 * app's key pair, and @Before hands the public half to CheckBillingSupport, so its purchases
 * verify; answer plays Play's purchase screen. Each test drives InAppStore's public calls, idles
 * the main looper so posted callbacks run, and compares the ordered list of native calls.
 */
package com.norlania.inapp.google;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.Claw.Android.ClawActivity;
import com.android.vending.billing.UnpaidBillingService;

import nativegame.NativeGame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InAppStoreTest
{
    private static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    /**
     * Generated once and reused by every test in the class; its public half goes to
     * CheckBillingSupport and its private half signs owned purchases.
     */
    private static KeyPair appKeys;

    /** Play's billing service for a user who has paid for what a test makes it own. */
    static class PaidBilling extends UnpaidBillingService
    {
        /**
         * Any nonzero value makes every purchase query fail.
         */
        int purchasesResponse = 0;

        PaidBilling(Context context)
        {
            super(context);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            // Starts from the parent's reply for what is owned and overrides only its response
            // code.
            Bundle purchases = super.getPurchases(apiVersion, packageName, type, continuationToken);
            purchases.putInt("RESPONSE_CODE", purchasesResponse);
            return purchases;
        }

        /** Owns sku, signed with the app's key, and returns the purchase screen's answer for it. */
        Intent own(String type, String sku) throws Exception
        {
            String data = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku).toString();
            Signature signature = Signature.getInstance("SHA1withRSA");
            // Signed with the private key whose public half the store verifies against, so these
            // purchases pass verification.
            signature.initSign(appKeys.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            String signed = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
            // Records the product in the parent's owned map as type, token, JSON data and
            // signature, so later queries list it.
            mOwned.put(sku, new String[] {type, "token-" + sku, data, signed});
            // The same data and signature the purchase screen would return after a successful buy.
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signed);
        }
    }

    private ClawActivity activity;
    private PaidBilling play;

    @Before
    public void startBilling() throws Exception
    {
        if (appKeys == null)
        {
            appKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        play = new PaidBilling(activity.getApplication());
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(BIND,
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        // Set up before each test; idling lets the bind connect and the setup result arrive.
        InAppStore.CheckBillingSupport(Base64.encodeToString(appKeys.getPublic().getEncoded(), Base64.NO_WRAP));
        idle();
        // Cleared after setup, so setup's own support report does not appear in any test's
        // expected list.
        NativeGame.received.clear();
    }

    @After
    public void release()
    {
        // Releases the store after each test so the next one sets up from scratch.
        InAppStore.release();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Answers the purchase screen that is open. */
    private void answer(int resultCode, Intent data)
    {
        // Runs posted work first, so the purchase screen has been started before it is looked up,
        // and again afterwards, so callbacks posted after the answer reach native code.
        idle();
        Intent purchaseScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(purchaseScreen, resultCode, data);
        idle();
    }

    @Test
    public void setupReportsWhetherBillingIsSupported()
    {
        assertTrue(InAppStore.IsAvailable());
        // A new instance repeats the setup with the last key.
        InAppStore.release();
        InAppStore.initBilling();
        idle();
        assertTrue(InAppStore.IsAvailable());

        InAppStore.release();
        // bindService now returns false, so setup fails at once and IsAvailable is false with no
        // idling.
        shadowOf(activity.getApplication()).declareActionUnbindable(BIND.getAction());
        InAppStore.initBilling();
        assertFalse(InAppStore.IsAvailable());
        InAppStore.PurchaseProduct("coins", 1);
        idle();
        // With billing unavailable, a purchase opens no screen and reports nothing, leaving only
        // the two support reports.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(asList("nativeOnPurchaseSupport(true)", "nativeOnPurchaseSupport(false)"), NativeGame.received);
    }

    @Test
    public void purchaseScreenAnswersReachNativeCode() throws Exception
    {
        InAppStore.PurchaseProduct("coins", 1);
        // own returns the intent Play would send for this buy.
        Intent paid = play.own("inapp", "coins");
        answer(Activity.RESULT_OK, paid);
        InAppStore.PurchaseProduct("gems", 1);
        answer(Activity.RESULT_CANCELED, null);
        InAppStore.PurchaseProduct("gold", 1);
        // The signature of another purchase does not verify.
        answer(Activity.RESULT_OK, play.own("inapp", "gold").putExtra("INAPP_DATA_SIGNATURE", paid.getStringExtra("INAPP_DATA_SIGNATURE")));
        assertEquals(asList("nativeOnPurchaseComplete(coins, 1, token-coins)", "nativeOnPurchaseCancel(gems, 1)",
                "nativeOnPurchaseFail(gold, 1)"), NativeGame.received);
    }

    @Test
    public void ownedProductIsConsumedAndCompleted() throws Exception
    {
        play.own("inapp", "coins");
        InAppStore.PurchaseProduct("coins", 1);
        idle();
        // An owned product completes without any purchase screen, once the posted work has run.
        assertEquals(asList("nativeOnPurchaseComplete(coins, 1, token-coins)"), NativeGame.received);
        // Consumed: buying it again opens the purchase screen.
        InAppStore.PurchaseProduct("coins", 1);
        // The test expects the completed product to have been consumed, so a second buy opens the
        // purchase screen.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pendingPurchasesAreRestoredAndConsumed() throws Exception
    {
        play.own("inapp", "coins");
        play.own("inapp", "gems");
        play.own("subs", "vip");
        InAppStore.CheckPendingTransactions();
        // The expected list has each inapp product restored once, even with two checks, and
        // nothing for the subscription.
        InAppStore.CheckPendingTransactions();
        idle();
        assertEquals(asList("nativeOnPurchaseRestore(coins, 1, token-coins)", "nativeOnPurchaseRestore(gems, 1, token-gems)"),
                NativeGame.received);
    }

    @Test
    public void failedQueriesReportNothingAndTheQueueGoesOn()
    {
        play.purchasesResponse = 6;
        InAppStore.CheckPendingTransactions();
        // With the query failing, neither check reports anything to native code, and the purchase
        // after them still opens its screen.
        InAppStore.CheckSubscription("vip");
        InAppStore.PurchaseProduct("coins", 1);
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(asList("nativeOnPurchaseCancel(coins, 1)"), NativeGame.received);
    }

    @Test
    public void subscriptionStatusAndPurchase() throws Exception
    {
        // Trace of the expected list: unowned status, a cancelled buy, a paid buy with its token,
        // owned status, then "already owned" for a repeat buy.
        InAppStore.CheckSubscription("vip");
        InAppStore.PurchaseSubscription("vip");
        answer(Activity.RESULT_CANCELED, null);
        InAppStore.PurchaseSubscription("vip");
        idle();
        answer(Activity.RESULT_OK, play.own("subs", "vip"));
        InAppStore.CheckSubscription("vip");
        InAppStore.PurchaseSubscription("vip");
        idle();
        assertEquals(asList("nativeOnSubscriptionStatus(vip, false, null)", "nativeOnSubscriptionCancel(vip)",
                "nativeOnSubscriptionBought(vip, token-vip)", "nativeOnSubscriptionStatus(vip, true, token-vip)",
                "nativeOnSubscriptionAlreadyOwned(vip, token-vip)"), NativeGame.received);
    }
}
