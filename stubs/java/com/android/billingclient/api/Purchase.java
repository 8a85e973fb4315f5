// Stand-in for Google Play Billing 3.x (com.android.billingclient:billing): one owned purchase.
// Only BillingClient.setTestPurchase (a test's own call) makes one.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String mSku;
    private final String mPurchaseToken;
    private final String mOrderId;
    private final boolean mAcknowledged;

    Purchase(String sku, String purchaseToken, String orderId, boolean acknowledged) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
        mOrderId = orderId;
        mAcknowledged = acknowledged;
    }

    public String getSku() {
        return mSku;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public String getOrderId() {
        return mOrderId;
    }

    /** Pending purchases are never made by the stand-in, so every purchase is PURCHASED. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    /** What the synchronous BillingClient.queryPurchases answers. */
    public static final class PurchasesResult {
        private final BillingResult mBillingResult;
        private final List<Purchase> mPurchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            mBillingResult = billingResult;
            mPurchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return mBillingResult;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }
}
