package com.evvaren.videoalbum.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play billing helper's purchase (the billing service is not rebuilt here): the
 * signed JSON the store sent, its signature, and the product id and developer payload read from
 * that JSON.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = json.getString("productId");
        mDeveloperPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
