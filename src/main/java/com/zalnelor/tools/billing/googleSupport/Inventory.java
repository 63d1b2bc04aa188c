/*
 * Keeps an inventory query's results in two maps keyed by SKU, so a later entry with the same SKU
 * replaces the earlier one. IabHelper fills it through the package-private add methods on its
 * worker thread, and the listener reads it afterwards on the UI thread.
 */
package com.zalnelor.tools.billing.googleSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details that an inventory query found, by SKU.
 */
public class Inventory
{
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuDetails.get(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return mPurchases.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return mPurchases.containsKey(sku);
    }

    List<String> getOwnedSkus()
    {
        // Returns a copy, in no set order, so querySkuDetails can extend the list without changing
        // the map.
        return new ArrayList<String>(mPurchases.keySet());
    }

    void addSkuDetails(SkuDetails details)
    {
        mSkuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase)
    {
        mPurchases.put(purchase.getSku(), purchase);
    }
}
