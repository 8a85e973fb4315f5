// Stand-in for Google Play Billing 3.x (com.android.billingclient:billing).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the product ids and type from its builder; the id list is copied when set, so later
 * changes to the caller's list are not seen, and values never set stay null.
 */
public final class SkuDetailsParams {
    private List<String> mSkusList;
    private String mSkuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return mSkusList;
    }

    String getSkuType() {
        return mSkuType;
    }

    public static final class Builder {
        private List<String> mSkusList;
        private String mSkuType;

        public Builder setSkusList(List<String> skusList) {
            mSkusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            mSkuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            SkuDetailsParams params = new SkuDetailsParams();
            params.mSkusList = mSkusList;
            params.mSkuType = mSkuType;
            return params;
        }
    }
}
