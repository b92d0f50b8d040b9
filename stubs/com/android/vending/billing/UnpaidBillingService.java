// Stand-in for Google Play's billing service, answering as for a user who has paid for nothing:
// billing is supported, nothing is owned, every buy intent is issued (whoever runs the app answers
// its purchase screen), and a consume of what is not owned is refused.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class UnpaidBillingService extends IInAppBillingService.Stub
{
    /** What is owned, by sku: type, purchase token, purchase data, signature. Nothing here adds to it. */
    protected final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    private final Context mContext;

    public UnpaidBillingService(Context context)
    {
        mContext = context;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return 0;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle bundle = new Bundle();
        if (mOwned.containsKey(sku))
        {
            bundle.putInt("RESPONSE_CODE", 7); // item already owned
            return bundle;
        }
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> owned : mOwned.entrySet())
        {
            if (owned.getValue()[0].equals(type))
            {
                skus.add(owned.getKey());
                data.add(owned.getValue()[2]);
                signatures.add(owned.getValue()[3]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Iterator<String[]> owned = mOwned.values().iterator(); owned.hasNext(); )
        {
            String[] purchase = owned.next();
            if (purchase[0].equals("inapp") && purchase[1].equals(purchaseToken))
            {
                owned.remove();
                return 0;
            }
        }
        return 8; // item not owned
    }
}
