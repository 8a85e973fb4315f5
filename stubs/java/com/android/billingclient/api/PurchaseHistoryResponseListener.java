// Stand-in for Google Play Billing 3.x (com.android.billingclient:billing). The app only keeps a
// reference to one (BKBillTools) and never asks the store for its purchase history, so no callback
// method is stood in for.
package com.android.billingclient.api;

public interface PurchaseHistoryResponseListener {
}
