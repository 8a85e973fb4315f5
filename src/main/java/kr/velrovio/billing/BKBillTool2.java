/*
 * Wraps a Google Play Billing client: it connects, loads product details for the given in-app and
 * subscription SKUs into one shared list, replays owned purchases to a caller-supplied listener,
 * launches purchase flows and consumes or acknowledges purchases. initBilling must run first,
 * because every other method uses mBillingClient, and closeBilling ends the connection. Results
 * flow back through the PurchasesUpdatedListener given at init, through BKBillResponseListener
 * callbacks, and through the main activity's handler as message 100 after setup and 607 after a
 * successful consume. mListSKUDetails is filled by two asynchronous queries, so purchase requests
 * find nothing to buy until those callbacks have arrived.
 */
package kr.velrovio.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import kr.velrovio.iclooplayer.MainActivity;

public class BKBillTool2 {
    public static final String TAG = "BKBillTool2";

    // Billing
    public List<SkuDetails> mListSKUDetails = new ArrayList<>();
    /**
     * Null until initBilling runs. It is also the lock for the synchronized blocks, so before init
     * the consume methods throw inside their try blocks and return 0 without calling any listener.
     */
    private BillingClient mBillingClient = null;
    /**
     * Receives both the purchase updates that Play delivers (it is registered on the client
     * builder) and the replays from restorePurchases and reqBilling_auto, so it must handle the
     * same purchases arriving more than once.
     */
    private PurchasesUpdatedListener mUpdateListener = null;
    /**
     * Activity handed to launchBillingFlow, which needs it to show the purchase screen.
     */
    private Activity mContext = null;

    /**
     * The default onResponse does nothing, so callers subclass it. billingResult is null when
     * reqBillingConsume_2 skips an already acknowledged purchase.
     */
    static class BKBillResponseListener{
        public void onResponse(BillingResult billingResult, Purchase purchase) {
        }
    }

    /**
     * The client reference is kept after endConnection, so later calls still reach the ended
     * client rather than failing on null.
     */
    public void closeBilling() {
        if(mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    // 결제 초기화
    public void initBilling(Activity context, PurchasesUpdatedListener listener, final List<String> listInApp, final List<String> listInSubs){
        Log.d(TAG, "  initBilling");

        mContext = context;
        mUpdateListener = listener;
        mBillingClient = BillingClient.newBuilder(mContext).setListener(mUpdateListener).enablePendingPurchases().build();
        // startConnection is asynchronous. The detail queries, the restore and message 100 all
        // wait inside this callback until setup finishes.
        mBillingClient.startConnection(new BillingClientStateListener () {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // On any other response code nothing is queried and message 100 is not sent.
                // onBillingServiceDisconnected is empty, so no reconnection is attempted.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The lock covers only issuing the two queries. Their callbacks run later,
                    // outside it, and both append to the same list, which is cleared first so a
                    // repeated setup does not duplicate entries.
                    synchronized(mBillingClient) {
                        // INAPP
                        mListSKUDetails.clear();
                        final SkuDetailsParams params_inapp = SkuDetailsParams.newBuilder().setSkusList(listInApp).setType(BillingClient.SkuType.INAPP).build();
                        mBillingClient.querySkuDetailsAsync(params_inapp, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> lst) {
                                try {
                                    Log.d(TAG, Integer.toString(billingResult.getResponseCode()));
                                    if (mListSKUDetails != null) {
                                        // If lst is null, addAll throws and the catch only logs
                                        // it. INAPP and SUBS entries end up in whatever order
                                        // their callbacks arrive.
                                        mListSKUDetails.addAll(lst);
                                    }
                                } catch(Exception e){
                                    Log.d(TAG, "  > EXCEPTION onSkuDetailsResponse ");
                                }
                            }
                        });

                        // SUBS
                        final SkuDetailsParams params_subs = SkuDetailsParams.newBuilder().setSkusList(listInSubs).setType(BillingClient.SkuType.SUBS).build();
                        mBillingClient.querySkuDetailsAsync(params_subs, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> lst) {
                                try {
                                    Log.d(TAG, Integer.toString(billingResult.getResponseCode()));
                                    if (mListSKUDetails != null) {
                                        mListSKUDetails.addAll(lst);
                                    }
                                } catch(Exception e){
                                    Log.d(TAG, "  > EXCEPTION onSkuDetailsResponse ");
                                }
                            }
                        });
                    }

                    // Runs as soon as the queries are issued, not after the details arrive, so the
                    // replayed purchases can reach the listener before mListSKUDetails is filled.
                    restorePurchases();

                    //  intiBiling 이후 처리
                    if((MainActivity.g_main != null) && (MainActivity.g_main.mHandler != null))
                        MainActivity.g_main.mHandler.sendEmptyMessage(100);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Replays the owned purchases to the update listener, in-app first. initBilling runs it once
     * connected; the login check runs it again after the server's grants (BKLoginFragment.CheckLoginTask).
     */
    public void restorePurchases() {
        {
            // Each type is delivered in its own onPurchasesUpdated call, so the listener sees two
            // batches, INAPP then SUBS. A type whose list is null is skipped without notifying the
            // listener.
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (result.getPurchasesList() != null) {
                for(Purchase item: result.getPurchasesList()) {
                    Log.d(TAG, "PURCHASE [INAPP] : " + item.getSku() + ", " + item.getPurchaseState());
                }
                if(mUpdateListener != null) {
                    mUpdateListener.onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
                }
            }
        }
        {
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (result.getPurchasesList() != null) {
                for(Purchase item: result.getPurchasesList()) {
                    Log.d(TAG, "PURCHASE [SUBS] : " + item.getSku() + ", " + item.getPurchaseState());
                }
                if(mUpdateListener != null) {
                    mUpdateListener.onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
                }
            }
        }
    }

    /**
     * Returns the first owned subscription whose SKU is one of the four subscription constants, in
     * the order the query lists them, or null when none is owned.
     */
    public Purchase getOldSubscibe() {
        Purchase.PurchasesResult res_s = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (res_s.getPurchasesList() != null) {
            // SUBS 아이템 중에 하나라도 구매된게 있나??
            for(Purchase purchase: res_s.getPurchasesList()) {
                String sku = purchase.getSku();
                if( sku.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) ||
                        sku.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) ||
                        sku.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) ||
                        sku.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR)  ) {
                    {
                        return purchase;
                    }
                }
            }
        }

        return null;
    }

    /**
     * True only when the requested SKU is itself one of the four subscription constants and at
     * least one of them is already owned. For example, owning the pro monthly SKU and requesting
     * mania yearly gives true; requesting mania yearly with none owned gives false. It is also
     * true when the requested SKU is the one already owned.
     */
    public boolean isSubscibeChange(String sku) {
        // SUBS 정보를 구해오고..
        Purchase.PurchasesResult res_s = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if( sku.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) ||
                sku.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) ||
                sku.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) ||
                sku.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ) {
            if (res_s.getPurchasesList() != null) {
                // SUBS 아이템 중에 하나라도 구매된게 있나??
                for(Purchase purchase: res_s.getPurchasesList()) {
                    // 하나라도 구매 됐나?
                    String sku_temp = purchase.getSku();
                    if( sku_temp.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) ||
                            sku_temp.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) ||
                            sku_temp.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) ||
                            sku_temp.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns whatever reqBilling_auto returns, so the ERROR default set here is always replaced.
     * A SKU missing from mListSKUDetails yields -1.
     */
    public int reqBilling(String strType, String strSKU) {
        int res = BillingClient.BillingResponseCode.ERROR;
        Log.d(TAG, " check reqBilling :" + strType + ", :" + strSKU);

        if (strType.equals(BillingClient.SkuType.SUBS)) {                   // SUBS 인경우
            // When true, the currently owned subscription is passed on, so Play replaces it
            // instead of adding a second subscription.
            if( isSubscibeChange(strSKU) ) {              // UP & DOWN 그레이드 대응해야 하는 구독제 상품인경우
                Purchase oldPurchase = getOldSubscibe();
                res = reqBilling_auto(strType, strSKU, oldPurchase);
            } else {
                res = reqBilling_auto(strType, strSKU, null);
            }
        } else if (strType.equals(BillingClient.SkuType.INAPP)) {           // INAPP 인경우
            if(strSKU.equals(BKBillingActivity.ITEM_PURPOSE_BUY_LIFETIME) && isSubscibeChange(strSKU)) {
                Purchase oldPurchase = getOldSubscibe();
                res = reqBilling_auto(strType, strSKU, oldPurchase);
            } else {
                res = reqBilling_auto(strType, strSKU, null);
            }
        } else {
            res = reqBilling_auto(strType, strSKU, null);
        }

        return res;
    }

    /**
     * Scans mListSKUDetails for the requested SKU. With oldPurchase it adds that purchase's SKU
     * and token so the flow replaces the old subscription. It returns -1 if no detail matches or
     * anything throws, since the catch discards the exception.
     */
    public int reqBilling_auto(String strType, String strSKU, Purchase oldPurchase) {
        int res = -1;

        try {
            // 결제 요청.
            for (SkuDetails item : mListSKUDetails) {
                Log.d(TAG, " check reqBilling_auto :" + strSKU + ",  SkuDetails:" + item.getSku());
                if (item.getSku().equals(strSKU)) {
                    Log.d(TAG, "reqBilling_auto1 :" + strSKU);
                    BillingFlowParams flowParams = null;
                    if(oldPurchase != null) {
                        Log.d(TAG, "reqBilling_auto2  up/down grade   sku:" + strSKU+", oldsku:" + oldPurchase.getSku());
                        flowParams = BillingFlowParams.newBuilder().setSkuDetails(item).setOldSku(oldPurchase.getSku(), oldPurchase.getPurchaseToken()).build();
                    } else {
                        Log.d(TAG, "reqBilling_auto2  sku:" + strSKU);
                        flowParams = BillingFlowParams.newBuilder().setSkuDetails(item).build();
                    }
                    // This code only reports whether the purchase screen launched. The purchase
                    // outcome arrives later through mUpdateListener.
                    res = mBillingClient.launchBillingFlow(mContext, flowParams).getResponseCode();
                    Log.d(TAG, "reqBilling_auto3 :" + strSKU + ",  res:" + res);
                    if (res == BillingClient.BillingResponseCode.OK) {
                        //  구매 내역 업데이트 필요
                        Purchase.PurchasesResult result = mBillingClient.queryPurchases(strType);
                        if (mUpdateListener != null) {
                            mUpdateListener.onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
                        }
                    }
                    Log.d(TAG, "reqBilling_auto4 :" + strSKU);
                    // Only the first matching detail is used, so duplicate entries with the same
                    // SKU are ignored.
                    break;
                }
            }
        } catch(Exception e){}

        return res;
    }

    // A. Process in Background
    // - consuming in a background thread.
    // - run onConsumeResponse() call back
    // - 백그라운드 처리라 리스너를 넘겨서 콜백 처리가 어렵다.
    public int reqBillingConsume_1(Purchase purchase) {
        // state is never changed, so this always returns 0. The outcome is signalled only by
        // handler message 607, sent 10 ms later and only on an OK response.
        int state = 0;
        try {
            synchronized(mBillingClient) {
                Log.d(TAG, "reqBillingConsume_1(consumeAsync) :" + purchase.getSku() + ", state:" + purchase.getPurchaseState());
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            MainActivity.g_main.mHandler.sendEmptyMessageDelayed(607, 10);
                        }
                        Log.d(TAG, "reqBillingConsume_1 consume2 :" + billingResult.getResponseCode() + ", token:" + purchaseToken);
                    }
                });
            }
        } catch(Exception e){}

        return state;
    }

    // B. Process with Responsling
    // - consuming in a background thread.
    // - separation callbackListener
    public int reqBillingConsume_1(final Purchase mPurchase, final BKBillResponseListener mListener) {
        // Unlike the overload above, the caller's listener gets every consume result, failures
        // included, together with the original purchase. The return value is always 0.
        int state = 0;
        try {
            synchronized(mBillingClient) {
                Log.d(TAG, "reqBillingConsume_1(consumeAsync) :" + mPurchase.getSku() + ", state:" + mPurchase.getPurchaseState());
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(mPurchase.getPurchaseToken()).build();
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if(mListener != null) mListener.onResponse(billingResult, mPurchase);
                    }
                });
            }
        } catch(Exception e){}

        return state;
    }

    // C. Process with Responsling
    // - consuming in a background thread.
    // - separation callbackListener
    public int reqBillingConsume_2(final Purchase mPurchase, final BKBillResponseListener mListener) {
        // Acknowledges instead of consuming, which keeps the purchase owned; Play Billing expects
        // this for subscriptions and one-time items that must not be bought again.
        int state = 0;
        try {
            synchronized(mBillingClient) {
                Log.d(TAG, "reqBillingConsume_2(acknowledgePurchase) :" + mPurchase.getSku() + ", state:" + mPurchase.getPurchaseState() + ", isAcknowledged:" + mPurchase.isAcknowledged());
                // An already acknowledged purchase is not sent again. The listener is still
                // called, with a null result, so listeners must check for null before reading the
                // response code.
                if(!mPurchase.isAcknowledged()) {
                    AcknowledgePurchaseParams consumeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(mPurchase.getPurchaseToken()).build();
                    mBillingClient.acknowledgePurchase(consumeParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if(mListener != null) mListener.onResponse(billingResult, mPurchase);
                        }
                    });
                } else {                                    // 이미 처리됨
                    if(mListener != null) mListener.onResponse(null, mPurchase);
                }
            }
        } catch(Exception e){}

        // Always 0; the real result reaches only the listener.
        return state;
    }
}
