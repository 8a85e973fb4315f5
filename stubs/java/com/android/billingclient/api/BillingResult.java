// Stand-in for Google Play Billing 3.x (com.android.billingclient:billing): the store's answer code.
package com.android.billingclient.api;

public final class BillingResult {
    private final int mResponseCode;

    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
