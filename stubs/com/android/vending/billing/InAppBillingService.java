/*
 * Answers the app's billing calls from a catalog that addProduct fills, keyed by SKU in insertion
 * order, with nothing ever owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service (billing API version 3). It answers
 * unpaid: billing is supported, nothing is owned, details are given for the products of the
 * catalog that it is given where it is installed, a buy intent opens a purchase that it never
 * completes (its result is cancelled), and consume answers 'not owned'.
 */
public class InAppBillingService extends IInAppBillingService.Stub
{
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String> mCatalog = new LinkedHashMap<String, String>();

    public InAppBillingService(Context context)
    {
        mContext = context;
    }

    /** Adds a managed product to the catalog. */
    public InAppBillingService addProduct(String sku, String priceWithCurrency, String title)
    {
        try
        {
            mCatalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("price", priceWithCurrency).put("title", title).toString());
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            if (mCatalog.containsKey(sku))
            {
                details.add(mCatalog.get(sku));
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload)
    {
        if (!mCatalog.containsKey(sku))
        {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE)
                .putExtra("sku", sku);
        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase,
                PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle answer = response(RESULT_OK);
        // The real service lists the purchases the user owns; this stub always lists none,
        // whatever the type or continuation token.
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        // The real service consumes an owned purchase by its token; this stub answers
        // item-not-owned for every token.
        return RESULT_ITEM_NOT_OWNED;
    }

    protected static Bundle response(int code)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
