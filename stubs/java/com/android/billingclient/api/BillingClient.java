// Stand-in for Google Play Billing 3.x (com.android.billingclient:billing, BillingClient): the Play
// store is not on this machine, and the served billing 4.0.0 lacks the 3.x calls the app makes
// (Purchase.getSku, the synchronous queryPurchases). The stand-in store answers unpaid: it connects,
// lists every product asked for, owns nothing, and every purchase flow ends with the user backing
// out of the store sheet. Only a test's own call (setTestPurchase) puts a purchase in the store.
// Listeners are called on the main thread, as the real library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** The stand-in store's owned purchases, by SKU type; empty unless a test put one in. */
    private static final Map<String, List<Purchase>> sOwned = new HashMap<>();

    /**
     * Test-only: the store stand-in's own call; the app never calls it. Records that the user owns
     * {@code sku} of {@code skuType} (not yet acknowledged), so the next queryPurchases(skuType)
     * reports it, and acknowledge/consume accept its token ("test-token-" + sku + a unique suffix, as
     * every store purchase has its own token). A null sku empties the store of that type again.
     */
    public static synchronized void setTestPurchase(String skuType, String sku) {
        List<Purchase> owned = owned(skuType);
        if (sku == null) {
            owned.clear();
            return;
        }
        owned.removeIf(p -> p.getSku().equals(sku));
        String unique = UUID.randomUUID().toString();
        owned.add(new Purchase(sku, "test-token-" + sku + "-" + unique, "TEST-ORDER-" + sku + "-" + unique, false));
    }

    private static List<Purchase> owned(String skuType) {
        List<Purchase> owned = sOwned.get(skuType);
        if (owned == null) {
            owned = new ArrayList<>();
            sOwned.put(skuType, owned);
        }
        return owned;
    }

    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here, while the real build() throws when it is null.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * This stub records nothing. The real 3.x build() throws unless this method was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This stub builds even with a null listener, while the real build() throws in that case.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /** The stand-in holds no connection to the store, so there is nothing to close. */
    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        mMainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list;
        synchronized (BillingClient.class) {
            list = new ArrayList<>(owned(skuType));
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), list);
    }

    /**
     * The store sheet opens (OK), and the user backs out of it: the purchases listener then gets
     * USER_CANCELED with no purchases, as from the real library.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (mPurchasesUpdatedListener != null) {
            mMainHandler.post(() -> mPurchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /** OK for the token of a purchase the store holds (it is then acknowledged), else ITEM_NOT_OWNED. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (List<Purchase> owned : sOwned.values()) {
                for (int i = 0; i < owned.size(); i++) {
                    Purchase p = owned.get(i);
                    if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                        owned.set(i, new Purchase(p.getSku(), p.getPurchaseToken(), p.getOrderId(), true));
                        code = BillingResponseCode.OK;
                    }
                }
            }
        }
        final BillingResult result = new BillingResult(code);
        mMainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /** OK for the token of a purchase the store holds (it is then no longer owned), else ITEM_NOT_OWNED. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (List<Purchase> owned : sOwned.values()) {
                if (owned.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()))) {
                    code = BillingResponseCode.OK;
                }
            }
        }
        final BillingResult result = new BillingResult(code);
        mMainHandler.post(() -> listener.onConsumeResponse(result, params.getPurchaseToken()));
    }
}
