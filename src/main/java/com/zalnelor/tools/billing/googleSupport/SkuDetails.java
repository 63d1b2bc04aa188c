package com.zalnelor.tools.billing.googleSupport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service gives them in JSON; the price is formatted with its
 * currency.
 */
public class SkuDetails
{
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String detailsJson) throws JSONException
    {
        JSONObject json = new JSONObject(detailsJson);
        mSku = json.getString("productId");
        mPrice = json.optString("price");
    }

    public String getSku()
    {
        return mSku;
    }

    public String getPrice()
    {
        return mPrice;
    }
}
