/*
 * Singleton bridge between native game code and Google Play in-app billing through IabHelper, with
 * results reported back through the native callbacks. CheckBillingSupport creates the helper and
 * starts setup; when setup finishes, the support result goes to native code and the call queue is
 * enabled. Purchases, subscription checks and pending-transaction restores are enqueued as
 * runnables and run one at a time on the UI thread. The billing listeners call callNext when a
 * flow ends, which starts the next queued request. The instance registers with ClawActivityCommon
 * so activity results reach the helper, and release disposes it.
 */
package com.norlania.inapp.google;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.Claw.Android.ClawActivityCommon;
import com.Claw.Android.ClawActivityListener;
import com.norlania.inapp.google.util.IabHelper;
import com.norlania.inapp.google.util.IabResult;
import com.norlania.inapp.google.util.Inventory;
import com.norlania.inapp.google.util.Purchase;

import java.util.LinkedList;
import java.util.List;

public class InAppStore implements ClawActivityListener
{
    /**
     * Set from the setup result and read by IsAvailable, so the purchase, subscription and
     * pending-transaction entry points do nothing until setup succeeds.
     */
    public boolean mIsInAppBillingSupported = false;
    
    private IabHelper mHelper = null;
    
    private static InAppStore s_instance = null;
    /**
     * Kept static so an instance created after release can rerun setup in onCreate.
     */
    private static String sPublicKey = null;
    /**
     * Lets the purchase listeners report a SKU when the billing result carries no Purchase.
     */
    private String mPurchaseSku = null;
    private String mPurchaseSubscriptionSku = null;
    
    /**
     * Starts disabled, so requests made before setup finishes wait in the queue.
     */
    RunOnUiThreadQueue mCallQueue = new RunOnUiThreadQueue();
        
    /**
     * Implemented in native code; the listeners below report each billing outcome through these.
     */
    private native static void nativeOnPurchaseSupport(boolean isSupported);
    private native static void nativeOnPurchaseComplete(String productId, int quantity, String receipt);
    private native static void nativeOnPurchaseRestore(String productId, int quantity, String receipt);
    private native static void nativeOnPurchaseRefund(String productId, int quantity);
    private native static void nativeOnPurchaseCancel(String productId, int quantity);
    private native static void nativeOnPurchaseFail(String productId, int quantity);
    private native static void nativeOnSubscriptionStatus(String productId, boolean isSubscribed, String receipt);
    private native static void nativeOnSubscriptionBought(String productId, String receipt);
    private native static void nativeOnSubscriptionAlreadyOwned(String productId, String receipt);
    private native static void nativeOnSubscriptionCancel(String productId);
    private native static void nativeOnSubscriptionFail(String productId);
    
    /**
     * Runs setup right away only if a key was already supplied, e.g. when the singleton is
     * recreated after release.
     */
    protected void onCreate()
    {
        if (sPublicKey != null)
        {
            CheckBillingSupportImpl(sPublicKey);
        }
    }

    /**
     * Reaches here because the instance is registered with ClawActivityCommon; the helper needs it
     * to finish a purchase flow started with request code 10001.
     */
    public void onActivityResult(int requestCode, int resultCode,  Intent data)
    {
        if (mHelper != null)
        {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Nulling the helper makes the later calls that check mHelper skip their work.
     */
    protected void onDestroy()
    {
        if (mHelper != null)
        {
            mHelper.dispose();
        }
        mHelper = null;
    }
    
    /**
     * Creates the instance lazily, runs onCreate, then registers it for activity callbacks.
     */
    public static InAppStore getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new InAppStore();
            s_instance.onCreate();
            ClawActivityCommon.AddListener(s_instance);
        }
        return s_instance;
    }
    
    /**
     * Clears the singleton so the next getInstance builds a fresh instance with an empty, disabled
     * queue.
     */
    public static void release()
    {
        if (s_instance != null)
        {
            s_instance.onDestroy();
            ClawActivityCommon.RemoveListener(s_instance);
            s_instance = null;
        }
    }
    
    public static void initBilling()
    {
        // Simply initialize the singleton instance of In App Store
        getInstance();
    }

    /**
     * Returns false without creating an instance when none exists.
     */
    public static boolean IsAvailable()
    {
        return  (s_instance != null) ? getInstance().mIsInAppBillingSupported : false;
    }

    /**
     * Stores the key first so onCreate can use it. Skips setup once billing is confirmed
     * supported; otherwise it runs setup again, e.g. after a failed setup.
     */
    public static void CheckBillingSupport(String publicKey)
    {
        sPublicKey = publicKey;
        
        if (!IsAvailable())
        {
            getInstance().CheckBillingSupportImpl(publicKey);
        }
    }
    
    public static void CheckPendingTransactions()
    {
        if (IsAvailable())
        {
            getInstance().CheckPendingTransactionsImpl();
        }
    }
    
    /**
     * Enqueued rather than run directly, so the inventory query waits for setup and for any
     * earlier request; mGotInventoryListener advances the queue.
     */
    private void CheckPendingTransactionsImpl()
    {
        if (mHelper != null)
        {
            mCallQueue.enqueue(new Runnable()
            {
                public void run()
                {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
        }
    }

    private void CheckBillingSupportImpl(String publicKey)
    {
        mHelper = new IabHelper(ClawActivityCommon.mActivity, publicKey);
        mHelper.enableDebugLogging(false);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                mIsInAppBillingSupported = result.isSuccess();
                nativeOnPurchaseSupport(mIsInAppBillingSupported);
                // Enabled whether setup succeeded or not, which starts any request queued before
                // setup finished.
                mCallQueue.setEnabled(true);
            }
        });
    }

    public static void CheckSubscription(String subscriptionId)
    {
        if (IsAvailable())
        {
            getInstance().CheckSubscriptionImpl(subscriptionId);
        }
    }

    private void CheckSubscriptionImpl(final String subscriptionId)
    {
        if (mHelper != null)
        {
            mCallQueue.enqueue(new Runnable()
            {
                public void run()
                {
                    IabHelper.QueryInventoryFinishedListener subscriptionListener = new IabHelper.QueryInventoryFinishedListener()
                    {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                        {
                            // A failed query reports nothing to native code; the queue just moves
                            // on.
                            if (result.isFailure())
                            {
                                mCallQueue.callNext();
                            }
                            else
                            {
                                boolean subscribed = false;
                                Purchase subscriptionPurchase = inventory.getPurchase(subscriptionId);
                                
                                // The purchase token serves as the receipt. A subscription counts
                                // as active when the inventory holds a purchase for that id.
                                String token = (subscriptionPurchase == null) ? null : subscriptionPurchase.getToken();
                                subscribed = subscriptionPurchase != null;
                                
                                nativeOnSubscriptionStatus(subscriptionId, subscribed, token);
                                mCallQueue.callNext();
                            }
                        }
                    };
                    mHelper.querySubscriptionAsync(subscriptionListener);                
                }
            });
        }
    }

    public static void PurchaseProduct(String productId, int quantity)
    {
        if (IsAvailable())
        {
            getInstance().PurchaseProductImpl(productId, quantity);
        }
    }

    /**
     * quantity is not passed on; the listeners report a quantity of 1.
     */
    private void PurchaseProductImpl(final String productId, int quantity)
    {
        // The same code passed to handleActivityResult identifies this flow's result.
        final int RC_REQUEST = 10001; // request code for the purchase flow
        mPurchaseSku = productId;
            
        mCallQueue.enqueue(new Runnable()
        {
            public void run()
            {
                mHelper.launchPurchaseFlow(ClawActivityCommon.mActivity, mPurchaseSku, RC_REQUEST, mPurchaseFinishedListener);
            }
        });
    }

    public static void PurchaseSubscription(String subscriptionId)
    {
        if (IsAvailable())
        {
            getInstance().PurchaseSubscriptionImpl(subscriptionId);
        }
    }
    
    /**
     * Subscriptions are queried first so an existing one is reported as already owned instead of
     * starting a new flow.
     */
    private void PurchaseSubscriptionImpl(final String subscriptionId)
    {
        if (mHelper != null)
        {
            mCallQueue.enqueue(new Runnable()
            {
                public void run()
                {
                    IabHelper.QueryInventoryFinishedListener subscriptionListener = new IabHelper.QueryInventoryFinishedListener()
                    {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                        {
                            // Result failure is not checked, so a failed query with no inventory
                            // counts as not subscribed and starts the purchase flow.
                            Purchase subscriptionPurchase = (inventory == null) ? null : inventory.getPurchase(subscriptionId);
                            String token = (subscriptionPurchase == null) ? null : subscriptionPurchase.getToken();
                            
                            if (subscriptionPurchase != null)
                            {
                                // already subscribed to given subscription product id
                                nativeOnSubscriptionAlreadyOwned(subscriptionPurchase.getSku(), token);
                                // Only the already-owned branch advances the queue here; after
                                // launching a flow, mSubscriptionFinishedListener does it.
                                mCallQueue.callNext();
                            }
                            else
                            {
                                final int RC_REQUEST = 10001;
                                mPurchaseSubscriptionSku = subscriptionId;
                                mHelper.launchSubscriptionPurchaseFlow(ClawActivityCommon.mActivity, mPurchaseSubscriptionSku, RC_REQUEST, mSubscriptionFinishedListener);
                            }
                        }
                    };
                    mHelper.querySubscriptionAsync(subscriptionListener);
                }
            });
            
        }
    }

    /**
     * Handles CheckPendingTransactions: purchases still owned are consumed so they can be reported
     * as restored.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if (result.isFailure())
            {
                // query inventory failed: nothing to restore, but the queue still advances
                mCallQueue.callNext();
            }
            else
            {
                // Do we have pending transactions?
                if (inventory.getAllPurchases().size() > 0)
                {
                    // tell google to consume them
                    mHelper.consumeAsync(inventory.getAllPurchases(), mConsumeInitialFinishedListener);
                }
                else
                {
                    mCallQueue.callNext();
                }
            }
        }
    };
    
    IabHelper.OnConsumeMultiFinishedListener mConsumeInitialFinishedListener =
            new IabHelper.OnConsumeMultiFinishedListener()
    {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
        {
            // results is indexed in step with purchases. Only purchases consumed successfully are
            // reported, each with quantity 1 and its token as receipt, and the queue advances once
            // after the whole batch.
            for (int i=0; i<purchases.size(); ++i)
            {
                if (results.get(i).isSuccess())
                {
                    nativeOnPurchaseRestore(purchases.get(i).getSku(), 1, purchases.get(i).getToken());
                }
            }
            mCallQueue.callNext();
        }
    };
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(final Purchase purchase, final IabResult result)
        {
            // Falls back to the stored SKU when no Purchase is given; the token is then null.
            final String sku = (purchase != null) ? purchase.getSku() : mPurchaseSku;
            
            // The Handler uses the calling thread's looper. The native report comes 250 ms later,
            // but the queue advances at once, so the next request may start before this result
            // reaches native code.
            Handler handler = new Handler();
            String token = (purchase != null) ? purchase.getToken() : null;
            final String finalSku = sku;
            final String finalToken = token;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (result.isSuccess()) {
                        nativeOnPurchaseComplete(finalSku, 1, finalToken);
                    } else {
                        // -1005 and 1 mean the user canceled
                        if (result.getResponse() == 1
                                || result.getResponse() == -1005) {
                            nativeOnPurchaseCancel(finalSku, 1);
                        } else {
                            nativeOnPurchaseFail(finalSku, 1);
                        }
                    }

                }
            }, 250);

            mCallQueue.callNext();
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase)
        {
            Log.d("InAppStore", "Purchase finished: " + result + ", purchase: " + purchase);
            // Success goes on to consumption, whose listener reports completion and advances the
            // queue.
            String sku = (purchase != null) ? purchase.getSku() : mPurchaseSku;
            
            if (result.isSuccess())
            {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
            else if (result.getResponse() == 7) // item already owned
            {
                boolean failed = false;
                // Any exception from the query, including the one thrown below for a missing
                // purchase, becomes a failure report.
                try
                {
                    Inventory inv = mHelper.queryInventory(false, null);
                    final Purchase ownedPurchase = inv.getPurchase(sku);
                    
                    if (ownedPurchase == null)
                    {
                        throw new Exception("Could not obtain purchase for sku: " + sku + " from inventory!");
                    }

                    // tell google to consume it
                    ClawActivityCommon.mActivity.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            mHelper.consumeAsync(ownedPurchase, mConsumeFinishedListener);
                        }
                    });
                }
                catch (Exception ex)
                {
                    failed = true;
                }

                // When the consume was posted, callNext is left to mConsumeFinishedListener so the
                // queue advances only once.
                if (failed)
                {
                    // failed call
                    nativeOnPurchaseFail(sku, 1);
                    mCallQueue.callNext();
                }
            }
            else if (result.getResponse() == 1
                    || result.getResponse() == -1005)
            {
                // purchase canceled call
                nativeOnPurchaseCancel(sku, 1);
                mCallQueue.callNext();
            }
            else
            {
                // failed call
                nativeOnPurchaseFail(sku, 1);
                mCallQueue.callNext();
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mSubscriptionFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        // Maps the result to one native subscription callback and always advances the queue;
        // subscriptions are not consumed, so they stay owned.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d("InAppStore", "Subscription purchase finished: " + result + ", purchase: " + purchase);
            
            String sku = (purchase != null) ? purchase.getSku() : mPurchaseSubscriptionSku;
            String token = (purchase == null) ? null : purchase.getToken();

            if (result.isSuccess())
            {
                nativeOnSubscriptionBought(sku, token);
            }
            else if (result.getResponse() == 7)
            {
                // already subscribed to given subscription product id
                nativeOnSubscriptionAlreadyOwned(sku, token);
            }
            else if (result.getResponse() == 1
                    || result.getResponse() == -1005)
            {
                // purchase canceled call
                nativeOnSubscriptionCancel(sku);
            }
            else
            {
                // failed call
                nativeOnSubscriptionFail(sku);
            }

            mCallQueue.callNext();
        }
    };

    /**
     * FIFO queue whose head is the request in progress: it stays in the list while running and is
     * removed only by callNext, which then starts the next one. Example: enabled and empty,
     * enqueue(A) runs A at once; enqueue(B) only queues it; A's listener calls callNext, removing
     * A and running B.
     */
    private class RunOnUiThreadQueue
    {
        private LinkedList<Runnable> mQueue = new LinkedList<Runnable> ();
        
        private boolean mEnabled = false;
        
        public void setEnabled(boolean enabled)
        {
            // Setting the same value again does nothing, so a second setup finish does not rerun
            // the head.
            if (enabled != mEnabled)
            {
                mEnabled = enabled;
                if (mEnabled)
                {
                    call(mQueue.peek());
                }
            }
        }

        public void callNext()
        {
            // Ignored while disabled, so the head is neither removed nor replaced then.
            if (mEnabled)
            {
                mQueue.poll();
                call(mQueue.peek());
            }
        }
        
        public void enqueue(Runnable runnable)
        {
            mQueue.offer(runnable);
            
            // Size 1 means the new runnable is the head and nothing else is running; otherwise it
            // waits for callNext.
            if (mEnabled && mQueue.size() == 1)
            {
                call(mQueue.peek());
            }
        }
        
        private void call(Runnable runnable)
        {
            // A null head (empty queue) is ignored. runOnUiThread runs the runnable immediately
            // when already on the UI thread, otherwise it posts it.
            if (runnable != null)
            {
                ClawActivityCommon.mActivity.runOnUiThread(runnable);
            }
        }
    }
}
