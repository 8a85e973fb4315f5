// Stand-in for Google Play Billing 3.x (com.android.billingclient:billing). The stand-in's purchase
// flows all end not bought whatever is asked for (BillingClient.launchBillingFlow), so the builder
// keeps nothing: no SKU is bought and no owned subscription is replaced (setOldSku).
package com.android.billingclient.api;

public final class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
