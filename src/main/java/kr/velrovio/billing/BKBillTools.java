/*
 * Wraps a Google Play BillingClient. initBilling builds and connects the client with the caller's
 * purchase listener. A successful connection starts checkBilling, which on a background thread
 * loads SkuDetails for the in-app and subscription SKU lists into mListSKUDetails and then posts
 * message 100 to the main activity's handler. reqBilling finds the requested SKU in those cached
 * details and launches the purchase flow, passing the current subscription's SKU and token when
 * the request replaces a plan. Finished purchases are either consumed (reqBillingConsume_1) or
 * acknowledged (reqBillingConsume_2). The SKU setters should run before the connection completes,
 * or checkBilling must be run again, because the detail queries read the lists at that moment.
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
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import kr.velrovio.iclooplayer.MainActivity;

public class BKBillTools {

    public static final String TAG = "BKBillTools";
    /**
     * Created by initBilling, and every method except closeBilling dereferences it, so initBilling
     * must run first. It also serves as the monitor that checkBilling_async and
     * reqBillingConsume_1 wait on until their callbacks call notify.
     */
    private BillingClient mBillingClient = null;

    /**
     * Activity passed to launchBillingFlow; only initBilling sets it.
     */
    private Activity mContext;
    /**
     * Given to the client builder, so it receives every purchase update, including the outcome of
     * each billing flow that reqBilling_auto launches.
     */
    PurchasesUpdatedListener mPurchaseListenerCustom = null;
    PurchaseHistoryResponseListener mPurchaseListenerCustom2 = null;

    /**
     * SKU ids sent in the in-app and subscription detail queries; each setter replaces its whole
     * list.
     */
    List<String> mListSKU_Inapp = new ArrayList<String>();
    List<String> mListSKU_Subs = new ArrayList<String>();


    /**
     * Details from both queries, with in-app entries added first. reqBilling_auto can only launch
     * a purchase for a SKU found here. In-app entries are present before message 100 is sent;
     * subscription entries are added whenever their callback arrives.
     */
    List<SkuDetails> mListSKUDetails = new ArrayList<SkuDetails>();

    public BKBillTools() {
    }

    /**
     * Copies the array element by element, so later changes to the caller's array do not affect
     * the list; a null array throws NullPointerException.
     */
    public void setSkuList_inapp(String[] list) {
        mListSKU_Inapp.clear();
        for (String e : list) {
            mListSKU_Inapp.add(e);
        }
    }

    public void setSkuList_subs(String[] list) {
        mListSKU_Subs.clear();
        for (String e : list) {
            mListSKU_Subs.add(e);
        }
    }

    /**
     * Does nothing when initBilling has never run.
     */
    public void closeBilling() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    /**
     * Replaces any earlier client and listeners. startConnection is asynchronous, so this method
     * returns at once. Only an OK setup result triggers checkBilling; any other result, or a later
     * disconnect, leaves the cached details unchanged.
     */
    public void initBilling(final Activity context,final PurchasesUpdatedListener pul,PurchaseHistoryResponseListener pul2) {
        Log.d(TAG, "  initBilling");

        mContext = context;
        mPurchaseListenerCustom = pul;
        mPurchaseListenerCustom2 = pul2;

        mBillingClient = BillingClient.newBuilder(context)
                .setListener(mPurchaseListenerCustom)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    checkBilling();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });


    }


    /**
     * Runs the blocking query sequence on a new thread. onBillingSetupFinished runs on the thread
     * that delivers billing callbacks, so waiting there would prevent the notify from ever
     * arriving.
     */
    public void checkBilling() {
        new Thread() {
            public void run() {
                try {
                    checkBilling_async();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Queries purchases of both types, then fetches in-app SkuDetails and blocks until they
     * arrive. After that it starts the subscription detail query without waiting and sends message
     * 100. The monitor is held from the in-app request until wait() releases it, so the callback's
     * synchronized notify cannot run before this thread is waiting.
     */
    public void checkBilling_async() throws InterruptedException {

        Purchase.PurchasesResult qpr = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

        qpr = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

        synchronized(mBillingClient){
            // Cleared so that a rerun starts from an empty list before both responses append to
            // it.
            mListSKUDetails.clear();
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(mListSKU_Inapp).setType(BillingClient.SkuType.INAPP).build();
            mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList) {
                    try {
                        Log.d(TAG,   Integer.toString(billingResult.getResponseCode()));
                        if (mListSKUDetails != null) {
                            // skuDetailsList can be null on an error response. addAll then throws
                            // and the catch logs the exception, and control still reaches the
                            // notify below, which is outside the try, so the waiting thread is
                            // released.
                            mListSKUDetails.addAll(skuDetailsList);
                        }
                    }
                    catch (Exception e){
                        Log.d(TAG, "  > EXCEPTION onSkuDetailsResponse ");
                    }

                    // 완료 notify
                    synchronized(mBillingClient){mBillingClient.notify();}
                }
            });
            // Releases the monitor and blocks until the callback calls notify. An
            // InterruptedException propagates to checkBilling, which skips the subscription query
            // and message 100.
            mBillingClient.wait();
        }

            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(mListSKU_Subs).setType(BillingClient.SkuType.SUBS).build();
        // This query is not awaited, so subscription details can land in mListSKUDetails after
        // message 100 has been sent.
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList) {
                try {
                    Log.d(TAG,   Integer.toString(billingResult.getResponseCode()));
                    if (mListSKUDetails != null) {
                        mListSKUDetails.addAll(skuDetailsList);
                    }
                }
                catch (Exception e){
                    Log.d(TAG, "  > EXCEPTION onSkuDetailsResponse ");
                }
            }
        });



        // Sent only when both the main activity and its handler are set; otherwise no completion
        // message is delivered.
        if( MainActivity.g_main != null && MainActivity.g_main.mHandler != null){
            MainActivity.g_main.mHandler.sendEmptyMessage(100);
        }
    }

    /**
     * Queries subscription purchases synchronously and returns the first one whose SKU is one of
     * the four subscription constants. Returns null when there is no such purchase or the list is
     * null.
     */
    public Purchase getOldSubscibe(){

        // 이전 구독건 검색
        Purchase.PurchasesResult qpr = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        java.util.List<Purchase> items = qpr.getPurchasesList();
        if(items != null) {
            for (Purchase e : items) {
                String item_name = e.getSku();
                if( item_name.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) ||
                        item_name.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR)  ||
                        item_name.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH)  ||
                        item_name.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ){
                    return e;
                }
            }
        }
        return null;
    }


    /**
     * Returns true only when SKU is one of the four subscription plans and the user already owns
     * any of those plans. For example, owning ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH and requesting
     * ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR gives true. A SKU outside the four gives false without the
     * purchase list being examined.
     */
    public boolean isSubscibeChange(String SKU){
        Purchase.PurchasesResult qpr = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

        if( SKU.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) ||
                SKU.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR)  ||
                SKU.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH)  ||
                SKU.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ){

            java.util.List<Purchase> items = qpr.getPurchasesList();
            if(items != null) {
                for (Purchase e : items) {
                    String item_name = e.getSku();
                    if( item_name.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) ||
                            item_name.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR)  ||
                            item_name.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH)  ||
                            item_name.equals(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ){
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }


    /**
     * Chooses between a plain purchase and a replacement of the owned subscription found by
     * getOldSubscibe, then delegates to reqBilling_auto. Returns the launchBillingFlow response
     * code, or -1 when the SKU is not cached or the launch throws.
     */
    public int reqBilling(String skuType,String SKU){

        Log.d(TAG, " check reqBilling :"+skuType+", :"+SKU);

        if(  (skuType.equals(BillingClient.SkuType.SUBS) && isSubscibeChange(SKU)) ||
                (skuType.equals(BillingClient.SkuType.INAPP) && SKU.equals(BKBillingActivity.ITEM_PURPOSE_BUY_LIFETIME) && isSubscibeChange(SKU)) ) {
            // up/down grade
            return reqBilling_auto(skuType,SKU,getOldSubscibe());
        }
        return reqBilling_auto(skuType,SKU,null);
    }

    /**
     * Searches the cached details linearly and launches only the first match. When pur is given,
     * setOldSku passes its SKU and purchase token so Play treats the purchase as replacing that
     * subscription. If SKU is absent, for example because checkBilling has not finished, the loop
     * ends without a match and -1 is returned. Exceptions are swallowed, so iRet stays -1 unless
     * launchBillingFlow had already returned.
     */
    public int reqBilling_auto(String skuType,String SKU,Purchase pur) {

        int iRet =-1;
        try {

            // 데이터에 넣어둔 SKU reselt 가 맞는지.. 함 조사.. 해야함..
            for (SkuDetails details : mListSKUDetails) {
                Log.d(TAG, " check reqBilling_auto :"+SKU+",  SkuDetails:"+details.getSku());
                if( details.getSku().equals(SKU)  ){

                    Log.d(TAG, "reqBilling_auto1 :"+SKU);
                    BillingResult bResult;
                    BillingFlowParams mBillingFlowParams ;
                    if( pur != null) {
                        Log.d(TAG, "reqBilling_auto2  up/down grade   sku:"+SKU+", oldsku:"+pur.getSku());
                        mBillingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(details)
                                .setOldSku(pur.getSku(), pur.getPurchaseToken())
                                .build();
                    }
                    else{
                        Log.d(TAG, "reqBilling_auto2  sku:"+SKU);
                        mBillingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(details)
                                .build();
                    }

                    // Shows the Play purchase screen over mContext. The final purchase result
                    // arrives later through mPurchaseListenerCustom, so this code reports only
                    // whether the flow started.
                    bResult = mBillingClient.launchBillingFlow(mContext, mBillingFlowParams);
                    iRet  = bResult.getResponseCode();
                    Log.d(TAG, "reqBilling_auto3 :"+SKU+",  res:"+ iRet );

                    Log.d(TAG, "reqBilling_auto4 :"+SKU);
                    break;
                }
            }
        }
        catch (Exception e){
        }

       return iRet;
    }


    // 소각
    public int reqBillingConsume_1(final Purchase pur){
        // Consumes the purchase so the one-time product can be bought again. The caller blocks
        // until the consume callback calls notify, so this must not be called on the thread that
        // delivers billing callbacks. The callback then sends message 607 to the main handler. The
        // result code is only logged, and the method always returns 0.
        try{
            synchronized(mBillingClient){

                Log.d(TAG, "reqBillingConsume_1(consumeAsync) :"+pur.getSku()+", state:"+pur.getPurchaseState() );
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(pur.getPurchaseToken())
                                .build();

                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                        synchronized(mBillingClient){mBillingClient.notify();}
                        MainActivity.g_main.mHandler.sendEmptyMessage(607);
                        Log.d(TAG, "reqBillingConsume_1 consume :"+billingResult.getResponseCode() );
                    }
                });

                mBillingClient.wait();
            }
        }
        catch (Exception e){
        }

        return 0;
    }

    // 누적성
    public int reqBillingConsume_2(final Purchase pur){

        // Acknowledges a purchase that is kept rather than consumed, and skips purchases that are
        // already acknowledged. Unlike reqBillingConsume_1 it does not wait: the lock is held only
        // while the request is issued, the response is only logged, and the method always returns
        // 0.
        try{
            synchronized(mBillingClient){

                Log.d(TAG, "reqBillingConsume_2(acknowledgePurchase) :"+pur.getSku()+", state:"+pur.getPurchaseState()+", isAcknowledged:"+pur.isAcknowledged() );
                if (!pur.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(pur.getPurchaseToken())
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            Log.d(TAG, "reqBillingConsume_2 :"+billingResult.getResponseCode() );
                        }
                    });
                }
            }

        }
        catch (Exception e){
        }
        return 0;
    }
}
