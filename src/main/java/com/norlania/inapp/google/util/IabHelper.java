/*
 * Wraps Google Play's billing service for buying, listing owned products and consuming them.
 * startSetup must run first: it binds the service, and onServiceConnected fills mService, which
 * every later call goes through; dispose unbinds and clears it. A purchase takes two steps:
 * launchPurchaseFlow stores the request code and listener and opens Play's screen, then the
 * activity's result must be passed to handleActivityResult, which calls that listener once.
 * Queries and consumes call the service on the calling thread and post only the listener call.
 * Purchases from a screen answer or from the owned list both pass through verifiedPurchase before
 * anyone sees them.
 */
package com.norlania.inapp.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3) for InAppStore. Purchases whose
 * signature does not verify against the app's public key are refused. The async calls hand their
 * result to the listener through the calling thread's looper.
 */
public class IabHelper
{
    private static final String TAG = "IabHelper";
    /**
     * Passed to every service call, so Play answers with the behaviour of this billing version.
     */
    private static final int API_VERSION = 3;
    /**
     * Play puts its response code under this key, both in reply bundles and in the purchase
     * screen's result intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Play's item type for one-time products; queries, setup and launchPurchaseFlow use it unless
     * a subscription method passes the other type.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    // Results of IabHelper's own have negative codes; Google Play's are 0 and up.
    private static final IabResult REMOTE_EXCEPTION = new IabResult(-1001, "Remote exception.");

    /**
     * Called once for each startSetup: at once, before startSetup returns, when the bind fails, or
     * later from onServiceConnected otherwise.
     */
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * info is non-null only when result is a success.
     */
    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * inv is null whenever result is a failure.
     */
    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener
    {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private Context mContext;
    /**
     * Base64 of the X.509-encoded RSA public key; verifiedPurchase decodes it again on every call.
     */
    private String mSignatureBase64;
    private boolean mDebugLog = false;

    /**
     * Null until onServiceConnected sets it, and again after a disconnect or dispose.
     */
    private IInAppBillingService mService = null;
    /**
     * Kept so dispose can unbind; null when no bind succeeded.
     */
    private ServiceConnection mServiceConn = null;

    // The purchase screen that is open, if any: its request code and who hears its answer.
    private int mRequestCode;
    /**
     * Non-null only while a purchase screen is open; handleActivityResult reads it once and clears
     * it, so each answer reaches a listener at most once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public IabHelper(Context ctx, String base64PublicKey)
    {
        // The application context is used for binding and for the package name, so the helper
        // keeps no reference to the caller's activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    private void logDebug(String msg)
    {
        if (mDebugLog)
        {
            Log.d(TAG, msg);
        }
    }

    /**
     * Binds Google Play's billing service and reports whether it supports in-app billing.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        mServiceConn = new ServiceConnection()
        {
            public void onServiceDisconnected(ComponentName name)
            {
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // Connection callbacks run on the main thread, so mService is set there before the
                // support check below uses it.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try
                {
                    // Only the inapp type is checked; for example, a response of 0 gives "Setup
                    // successful." and any other code is passed on unchanged with the
                    // not-supported message.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, (response == 0) ? "Setup successful." : "In-app billing v3 not supported.");
                }
                catch (RemoteException e)
                {
                    // One shared result object, code -1001, used for every RemoteException in this
                    // class.
                    result = REMOTE_EXCEPTION;
                }
                logDebug("Setup finished: " + result);
                // mService stays set even when billing is unsupported; only the listener learns
                // the answer.
                listener.onIabSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // bindService takes only an explicit intent, so the package is named here.
        serviceIntent.setPackage("com.android.vending");
        // A false return means nothing was bound: the connection is dropped so dispose will not
        // unbind it, and the listener hears code 3 synchronously.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    public void dispose()
    {
        // Unbinds only when a bind succeeded and dispose has not already run.
        if (mServiceConn != null)
        {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With no listener left, a purchase answer that arrives after dispose makes
        // handleActivityResult return false.
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
    {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
    {
        // The same flow as launchPurchaseFlow, with the subscription item type.
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Opens Google Play's purchase screen for the sku; its answer comes back through
     * handleActivityResult. A refused buy intent (7: already owned) goes straight to the listener.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener)
    {
        IabResult result;
        try
        {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, "");
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == 0)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen opens so handleActivityResult can match the answer when
                // it comes back through the activity's onActivityResult with this request code.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The flag arguments are all 0 and the fill-in intent is empty, so Play's intent
                // is sent unchanged.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // Play's nonzero code is passed on as it is, with a null purchase; for example, sku
            // "coins" gives "Unable to buy item coins.".
            result = new IabResult(response, "Unable to buy item " + sku + ".");
        }
        catch (SendIntentException e)
        {
            // Clears the listener stored above, so a stray result with this request code is
            // ignored.
            mPurchaseListener = null;
            result = new IabResult(-1004, "Failed to send intent.");
        }
        catch (RemoteException e)
        {
            result = REMOTE_EXCEPTION;
        }
        // Every path that opened no screen ends here, so the listener is called exactly once: now,
        // or later from handleActivityResult.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Hands the purchase screen's answer to the listener of the flow that opened it. False for
     * any other activity result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A different request code or no open flow leaves all state as it is.
        if (requestCode != mRequestCode || mPurchaseListener == null)
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a listener that opens a new purchase flow keeps the
        // new listener in place.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // The order of checks matters: a cancel is -1005 even when data is present, then a non-OK
        // code or missing data is -1006, then Play's own code, and only after that is the
        // signature checked.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            result = new IabResult(-1005, "User canceled.");
        }
        else if (resultCode != Activity.RESULT_OK || data == null)
        {
            result = new IabResult(-1006, "Unknown purchase response.");
        }
        else if (data.getIntExtra(RESPONSE_CODE, 0) != 0)
        {
            // RESPONSE_CODE reads as 0 when absent, so an intent without it goes on to
            // verification.
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
        }
        else
        {
            purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            // A verified purchase gives code 0 and "Success."; a refused one gives -1003 with a
            // null purchase.
            result = new IabResult((purchase != null) ? 0 : -1003, (purchase != null) ? "Success." : "Signature verification failed.");
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        // True even for failures: it means this answer belonged to the purchase flow and was
        // handled.
        return true;
    }

    /**
     * The in-app products owned now; InAppStore asks for no sku details.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws Exception
    {
        // Only inapp products are listed; a failed query becomes an Exception carrying the
        // result's text.
        Inventory inv = new Inventory();
        IabResult result = queryPurchases(ITEM_TYPE_INAPP, inv);
        if (result.isFailure())
        {
            throw new Exception(result.toString());
        }
        return inv;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
    {
        queryAsync(ITEM_TYPE_INAPP, listener);
    }

    public void querySubscriptionAsync(QueryInventoryFinishedListener listener)
    {
        queryAsync(ITEM_TYPE_SUBS, listener);
    }

    private void queryAsync(String itemType, final QueryInventoryFinishedListener listener)
    {
        final Inventory inv = new Inventory();
        // The query runs synchronously here; new Handler() binds to the calling thread's looper,
        // so the listener runs on that thread after queryAsync returns.
        final IabResult result = queryPurchases(itemType, inv);
        new Handler().post(new Runnable()
        {
            public void run()
            {
                // A failed query hands on no inventory.
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
            }
        });
    }

    /**
     * Adds the owned purchases of the type whose signatures verify to inv.
     */
    private IabResult queryPurchases(String itemType, Inventory inv)
    {
        try
        {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
            int response = ownedItems.getInt(RESPONSE_CODE);
            if (response != 0)
            {
                return new IabResult(response, "Error refreshing inventory.");
            }
            // The two lists are paired by index: entry i of the signatures signs entry i of the
            // data.
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < purchaseDataList.size(); ++i)
            {
                // An item that fails verification is skipped, and the query still reports success.
                Purchase purchase = verifiedPurchase(purchaseDataList.get(i), signatureList.get(i));
                if (purchase != null)
                {
                    inv.addPurchase(purchase);
                }
            }
        }
        catch (RemoteException e)
        {
            return REMOTE_EXCEPTION;
        }
        return new IabResult(0, "Inventory refresh successful.");
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        // The consume runs on the calling thread; only the listener call is posted.
        final IabResult result = consume(purchase);
        new Handler().post(new Runnable()
        {
            public void run()
            {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Consumes each purchase; the results are in the order of the purchases.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
    {
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : purchases)
        {
            // A failed consume is recorded as its result and the loop goes on with the next
            // purchase.
            results.add(consume(purchase));
        }
        new Handler().post(new Runnable()
        {
            public void run()
            {
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    private IabResult consume(Purchase purchase)
    {
        try
        {
            // Consumes by the purchase token; Play's code is passed through, for example 0 with
            // sku "coins" gives "Consumed coins.".
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            return new IabResult(response, ((response == 0) ? "Consumed " : "Error consuming ") + purchase.getSku() + ".");
        }
        catch (RemoteException e)
        {
            return REMOTE_EXCEPTION;
        }
    }

    /**
     * The purchase in purchaseData when signature is its SHA1withRSA signature by the app's key,
     * else null.
     */
    private Purchase verifiedPurchase(String purchaseData, String signature)
    {
        try
        {
            // The key is decoded and parsed again on each call; nothing is cached between
            // verifications.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature covers the exact JSON string as received, so it is checked before the
            // string is parsed.
            sig.update(purchaseData.getBytes("UTF-8"));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
            {
                // Purchase keeps this string and reads productId and purchaseToken from it.
                return new Purchase(purchaseData);
            }
        }
        catch (Exception e)
        {
            // A missing or malformed key, data or signature is refused like a wrong signature.
        }
        return null;
    }
}
