/*
 * Holds the verified purchases from one query, keyed by sku; IabHelper fills it through the
 * package-private addPurchase, and callers read one by sku or all as a list.
 */
package com.norlania.inapp.google.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases owned at the time of a query, by sku.
 */
public class Inventory
{
    /**
     * A later purchase with the same sku replaces the earlier one but keeps its position, so
     * getAllPurchases returns a copy in the order the skus were first added.
     */
    private Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases()
    {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addPurchase(Purchase purchase)
    {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
