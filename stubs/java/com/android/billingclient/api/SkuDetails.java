// Stand-in for Google Play Billing 3.x (com.android.billingclient:billing): the store's listing of
// one product. The stand-in store lists every product id it is asked for at one plain price, with a
// title made from the id.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    static final String PRICE = "$1.00";
    static final long PRICE_AMOUNT_MICROS = 1000000L;

    private final String mSku;
    private final String mOriginalJson;

    SkuDetails(String sku, String skuType) {
        mSku = sku;
        JSONObject json = new JSONObject();
        try {
            json.put("productId", sku);
            json.put("type", skuType);
            json.put("price", PRICE);
            json.put("price_amount_micros", PRICE_AMOUNT_MICROS);
            json.put("price_currency_code", "USD");
            json.put("title", sku + " (store stand-in)");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mOriginalJson = json.toString();
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return PRICE;
    }

    public long getPriceAmountMicros() {
        return PRICE_AMOUNT_MICROS;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
