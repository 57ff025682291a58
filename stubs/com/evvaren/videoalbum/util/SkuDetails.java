package com.evvaren.videoalbum.util;

/**
 * Stand-in for the Play billing helper's product details (the billing service is not rebuilt
 * here): a product id with its title and price.
 */
public class SkuDetails {

    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    public SkuDetails(String sku, String title, String price) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }
}
