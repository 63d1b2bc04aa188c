/*
 * Parses the purchase JSON once, in the constructor. A missing productId throws JSONException,
 * while a missing payload or token becomes an empty string. The token is read from "token",
 * falling back to "purchaseToken".
 */
package com.zalnelor.tools.billing.googleSupport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service signs it: its purchase data is JSON.
 */
public class Purchase
{
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String purchaseData) throws JSONException
    {
        JSONObject json = new JSONObject(purchaseData);
        mSku = json.getString("productId");
        mDeveloperPayload = json.optString("developerPayload");
        mToken = json.optString("token", json.optString("purchaseToken"));
    }

    public String getSku()
    {
        return mSku;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    public String getToken()
    {
        return mToken;
    }
}
