package com.norlania.inapp.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its JSON data and the signature of that data.
 */
public class Purchase
{
    private String mSku;
    private String mToken;
    private String mOriginalJson;

    public Purchase(String jsonPurchaseInfo) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mSku = json.optString("productId");
        mToken = json.optString("purchaseToken");
    }

    public String getSku()
    {
        return mSku;
    }

    public String getToken()
    {
        return mToken;
    }

    public String toString()
    {
        return "Purchase: " + mOriginalJson;
    }
}
