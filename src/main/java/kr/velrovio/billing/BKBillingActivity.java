/*
 * Runs Google Play purchases for the app and keeps unlocked-feature state in default
 * SharedPreferences as integer flags, where only 1 counts as unlocked. onCreate hands two SKU
 * lists and mPurchaseListener to one shared BKBillTool2, and completed purchases arrive in
 * onPurchase. onPurchase sets flags, asks BKBillTool2 to finish each purchase, reports it to the
 * server, derives bundled feature flags and a purchase bitmask, then signals MainActivity's
 * handler. onResume clears every flag once per calendar day and refreshes the FCM token and
 * language topic. CheckRegAsyncTask re-grants features from the server's device info, or its
 * cached copy, and sets banner and event state; static dialogs start purchases.
 */
package kr.velrovio.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.velrovio.core.BKCore;
import kr.velrovio.iclooplayer.BKLoginFragment;
import kr.velrovio.iclooplayer.BKVideoActivity;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;
import kr.velrovio.tools.BKDB;
import kr.velrovio.tools.BKDeviceInfo;
import kr.velrovio.tools.BKProductInfo;
import kr.velrovio.tools.BKRadioButton;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLTools;

/** 상품구매처리를 위한 객체
 */

public class BKBillingActivity extends AppCompatActivity {
    public static final String TAG = BKBillingActivity.class.getSimpleName();

    /**
     * Preference keys for "never show again" guide choices and player settings; these string
     * values are the stored key names, so renaming one abandons any value already saved under the
     * old key.
     */
    public static final String  BKPREF_NEVERSHOW_GUIDE01             = "nevershow_guide01";
    public static final String  BKPREF_NEVERSHOW_GUIDE02             = "nevershow_guide02";
    public static final String  BKPREF_NEVERSHOW_GUIDE04             = "nevershow_guide04";
    public static final String  BKPREF_NEVERSHOW_GUIDE05             = "nevershow_guide05";
    public static final String  BKPREF_NEVERSHOW_GUIDE06             = "nevershow_guide06";
    public static final String  BKPREF_NEVERSHOW_GUIDE07             = "nevershow_guide07";
    public static final String  BKPREF_NEVERSHOW_GUIDE08             = "nevershow_guide08";
    public static final String  BKPREF_NEVERSHOW_GUIDE09             = "nevershow_guide09";
    public static final String  BKPREF_SETTINGS_PLAY_SEEKING         = "setting_playseeking";
    public static final String  BKPREF_BRIGHTNESS                    = "brightness";
    public static final String  BKPREF_NEVERSHOW_REMOVE_PLAYBANNER   = "nevershow_playbanner";
    public static final String  BKPREF_PLAYBANNER_HIDE_DATE          = "hide_playbanner_date2";


    /**
     * Not final, unlike the surrounding keys, so other code can reassign it at run time.
     */
    public static String        NOTIFY_PUSH_INTENT_KEY          = "notify_shortcut";

    /**
     * Keys for list sort order, camera ghost type and log upload; stored under these exact names
     * in the shared preference file.
     */
    public static final String  BKPREF_SORTASC                  = "view_sortasc";
    public static final String  BKPREF_SORTTYPE                 = "view_sortcolumn";
    public static final String  BKPREF_CAMERA_GHOTST            = "camera_ghost_type";
    public static final String  BKPREF_LOGSEND_ENABLE           = "logcat_send_enabled";

    /**
     * Keys for the signed-in user's profile and registration data; BKPREF_USERRECOMM is sent as
     * the recommender parameter by NoticeAsyncTask2.
     */
    public static final String  BKPREF_USERID_TYPE          = "user_id_type";

    public static final String  BKPREF_USERID               = "user_id";
    public static final String  BKPREF_USERNAME             = "user_name";
    public static final String  BKPREF_USERPHONE            = "user_phone";
    public static final String  BKPREF_USEREMAIL            = "user_email";
    public static final String  BKPREF_USERCLUB             = "user_club";
    public static final String  BKPREF_USERISPRO            = "user_isproplayer";
    public static final String  BKPREF_USERRECOMM           = "user_recomm";
    public static final String  BKPREF_USERREGIST           = "user_registinfo";
    public static final String  BKPREF_USERREGIST_FIRSTTIME = "user_registinfo_firsttime";
    /**
     * Holds the SKU of the last purchase the server update thread in onPurchase handled;
     * onPurchase empties it first, and CheckCashTask sends it as "subscribe".
     */
    public static final String  BKPREF_SUBSCRIBE_LAST       = "subscribeid_last";
    public static final String  BKPREF_USEREPURPOSE         = "user_purpose";


    public static final String  BKPREF_COMPARENOTICE_NEVERSHOW = "compare_notice_nevershow";
    public static final String  BKPREF_RECLIMIT_NEVERSHOW      = "notice_reclimit_nevershow";

    /**
     * Key of the integer purchase bitmask written at the end of onPurchase and read back by
     * getPurchaseValue.
     */
    public static String ITEM_LAST_PURCHASE_INFO                = "last_purchaseinfo_value";
    /**
     * Product ids used both as Play SKUs and as preference keys for their purchase flags, so each
     * value must match the id configured in the store.
     */
    public static String ITEM_PURPOSE_SWINGTRACER               = "posetrace";
    public static String ITEM_PURPOSE_REMOVE_REWARD             = "reward_ads";
    public static String ITEM_PURPOSE_NOADS                     = "purchase";
    public static String ITEM_PURPOSE_REMOVE_WATERMARK          = "remove_watermark";
    public static String ITEM_PURPOSE_REMOVE_RECTIMELIMIT       = "remove_rectime_limit";
    public static String ITEM_PURPOSE_DRAWPROTRACTOR            = "draw_protractor";
    public static String ITEM_PURPOSE_DRAWTEXT                  = "draw_text";
    public static String ITEM_PURPOSE_DOWNLOAD                  = "download";
    public static String ITEM_PURPOSE_BUY_LIFETIME              = "lifetime";
    public static String ITEM_PURPOSE_RECFHD                    = "rec_fhd";

    /**
     * Subscription SKUs; onPurchase treats these four as mutually exclusive and keeps only the
     * latest one flagged.
     */
    public static String ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH     = "subscribe_m";
    public static String ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR      = "subscribe_y";
    public static String ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH       = "subscribepro_m";
    public static String ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR        = "subscribepro_y";

    /**
     * Point-pack SKUs offered by popup_buyitem; POINT01 to POINT04 are always sent to
     * reqBillingConsume_1 in onPurchase.
     */
    public static String ITEM_PURPOSE_POINT01                   = "buypoint1";
    public static String ITEM_PURPOSE_POINT02                   = "buypoint2";
    public static String ITEM_PURPOSE_POINT03                   = "buypoint3";
    public static String ITEM_PURPOSE_POINT04                   = "buypoint4";
    public static String ITEM_PURPOSE_POINT_BUYCONTENT          = "buycontent";
    public static String ITEM_PURPOSE_POINT_REWARD              = "viewreward";

    /**
     * Feature-unlock flag keys, set to 1 by onPurchase when a subscription or lifetime purchase is
     * present and by CheckRegAsyncTask when the server grants the feature.
     */
    public static String ITEM_PREG_BANNER                       = "reg_no_banner_ad";
    public static String ITEM_PREG_SWINGTRACER                  = "reg_swing_trace";
    public static String ITEM_PREG_REMOVE_REWARDADS             = "reg_no_reward_ad";
    public static String ITEM_PREG_REMOVE_WATERMARK             = "reg_no_watermark";
    public static String ITEM_PREG_REMOVE_RECTIMELIMIT          = "reg_unlimited_rectime";
    public static String ITEM_PREG_DRAWPROTRACTOR               = "reg_protractor";
    public static String ITEM_PREG_DRAWTEXT                     = "reg_text_effect";

    /**
     * Download-related unlock flags, granted only by pro subscriptions, lifetime purchase or the
     * server's download and ghost_download feature dates.
     */
    public static String ITEM_PREG_USES_PRODOWNLOAD             = "reg_download";
    public static String ITEM_PREG_USES_GHOSTPRODOWNLOAD        = "reg_ghostdownload";

    /**
     * Holds the same string as ITEM_PREG_NOFILEINFOAD below, so both names read and write one
     * preference entry.
     */
    public static String ITEM_PREG_NO_FILEINFO_AD               = "reg_no_fileinfo_ad";

    public static String ITEM_PREG_RECFHD                       = "reg_fhd_record";

    /**
     * When true, onPurchase routes every purchased item, including ones it would otherwise hand to
     * reqBillingConsume_2, through its consume branch and uses reqBillingConsume_1 for lifetime
     * and swing-trace items. Left false unless other code sets it.
     */
    public static boolean USING_ALWAY_CLEAR_PURPOSE;
    public static String ITEM_PREG_NOFILEINFOAD                 = "reg_no_fileinfo_ad";

    /**
     * Key that caches the last non-empty server reply from get_device_info3.php, used by
     * CheckRegAsyncTask when no fresh reply is fetched.
     */
    public static final String  ITEM_PURPOSE_CHK_STRING         = "check_regstrings";

    /**
     * Stores the day string from onResume; a mismatch with today triggers the daily flag reset and
     * FCM refresh.
     */
    public static final String BKPREF_LAST_REGIST_DATE          = "last_token_reg_date";

    public static final String BKPREF_FCM_TOKEN_STRING          = "fcm_token";

    public static final String  BKPREF_VIEW_OPTION              = "view_option";
    /**
     * Format patterns, not keys: filled with String.format, e.g. setting_gesture%02d with 3 gives
     * "setting_gesture03".
     */
    public static final String  BKPREF_SETTINGS_GESTURE         = "setting_gesture%02d";
    public static final String  BKPREF_SETTINGS_RECORD          = "setting_record%02d";
    public static final String  BKPREF_SETTINGS_VISIBLE         = "setting_visible%02d";
    public static final String  BKPREF_PLAY_OPTION              = "play_option";
    /**
     * Empty until NoticeAsyncTask2 first runs, which then appends firstrun=1 once and stores "ok"
     * here.
     */
    public static final String   BKPREF_FIRST_RUN               = "first_open_this";

    public static final String   BKPREF_GHOST_FIRST_OPEN        = "first_open_ghost";

    /**
     * Event-link data copied from the server's device info by CheckRegAsyncTask; LASTREAD is
     * compared against the incoming id but is not written in this class.
     */
    public static final String   BKPREF_EVENT_LINK_ID           = "eventlink_id";
    public static final String   BKPREF_EVENT_LINK_URL          = "eventlink_url";
    public static final String   BKPREF_EVENT_LINK_LINK         = "eventlink_link";
    public static final String   BKPREF_EVENT_LINK_LASTREAD     = "eventlink_link_readid";

    public static final String   BKPREF_REGIST                  = "is_regist";
    public static final String   BKPREF_STREAM_URL_OPEN_COUNT   = "streamurl_opencount";

    /**
     * Debug switch for credit purchase tests; kept as a mutable static int so it can be flipped at
     * run time.
     */
    public static int nDEBUG_CASHINFOTEST                       = 0; // 크레딧 구매 테스트
    /**
     * Filled in onCreate and returned by getDeviceID; stays empty before onCreate runs.
     */
    String strDeviceID = "";
    boolean bProcess = false;
    /**
     * SKUs passed to BKBillTool2 as in-app products; onResume also resets each entry's flag to 0
     * daily. Besides buyable items it lists the ITEM_PREG keys, so those flags are cleared too.
     */
    public static String[] strRegProductArray  = {ITEM_PURPOSE_POINT01, ITEM_PURPOSE_POINT02, ITEM_PURPOSE_POINT03, ITEM_PURPOSE_POINT04
            , ITEM_PURPOSE_BUY_LIFETIME
            , ITEM_PURPOSE_SWINGTRACER
            , ITEM_PREG_BANNER, ITEM_PREG_DRAWPROTRACTOR, ITEM_PREG_DRAWTEXT
            , ITEM_PREG_SWINGTRACER, ITEM_PREG_REMOVE_WATERMARK, ITEM_PREG_REMOVE_RECTIMELIMIT
            , ITEM_PREG_RECFHD
            , ITEM_PREG_USES_PRODOWNLOAD, ITEM_PREG_USES_GHOSTPRODOWNLOAD
            , ITEM_PREG_NO_FILEINFO_AD
            , ITEM_PREG_REMOVE_REWARDADS};

    /**
     * SKUs passed to BKBillTool2 as subscriptions; their flags are also cleared daily in onResume
     * and feed the bitmask in onPurchase.
     */
    public static String[] strPurposeArray     = {ITEM_PURPOSE_NOADS
            , ITEM_PURPOSE_DRAWPROTRACTOR, ITEM_PURPOSE_DRAWTEXT, ITEM_PURPOSE_SWINGTRACER
            , ITEM_PURPOSE_REMOVE_WATERMARK, ITEM_PURPOSE_REMOVE_RECTIMELIMIT
            , ITEM_PURPOSE_RECFHD
            , ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH, ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR
            , ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH, ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR

            , ITEM_PURPOSE_BUY_LIFETIME};

    /**
     * Returns the bitmask stored by onPurchase, or 0 if onPurchase has never written it; sent to
     * the server as "purchase" by CheckRegAsyncTask and CheckCashTask.
     */
    public static int getPurchaseValue() {
        int nRetPurchase = MainActivity.getPref(ITEM_LAST_PURCHASE_INFO, 0);

        return nRetPurchase;
    }

    /**
     * A flag counts as set only when its stored int is 1. A missing key reads as 2 and a reset
     * flag as 0, so both report false. Default preferences are app-wide, so reading through
     * mForgroundActivity reaches the same file as any other context. type must be non-null; an
     * empty type reads the general BKPREF_REGIST key.
     */
    public static boolean isPurchaseReg(String type) {
        if (MainActivity.g_main == null)
            return false;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity);
        int nR = 2;
        nR = pref.getInt((type.length() < 1 ? BKPREF_REGIST : type), 2);

        // With BKCore.bSuperAccept set, a lookup made with the ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH
        // constant reports registered regardless of the stored value.
        if (ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH == type && BKCore.bSuperAccept)
            return true;

        return (nR == 1);
    }
    /**
     * Stores bReg under type, or under BKPREF_REGIST for an empty type. apply() writes
     * asynchronously, but later reads in this process see the new value at once. Does nothing
     * before MainActivity.g_main exists.
     */
    public static void setPurchaseReg(String type, int bReg) {
        if (MainActivity.g_main == null)
            return;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity);
        SharedPreferences.Editor ed = pref.edit();

        ed.putInt((type.length() < 1 ? BKPREF_REGIST : type), bReg);
        ed.apply();
    }

    /**
     * Delegates to MainActivity.isPurchaseReg, not to this class's isPurchaseReg, so the result
     * follows whatever rules that method applies.
     */
    public static boolean isCanUses(String typeName) {
        boolean isPurchaseOK = false;
        if (MainActivity.isPurchaseReg(typeName)) {
            isPurchaseOK = true;
        }
        return isPurchaseOK;
    }

    /**
     * Handler used by CheckRegAsyncTask to post the event popup onto its thread; while null, the
     * popup is skipped.
     */
    protected Handler mParentHandler   = null;

    /**
     * Linear search of the server-supplied cash products for the first entry whose name equals the
     * SKU. Returns 0 when product info, its list, or a matching name is absent, so an unknown SKU
     * is reported as zero cash.
     */
    public static int findCash(String strPurpcase) {
        int nRetCash = 0;

        if (MainActivity.mProductInfo != null) {
            if (MainActivity.mProductInfo.cashproduct != null) {
                for (BKProductInfo.BKCashProductItem cc : MainActivity.mProductInfo.cashproduct) {
                    if (cc.name.equals(strPurpcase)) {
                        nRetCash = cc.cash;
                        break;
                    }
                }
            }
        }
        return nRetCash;
    }

    /**
     * Shows or hides the given banner from isBannerShow and loads an ad only when it is shown.
     * Does nothing for a null banner or before MainActivity.g_main exists.
     */
    public void bannerAd(final AdView mBanner) {
        if (mBanner == null || MainActivity.g_main == null)
            return;

        // Locks on the banner view itself, so concurrent calls for the same banner run one after
        // another.
        synchronized (mBanner) {
            mBanner.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            if (isBannerShow() == false) {
                Log.d(TAG, "REG,PURCHA, Banner GONE");
                mBanner.setVisibility(View.GONE);

            } else {
                Log.d(TAG, "REG,PURCHA, Banner VISIBLE");
                mBanner.setVisibility(View.VISIBLE);

                MainActivity.bannerLoad(mBanner);
            }
        }
    }
    public static void CancPrice(String strPurpcase, String strPrice) {
    }
    /**
     * Records the given time as the banner hide point, then re-runs CheckRegAsyncTask on a new
     * thread. That task turns both banner flags off while the current time is within 24 hours of
     * this value.
     */
    public void run_hidebanner_today(long nMaxHideTime) {
        MainActivity.setPref(BKBillingActivity.BKPREF_PLAYBANNER_HIDE_DATE, nMaxHideTime);
        new CheckRegAsyncTask().start();
    }

    /**
     * Banners are hidden when any ad-removing purchase, subscription, lifetime or banner unlock
     * flag is set, or when the list banner flag is off; otherwise they are shown.
     */
    public boolean isBannerShow() {
        // 1. 구매 버전 이면 배너 삭제
        Log.d(TAG, "REG,PURCHA,  PREG_BANNER:" + MainActivity.isPurchaseReg(ITEM_PREG_BANNER)
                + ",  bShowListBanner:" + MainActivity.bShowListBanner
                + ",  bShowPlayerBanner:" + MainActivity.bShowPlayerBanner);
        // The ITEM_PREG_BANNER check also covers banner removal granted by the server's
        // no_banner_ad date in CheckRegAsyncTask.
        if (MainActivity.isPurchaseReg(ITEM_PURPOSE_NOADS)
                || MainActivity.isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH)
                || MainActivity.isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR)
                || MainActivity.isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH)
                || MainActivity.isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR)
                || MainActivity.isPurchaseReg(ITEM_PURPOSE_BUY_LIFETIME)
                || MainActivity.isPurchaseReg(ITEM_PREG_BANNER)
                )
        {
            return false;
        } else if (MainActivity.bShowListBanner == false) {
            return false;
        }

        // 2. 기본적으로 배너 표시
        return true;
    }

    /**
     * Shared database helper created once in onCreate; getDB requires that onCreate has run, since
     * mDB_main is null before it.
     */
    public static BKDB mDB_main = null;
    /**
     * Synchronized on the class so callers on different threads take the writable database one at
     * a time.
     */
    public static synchronized SQLiteDatabase getDB() {
        return mDB_main.getWritableDatabase();
    }

    /**
     * Billing helper shared by every instance and by the static popups; created once in onCreate
     * and then reused.
     */
    public static BKBillTool2 mBiltools = null;


    public String getDeviceID() {
        return strDeviceID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The null check keeps the first helper, so a recreated activity reuses the existing
        // database helper instead of opening another.
        if (mDB_main == null) {
            mDB_main = new BKDB(getBaseContext());
        }

        strDeviceID = BKTools.getAndroidID(this);

        // Created only once, but initBilling below runs on every onCreate and is given the current
        // activity and its listener.
        if (mBiltools == null) {
            mBiltools = new BKBillTool2();
        }




        // The arrays are copied into new lists so the static arrays themselves are not handed to
        // the billing helper.
        List<String> listSKU_inapps     = new ArrayList<String>();
        for (String strP : strRegProductArray) {
            listSKU_inapps.add(strP);
        }

        List<String> listSKU_subscribes = new ArrayList<String>();
        for (String strP : strPurposeArray) {
            listSKU_subscribes.add(strP);
        }

        // Registers mPurchaseListener, so later purchase results for this activity flow to
        // onPurchase.
        mBiltools.initBilling(this, mPurchaseListener, listSKU_inapps, listSKU_subscribes);
    }

    /**
     * True until the first CheckRegAsyncTask run on this instance finishes; limits the event popup
     * to that first run.
     */
    boolean bFirstTimeRunning = true;

    @Override
    protected void onResume() {
        super.onResume();
        // Recorded so static code such as isPurchaseReg and the event popup read preferences and
        // show dialogs through the visible activity.
        MainActivity.mForgroundActivity = this;

        // 날자가 바뀌었으면 체크하도록 처리 하자
        Calendar cc = Calendar.getInstance();
        // Day string with a two-digit day, locale month abbreviation and four-digit year; only
        // string equality is used, so a change of locale can also trigger the daily reset.
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMMyyyy");
        String todayDate = formatter.format(cc.getTime());
        String lastDate = MainActivity.getPrefString(BKPREF_LAST_REGIST_DATE);
        // Runs at most once per day while CHECKED_DEVICE_INFO stays true, or whenever that flag is
        // false. Every purchase flag is set to 0 here and stays 0 until onPurchase or
        // CheckRegAsyncTask grants it again.
        if (MainActivity.CHECKED_DEVICE_INFO == false ||
                (lastDate == null || lastDate.length() < 1 || lastDate.equals(todayDate) == false)) {
            // 인증정보 다 초기화 시켜보자
            MainActivity.CHECKED_DEVICE_INFO = true;
            // Date and checked state are saved before the reset, so a failure in the FCM calls
            // below does not repeat the reset on the next resume the same day.
            MainActivity.setPrefString(BKPREF_LAST_REGIST_DATE, todayDate);

            for (String strP : strRegProductArray) {
                setPurchaseReg(strP, 0);
            }
            for (String strP : strPurposeArray) {
                setPurchaseReg(strP, 0);
            }

            // Token fetch is asynchronous; the login check runs inside the completion callback
            // whether or not a token arrived, using the stored token if any.
            Log.d(TAG, "COMM,FCM,  FCM TOKEN date:" + todayDate);
            FirebaseMessaging fireMessage = FirebaseMessaging.getInstance();
            try {
                fireMessage.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "COMM,FCM,  Fetching FCM registration token failed", task.getException());
                        } else {

                            // Get new FCM registration token
                            String token = task.getResult();

                            MainActivity.setPrefString(BKPREF_FCM_TOKEN_STRING, token);
                            Log.d(TAG, "COMM,FCM,  FCM TOKEN :" + token);
                        }

                        // Starts the login check only after the token request has finished, so it
                        // runs after any new token has been stored.
                        new BKLoginFragment.CheckLoginTask(getBaseContext(), null, null).start();
                    }
                });

                // Leaves all three language topics first, then joins the one matching
                // R.string.lang_name, so the device stays in exactly one of them.
                FirebaseMessaging.getInstance().unsubscribeFromTopic("dance_notice_" + "ko");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("dance_notice_" + "en");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("dance_notice_" + "jp");

                // Needs MainActivity.g_main; if it is null the exception is caught below, and the
                // topic switch is skipped for the day.
                String strTopic = "dance_notice_" + MainActivity.g_main.getString(R.string.lang_name);
                Log.d(TAG, "subscribeToTopic :" + strTopic);

                FirebaseMessaging.getInstance().subscribeToTopic(strTopic)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                            }
                        });

            } catch (Exception ee) {

            }

        }

        Log.d(TAG, "BKBilling onResume");
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Forwards updates only when both the result and the purchase list are non-null; null updates,
     * such as some cancellations, are ignored.
     */
    PurchasesUpdatedListener mPurchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            if (billingResult != null && list != null) {
                Log.e(TAG, "onPurchasesUpdated pre(thread) : " + billingResult.getResponseCode() + ",  " + list.size());
                onPurchase(billingResult.getResponseCode(), list);
                Log.e(TAG, "onPurchasesUpdated end(thread) : " + billingResult.getResponseCode() + ",  " + list.size());
            }
        }
    };

    /**
     * Processes every purchase the billing client reports. Flags are set in preferences first,
     * then each purchase is handed to BKBillTool2. Afterwards bundled features are derived from
     * the flags, the bitmask is rebuilt and handler message 100 is sent. A null list returns
     * before any change.
     */
    public void onPurchase(int responseCode, List<Purchase> list) {
        if (list == null)
            return;
        // The last-SKU key is emptied first, so CheckCashTask sends an empty value until a server
        // update thread writes a new SKU.
        Log.d(TAG, "onPurchase  clear BKPREF_SUBSCRIBE_LAST");

        MainActivity.setPrefString(BKPREF_SUBSCRIBE_LAST, "");
        // Callback given to BKBillTool2 for each purchase. It proceeds on an OK or null result and
        // starts a thread that sends the SKU, cash amount, token and order id to the server. A
        // reply with ret 0 sends message 607 to the main handler.
        BKBillTool2.BKBillResponseListener mResListener = new BKBillTool2.BKBillResponseListener() {
            @Override
            public void onResponse(BillingResult billingResult, Purchase purchase) {
                if (billingResult == null || billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                } else {
                    return;
                }
                new Thread() {
                    @Override
                    public void run() {
                        // Runs off the main thread because BKTools.requestURL makes a network
                        // request; this thread also keeps the SKU that was actually confirmed.
                        MainActivity.setPrefString(BKPREF_SUBSCRIBE_LAST, purchase.getSku());
                        Log.d(TAG, "onPurchase  set BKPREF_SUBSCRIBE_LAST :" + purchase.getSku());
                        Map<String, String> paramId = new HashMap<>();
                        // findCash returns the server-defined cash for point packs and 0 for SKUs
                        // not in the cash list.
                        String strCash = String.valueOf(findCash(purchase.getSku()));
                        paramId.put("cash",          String.valueOf(findCash(purchase.getSku())) );
                        paramId.put("product",       purchase.getSku());
                        paramId.put("product_token", purchase.getPurchaseToken());
                        paramId.put("product_id",    purchase.getOrderId());
                        // Authentication info is built from this activity, then encoded by
                        // BKTools.makeAuthString before being posted as the authinfo field.
                        String strAuthInfo = BKURLTools.makeAuthInfo(BKBillingActivity.this, paramId);
                        String strEncAuthInfo = BKTools.makeAuthString(getBaseContext(), strAuthInfo);

                        String strResult = BKTools.requestURL("https://media-service.example/player/users/user_cash_update.php", "authinfo=" + strEncAuthInfo);
                        Log.d(TAG, "LOG onPurchasesUpdated: strResult :" + strResult);
                        // The reply is decoded with makeAuthResult before JSON parsing; a null
                        // parse result or a non-zero ret leaves the handler untouched.
                        BKProductInfo productinfo = BKTools.parseJson(BKTools.makeAuthResult(strResult), BKProductInfo.class);
                        if (productinfo != null && productinfo.ret.intValue() == 0) {
                            MainActivity.g_main.mHandler.sendEmptyMessage(607);
                        }
                    }
                }.start();
            }
        };
        for (Purchase purchase : list) {
            Log.e(TAG, "onPurchase : " + responseCode + ",  " + purchase.getSku() + ",  " + purchase.getPurchaseState());
        }
        // Only purchases in PURCHASED state change flags; pending ones are logged in the loop
        // above and otherwise skipped.
        for (Purchase purchase : list) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            boolean USING_CONSUME_PERCASE = false;
            // A new subscription first clears all four subscription flags, so after it only the
            // subscription just bought is flagged, e.g. upgrading from mania month to pro year
            // leaves only pro year set.
            if (purchase.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) ||
                    purchase.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) ||
                    purchase.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) ||
                    purchase.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR)) {

                setPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH,  0);
                setPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR,   0);
                setPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH,    0);
                setPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR,     0);
            }
            // Every PURCHASED SKU gets its own flag, including consumables such as point packs.
            setPurchaseReg(purchase.getSku(), 1);

            // Point packs, lifetime, swing tracer and reward points go through the consume branch
            // below.
            if (
                    purchase.getSku().equals(ITEM_PURPOSE_POINT01)
                    || purchase.getSku().equals(ITEM_PURPOSE_POINT02)
                    || purchase.getSku().equals(ITEM_PURPOSE_POINT03)
                    || purchase.getSku().equals(ITEM_PURPOSE_POINT04)
                    || purchase.getSku().equals(ITEM_PURPOSE_BUY_LIFETIME)
                    || purchase.getSku().equals(ITEM_PURPOSE_SWINGTRACER)
                    || purchase.getSku().equals(ITEM_PURPOSE_POINT_REWARD)
            ) {
                USING_CONSUME_PERCASE = true;
            }

            if (USING_ALWAY_CLEAR_PURPOSE)
                USING_CONSUME_PERCASE = true;

            // In the consume branch, reward points match none of the cases and get no BKBillTool2
            // request. Lifetime and swing-tracer use reqBillingConsume_2 unless
            // USING_ALWAY_CLEAR_PURPOSE is set. Every other purchase goes to reqBillingConsume_2.
            if (USING_CONSUME_PERCASE) {
                String strpurchase = purchase.getSku();
                Log.d(TAG, " onPurchasesUpdated  reqBillingConsume  type:" + purchase.getSku() + ", state:" + purchase.getPurchaseState());
                // Point packs always use reqBillingConsume_1 and skip the lifetime and
                // swing-tracer checks.
                if (purchase.getSku().equals(ITEM_PURPOSE_POINT01)
                        || purchase.getSku().equals(ITEM_PURPOSE_POINT02)
                        || purchase.getSku().equals(ITEM_PURPOSE_POINT03)
                        || purchase.getSku().equals(ITEM_PURPOSE_POINT04)
                ) {
                    mBiltools.reqBillingConsume_1(purchase, mResListener);
                    continue;
                }

                // If mBiltools were null, the lifetime purchase would fall through to the
                // swing-tracer check, which does not match it.
                if (purchase.getSku().equals(ITEM_PURPOSE_BUY_LIFETIME)) {
                    if (mBiltools != null) {
                        if (USING_ALWAY_CLEAR_PURPOSE)
                            mBiltools.reqBillingConsume_1(purchase, mResListener);
                        else
                            mBiltools.reqBillingConsume_2(purchase, mResListener);
                        continue;
                    }
                }
                // The continue sits outside the null check, so a swing-tracer purchase never
                // reaches later code even when mBiltools is null.
                if (purchase.getSku().equals(ITEM_PURPOSE_SWINGTRACER)) {
                    if (mBiltools != null) {
                        if (USING_ALWAY_CLEAR_PURPOSE)
                            mBiltools.reqBillingConsume_1(purchase, mResListener);
                        else
                            mBiltools.reqBillingConsume_2(purchase, mResListener);
                    }
                    continue;
                }
            } else {
                // Non-consumable purchases, including subscriptions and feature items, are always
                // passed to reqBillingConsume_2 with the same response listener.
                mBiltools.reqBillingConsume_2(purchase, mResListener);
            }
        }

        // Bundles are derived from the stored flags, not only from this batch. Any subscription or
        // lifetime unlocks banner, watermark, FHD, record-time, protractor and text features, and
        // pro or lifetime also unlocks swing trace, both downloads and reward-ad removal.
        if (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH)
                || isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR)
                || isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH)
                || isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR)
                || isPurchaseReg(ITEM_PURPOSE_BUY_LIFETIME)
        ) {
            setPurchaseReg(ITEM_PREG_BANNER, 1);
            setPurchaseReg(ITEM_PREG_REMOVE_WATERMARK, 1);
            setPurchaseReg(ITEM_PREG_RECFHD, 1);
            setPurchaseReg(ITEM_PREG_REMOVE_RECTIMELIMIT, 1);
            setPurchaseReg(ITEM_PREG_DRAWPROTRACTOR, 1);
            setPurchaseReg(ITEM_PREG_DRAWTEXT, 1);

            if (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH)
                    || isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR)
                    || isPurchaseReg(ITEM_PURPOSE_BUY_LIFETIME)) {

                setPurchaseReg(ITEM_PREG_SWINGTRACER, 1);
                setPurchaseReg(ITEM_PREG_USES_PRODOWNLOAD, 1);
                setPurchaseReg(ITEM_PREG_USES_GHOSTPRODOWNLOAD, 1);

                setPurchaseReg(ITEM_PREG_REMOVE_REWARDADS, 1);
            }
        }

        // ITEM_LAST_PURCHASE_INFO bit 정보 갱신
        int nBit = 0;
        // Builds the bitmask stored as ITEM_LAST_PURCHASE_INFO. NOADS adds both 1 and 2; the other
        // products add 4, 8, 16 and 512 through 8192. For example, NOADS plus a pro yearly
        // subscription gives 1 + 2 + 4096 = 4099.
        nBit    += (isPurchaseReg(ITEM_PURPOSE_NOADS) ? 1 : 0);
        nBit    += (isPurchaseReg(ITEM_PURPOSE_NOADS) ? 2 : 0);
        nBit    += (isPurchaseReg(ITEM_PURPOSE_DRAWPROTRACTOR) ? 4 : 0);
        nBit    += (isPurchaseReg(ITEM_PURPOSE_DRAWTEXT) ? 8 : 0);
        nBit    += (isPurchaseReg(ITEM_PURPOSE_SWINGTRACER) ? 16 : 0);

        nBit    += (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) ? 512 : 0);
        nBit    += (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) ? 1024 : 0);
        nBit    += (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) ? 2048 : 0);
        nBit    += (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ? 4096 : 0);
        nBit    += (isPurchaseReg(ITEM_PURPOSE_BUY_LIFETIME) ? 8192 : 0);

        // Overwrites the stored value each time, so a flag cleared by the daily reset drops its
        // bit from the next bitmask.
        MainActivity.setPref(BKBillingActivity.ITEM_LAST_PURCHASE_INFO, nBit);
        Log.d(TAG, "onPurchasesUpdated  update PurchaseValue:" + nBit);

        // Message 100 is sent only when the main activity and its handler exist; without them the
        // new flags are stored but nothing is signalled.
        if (MainActivity.g_main != null && MainActivity.g_main.mHandler != null) {
            MainActivity.g_main.mHandler.sendEmptyMessage(100);

        }
    }

    /**
     * Background request that reports an event (method and purchase_info) together with package,
     * version, device id and recommender; the server reply is fetched but not used.
     */
    public static class NoticeAsyncTask2 extends Thread {
        String strMethod = "";
        String strPurchase = "";
        Context mContext = null;

        public NoticeAsyncTask2(Context mContext, String method, String purchase_info) {
            strMethod = method;
            strPurchase = purchase_info;
            this.mContext = mContext;

            Log.d(TAG, "NoticeAsyncTask2 start");
        }

        @Override
        public void run() {
            if (mContext == null)
                return;
            // Falls back to "0.0" when the package lookup fails or MainActivity.g_main is null.
            String versionName = "0.0";
            try {
                if (MainActivity.g_main != null) {
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(MainActivity.g_main.getPackageName(), 0);
                    versionName = pInfo.versionName;
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            String strPkgname = BKTools.getPkgname(mContext);
            try {
                String strRecomm = MainActivity.getPrefString(BKPREF_USERRECOMM);

                // MainActivity.g_main is dereferenced here; if it is null the exception is caught
                // below and no request is sent.
                String strURL = String.format("https://media-service.example/player/main_ad_m2.html?pkg=%s&version=%s&uid=%s&method=%s&recommender=%s" +
                                "&purchase_info=%s"
                        , strPkgname, versionName, MainActivity.g_main.getDeviceID(), strMethod, strRecomm, strPurchase);
                // The first successful URL build on a device adds firstrun=1 and marks
                // BKPREF_FIRST_RUN. It is marked before the request, so a failed request still
                // uses up the first-run flag.
                if (MainActivity.getPrefString(BKPREF_FIRST_RUN).length() < 1) {
                    strURL = strURL + "&firstrun=1";
                    MainActivity.setPrefString(BKPREF_FIRST_RUN, "ok");
                }

                String strResultOrg = BKTools.requestURL(strURL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Refreshes device and feature info in the background. It fetches from the server only while
     * CHECKED_DEVICE_INFO is false and otherwise reuses the cached reply. It then rebuilds the
     * event item, banner flags and event link and re-grants features by expiry date. Finally it
     * sends handler message 100.
     */
    public class CheckRegAsyncTask extends Thread {

        public CheckRegAsyncTask() {

        }

        @Override
        public void run() {

            String strDataResultTxt = "";
            // onResume sets CHECKED_DEVICE_INFO to true, so after it runs this request is skipped
            // and the cached reply is used unless other code sets the flag back to false.
            if (MainActivity.CHECKED_DEVICE_INFO == false) {

                // Sends the FCM token and current purchase bitmask so the server can return
                // matching device info.
                Map<String, String> paramId = new HashMap<>();
                paramId.put("push_token", MainActivity.getPrefString(BKPREF_FCM_TOKEN_STRING));
                paramId.put("purchase", Integer.toString(getPurchaseValue()));
                String strAuthInfo = BKURLTools.makeAuthInfo(BKBillingActivity.this, paramId);
                Log.d(TAG, "LOG : purchase:" + getPurchaseValue());
                String strEncAuthInfo = BKTools.makeAuthString(getBaseContext(), strAuthInfo);

                String strResultOrg = BKTools.requestURL("https://media-service.example/player/get_device_info3.php", "authinfo=" + strEncAuthInfo);
                String strWeatherResult = BKTools.makeAuthResult(strResultOrg);
                Log.d(TAG, "LOG : strResultOrg:" + strResultOrg);

                strDataResultTxt = strWeatherResult;
            }



            // An empty fresh reply falls back to the cached string; a non-empty one marks the
            // check done and replaces the cache.
            if (strDataResultTxt.length() < 1) {
                // 저장된 것이 있다면 수신
                strDataResultTxt = MainActivity.getPrefString(ITEM_PURPOSE_CHK_STRING);
            } else {
                MainActivity.CHECKED_DEVICE_INFO = true;
                MainActivity.setPrefString(ITEM_PURPOSE_CHK_STRING, strDataResultTxt);
            }
            // A cache that is empty or unparsable is expected to leave mDeviceInfo null, which
            // skips every block below that needs it.
            MainActivity.mDeviceInfo = BKTools.parseJson(strDataResultTxt, BKDeviceInfo.class);

            // event item 정보 재생성
            MainActivity.mDataEventitem.clear();

            // Single event entry of type 2; it is added only when the server provides a non-empty
            // event URL, and cleared again when uses_eventitem is 0.
            BKTools.BKMetaData md = new BKTools.BKMetaData();
            md.type = 2;
            md.rec_key = 0;

            // Defaults before server data: player banner off, list banner on. A missing
            // uses_video_banner turns the player banner on; only an explicit 0 keeps it off.
            MainActivity.bShowPlayerBanner = false;
            MainActivity.bShowListBanner  = true;
            if (MainActivity.mDeviceInfo != null) {
                String strTitle = MainActivity.mDeviceInfo.eventitem_main_title;
                if (strTitle != null && strTitle.length() > 0)
                    md.strFolder = strTitle;

                String strSubTitle = MainActivity.mDeviceInfo.eventitem_sub_title;
                if (strSubTitle != null && strSubTitle.length() > 0)
                    md.strSubFolder = strSubTitle;

                String strThumb = MainActivity.mDeviceInfo.eventitem_thumb;
                if (strThumb != null && strThumb.length() > 0)
                    md.strThumb = strThumb;

                String strLink = MainActivity.mDeviceInfo.eventitem_url;
                if (strLink != null && strLink.length() > 0) {
                    md.strFilename = strLink;
                    MainActivity.mDataEventitem.add(md);
                }


                if (MainActivity.mDeviceInfo.uses_eventitem != null) {
                    if (MainActivity.mDeviceInfo.uses_eventitem.intValue() == 0) {
                        MainActivity.mDataEventitem.clear();
                    }
                }

                if (MainActivity.mDeviceInfo.uses_video_banner != null
                        && MainActivity.mDeviceInfo.uses_video_banner.intValue() == 0) {
                    MainActivity.bShowPlayerBanner = false;
                } else {
                    MainActivity.bShowPlayerBanner = true;
                }

            }

            // The hide window is 24 hours, 86,400,000 ms, on either side of the stored time
            // because of Math.abs. A value stored by run_hidebanner_today hides both banners until
            // one day later; -1 or 0 never hides.
            long nMaxHideTime = MainActivity.getPref(BKPREF_PLAYBANNER_HIDE_DATE, -1L);
            Log.d(TAG, "BKPREF_PLAYBANNER_HIDE_DATE"
                            + " :" + nMaxHideTime
                            + ", " + System.currentTimeMillis()
                            + ",  Diff:" + (System.currentTimeMillis() - nMaxHideTime)
                            + ",  banner:" + (Math.abs(System.currentTimeMillis() - nMaxHideTime) < (1000L * 60 * 60 * 24))
                    );
            if (nMaxHideTime > 0 && Math.abs(System.currentTimeMillis() - nMaxHideTime) < (1000L * 60 * 60 * 24)) {
                MainActivity.bShowPlayerBanner = false;
                MainActivity.bShowListBanner = false;
            }

            // The event link counts as new only if uses_eventlink is 1, its id is non-empty and it
            // differs from the stored last-read id; then id, URL and link are saved, with null or
            // empty values stored as "".
            boolean isEventUpdate = false;
            if (MainActivity.mDeviceInfo != null) {
                if (MainActivity.mDeviceInfo.uses_eventlink != null) {
                    if (MainActivity.mDeviceInfo.uses_eventlink.intValue() == 1) {
                        String strName = MainActivity.mDeviceInfo.eventlink_id;
                        if (strName != null && strName.length() > 0) {
                            String strLastName = MainActivity.getPrefString(BKPREF_EVENT_LINK_LASTREAD);
                            if (strLastName.equals(strName) == false) {
                                // updated
                                MainActivity.setPrefString(BKPREF_EVENT_LINK_ID, strName);
                                String strLink = MainActivity.mDeviceInfo.eventlink_url;
                                if (strLink == null || strLink.length() < 1)
                                    strLink = "";
                                MainActivity.setPrefString(BKPREF_EVENT_LINK_URL, strLink);

                                strLink = MainActivity.mDeviceInfo.eventlink_link;
                                if (strLink == null || strLink.length() < 1)
                                    strLink = "";
                                MainActivity.setPrefString(BKPREF_EVENT_LINK_LINK, strLink);

                                isEventUpdate = true;

                            }
                        }
                    }
                }
            }
            // 처음 실행이라면 이벤트 팝업등은 여기서 처리
            if (bFirstTimeRunning) {
                // The notice popup is posted only on this instance's first run and only when the
                // event link changed; the first-run flag is cleared even if no popup was shown.
                if (isEventUpdate) {
                    if (mParentHandler != null) {
                        mParentHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.popup_notice(MainActivity.mForgroundActivity);
                            }
                        });
                    }
                }
                bFirstTimeRunning = false;
            }

            // Grants each feature whose server expiry date passes BKTools.checkExpireDate. Nothing
            // here sets a flag back to 0, so expiry takes effect only after the daily reset in
            // onResume.
            if (MainActivity.mDeviceInfo != null) {
                if (MainActivity.mDeviceInfo.feature_info != null) {
                    if (BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.no_banner_ad))
                        setPurchaseReg(ITEM_PREG_BANNER, 1);

                    if (BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.protractor))
                        setPurchaseReg(ITEM_PREG_DRAWPROTRACTOR, 1);

                    if (BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.text_effect))
                        setPurchaseReg(ITEM_PREG_DRAWTEXT, 1);

                    if (BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.no_watermark))
                        setPurchaseReg(ITEM_PREG_REMOVE_WATERMARK, 1);

                    if (BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.unlimited_rectime))
                        setPurchaseReg(ITEM_PREG_REMOVE_RECTIMELIMIT, 1);
                    if (BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.fhd_record)) {
                        setPurchaseReg(ITEM_PREG_RECFHD, 1);
                    }
                    if (BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.swing_trace)) {
                        setPurchaseReg(ITEM_PREG_SWINGTRACER, 1);
                    }
                    // Uses ITEM_PREG_NOFILEINFOAD, which has the same key as
                    // ITEM_PREG_NO_FILEINFO_AD cleared in onResume.
                    if (BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.no_fileinfo_ad)) {
                        setPurchaseReg(ITEM_PREG_NOFILEINFOAD, 1);
                    }
                    if (BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.no_reward_ad)) {
                        setPurchaseReg(ITEM_PREG_REMOVE_REWARDADS, 1);
                    }

                    if (BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.download)) {
                        setPurchaseReg(ITEM_PREG_USES_PRODOWNLOAD, 1);
                    }

                    if (BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.ghost_download)) {
                        setPurchaseReg(ITEM_PREG_USES_GHOSTPRODOWNLOAD, 1);
                    }
                }
            }

            // Message 100 tells the main activity to re-read the updated flags and banner state,
            // matching the signal sent at the end of onPurchase.
            if (MainActivity.g_main != null && MainActivity.g_main.mHandler != null)
                MainActivity.g_main.mHandler.sendEmptyMessage(100);
        }
    }

    /**
     * Fetches the user's cash balance and product list from the server, stores them in
     * MainActivity.mProductInfo and, if a TextView was given, shows the balance on it through the
     * view's own thread.
     */
    public static class CheckCashTask extends Thread {

        private Context mContext = null;
        private TextView txtView = null;

        public CheckCashTask(Context context, TextView txt) {
            this.mContext = context;
            this.txtView = txt;
        }

        @Override
        public void run() {

            Log.d(TAG, "CheckCashTask start");

            Map<String, String> paramId = new HashMap<>();
            // Sends the purchase bitmask and the last SKU recorded by the onPurchase server update
            // thread.
            paramId.put("purchase", Integer.toString(getPurchaseValue()));
            paramId.put("subscribe", MainActivity.getPrefString(BKPREF_SUBSCRIBE_LAST));
            String strAuthInfo = BKURLTools.makeAuthInfo(mContext, paramId);
            String strEncAuthInfo = BKTools.makeAuthString(mContext, strAuthInfo);

            String strResultOrg = BKTools.requestURL("https://media-service.example/player/users/user_cash_info.php", "authinfo=" + strEncAuthInfo);

            String strWeatherResult = BKTools.makeAuthResult(strResultOrg);

            Log.d(TAG, "LOG : strResultOrg:" + strResultOrg);
            Log.d(TAG, "LOG : strResult (decoded):" + strWeatherResult);
            // A reply that fails to parse leaves mProductInfo and the TextView unchanged.
            BKProductInfo productinfo = BKTools.parseJson(strWeatherResult, BKProductInfo.class);
            if (productinfo != null) {
                synchronized (productinfo) {
                    MainActivity.mProductInfo = productinfo;
                }

                // The UI update runs later on the view's thread and reads
                // MainActivity.mProductInfo at that moment, not the local copy.
                if (txtView != null) {
                    txtView.post(new Runnable() {
                        @Override
                        public void run() {
                            txtView.setText(String.format(mContext.getString(R.string.desc_mycash), MainActivity.mProductInfo.cash));
                        }
                    });
                }
            }
        }
    }

    /**
     * Subscription dialog. Button 1 reveals the mania month/year choice, button 2 the pro choice,
     * and button 3 buys lifetime as an in-app item. Prices and discount labels come from
     * mBiltools.mListSKUDetails, so they show only for SKUs the billing helper has already loaded.
     */
    public static void popup_buysubscribe(final BKBillingActivity pActivity, BKBillTool2 mBiltools, final String strItemPurpase) {
        AlertDialog.Builder builder = new AlertDialog.Builder(pActivity);


        LayoutInflater inflater = (LayoutInflater) pActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogview = inflater.inflate(R.layout.popup_buysubscribe, null);
        builder.setView(dialogview);
        AlertDialog acd = builder.create();
        // Final copy so the click listeners below can dismiss the dialog.
        final AlertDialog popview = acd;

        dialogview.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popview.dismiss();
            }
        });

        // Choosing one price group hides the other sections and its own select button, then swaps
        // the group's preview layout for its radio choices.
        dialogview.findViewById(R.id.btnselect_price1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogview.findViewById(R.id.layBuysub02).setVisibility(View.GONE);
                dialogview.findViewById(R.id.layBuysub03).setVisibility(View.GONE);
                dialogview.findViewById(R.id.btnselect_price1).setVisibility(View.GONE);

                dialogview.findViewById(R.id.layBuysubgroup1_pre).setVisibility(View.GONE);
                dialogview.findViewById(R.id.layBuysubgroup1).setVisibility(View.VISIBLE);

            }
        });

        dialogview.findViewById(R.id.btnselect_price2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogview.findViewById(R.id.layBuysub01).setVisibility(View.GONE);
                dialogview.findViewById(R.id.layBuysub03).setVisibility(View.GONE);
                dialogview.findViewById(R.id.btnselect_price2).setVisibility(View.GONE);

                dialogview.findViewById(R.id.layBuysubgroup2_pre).setVisibility(View.GONE);
                dialogview.findViewById(R.id.layBuysubgroup2).setVisibility(View.VISIBLE);

            }
        });
        // Lifetime is requested as an INAPP product, matching its place in strRegProductArray
        // rather than the subscription list.
        dialogview.findViewById(R.id.btnselect_price3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "BKBill inapp : ");
                mBiltools.reqBilling(BillingClient.SkuType.INAPP, ITEM_PURPOSE_BUY_LIFETIME);

                popview.dismiss();
            }
        });


        // Requests the checked mania subscription; with no radio checked, no request is made but
        // the dialog still closes.
        dialogview.findViewById(R.id.btnsubscribe1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RadioGroup rgroup = dialogview.findViewById(R.id.chkPrice1);

                switch (rgroup.getCheckedRadioButtonId()) {
                    case R.id.chkPrice11:
                        mBiltools.reqBilling(BillingClient.SkuType.SUBS, ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH);
                        break;
                    case R.id.chkPrice12:
                        mBiltools.reqBilling(BillingClient.SkuType.SUBS, ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR);
                        break;
                }

                popview.dismiss();
            }
        });

        dialogview.findViewById(R.id.btnsubscribe2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RadioGroup rgroup = dialogview.findViewById(R.id.chkPrice2);

                switch (rgroup.getCheckedRadioButtonId()) {
                    case R.id.chkPrice21:
                        mBiltools.reqBilling(BillingClient.SkuType.SUBS, ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH);
                        break;
                    case R.id.chkPrice22:
                        mBiltools.reqBilling(BillingClient.SkuType.SUBS, ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR);
                        break;
                }

                popview.dismiss();
            }
        });


        // Initial state: both radio groups and the second section are hidden until the user picks
        // a price group.
        dialogview.findViewById(R.id.layBuysubgroup1).setVisibility(View.GONE);
        dialogview.findViewById(R.id.layBuysubgroup2).setVisibility(View.GONE);
        dialogview.findViewById(R.id.layBuysub02).setVisibility(View.GONE);

        // For swing-tracer or download purposes the mania option is hidden, leaving only the pro
        // tier, which unlocks those features in onPurchase.
        if (strItemPurpase.equals(ITEM_PURPOSE_SWINGTRACER) || strItemPurpase.equals(ITEM_PURPOSE_DOWNLOAD)) {
            dialogview.findViewById(R.id.btnselect_price1).setVisibility(View.GONE);
        }
        // These hold monthly prices in micros for the discount labels. Each yearly label needs its
        // monthly entry to appear earlier in mListSKUDetails, since the value is only set there;
        // before that it is still 0.
        long nPriceMicros1mon = 0;
        long nPriceMicros1yr = 0;
        for (SkuDetails skuDetails : mBiltools.mListSKUDetails) {
            Log.d(TAG, " SkuDetails:" + skuDetails.getOriginalJson());
            if (skuDetails.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH)) {
                BKRadioButton rb11 = dialogview.findViewById(R.id.chkPrice11);
                rb11.setTextColor(pActivity.getColor(R.color.colorActionbarTitle), pActivity.getColor(R.color.colorFocus));
                rb11.setString("", skuDetails.getPrice(), pActivity.getString(R.string.title_price_range1));
                nPriceMicros1mon = skuDetails.getPriceAmountMicros();
            } else if (skuDetails.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR)) {
                BKRadioButton rb12 = dialogview.findViewById(R.id.chkPrice12);
                rb12.setTextColor(pActivity.getColor(R.color.colorActionbarTitle), pActivity.getColor(R.color.colorFocus));
                // Discount = 100 − year / (month × 12) × 100, truncated. For example, month
                // 3,000,000 and year 30,000,000 micros give 30/36 × 100 ≈ 83.3, so the label reads
                // "16% Off".
                rb12.setString(String.format("%d%% Off", (int) (100.0f - (float) skuDetails.getPriceAmountMicros() / (nPriceMicros1mon*12) * 100.0f)), skuDetails.getPrice(), pActivity.getString(R.string.title_price_range2));
            } else  if (skuDetails.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH)) {
                BKRadioButton rb21 = dialogview.findViewById(R.id.chkPrice21);
                rb21.setTextColor(pActivity.getColor(R.color.colorActionbarTitle), pActivity.getColor(R.color.colorFocus));
                rb21.setString("", skuDetails.getPrice(), pActivity.getString(R.string.title_price_range1));

                // nPriceMicros1yr holds the pro monthly price and is the divisor for the pro
                // yearly discount below.
                nPriceMicros1yr = skuDetails.getPriceAmountMicros();
            } else if (skuDetails.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR)) {
                BKRadioButton rb22 = dialogview.findViewById(R.id.chkPrice22);
                rb22.setTextColor(pActivity.getColor(R.color.colorActionbarTitle), pActivity.getColor(R.color.colorFocus));
                rb22.setString(String.format("%d%% Off", (int) (100.0f - (float) skuDetails.getPriceAmountMicros() / (nPriceMicros1yr*12) * 100.0f)), skuDetails.getPrice(), pActivity.getString(R.string.title_price_range2));
            }
        }
        if (BKBillingActivity.isPurchaseReg(ITEM_PURPOSE_BUY_LIFETIME)) {
            dialogview.findViewById(R.id.layBuysub03).setVisibility(View.GONE);
        }
        dialogview.findViewById(R.id.layBuysub03).setVisibility(View.GONE);
        popview.show();
    }


    /**
     * Point-pack dialog. Its four options sit in two radio groups that behave as one, and the buy
     * button requests the chosen pack as an INAPP product. The dialog is shown only when product
     * info with a cash product list is present; otherwise it is built but never displayed.
     */
    public static void popup_buyitem(final Context mContext, final BKBillTool2 mBiltools) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);


        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogview = inflater.inflate(R.layout.popup_buypointitems, null);
        builder.setView(dialogview);
        AlertDialog acd = builder.create();
        final AlertDialog popview = acd;

        dialogview.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popview.dismiss();
            }
        });

        // Picking an option in one group clears the other group, so at most one of the four packs
        // stays checked.
        View.OnClickListener rbd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioGroup rgroup1 = dialogview.findViewById(R.id.chkPrice1);
                RadioGroup rgroup2 = dialogview.findViewById(R.id.chkPrice2);

                Log.d(TAG, "onClick  :" + v.getId());

                switch (v.getId()) {
                    case R.id.chkPrice11:
                    case R.id.chkPrice12:

                        rgroup2.clearCheck();
                        break;
                    case R.id.chkPrice13:
                    case R.id.chkPrice14:

                        rgroup1.clearCheck();
                        break;
                }
            }
        };
        dialogview.findViewById(R.id.chkPrice11).setOnClickListener(rbd);
        dialogview.findViewById(R.id.chkPrice12).setOnClickListener(rbd);
        dialogview.findViewById(R.id.chkPrice13).setOnClickListener(rbd);
        dialogview.findViewById(R.id.chkPrice14).setOnClickListener(rbd);

        // Underlines the free-cash button text; the button is hidden further down when no charge
        // URL exists.
        Button btn = dialogview.findViewById(R.id.btnFreeCash);
        btn.setPaintFlags(btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        dialogview.findViewById(R.id.btnFreeCash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.mProductInfo != null && MainActivity.mProductInfo.chargecash_url != null) {
                    MainActivity.g_main.mHandler.sendMessage(Message.obtain(
                            MainActivity.g_main.mHandler, 603, 0, 0,
                            "shortcut://99," + MainActivity.mProductInfo.chargecash_url));
                }
            }
        });

        dialogview.findViewById(R.id.btnsubscribe1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioGroup rgroup1 = dialogview.findViewById(R.id.chkPrice1);
                RadioGroup rgroup2 = dialogview.findViewById(R.id.chkPrice2);

                // getCheckedRadioButtonId returns -1 when nothing is checked, so the second group
                // is consulted only when the first has no selection.
                int chkid = rgroup1.getCheckedRadioButtonId();
                if (chkid <= 0)
                    chkid = rgroup2.getCheckedRadioButtonId();

                switch (chkid) {
                    case R.id.chkPrice11:
                        mBiltools.reqBilling(BillingClient.SkuType.INAPP, ITEM_PURPOSE_POINT01);
                        break;
                    case R.id.chkPrice12:
                        mBiltools.reqBilling(BillingClient.SkuType.INAPP, ITEM_PURPOSE_POINT02);
                        break;
                    case R.id.chkPrice13:
                        mBiltools.reqBilling(BillingClient.SkuType.INAPP, ITEM_PURPOSE_POINT03);
                        break;
                    case R.id.chkPrice14:
                        mBiltools.reqBilling(BillingClient.SkuType.INAPP, ITEM_PURPOSE_POINT04);
                        break;
                }

                popview.dismiss();
            }
        });

        if (MainActivity.mProductInfo == null || MainActivity.mProductInfo.chargecash_url == null
                || MainActivity.mProductInfo.chargecash_url.length() < 1)
            dialogview.findViewById(R.id.btnFreeCash).setVisibility(View.GONE);

        if (MainActivity.mProductInfo != null) {

            if (MainActivity.mProductInfo.cashproduct != null) {
                for (BKProductInfo.BKCashProductItem item :MainActivity.mProductInfo.cashproduct) {
                    Log.d(TAG, " BKCashProductItem :" + item.name + ", " + item.cash);
                }

                // Labels each pack with its store price and the server's cash amount from
                // findCash, e.g. a pack defined as 100 cash shows "100 " plus the cash string.
                for (SkuDetails skuDetails : mBiltools.mListSKUDetails) {
                    Log.d(TAG, " SkuDetails : " + skuDetails.getSku());
                    if (skuDetails.getSku().equals(ITEM_PURPOSE_POINT01)) {

                        Log.d(TAG, " >> found SkuDetails : " + skuDetails.getSku());
                        BKRadioButton rb11 = dialogview.findViewById(R.id.chkPrice11);
                        rb11.setTextColor(mContext.getColor(R.color.colorActionbarTitle), mContext.getColor(R.color.colorFocus));
                        rb11.setString("", skuDetails.getPrice(), findCash(ITEM_PURPOSE_POINT01) + " " + mContext.getString(R.string.cash));
                    } else if (skuDetails.getSku().equals(ITEM_PURPOSE_POINT02)) {
                        BKRadioButton rb12 = dialogview.findViewById(R.id.chkPrice12);
                        rb12.setTextColor(mContext.getColor(R.color.colorActionbarTitle), mContext.getColor(R.color.colorFocus));
                        rb12.setString("", skuDetails.getPrice(), findCash(ITEM_PURPOSE_POINT02) + " " + mContext.getString(R.string.cash));
                        rb12.setString("", skuDetails.getPrice(), findCash(ITEM_PURPOSE_POINT02) + " " + mContext.getString(R.string.cash));
                    } else  if (skuDetails.getSku().equals(ITEM_PURPOSE_POINT03)) {
                        BKRadioButton rb13 = dialogview.findViewById(R.id.chkPrice13);
                        rb13.setTextColor(mContext.getColor(R.color.colorActionbarTitle), mContext.getColor(R.color.colorFocus));
                        rb13.setString("", skuDetails.getPrice(), findCash(ITEM_PURPOSE_POINT03) + " " + mContext.getString(R.string.cash));
                    } else if (skuDetails.getSku().equals(ITEM_PURPOSE_POINT04)) {
                        BKRadioButton rb14 = dialogview.findViewById(R.id.chkPrice14);
                        rb14.setTextColor(mContext.getColor(R.color.colorActionbarTitle), mContext.getColor(R.color.colorFocus));
                        rb14.setString("", skuDetails.getPrice(), findCash(ITEM_PURPOSE_POINT04) + " " + mContext.getString(R.string.cash));
                    }
                }
                // Shown only when MainActivity.mProductInfo and its cashproduct list are both
                // non-null.
                popview.show();
            }
        }
    }

    /**
     * Confirmation dialog shown on BKVideoActivity.pMain with an image and description. Cancel
     * just closes it; the positive button opens popup_buysubscribe for the same purpose using
     * MainActivity.mBiltools.
     */
    public static void popup_buyitem(final String strItemPurpase, String desc, int nDrawID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BKVideoActivity.pMain);
        builder.setTitle(BKVideoActivity.pMain.getString(R.string.title_buycomplete));

        LayoutInflater inflater = (LayoutInflater) BKVideoActivity.pMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogview = inflater.inflate(R.layout.popup_buyitem, null);

        ImageView img = dialogview.findViewById(R.id.imageView);
        TextView txt = dialogview.findViewById(R.id.txtDescription);

        img.setImageResource(nDrawID);
        txt.setText(desc);
        builder.setView(dialogview);


        builder.setNegativeButton(BKVideoActivity.pMain.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {


                    }

                });


        builder.setPositiveButton(BKVideoActivity.pMain.getString(R.string.title_buycomplete),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {

                            // Opens the subscription dialog only while both activities exist; any
                            // exception it throws is swallowed, so the dialog closes with nothing
                            // further shown.
                            if (BKVideoActivity.pMain != null && MainActivity.g_main != null) {
                                popup_buysubscribe(BKVideoActivity.pMain, MainActivity.mBiltools, strItemPurpase);
                            }
                        } catch (Exception e) {
                        }
                    }

                });

        AlertDialog alertDD = builder.create();

        alertDD.show();
    }

}
