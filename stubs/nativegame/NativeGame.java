// Stand-in for the native game code, which is not part of this project: Robolectric shadows
// (see robolectric.properties) receive the `native static` callbacks of InAppStore and
// TwitterService; each call is printed on one line and kept, in order, in `received`.
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Store and Twitter route every callback they shadow through receive, which appends to one static
 * list that nothing here ever clears; for example, nativeOnPurchaseRefund("gem", 2) prints
 * "native: nativeOnPurchaseRefund(gem, 2)" and keeps "nativeOnPurchaseRefund(gem, 2)".
 */
public class NativeGame
{
    /** Each callback received, as name(arguments), in order. */
    public static final List<String> received = new ArrayList<String>();

    static void receive(String name, Object... args)
    {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; ++i)
        {
            call.append((i > 0) ? ", " : "").append(args[i]);
        }
        System.out.println("native: " + call.append(')'));
        received.add(call.toString());
    }

    @Implements(className = "com.norlania.inapp.google.InAppStore")
    public static class Store
    {
        @Implementation
        protected static void nativeOnPurchaseSupport(boolean isSupported)
        {
            receive("nativeOnPurchaseSupport", isSupported);
        }

        @Implementation
        protected static void nativeOnPurchaseComplete(String productId, int quantity, String receipt)
        {
            receive("nativeOnPurchaseComplete", productId, quantity, receipt);
        }

        @Implementation
        protected static void nativeOnPurchaseRestore(String productId, int quantity, String receipt)
        {
            receive("nativeOnPurchaseRestore", productId, quantity, receipt);
        }

        @Implementation
        protected static void nativeOnPurchaseRefund(String productId, int quantity)
        {
            receive("nativeOnPurchaseRefund", productId, quantity);
        }

        @Implementation
        protected static void nativeOnPurchaseCancel(String productId, int quantity)
        {
            receive("nativeOnPurchaseCancel", productId, quantity);
        }

        @Implementation
        protected static void nativeOnPurchaseFail(String productId, int quantity)
        {
            receive("nativeOnPurchaseFail", productId, quantity);
        }

        @Implementation
        protected static void nativeOnSubscriptionStatus(String productId, boolean isSubscribed, String receipt)
        {
            receive("nativeOnSubscriptionStatus", productId, isSubscribed, receipt);
        }

        @Implementation
        protected static void nativeOnSubscriptionBought(String productId, String receipt)
        {
            receive("nativeOnSubscriptionBought", productId, receipt);
        }

        @Implementation
        protected static void nativeOnSubscriptionAlreadyOwned(String productId, String receipt)
        {
            receive("nativeOnSubscriptionAlreadyOwned", productId, receipt);
        }

        @Implementation
        protected static void nativeOnSubscriptionCancel(String productId)
        {
            receive("nativeOnSubscriptionCancel", productId);
        }

        @Implementation
        protected static void nativeOnSubscriptionFail(String productId)
        {
            receive("nativeOnSubscriptionFail", productId);
        }
    }

    @Implements(className = "com.norlania.twitter.TwitterService")
    public static class Twitter
    {
        @Implementation
        protected static void nativeOnTweetSent(boolean isSent)
        {
            receive("nativeOnTweetSent", isSent);
        }
    }
}
